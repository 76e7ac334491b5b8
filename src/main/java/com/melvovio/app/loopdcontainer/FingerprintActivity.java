/*
 * Shows a one-page screen that offers to turn on fingerprint login after a sign-in. onCreate
 * records that the prompt was shown and reads the "login" and "passHash" extras. It then colours
 * the wrapper, and building the pager builds the single page. Pressing the page's button enables
 * the fingerprint setting, stores the credentials under the current event id when both are
 * present, and returns RESULT_FINGERPRINT with the launching intent. Pressing Back returns the
 * same result code without changing the fingerprint setting.
 */
package com.melvovio.app.loopdcontainer;

import appsettings.AppPrefs;

import android.os.Bundle;
import android.os.Parcelable;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.viewpager.widget.PagerAdapter;
import androidx.viewpager.widget.ViewPager;

import com.melvovio.app.TCActivity;
import com.melvovio.app.utils.AppConstants;
import com.melvovio.app.utils.EventManager;
import com.melvovio.app.utils.PrefsHelper;
import com.melvovio.app.utils.StringUtil;
import com.melvovio.app.utils.ViewTextHelper;
import com.melvovio.app.utils.ViewUtils;
import com.melvovio.app.views.loopdcontainer.LoopdContainerButton;
import com.melvovio.sisglobalforum20197935.R;

public class FingerprintActivity extends TCActivity {

    private ViewPager viewPager;
    private ScreenPagerAdapter pagerAdapter;

    /**
     * Both values stay null unless the matching extra is present. The button handler checks them
     * before saving.
     */
    private String loginName;
    private String passwordHash;

    public void setupViewPager() {
        viewPager = (ViewPager) findViewById(R.id.viewerpager);
        pagerAdapter = new ScreenPagerAdapter();
        viewPager.setAdapter(pagerAdapter);
    }

    @Override
    public void onBackPressed() {
        // Back reports the same result code as the enable button, so the caller cannot tell the
        // two apart by code. Only the button turns the setting on.
        setResult(LoopdLoginActivity.RESULT_FINGERPRINT, getIntent());
        finish();
        super.onBackPressed();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        setContentView(R.layout.layout_loopd_wizard_branded);
        super.onCreate(savedInstanceState);

        // The prompt is marked as shown as soon as the screen is created, whatever the user
        // chooses next.
        PrefsHelper.FingerprintSettings.setPromptShown(this, true);

        if (getIntent() != null) {
            if (getIntent().hasExtra("login")) {
                loginName = getIntent().getStringExtra("login");
            }
            if (getIntent().hasExtra("passHash")) {
                passwordHash = getIntent().getStringExtra("passHash");
            }
        }

        applyThemeColors();
    }

    public void applyThemeColors() {
        findViewById(R.id.wrapper).setBackgroundColor(AppPrefs.getInt("buttonBackgroundColor"));
        // The pager is built here rather than in onCreate, so each call to applyThemeColors
        // installs a fresh adapter.
        setupViewPager();
    }


    public class ScreenPagerAdapter extends PagerAdapter {
        @Override
        public Object instantiateItem(ViewGroup container, int position) {
            // The colours are swapped for the button: its background uses the text colour and its
            // label uses the background colour. This makes it stand out against the wrapper, which
            // uses the background colour.
            int textColor = AppPrefs.getInt("textcolorButtons");
            int colorBg = AppPrefs.getInt("buttonBackgroundColor");

            ViewPager viewPager = (ViewPager) container;
            View view = View.inflate(getApplicationContext(), R.layout.loopd_container_wizard_screen, null);

            TextView label = (TextView) view.findViewById(R.id.label);
            ViewTextHelper.setTextById(view, R.id.label,"login_label_enable_touchid");
            label.setTextColor(textColor);
            ImageView image = (ImageView) view.findViewById(R.id.image);
            image.setImageResource(R.drawable.touch_id);
            image.setImageDrawable(ViewUtils.loadMultiplyTintedDrawable(FingerprintActivity.this, R.drawable.touch_id, textColor));

            LoopdContainerButton button = (LoopdContainerButton) view.findViewById(R.id.button);
            ViewTextHelper.setButtonText(button,"login_action_enable_touchid");
            button.setButtonTextColor(colorBg);
            button.setButtonBackgroundColor(textColor);
            button.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    PrefsHelper.FingerprintSettings.setEnabled(FingerprintActivity.this, true);

                    // Credentials are saved only when both are non-blank. For example, if the
                    // "passHash" extra is missing, fingerprint is still enabled but no login is
                    // stored.
                    if (!StringUtil.isBlankOrNull(loginName) && !StringUtil.isBlankOrNull(passwordHash)) {
                        PrefsHelper.LoginStore.saveLogin(FingerprintActivity.this,
                                AppConstants.prefsName,
                                EventManager.getInstance().getEventId(),
                                loginName,
                                passwordHash);
                    }

                    setResult(LoopdLoginActivity.RESULT_FINGERPRINT, getIntent());
                    finish();
                }
            });
            // The page adds its own view to the pager and returns that same view as the page key.
            viewPager.addView(view);
            return view;
        }

        @Override
        public int getCount() {
            // The pager always has exactly one page.
            return 1;
        }

        @Override
        public boolean isViewFromObject(View view, Object o) {
            // The key returned by instantiateItem is the page view itself, so an identity
            // comparison is enough.
            return view == (View) o;
        }

        @Override
        public Parcelable saveState() {
            // The adapter keeps no state to restore.
            return null;
        }
    }


}
