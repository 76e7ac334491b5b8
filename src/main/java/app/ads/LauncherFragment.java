package app.ads;

import com.melvovio.app.utils.AppConstants;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.cardview.widget.CardView;
import androidx.fragment.app.FragmentActivity;

import appsettings.AppPrefs;
import appsettings.ControlAppearance;
import app.database.AppDatabase;
import app.messages.AppInitializer;
import com.melvovio.app.NotificationListFragment;
import com.melvovio.app.TCApplication;
import com.melvovio.app.loopdcontainer.LoopdSplashActivity;
import com.melvovio.app.modules.launcher.Login;
import com.melvovio.app.utils.NetworkState;
import com.melvovio.app.utils.AppInfo;
import com.melvovio.app.utils.AnalyticsTracker;
import com.melvovio.app.utils.BuildFlags;
import com.melvovio.app.utils.FeatureFlags;
import com.melvovio.app.utils.DataRow;
import com.melvovio.app.utils.EventManager;
import image.ImageUtil;
import com.melvovio.app.utils.NavigationUtils;
import com.melvovio.app.utils.StringUtil;
import com.melvovio.app.utils.UpdateChecker;
import com.melvovio.app.utils.ViewUtils;
import com.melvovio.sisglobalforum20197935.R;
import inbox.LoginManager;

import java.util.ArrayList;
import java.util.List;

public class LauncherFragment extends NotificationListFragment {

    private String type;
    private String typeId;

    private Button updateButton;
    private TextView updateText;
    private LinearLayout updateBox;

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        if (viewReused)
            return;

        if (!StringUtil.isBlankOrNull(AppPrefs.getString("iPhone5launcherBackground"))) {
            ImageUtil.loadBitmap(AppPrefs.getString("iPhone5launcherBackground"), new ImageUtil.BitmapCallback() {
                @Override
                public void onBitmapLoaded(Bitmap src) {

                    View v = getView();

                    if (v != null){
                        v.setBackground(new BitmapDrawable(TCApplication.getInstance().getResources(), src));
                    }
                }
            });
        } else {
            getView().setBackgroundColor(AppPrefs.getInt("launcherBackgroundColor"));
        }

        type = getArguments().getString("type");
        typeId = getArguments().getString("typeid");
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (resultCode == 415) {
            if (data == null) {
                Intent intent = new Intent();
                intent.putExtra("eventid", typeId);
                getActivity().setResult(415, intent);
                getActivity().finish();
            }
        } else if (246 == resultCode) {
            final Intent intent = Login.createIntent(getActivity());
            intent.putExtra("homebutton", FeatureFlags.showHomeButton());
            intent.putExtra("loginFromModule", true);
            intent.putExtra("restart", false);
            getActivity().startActivityForResult(intent, 0);
        } else if (Activity.RESULT_OK == resultCode && data != null && data.hasExtra("login") && data.hasExtra("passhash")) {
            if (BuildFlags.isLoopd()) {
                Intent intent = new Intent(getActivity(), LoopdSplashActivity.class);

                intent.putExtra("eventid", data.getStringExtra("eventId"));
                startActivity(intent);
            }

            NavigationUtils.goBack(this);

        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        String action = getContext().getPackageName() + "ACTION_UPDATE_LAUNCHER";
        FeatureFlags.registerReceiver(getContext(), action, updateReceiver);
    }

    //LAYOUT
    private TextView badgeView;
    private String badgeTitle;

    @Override
    public View onCreateView(final LayoutInflater inflater, ViewGroup container, Bundle arg2) {

        if (NetworkState.isNotPlainGroupChild(rootView)) {
            rootView = inflater.inflate(R.layout.tileview, container, false);
        } else {
            viewReused = true;
            ((ViewGroup) rootView.getParent()).removeView(rootView);
        }

        updateText = (TextView) rootView.findViewById(R.id.text_view_update_text);
        ViewUtils.applyFont(updateText);
        updateText.setTextColor(AppPrefs.getInt("textcolor"));
        updateText.setText(AppPrefs.getRawString("update_app_label_update_available_android"));

        updateButton = (Button) rootView.findViewById(R.id.button_update_text);
        updateButton.setText(AppPrefs.getRawString("update_app_action_update"));
        updateButton.setTextColor(AppPrefs.getInt("textcolorButtons"));
        updateButton.setBackgroundColor(AppPrefs.getInt("buttonBackgroundColor"));

        updateBox = (LinearLayout) rootView.findViewById(R.id.linear_update_box);
        if (UpdateChecker.isUpdateAvailable(getActivity())) {
            updateBox.setVisibility(View.VISIBLE);
        } else {
            updateBox.setVisibility(View.GONE);
        }

        updateButton.setOnClickListener(new View.OnClickListener() {
                                            @Override
                                            public void onClick(View v) {
                                                final String appPackageName = v.getContext().getPackageName();
                                                try {
                                                    startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + appPackageName)));
                                                } catch (ActivityNotFoundException anfe) {
                                                    startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("https://play.google.com/store/apps/details?id=" + appPackageName)));
                                                }
                                            }
                                        }
        );

        openNotificationFromIntent();

        return rootView;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        FeatureFlags.unregisterReceiver(getContext(), updateReceiver);
    }

    @Override
    public void onResume() {
        super.onResume();
        AnalyticsTracker.instance.trackPageView("event", EventManager.getInstance().getEventId());
        new Thread(new Runnable() {
            @Override
            public void run() {
                FragmentActivity activity = getActivity();
                if (activity != null) {
                    AppInitializer.initMessages(activity);
                }
            }
        }).start();
    }

    @Override
    public void onStart() {
        super.onStart();
    }

    private void refreshBadge() {
        if (badgeView != null && badgeTitle != null) {
            String count = AppInfo.getBadgeCount(getContext(), "101");
            if (StringUtil.isBlankOrNull(count)) {
                badgeView.setText(badgeTitle);
            } else {
                badgeView.setText(badgeTitle + "(" + count + ")");
                badgeView.setContentDescription(badgeTitle + "," + count + " " + AppPrefs.getRawString("general_label_notification"));
            }
        }
    }

    private BroadcastReceiver updateReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context arg0, Intent arg1) {
            refreshBadge();
        }
    };

    //DATA
    public void loadTiles() {
        final Activity activity = getActivity();
        if (activity == null)
            return;

        List<DataRow> mods = AppDatabase.queryList("launchers", type, typeId, "order_value +0 DESC, id");

        final List<DataRow> remove = new ArrayList<>();
        for (DataRow row : mods) {
            if (!AppInfo.isVisible(row))
                remove.add(row);
        }
        for (DataRow row : remove) {
            mods.remove(row);
        }

        LinearLayout box = (LinearLayout) activity.findViewById(R.id.box);

        if (box != null) {
            box.removeAllViews();
        }

        final LayoutInflater inflater = LayoutInflater.from(activity);
        // tiles in the first row keep their top margin
        boolean isFirstRow = true;
        LinearLayout rowLayout = new LinearLayout(activity);
        rowLayout.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT));
        rowLayout.setOrientation(LinearLayout.HORIZONTAL);
        for (final DataRow line : mods) {

            final String icon = line.getString("icon");
            final View rootView;

            if (icon.contains("_2h_") || icon.contains("_2h.png")) {
                // double height icon
                rootView = inflater.inflate(R.layout.cell_tile_launcher_2h, box, false);

            } else {
                rootView = inflater.inflate(R.layout.cell_tile_launcher, box, false);

            }
            final ImageView image = (ImageView) rootView.findViewById(R.id.icon);

            ImageUtil.showImage(image, icon);

            final TextView text = (TextView) rootView.findViewById(R.id.text);

            String title = line.getString("title");
            String color = ControlAppearance.getControlValue("launcherTitleBackgroundColor");
            if (color == null) color = ControlAppearance.getControlValue("navbarColor");
            if (color == null) color = "000000";
            text.setBackgroundColor(Color.parseColor("#90" + color));
            text.setTextColor(AppPrefs.getInt("launcherTextColor"));

            if (line.getString("moduletypeid").equals("65")) {
                int countPushes = AppDatabase.countWhere("push", "read", "0");
                if (LoginManager.getUserId(getContext()) != null) {
                    countPushes += AppDatabase.countWhere("messages", "deleted == '0' AND userid == '" +LoginManager.getUserId(getContext()) +"' AND " +"read", "0");
                }
                if (countPushes > 0) {
                    text.setText(title + "(" + String.valueOf(countPushes) + ')');
                    text.setContentDescription(title + "," + countPushes + " " + AppPrefs.getRawString("general_label_notification"));
                }
                if (countPushes == 0)
                    text.setText(title);
            } else if (line.getString("moduletypeid").equals("101")) {
                badgeView = text;
                badgeTitle = title;
                refreshBadge();
            } else {
                text.setText(title);
            }
            if (line.getString("moduletypeid").equals("91")) {
                int countPushes = AppDatabase.countWhere("push", "read", "0");

                if (LoginManager.getUserId(getContext()) != null) {
                    int countLeads = AppDatabase.countWhere("leads", "synced", "0");

                    countPushes += countLeads;

                    if (countPushes > 0) {
                        text.setText(title + "(" + String.valueOf(countPushes) + ')');
                        text.setContentDescription(title + "," + countPushes + " " + AppPrefs.getRawString("general_label_notification"));
                    }
                    if (countPushes == 0)
                        text.setText(title);
                } else {
                    text.setText(title);
                }
            }

            rootView.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {

                    AppInfo.openModule(getActivity(), line.getString("id"));

                }
            });

            if (icon.contains("_2.png") || icon.contains("_2_") || icon.contains("_2h.png") || icon.contains("_2h_")) {

                if (rowLayout.getChildCount() == 1) {
                    final FrameLayout backgroundView = (CardView) inflater.inflate(R.layout.cell_tile_launcher, box, false);
                    backgroundView.setBackgroundColor(AppPrefs.getInt("launcherBackgroundColor"));
                    LinearLayout.LayoutParams layoutParams2 = (LinearLayout.LayoutParams) backgroundView.getLayoutParams();
                    layoutParams2.weight = 0.5f;
                    if (!isFirstRow)
                    {
                        layoutParams2.topMargin = 0;
                    }
                    backgroundView.setLayoutParams(layoutParams2);
                    backgroundView.removeAllViews();
                    rowLayout.addView(backgroundView);
                    box.addView(rowLayout);
                    isFirstRow = false;

                    rowLayout = new LinearLayout(getContext());
                    rowLayout.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT));
                    rowLayout.setOrientation(LinearLayout.HORIZONTAL);

                }

                LinearLayout.LayoutParams layoutParams1 = (LinearLayout.LayoutParams) rootView.getLayoutParams();

                if (!isFirstRow)
                {
                    layoutParams1.topMargin = 0;
                }
                rootView.setLayoutParams(layoutParams1);

                box.addView(rootView);

                AppConstants.Logger.log("FRD", "View added to box: " + ((LinearLayout.LayoutParams) rootView.getLayoutParams()).topMargin + ", " + ((LinearLayout.LayoutParams) rootView.getLayoutParams()).bottomMargin);

                isFirstRow = false;

            } else {

                LinearLayout.LayoutParams layoutParams = (LinearLayout.LayoutParams) rootView.getLayoutParams();
                layoutParams.weight = 0.5f;
                if (!isFirstRow)
                {
                    layoutParams.topMargin = 0;
                }
                if (rowLayout.getChildCount() == 1) {
                    layoutParams.leftMargin = 0;
                }

                rootView.setLayoutParams(layoutParams);

                rowLayout.addView(rootView);

                AppConstants.Logger.log("FRD", "View added to row: " + ((LinearLayout.LayoutParams) rootView.getLayoutParams()).topMargin + ", " + ((LinearLayout.LayoutParams) rootView.getLayoutParams()).bottomMargin);

                if (rowLayout.getChildCount() == 2) {
                    box.addView(rowLayout);

                    AppConstants.Logger.log("FRD", "Row added to box: " + ((LinearLayout.LayoutParams) rowLayout.getLayoutParams()).topMargin + ", " + ((LinearLayout.LayoutParams) rowLayout.getLayoutParams()).bottomMargin);

                    rowLayout = new LinearLayout(getContext());
                    rowLayout.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT));
                    rowLayout.setOrientation(LinearLayout.HORIZONTAL);

                    isFirstRow = false;
                }
            }
        }

        if (rowLayout.getChildCount() != 0) {
            if (rowLayout.getChildCount() == 1) {
                final FrameLayout backgroundView4 = (CardView) inflater.inflate(R.layout.cell_tile_launcher, box, false);
                backgroundView4.setBackgroundColor(Color.TRANSPARENT);
                LinearLayout.LayoutParams layoutParams4 = (LinearLayout.LayoutParams) backgroundView4.getLayoutParams();
                layoutParams4.weight = 0.5f;
                backgroundView4.setLayoutParams(layoutParams4);
                backgroundView4.removeAllViews();
                rowLayout.addView(backgroundView4);

                AppConstants.Logger.log("FRD", "Empty view added to row: " + ((LinearLayout.LayoutParams) backgroundView4.getLayoutParams()).topMargin + ", " + ((LinearLayout.LayoutParams) backgroundView4.getLayoutParams()).bottomMargin);
            }
            box.addView(rowLayout);

            AppConstants.Logger.log("FRD", "Row added to box: " + ((LinearLayout.LayoutParams) rowLayout.getLayoutParams()).topMargin + ", " + ((LinearLayout.LayoutParams) rowLayout.getLayoutParams()).bottomMargin);
        }
    }

    @Override
    public void onViewCreated(View v, Bundle savedInstanceState) {

        super.onViewCreated(v, savedInstanceState);

        type = getArguments().getString("type");
        typeId = getArguments().getString("typeid");

        loadTiles();
    }
}
