/*
 * Fills a message detail layout from a Bundle. createIntentFor packs a Message2 into intent
 * extras, and onViewCreated reads those keys back from the fragment arguments or, without them,
 * from the host activity's intent. Entries that carry only a push text or a stored message id are
 * first completed into the same keys.
 */
package app.agenda;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.melvovio.app.BaseFragment;
import image.ImageUtil;
import com.melvovio.app.utils.StringUtil;
import com.melvovio.sisglobalforum20197935.R;

import app.model.Message2;

/**
 * Shows one message in full: title, text, time and image.
 */
public class MessageDetailFragment extends BaseFragment {

    /**
     * Builds extras under the keys onViewCreated reads, with the timestamp in milliseconds for the
     * relative time display.
     */
    public static Intent createIntentFor(Activity activity, Message2 message) {
        Intent intent = new Intent();
        intent.putExtra("title", message.getDisplayText());
        intent.putExtra("messagebody", message.getMessageBody());
        intent.putExtra("imageurl", message.getImageUrl());
        intent.putExtra("timestamp", message.getTimestampMillis());
        return intent;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        rootView = inflater.inflate(R.layout.cell_notification_first, container, false);
        return rootView;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // Arguments win over the activity's extras; with neither, the view keeps its layout
        // defaults.
        Bundle args = getArguments() != null ? getArguments() : getActivity().getIntent().getExtras();
        if (args == null) {
            return;
        }
        // from the message list (module 65): a push by its text, a message by its id
        if (args.containsKey("text")) {
            // A push carries its body as text; copying it to messagebody lets the rest of this
            // method read one key.
            args.putString("messagebody", args.getString("text"));
        } else if (args.containsKey("id")) {
            // A stored message supplies its body from description and its image from imageurl,
            // each defaulting to empty.
            com.melvovio.app.utils.DataRow message = app.database.AppDatabase.getRowWhere("messages", "id", args.getString("id"));
            args.putString("messagebody", message.getString("description", ""));
            args.putString("imageurl", message.getString("imageurl", ""));
        }
        ((TextView) view.findViewById(R.id.notification_title)).setText(args.getString("title"));
        ((TextView) view.findViewById(R.id.notification_message)).setText(args.getString("messagebody"));
        ((TextView) view.findViewById(R.id.notification_time)).setText(
                android.text.format.DateUtils.getRelativeTimeSpanString(args.getLong("timestamp")));
        ImageView image = (ImageView) view.findViewById(R.id.notification_image);
        String imageUrl = args.getString("imageurl");
        // A blank or missing URL hides the image view instead of leaving an empty frame.
        if (!StringUtil.isBlankOrNull(imageUrl)) {
            ImageUtil.showImage(image, imageUrl);
        } else {
            image.setVisibility(View.GONE);
        }
    }
}
