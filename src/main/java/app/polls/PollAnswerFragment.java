/*
 * Shows one poll's questions one at a time, drawing each question's options either as a colored
 * list with a pie chart or as a plain option list, and reloads the data on a repeating countdown.
 * onCreateView binds the views and calls setupViews, which starts the first load through the
 * activity's loader 200004 and starts a countdown. Each time the countdown finishes it restarts
 * itself and reloads without the spinner. onLoadFinished stores the returned questions, clamps
 * currentIndex into range and calls showQuestion, while onClick moves currentIndex and redraws.
 * The loader callback and the buttons share questions, questionCount and currentIndex, so the
 * question on screen stays the same across refreshes.
 */
package app.polls;

import android.content.Context;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffColorFilter;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.loader.app.LoaderManager;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import loaders.AgendaLoader;

import com.google.android.material.snackbar.Snackbar;
import com.melvovio.app.BaseFragment;
import com.melvovio.app.modules.voting.AnimatedGauge;
import com.melvovio.app.modules.voting.Option;
import com.melvovio.app.modules.voting.PieChartView;
import com.melvovio.app.modules.voting.PollObject;
import com.melvovio.app.modules.voting.VotingRequestObject;
import com.melvovio.app.modules.voting.VotingResponseObject;
import com.melvovio.app.utils.Analytics;
import com.melvovio.app.utils.AppSettingsUtils;
import image.ImageUtil;
import com.melvovio.app.utils.StringUtil;
import com.melvovio.app.utils.SessionListAdapter;
import com.melvovio.app.utils.ViewUtils;
import com.melvovio.app.utils.EventManager;
import com.melvovio.app.utils.network.AsyncInputOperations;
import com.melvovio.app.utils.network.ParcelableNameValuePair;
import com.melvovio.sisglobalforum20197935.R;

import appsettings.AppPrefs;
import androidx.loader.content.Loader;
import androidx.core.content.ContextCompat;

import java.util.ArrayList;
import java.util.List;

public class PollAnswerFragment extends BaseFragment implements
		LoaderManager.LoaderCallbacks<Object>, View.OnClickListener {

	/**
	 * Root of the inflated layout; it is set in onCreateView and nulled in onDestroyView, and
	 * onLoadFinished checks it so that a load finishing after the view is gone changes nothing.
	 */
	private View rootView9;
	/**
	 * currentIndex is a zero-based position in questions and is kept across reloads;
	 * refreshSeconds sets the length of every countdown.
	 */
	private int questionCount, currentIndex, refreshSeconds = 30;

	private TextView questionText, questionNumberText, votesText,timeCountText;
	private List<PollQuestion> questions = new ArrayList<>();
	private Button nextButton, previousButton;
	private ProgressBar loadingBar;
	private RelativeLayout answerLayout;
	private CountDownTimer countDownTimer;
	/**
	 * Countdown length in milliseconds, written by startTimer and read by startCountDown, so
	 * startTimer must run before startCountDown.
	 */
	private long timeLimitMs;
	private ProgressBar circleProgress;
	private RecyclerView optionsRecycler,colorOptionsRecycler;
	private String pollId;
	private PollObject poll;
	private PieChartView pieChart;
	private TextView autoRefreshText;

	/**
	 * Created without a Looper argument, so it posts to the thread that created the fragment;
	 * onDestroyView clears its pending reloads.
	 */
	private Handler handler = new Handler();

	/**
	 * SRC_ATOP paints the color only where the drawable already has pixels, so the button keeps
	 * its shape; used to grey out or restore the navigation buttons.
	 */
	private void tintDrawable(Drawable drawable, int color) {
		drawable.setColorFilter(new PorterDuffColorFilter(color,
				PorterDuff.Mode.SRC_ATOP));

	}

	/**
	 * Looks up every view under rootView9 and sets the fixed labels from AppPrefs strings; it must
	 * run after rootView9 is inflated and before setupViews, which uses these fields.
	 */
	private void bindViews() {

		questionText = (TextView) rootView9
				.findViewById(R.id.tv_poll_question);
		questionNumberText = (TextView) rootView9
				.findViewById(R.id.tv_question_number);
		nextButton = (Button) rootView9.findViewById(R.id.button_next);
		previousButton = (Button) rootView9.findViewById(R.id.button_previous);

		loadingBar = (ProgressBar) rootView9.findViewById(R.id.pb_loading);
		final TextView notAvailableView = (TextView) rootView9
				.findViewById(R.id.tv_polls_not_available);
		answerLayout = (RelativeLayout) rootView9
				.findViewById(R.id.rel_poll_answer);

		optionsRecycler = (RecyclerView) rootView9.findViewById(R.id.recycler_view_options);
		LinearLayoutManager linearLayoutManager = new LinearLayoutManager(getActivity());
		optionsRecycler.setLayoutManager(linearLayoutManager);

		votesText = (TextView) rootView9
				.findViewById(R.id.tv_poll_question_votes);

		circleProgress = (ProgressBar) rootView9.findViewById(R.id.progressbarCircle);
		timeCountText = (TextView) rootView9.findViewById(R.id.tvTimeCount);

		// The "not available" text is hidden and given its label; nothing else in this class makes
		// it visible.
		notAvailableView.setVisibility(View.GONE);
		notAvailableView.setText(AppPrefs.getRawString(SessionListAdapter.noPollAvailable));
		nextButton.setText(AppPrefs.getRawString(SessionListAdapter.actionNext));
		previousButton.setText(AppPrefs.getRawString(SessionListAdapter.resultsPrev));


		colorOptionsRecycler = (RecyclerView)rootView9.findViewById(R.id.recycler_view_option_with_color);
		LinearLayoutManager linearLayoutManager2 = new LinearLayoutManager(getActivity());
		colorOptionsRecycler.setLayoutManager(linearLayoutManager2);

		pieChart = (PieChartView)rootView9.findViewById(R.id.pie_chart_view);
		autoRefreshText = (TextView)rootView9.findViewById(R.id.tv_auto_refresh);



	}

	/**
	 * Starts the first load with the spinner showing, styles the text and buttons with AppPrefs
	 * colors, and starts the first countdown.
	 */
	private void setupViews() {
		loadPollQuestions(pollId, true);
		ViewUtils.applyFont(questionText);
		ViewUtils.applyFont(questionNumberText);
		ViewUtils.applyFont(votesText);

		ViewUtils.setTextColorById(R.id.tv_poll_question_votes, AppPrefs.getInt("buttonBackgroundColor"), rootView9);

		ViewUtils.styleButton(R.id.button_next, AppPrefs.getInt("textcolorButtons"), nextButton);
		tintDrawable(nextButton.getBackground(),AppPrefs.getInt("buttonBackgroundColor"));
		nextButton.setOnClickListener(this);

		ViewUtils.styleButton(R.id.button_previous, AppPrefs.getInt("textcolorButtons"), previousButton);
		tintDrawable(previousButton.getBackground(),AppPrefs.getInt("buttonBackgroundColor"));
		previousButton.setOnClickListener(this);

		//Auto Refresh poll every 30 seconds
		startTimer(refreshSeconds);
		autoRefreshText.setText(AppPrefs.getRawString(SessionListAdapter.autoRefresh));
	}

	/**
	 * Builds the request from the event id, poll id and language, wraps it as a parcelable in the
	 * loader bundle and runs loader 200004. When displayLoading is true the answer layout stays
	 * hidden until onLoadFinished shows it again; timed reloads pass false so the current question
	 * stays on screen.
	 */
	private void loadPollQuestions(String pollId, boolean displayLoading) {
		if (displayLoading) {
			answerLayout.setVisibility(View.GONE);
			loadingBar.setVisibility(View.VISIBLE);
		}

		List<ParcelableNameValuePair> pairs = new ArrayList<>();
		pairs.add(new ParcelableNameValuePair("eventid", EventManager
				.getInstance().getEventId()));
		pairs.add(new ParcelableNameValuePair("votingpollid", pollId));
		pairs.add(new ParcelableNameValuePair("lang", AppSettingsUtils
				.getLanguage(getActivity(),
						EventManager.getInstance().getEventId())));

		VotingRequestObject votingRequestObject = new VotingRequestObject(
				pairs, true);
		AsyncInputOperations asyncInputOperations = new AsyncInputOperations(
				200004, votingRequestObject);
		asyncInputOperations
				.setLabel("Select * from votingpollquestions where votingpollid = "
						+ pollId);

		Bundle args = new Bundle();
		args.putParcelable("votingRequestObject", asyncInputOperations);

		// If a loader with this id already exists it is restarted so that the new bundle is used;
		// otherwise it is created. forceLoad makes it fetch even if it already holds an earlier
		// result.
		Loader loader = getActivity().getSupportLoaderManager().getLoader(
				200004);
		if (loader != null) {
			getActivity().getSupportLoaderManager()
					.restartLoader(200004, args, this)
					.forceLoad();
		} else {
			getActivity().getSupportLoaderManager()
					.initLoader(200004, args, this)
					.forceLoad();
		}
	}

	/**
	 * Cancels any running countdown before replacing it, so one timer drives the progress circle
	 * at a time. For 30 seconds, timeLimitMs becomes 30000 and the circle's maximum becomes 30.
	 */
	private void startTimer(int seconds) {
		if (countDownTimer != null) {
			countDownTimer.cancel();
		}

		timeLimitMs = seconds * 1000;

		circleProgress.setMax(seconds);
		startCountDown();
	}

	private void startCountDown() {
		countDownTimer = new CountDownTimer(timeLimitMs, 1000) {
			@Override
			public void onTick(long millisUntilFinished) {
				// Integer division drops the remainder, so 29999 ms left shows 29 seconds, and 75
				// seconds shows "01:15".
				long timeLeftSecs = millisUntilFinished / 1000;
				circleProgress.setProgress((int) (timeLeftSecs));

				String minutes = String.format("%02d", timeLeftSecs/60);
				String seconds = String.format("%02d", timeLeftSecs%60);
				timeCountText.setText(minutes+":"+seconds);
			}

			@Override
			public void onFinish() {

				// Restart the timer and call the voting api again
				startTimer(refreshSeconds);
				// startTimer has already begun the next countdown; the reload is posted 100 ms
				// later through handler, so onDestroyView can cancel it.
				Runnable runnable = new Runnable() {
					@Override
					public void run() {
						loadPollQuestions(pollId, false);
					}
				};

				handler.postDelayed(runnable, 100);
			}
		}.start();
	}

	/**
	 * Draws the question at index: the "n of total" line, the question text, the vote count and
	 * the options. The poll's chart type picks the layout: "pie" in any case shows the colored
	 * option list and the pie chart, and any other value shows the plain option list. Both
	 * adapters are built on each call, but only one is attached.
	 */
	private void showQuestion(List<PollQuestion> pollQuestions, int index,
							  int questionCount) {
		// index is zero-based, so index 0 of 3 questions shows "1 of 3", using the label from
		// AppPrefs.
		questionNumberText.setText((index + 1)
				+ " "
				+ AppPrefs
				.getRawString(SessionListAdapter.ofLabel)
				+ " " + questionCount);
		List<Option> optionsList = new ArrayList<>();
		optionsList = pollQuestions.get(index).getOptions();
		questionText.setText(pollQuestions.get(index).getQuestion());
		votesText.setText(pollQuestions.get(index).getVoteCount()+" "+ AppPrefs.getRawString(SessionListAdapter.totalVotes));
		OptionTextAdapter optionTextAdapter = new OptionTextAdapter(optionsList, getActivity(), getActivity());
		OptionColorAdapter optionColorAdapter = new OptionColorAdapter(optionsList, getActivity());

		if(poll.getChartType().equalsIgnoreCase("pie"))
		{
			pieChart.setVisibility(View.VISIBLE);
			pieChart.setContentDescription("Pie Chart");
			colorOptionsRecycler.setVisibility(View.VISIBLE);
			optionsRecycler.setVisibility(View.GONE);

			colorOptionsRecycler.setAdapter(optionColorAdapter);
			colorOptionsRecycler.setNestedScrollingEnabled(false);

			//Lets draw pie chart now
			ArrayList<AnimatedGauge> entries = new ArrayList<>();
			for(Option option : optionsList)
			{
				// The "%" is removed and the rest is parsed as an int when there is no decimal
				// point, otherwise as a float: "25%" gives 25.0 and "12.5%" gives 12.5. An option
				// at 0 percent gets no slice.
				String percent = option.getPercent().replace("%","");
				Float finalPercent = !percent.contains(".") ? Integer.parseInt(percent)+0.0f : Float.parseFloat(percent);
				if(finalPercent>0)
				{
					AnimatedGauge pieChartEntry = new AnimatedGauge(finalPercent, Color.parseColor(option.getColor()));
					entries.add(pieChartEntry);
				}
			}

			pieChart.setData(entries);
			pieChart.setAnimationEnabled(true);

		}
		else {
			pieChart.setVisibility(View.GONE);
			colorOptionsRecycler.setVisibility(View.GONE);
			optionsRecycler.setVisibility(View.VISIBLE);

			optionsRecycler.setAdapter(optionTextAdapter);
			optionsRecycler.setNestedScrollingEnabled(false);
		}
	}


	/**
	 * Lists each option next to a circle in the same color as its pie slice; "text" options show
	 * their label, and every other type shows its image instead.
	 */
	private class OptionColorAdapter extends RecyclerView.Adapter<OptionColorAdapter.OptionColorHolder> {

		private List<Option> options = new ArrayList<>();

		public OptionColorAdapter(List<Option> options, Context context)
		{
			this.options = options;
		}

		@Override
		public void onBindViewHolder(OptionColorHolder holder, int position) {
			Option option = options.get(position);
			// The circle set in the holder is cast to GradientDrawable so its fill and its 2-pixel
			// stroke can take the option color; Color.parseColor needs a string such as "#RRGGBB".
			GradientDrawable colorDrawable = (GradientDrawable)holder.colorView.getBackground();
			String color = option.getColor(); //Must have # in front of optioncolor
			colorDrawable.setColor(Color.parseColor(color));
			colorDrawable.setStroke(2,Color.parseColor(color));

			if(option.getType().equalsIgnoreCase("text"))
			{
				holder.optionTextView.setVisibility(View.VISIBLE);
				holder.optionImageView.setVisibility(View.GONE);
				holder.optionTextView.setText(option.getLabel());
			}
			else {
				holder.optionImageView.setVisibility(View.VISIBLE);
				holder.optionImageView.setContentDescription("general_label_image");
				holder.optionTextView.setVisibility(View.GONE);
				//show image here
				if (!StringUtil
						.isBlankOrNull(option.getImageUrl())) {
					// The image loads only when the URL is neither blank nor null; otherwise the
					// image view stays visible but empty.
					ImageUtil.showImageLayoutSized(option.getImageUrl(),
							holder.optionImageView);
				}
			}
		}

		@Override
		public OptionColorHolder onCreateViewHolder(ViewGroup parent, int viewType) {

			LayoutInflater layoutInflater = LayoutInflater.from(parent.getContext());
			View view = layoutInflater.inflate(R.layout.poll_result_option_with_color, parent, false);
			OptionColorHolder linearLayout  = new OptionColorHolder(view);
			return linearLayout;
		}

		@Override
		public int getItemCount() {
			return options.size();
		}

		class OptionColorHolder extends RecyclerView.ViewHolder {

			private View colorView;
			private TextView optionTextView;
			private ImageView optionImageView;

			public OptionColorHolder(View itemView) {
				super(itemView);
				colorView = itemView.findViewById(R.id.image_view_option_color);
				// Each new holder gets the circle background here, so onBindViewHolder always
				// finds a drawable it can recolor.
				colorView.setBackgroundResource(R.drawable.circle_option_color);
				optionTextView = (TextView)itemView.findViewById(R.id.text_view_option);
				optionImageView = (ImageView)itemView.findViewById(R.id.image_view_option);
			}
		}
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		// Reads the poll id from the arguments and records a screen view for it, so the arguments
		// must carry "pollid".
		super.onCreate(savedInstanceState);
		pollId = getArguments().getString("pollid");
		Analytics.trackScreen(this, Analytics.buildScreenName("105", "detail", pollId));
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {

		rootView9 = inflater.inflate(R.layout.fragment_poll_answer, container,
				false);

		// The arguments also supply the parcelable poll whose chart type showQuestion checks, so
		// "poll" must be present before the first load finishes.
		pollId = getArguments().getString("pollid");
		poll = getArguments().getParcelable("poll");

		bindViews();
		setupViews();

		return rootView9;
	}

	@Override
	public void onDestroyView() {
		// Stops the countdown and any pending reloads before dropping the view references, so no
		// tick or reload runs against a destroyed view.
		super.onDestroyView();
		countDownTimer.cancel();
		handler.removeCallbacksAndMessages(null);
		nextButton = null;
		previousButton = null;
		circleProgress = null;
		questionText = null;
		questionNumberText = null;
		loadingBar = null;
		votesText = null;
		timeCountText = null;
		circleProgress = null;
		optionsRecycler = null;
		colorOptionsRecycler = null;
		pieChart = null;
		autoRefreshText = null;
		answerLayout = null;
		rootView9 = null;
		progressDialog = null;
	}

	@Override
	public Loader<Object> onCreateLoader(int arg0, Bundle arg1) {
		// Takes the request that loadPollQuestions put in the bundle and hands it to an
		// AgendaLoader with a VotingPollsLoader for this fragment; a null bundle gives a null
		// request.
		Object parcelable = null;
		if (arg1 != null)
			parcelable = arg1.getParcelable("votingRequestObject");
		AsyncInputOperations asyncInputOperations = (AsyncInputOperations) parcelable;

		final AgendaLoader<Object> loader = new AgendaLoader<>(
				getActivity(), new VotingPollsLoader(this),
				asyncInputOperations);

		return loader;
	}

	@Override
	public void onClick(View clickedView) {

		// Next moves forward only while another question exists, and on the last one it greys
		// itself out and disables itself; Previous moves back only when above zero, redraws, and
		// greys itself out on the first question. Each move re-enables the opposite button and
		// restores its color. With 3 questions at index 1, Next goes to index 2 and disables
		// itself.
		switch (clickedView.getId()) {
		case R.id.button_next:
			if (currentIndex + 1 < questionCount) {
				currentIndex++;
				nextButton.setClickable(true);
				showQuestion(questions, currentIndex, questionCount);
				previousButton.setClickable(true);
				//Enable previous button on change question
				tintDrawable(previousButton.getBackground(),AppPrefs.getInt("buttonBackgroundColor"));
				if (currentIndex == questionCount - 1) {
					//Disable next button when end of questions reached
					tintDrawable(nextButton.getBackground(),ContextCompat.getColor(getActivity(), R.color.grey));
					nextButton.setClickable(false);
				}

			}
			break;

		case R.id.button_previous:
			if (currentIndex > 0) {
				currentIndex--;
			}
			if(currentIndex>=0)
			{
				previousButton.setClickable(true);

				showQuestion(questions, currentIndex, questionCount);
				nextButton.setClickable(true);
				//Enable next button on change question
				tintDrawable(nextButton.getBackground(),AppPrefs.getInt("buttonBackgroundColor"));
				if (currentIndex == 0) {
					//Disable previous button when start of questions reached
					tintDrawable(previousButton.getBackground(),ContextCompat.getColor(getActivity(), R.color.grey));
					previousButton.setClickable(false);
				}

			}
			break;
		}
	}

	@Override
	public void onLoadFinished(Loader<Object> arg0, Object responseObject) {
		// Handles only loader 200004 and only while the view exists; the spinner is hidden and the
		// answer layout shown whether or not the response succeeded.
		if (arg0.getId() == 200004 && rootView9 != null) {
			loadingBar.setVisibility(View.GONE);
			answerLayout.setVisibility(View.VISIBLE);

			if (responseObject != null) {
				VotingResponseObject objectResponse = (VotingResponseObject) responseObject;
				// A null label or any details object counts as an error and shows a short
				// snackbar; only the labels "200" or "dbsuccess", in any case, replace the
				// questions.
				if (objectResponse.getLabel() == null
						|| objectResponse.getDetails() != null) {
					Snackbar.make(rootView9, AppPrefs.getRawString(SessionListAdapter.somethingWrong), Snackbar.LENGTH_SHORT).show();
				} else {
					if (objectResponse.getLabel().equalsIgnoreCase("200") || objectResponse.getLabel().equalsIgnoreCase("dbsuccess")) {
						questions = (List<PollQuestion>) objectResponse.getPayload();

						if (questions.size() > 0) {

							questionCount = questions.size();
							// A refresh can return fewer questions, so the index is clamped to the
							// last one; for example, index 4 with 3 questions becomes 2.
							if (currentIndex >= questionCount) {
								currentIndex = questionCount - 1;
							}
							showQuestion(questions,currentIndex, questionCount);
							//Disable previous button on first question
							if(currentIndex==0)
							{
								tintDrawable(previousButton.getBackground(),ContextCompat.getColor(getActivity(), R.color.grey));
								previousButton.setClickable(false);
							}

						}
						// With exactly one question there is nowhere to move, so both navigation
						// buttons are hidden.
						if(questions.size()==1)
						{
							//Hide next/previous button if poll question has single question
							nextButton.setVisibility(View.GONE);
							previousButton.setVisibility(View.GONE);
						}

					}

				}
			}

		}
	}

	/**
	 * Left empty; questions keeps the last payload that was delivered.
	 */
	@Override
	public void onLoaderReset(Loader<Object> arg0) {

	}
}
