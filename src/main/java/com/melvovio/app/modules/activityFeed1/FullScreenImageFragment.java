/*
 * Shows one image full screen on a black background, with the poster's picture or initials and
 * name above it. onCreate reads the name, image URL and profile URL from the argument bundle and
 * closes the host activity when there is no image to show. onViewCreated then hides the action
 * bar, fills the views from those fields and wires the close icon to finish the activity.
 */
package com.melvovio.app.modules.activityFeed1;

import android.graphics.Color;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.melvovio.app.BaseActivity;
import com.melvovio.app.BaseFragment;
import image.ImageUtil;
import com.melvovio.app.utils.StringUtil;
import com.melvovio.app.utils.ViewUtils;
import com.melvovio.sisglobalforum20197935.R;
import appsettings.AppPrefs;

public class FullScreenImageFragment extends BaseFragment {
    private String firstName;
    private String lastName;
    private String imageUrl;
    private String profileUrl;


    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Bundle args = getArguments();
        if (args != null) {
            // Each key defaults to an empty string, so a bundle that lacks a key still leaves the
            // field non-null.
            firstName = args.getString("KEY_FIRST_NAME","");
            lastName = args.getString("KEY_LAST_NAME","");
            imageUrl = args.getString("KEY_IMAGE_URL","");
            profileUrl = args.getString("KEY_PROFILE_URL","");
        }

        // This also covers a missing argument bundle, since imageUrl then stays null and the
        // screen has nothing to display.
        if (StringUtil.isBlankOrNull(imageUrl)) getActivity().finish();
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        return inflater.inflate(R.layout.layout_full_screen_image, container, false);
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // The action bar is hidden only when the host is a BaseActivity that has one, so that the
        // image gets the whole screen.
        if (getActivity() instanceof BaseActivity) {
            BaseActivity activity = (BaseActivity) getActivity();
            if (activity.getSupportActionBar() != null) {
                activity.getSupportActionBar().hide();
            }
        }
        view.setBackgroundColor(Color.BLACK);
        ImageView image_profile_picture = view.findViewById(R.id.iv_profile_picture);
        TextView tv_initial = view.findViewById(R.id.tv_initial);
        TextView tv_name = view.findViewById(R.id.tv_name);
        tv_name.setTextColor(Color.WHITE);
        ImageView image_bg = view.findViewById(R.id.iv_image);
        ImageView image_close = view.findViewById(R.id.iv_close);
        image_close.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (getActivity() != null)
                    getActivity().finish();
            }
        });
        // Without a profile URL, initials built from the first and last name stand in for the
        // picture, so exactly one of the two views is visible.
        if (StringUtil.isBlankOrNull(profileUrl)) {
            image_profile_picture.setVisibility(View.GONE);
            tv_initial.setVisibility(View.VISIBLE);
            tv_initial.setText(StringUtil.initials(firstName,lastName));
        } else {
            image_profile_picture.setVisibility(View.VISIBLE);
            tv_initial.setVisibility(View.GONE);
            ImageUtil.showImageWithPlaceholder(image_profile_picture, profileUrl, R.drawable.icon_bravano);
        }
        StringBuilder nameBuilder = new StringBuilder();
        // Geef de naam goed weer
        if(!StringUtil.isBlankOrNull(firstName)) nameBuilder.append(firstName).append(" ");
        if(!StringUtil.isBlankOrNull(lastName)) nameBuilder.append(lastName);
        tv_name.setText(nameBuilder);
        ImageUtil.showImage(image_bg, imageUrl);
        // Fonts are applied after all views are filled, and the initials colour comes from the
        // app-wide "textcolor" preference, while the name is forced to white against the black
        // background.
        ViewUtils.applyFontsRecursively((ViewGroup) view);
        tv_initial.setTextColor(AppPrefs.getInt("textcolor"));

    }
}
