/*
 * Binds poll result options to list rows. Each row shows either a text label or an image, plus the
 * percentage text and a tinted progress bar sized from that percentage. The list passed to the
 * constructor is used directly as the backing data. The context and activity arguments are not
 * kept.
 */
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
import image.ImageUtil;
import com.melvovio.app.utils.StringUtil;
import com.melvovio.app.utils.ViewUtils;
import com.melvovio.sisglobalforum20197935.R;

import java.util.ArrayList;
import java.util.List;

public class OptionTextAdapter extends RecyclerView.Adapter<OptionTextAdapter.PollResultViewHolder> {

    /**
     * The constructor replaces this list, and both item count and binding read from it.
     */
    private List<Option> options = new ArrayList<>();


    public OptionTextAdapter(List<Option> options, Context context, FragmentActivity fragmentActivity) {
        this.options = options;
    }

    @Override
    public void onBindViewHolder(PollResultViewHolder recorderViewHolder, int position) {
        Option option = options.get(position);
        recorderViewHolder.percentageText.setText(option.getPercent());
        // The "%" is stripped first. Values with a dot are parsed as float and rounded, others as
        // int. For example, "33.6%" becomes 33.6f and then 34, and "50%" becomes 50. Non-numeric
        // text throws NumberFormatException.
        String percentage = option.getPercent().replace("%", "");
        int percentageProgress;
        Float floatPercentageProgress = 0f;
        if (percentage.contains(".")) {
            floatPercentageProgress = Float.parseFloat(percentage);
            percentageProgress = 0;
        } else {
            percentageProgress = Integer.parseInt(percentage);
        }
        // Rounding only happens for positive floats. "0.4%" rounds to 0, so its bar is hidden.
        if (floatPercentageProgress > 0f)
            percentageProgress = Math.round(floatPercentageProgress);

        // A zero or negative value hides the bar with GONE instead of showing an empty track.
        if (percentageProgress > 0) {
            recorderViewHolder.percentageBar.setVisibility(View.VISIBLE);
            recorderViewHolder.percentageBar.setProgress(percentageProgress);
        } else {
            recorderViewHolder.percentageBar.setVisibility(View.GONE);
        }
        // Black is the fallback when the color is missing or unparseable. The exception from
        // parseColor is caught, so binding continues.
        int color = Color.BLACK;

        try {
            color = Color.parseColor(option.getColor());
        } catch (Exception e) {
            e.printStackTrace();
        }

        // SRC_IN recolors the bar's drawable with the option color while keeping its shape.
        recorderViewHolder.percentageBar.getProgressDrawable().setColorFilter(color, PorterDuff.Mode.SRC_IN);

        // Any type other than "text", compared case-insensitively, is treated as an image option.
        if (option.getType().equalsIgnoreCase("text")) {
            recorderViewHolder.optionText.setVisibility(View.VISIBLE);
            recorderViewHolder.optionImage.setVisibility(View.GONE);
            recorderViewHolder.optionText.setText(option.getLabel());
        } else {
            recorderViewHolder.optionImage.setVisibility(View.VISIBLE);
            recorderViewHolder.optionText.setVisibility(View.GONE);
            recorderViewHolder.optionImage.setContentDescription(AppPrefs.getRawString("general_label_image"));
            // A blank or null URL clears the drawable, so a recycled row does not keep the
            // previous option's picture.
            if (!StringUtil.isBlankOrNull(option.getImageUrl()))
                ImageUtil.showImageLayoutSized(option.getImageUrl(), recorderViewHolder.optionImage);
            else
                recorderViewHolder.optionImage.setImageDrawable(null);

        }

    }

    @Override
    public OptionTextAdapter.PollResultViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View itemView = LayoutInflater.from(parent.getContext()).inflate(R.layout.poll_result_item, parent, false);

        return new OptionTextAdapter.PollResultViewHolder(itemView);
    }


    @Override
    public int getItemCount() {
        return options.size();
    }


    /**
     * Caches the row's views once per inflated item, so binding does no view lookups.
     */
    public class PollResultViewHolder extends RecyclerView.ViewHolder {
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
            // The percentage text takes its color from the "buttonBackgroundColor" setting.
            ViewUtils.setTextColorById(R.id.text_view_percentage, AppPrefs.getInt("buttonBackgroundColor"), view);
        }

    }


}
