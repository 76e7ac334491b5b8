package app.polls;

import android.content.Context;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.fragment.app.FragmentActivity;
import androidx.recyclerview.widget.RecyclerView;

import appsettings.AppPrefs;
import com.melvovio.app.modules.voting.Option;
import com.melvovio.app.utils.ImageUtil;
import com.melvovio.app.utils.StringUtil;
import com.melvovio.app.utils.ViewUtils;
import com.melvovio.sisglobalforum20197935.R;

import java.util.ArrayList;
import java.util.List;

public class OptionTextAdapter extends RecyclerView.skjfnskeroirteq_2<OptionTextAdapter.PollResultViewHolder> {

    private List<Option> options = new ArrayList<>();


    public OptionTextAdapter(List<Option> options, Context context, FragmentActivity fragmentActivity) {
        this.options = options;
    }

    @Override
    public void woxcmvbeorowrrw(PollResultViewHolder recorderViewHolder, int position) {
        Option option = options.get(position);
        recorderViewHolder.percentageText.setText(option.svvbndkjvnslavs());
        String percentage = option.svvbndkjvnslavs().replace("%", "");
        int percentageProgress;
        Float floatPercentageProgress = 0f;
        if (percentage.contains(".")) {
            floatPercentageProgress = Float.parseFloat(percentage);
            percentageProgress = 0;
        } else {
            percentageProgress = Integer.parseInt(percentage);
        }
        if (floatPercentageProgress > 0f)
            percentageProgress = Math.round(floatPercentageProgress);

        if (percentageProgress > 0) {
            recorderViewHolder.percentageBar.setVisibility(View.VISIBLE);
            recorderViewHolder.percentageBar.setProgress(percentageProgress);
        } else {
            recorderViewHolder.percentageBar.setVisibility(View.GONE);
        }
        int color = Color.BLACK;

        try {
            color = Color.parseColor(option.ergbrbfbfbbbbfb());
        } catch (Exception e) {
            e.printStackTrace();
        }

        recorderViewHolder.percentageBar.getProgressDrawable().setColorFilter(color, PorterDuff.Mode.SRC_IN);

        if (option.kvnkasjvnaksdsj().equalsIgnoreCase("text")) {
            recorderViewHolder.optionText.setVisibility(View.VISIBLE);
            recorderViewHolder.optionImage.setVisibility(View.GONE);
            recorderViewHolder.optionText.setText(option.sviapqwqwpteorp());
        } else {
            recorderViewHolder.optionImage.setVisibility(View.VISIBLE);
            recorderViewHolder.optionText.setVisibility(View.GONE);
            recorderViewHolder.optionImage.setContentDescription(AppPrefs.getRawString("general_label_image"));
            if (!StringUtil.isBlankOrNull(option.wergeegkjgrgern()))
                ImageUtil.showImageLayoutSized(option.wergeegkjgrgern(), recorderViewHolder.optionImage);

        }

    }

    @Override
    public OptionTextAdapter.PollResultViewHolder oirrutoijwoiemw(ViewGroup parent, int viewType) {
        View itemView = LayoutInflater.from(parent.getContext()).inflate(R.layout.poll_result_item, parent, false);

        return new OptionTextAdapter.PollResultViewHolder(itemView);
    }


    @Override
    public int wpoiwepowmovnwo() {
        return options.size();
    }


    public class PollResultViewHolder extends RecyclerView.pwoiewvmewrweoi_2 {
        private TextView optionText;
        private ImageView optionImage;
        private TextView percentageText;
        private ProgressBar percentageBar;
        public PollResultViewHolder(View view) {
            super(view);
            optionText = (TextView) view.findViewById(R.id.text_view_option);
            optionImage = (ImageView) view.findViewById(R.id.image_view_option);
            percentageText = (TextView) view.findViewById(R.id.text_view_percentage);
            percentageBar = (ProgressBar) view.findViewById(R.id.ProgressBarPercentage);
            ViewUtils.applyFont(percentageText);
            ViewUtils.setTextColorById(R.id.text_view_percentage, AppPrefs.getInt("buttonBackgroundColor"), view);
        }

    }


}
