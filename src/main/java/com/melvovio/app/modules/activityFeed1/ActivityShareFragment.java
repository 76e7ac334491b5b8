/*
 * Shows a preview of a post's text and picture taken from the fragment arguments, and shares it
 * from a toolbar action. onCreate reads four argument strings and closes the host activity when
 * there is nothing to show. onViewCreated fills the text and image: a local image is decoded once
 * at reduced size and written back over its own file, while a remote image is loaded by URL.
 * sharePost packs the text and an image marker into a DataRow and starts a
 * ShareUtils.ShareImageTask against the event post URL, cancelling any earlier task first. The
 * retained instance keeps the bitmap and the task across view recreation.
 */
package com.melvovio.app.modules.activityFeed1;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import appsettings.AppPrefs;

import com.melvovio.app.BaseFragment;
import com.melvovio.app.utils.Analytics;
import com.melvovio.app.utils.AppConstants;
import com.melvovio.app.utils.EventManager;
import com.melvovio.app.utils.DataRow;
import image.ImageUtil;
import com.melvovio.app.utils.ServerUrls;
import com.melvovio.app.utils.ShareUtils;
import com.melvovio.app.utils.StringUtil;
import com.melvovio.app.utils.ViewUtils;
import com.melvovio.sisglobalforum20197935.R;

import java.io.FileOutputStream;

public class ActivityShareFragment extends BaseFragment implements View.OnClickListener {

    private String postText;
    private String imagePath;
    private String imageUrl;
    private String postId;
    private ShareUtils.ShareImageTask pendingTask;
    private Bitmap scaledBitmap;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.layout_share, container, false);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Retaining the instance keeps scaledBitmap and pendingTask when the activity is
        // recreated, so a new view reuses the decoded bitmap instead of decoding and rewriting the
        // image file again.
        setRetainInstance(true);
        setHasOptionsMenu(true);
        if (getArguments() == null) {
            AppConstants.Logger.log("TC : Share UI", "Data not set");
            getActivity().finish();
            return;
        }
        postText = getArguments().getString("KEY_TEXT", "");
        imagePath = getArguments().getString("KEY_IMAGE_PATH", "");
        imageUrl = getArguments().getString("KEY_IMAGE_URL", "");
        postId = getArguments().getString("id", "");

        // Any one of text, local image path or image URL is enough to stay open; the activity
        // closes only when all three are blank, and postId is not part of this check.
        if (StringUtil.isBlankOrNull(postText) && StringUtil.isBlankOrNull(imagePath) && StringUtil.isBlankOrNull(imageUrl)) {
            AppConstants.Logger.log("TC : Share UI", "Data not found");
            getActivity().finish();
        }

    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater menuInflater) {
        super.onCreateOptionsMenu(menu, menuInflater);
        // The id 77 given to this item is the same id onOptionsItemSelected matches to start a
        // share.
        MenuItem shareItem = menu.add(Menu.NONE, 77 , Menu.NONE, AppPrefs.getRawString("general_action_share"));
        shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
        shareItem.setIcon(ViewUtils.loadMultiplyTintedDrawable(getActivity(), R.drawable.ic_holo_share, AppPrefs.getInt("navigationColor")));
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == 77) {
            sharePost();
        }
        // The base class still handles the item after sharing, so the return value comes from
        // super and not from this handler.
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        view.setBackgroundColor(Color.parseColor("#eeeeee"));
        int csTextColor = AppPrefs.getInt("textcolor");
        if (!StringUtil.isBlankOrNull(postText)) {
            TextView textView = view.findViewById(R.id.tv_text);
            textView.setText(postText);
            textView.setTextColor(csTextColor);
        }

        if (!StringUtil.isBlankOrNull(imagePath)) {
            ImageView imageView = view.findViewById(R.id.iv_picture);
            // This guard makes the decode-and-rewrite below run at most once per retained
            // instance; without it each new view would shrink the already shrunk file again.
            if (scaledBitmap == null) {
                BitmapFactory.Options options = new BitmapFactory.Options();
                options.inSampleSize = 4; // downscale 1/4
                // A sample size of 4 keeps every fourth pixel in each dimension, so a 4000x3000
                // photo decodes to about 1000x750.
                scaledBitmap = BitmapFactory.decodeFile(imagePath, options);

                // The downscaled bitmap overwrites the file at imagePath as PNG, so later reads of
                // that path get the smaller image; a failed write is only logged and the in-memory
                // bitmap is still shown.
                try (FileOutputStream fos = new FileOutputStream(imagePath)) {
                    scaledBitmap.compress(Bitmap.CompressFormat.PNG, 100, fos);
                } catch (Exception e) {
                    AppConstants.Logger.log("TC : ActivityFeed", "Error while processing captured image data : " + e.getMessage());
                }
            }
            imageView.setVisibility(View.VISIBLE);
            imageView.setImageBitmap(scaledBitmap);
        }

        // When both a path and a URL are set, both blocks target the same ImageView and the URL
        // load is started last.
        if (!StringUtil.isBlankOrNull(imageUrl)) {
            ImageView imageView = view.findViewById(R.id.iv_picture);
            imageView.setVisibility(View.VISIBLE);
            ImageUtil.showImage(imageView, imageUrl);
        }

        ViewUtils.applyFontsRecursively((ViewGroup) view);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        Analytics.trackScreen(this, Analytics.buildScreenName("103", "detail", postId));
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.view_share_on_facebook:
                sharePost();
                break;
            default:
                break;
        }
    }

    private void sharePost() {
        // Sharing needs the view to find the progress view handed to the task, so it does nothing
        // before the view exists or after it is gone.
        if (getView() == null) {
            return;
        }
        View progressBar = getView().findViewById(R.id.view_post_share);
        // Cancelling the earlier task keeps at most one share request running for this fragment.
        if (pendingTask != null) {
            pendingTask.cancel(true);
            pendingTask = null;
        }
        DataRow row = new DataRow();
        row.values.put("PostText", postText);
        // flag a local image when no remote URL is set
        String postImage = imageUrl;
        // A non-blank URL always wins and is passed on unchanged, even if a local path is also
        // set; only a path with a blank URL turns into the marker.
        if (!StringUtil.isBlankOrNull(imagePath) && StringUtil.isBlankOrNull(imageUrl)) {
            postImage = "Image exist";
        }
        row.values.put("PostImage", postImage);

        // The template receives the current event id as %1$s and postId as %2$s.
        String targetUrl = String.format(ServerUrls.getCookieUrl(getContext(), "activityfeed2/event/%1$s/post/%2$s"), EventManager.getInstance().getEventId(), postId, "");
        ShareUtils.ShareImageTask shareTask = new ShareUtils.ShareImageTask(this, targetUrl, progressBar, row);
        pendingTask = shareTask;
        // postImage is both stored in the row and passed as the task argument.
        shareTask.execute(postImage);
    }

}
