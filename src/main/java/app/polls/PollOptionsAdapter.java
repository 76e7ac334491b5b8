/*
 * Shows the answer options of one poll question as a single-choice list, where each row has a
 * checkbox image and either the option's text or its image. onBindViewHolder stores the bound
 * Option as the row's tag and paints the checkbox from the Option's selected flag. A row click
 * reads that tag, flips the flag, clears the flag on the option picked before, and reports the new
 * option id (or null on deselect) to the listener. It then rebinds every row, so all checkboxes
 * are repainted from the flags.
 */
package app.polls;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.accessibility.AccessibilityEvent;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.fragment.app.FragmentActivity;
import androidx.recyclerview.widget.RecyclerView;

import appsettings.AppPrefs;
import com.melvovio.app.modules.voting.Option;
import image.ImageUtil;
import com.melvovio.app.utils.StringUtil;
import com.melvovio.app.utils.ViewUtils;
import com.melvovio.sisglobalforum20197935.R;
import androidx.core.content.ContextCompat;

import java.util.ArrayList;
import java.util.List;

public class PollOptionsAdapter extends RecyclerView.Adapter<PollOptionsAdapter.OptionViewHolder> {

    /**
     * Inner (non-static) so it can reach the adapter's context, listener and selectedOption; the
     * grey unchecked image set here is only a default until onBindViewHolder paints the real
     * state.
     */
    public class OptionViewHolder extends RecyclerView.ViewHolder {

        private ImageView checkBox;
        private TextView textView;
        private ImageView imageView;
        private View itemView;

        public OptionViewHolder(View view) {
            super(view);
            itemView = view;
            checkBox = (ImageView) itemView.findViewById(R.id.image_view_checkbox);
            textView = (TextView) itemView.findViewById(R.id.text_view_option);
            imageView = (ImageView) itemView.findViewById(R.id.image_view_option);
            checkBox.setImageDrawable(ViewUtils.loadMultiplyTintedDrawable(context, R.drawable.voting_option_uncheck, ContextCompat.getColor(context, R.color.grey)));
            itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    ImageView checkBox;
                    // The tag is the Option set by the latest onBindViewHolder for this row, so it
                    // follows recycling.
                    Option optionSelected = (Option) view.getTag();
                    // Only one option can be selected at a time
                    if (selectedOption != null && selectedOption != optionSelected) {
                        // Only the old option's flag is cleared here; its row shows the change
                        // after notifyDataSetChanged below.
                        selectedOption.setSelected(false);
                    }
                    checkBox = (ImageView) view.findViewById(R.id.image_view_checkbox);
                    // Clicking the selected row deselects it and reports null, so the listener
                    // sees no answer; e.g. tap A reports A's id, then tap A again reports null.
                    if (optionSelected.isSelected()) {
                        checkBox.setImageDrawable(ViewUtils.loadMultiplyTintedDrawable(context, R.drawable.voting_option_uncheck, ContextCompat.getColor(context, R.color.grey)));
                        optionSelected.setSelected(false);
                        listener.onAnswerSelected(null);
                    } else {
                        checkBox.setImageDrawable(ViewUtils.loadMultiplyTintedDrawable(context, R.drawable.voting_option_check, AppPrefs.getInt("actionImageOverlayColor")));
                        listener.onAnswerSelected(optionSelected.getId());
                        optionSelected.setSelected(true);
                        selectedOption = optionSelected;
                    }
                    // A full rebind is needed because the previously selected row, whose flag was
                    // cleared above, may be any row on screen.
                    notifyDataSetChanged();
                    itemView.sendAccessibilityEvent(AccessibilityEvent.TYPE_VIEW_FOCUSED);
                }
            });
        }
    }

    /**
     * The constructor assigns the caller's list directly, so both share one list.
     */
    private List<Option> options = new ArrayList<>();
    private Context context;
    private OnAnswerSelectedListener listener;
    /**
     * Last option picked by a click; starts null even when an option arrives already flagged
     * selected.
     */
    private Option selectedOption;

    public PollOptionsAdapter(List<Option> options, Context context, FragmentActivity fragment, OnAnswerSelectedListener lister) {
        this.options = options;
        this.context = context;
        this.listener = lister;
    }

    @Override
    public void onBindViewHolder(OptionViewHolder holder, int position) {
        Option option = options.get(position);
        holder.itemView.setTag(option);
        // The checkbox is rebuilt on every bind because recycled rows keep the previous option's
        // image.
        if (option.isSelected()) {
            holder.checkBox.setImageDrawable(ViewUtils.loadMultiplyTintedDrawable(context, R.drawable.voting_option_check, AppPrefs.getInt("actionImageOverlayColor")));
        } else
            holder.checkBox.setImageDrawable(ViewUtils.loadMultiplyTintedDrawable(context, R.drawable.voting_option_uncheck, ContextCompat.getColor(context, R.color.dark_grey)));
        // A type of "text" in any letter case shows the text view; every other type shows the
        // image view instead.
        if (option.getType().equalsIgnoreCase("text")) {
            holder.textView.setVisibility(View.VISIBLE);
            holder.textView.setText(option.getText());
            holder.imageView.setVisibility(View.GONE);
        } else {
            holder.imageView.setVisibility(View.VISIBLE);
            holder.imageView.setContentDescription("general_label_image");
            holder.textView.setVisibility(View.GONE);
            // A blank or null URL clears the image so a recycled row does not show an earlier
            // option's picture.
            if (!StringUtil.isBlankOrNull(option.getImageUrl())) {
                ImageUtil.showImageLayoutSized(option.getImageUrl(), holder.imageView);
            } else {
                holder.imageView.setImageDrawable(null);
            }
        }

        holder.checkBox.setTag(option);

    }

    @Override
    public OptionViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.poll_question_item, parent, false);
        return new OptionViewHolder(view);
    }

    @Override
    public int getItemCount() {
        return options.size();

    }
}
