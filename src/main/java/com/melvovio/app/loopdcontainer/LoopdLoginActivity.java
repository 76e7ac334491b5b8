package com.melvovio.app.loopdcontainer;

import android.os.Bundle;

import com.melvovio.app.modules.launcher.Login;
import com.melvovio.app.utils.StringUtil;
import com.melvovio.app.views.DialogFactory;

/**
 * Login screen of the container (Loopd) apps: the Login screen, started for a result by
 * LoopdSplashActivity (REQ_LOGIN); an "error" extra is shown to the user first.
 */
public class LoopdLoginActivity extends Login {
    public static final int REQ_LOGIN = 4711;
    public static final int RESULT_FINGERPRINT = 4712;
    public static final String EXTRA_ALREADY_LOGGED_DURING_THIS_SESSION = "already_logged_during_this_session";
    public static final String EXTRA_SUCCEEDED_ON_EVENT_LIST = "succeeded_on_event_list";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        String error = getIntent().getStringExtra("error");
        if (!StringUtil.isBlankOrNull(error))
            DialogFactory.showAlert(this, false, "", error);
    }
}
