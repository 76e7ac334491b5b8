package com.melvovio.app.views;

import android.annotation.SuppressLint;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.text.style.URLSpan;
import android.view.View;

import com.melvovio.app.utils.AppConstants;
import com.melvovio.app.utils.HashUtils;
import com.melvovio.app.utils.PrefsHelper;
import com.melvovio.app.utils.ServerUrls;
import com.melvovio.app.utils.StringUtil;

@SuppressLint("ParcelCreator")
class DefensiveURLSpan extends URLSpan {
    Context context;
    String url;
    public DefensiveURLSpan(Context _context, String _url) {
        super(_url);
        this.context = _context;
        this.url = _url;
    }

    @Override
    public void onClick(View widget) {
        try {
            if (StringUtil.isBlankOrNull(this.url)) return;

            AppConstants.Logger.logWithTag("VALID URL", this.url);

            // Both checks run on the raw text before any prefix is added, and if both pass, the
            // URL branch wins.
            boolean isEmail = HashUtils.isValidEmail(this.url);
            boolean isURL = ServerUrls.isValidUrl(this.url);
            if (isURL & !(this.url.startsWith("http://") || this.url.startsWith("https://")
                    || this.url.startsWith("HTTP://") || this.url.startsWith("HTTPS://"))) {
                //Assume https in this case
                this.url = "https://" + this.url;
            }
            PrefsHelper.LoginStore.setSkipNextLogout(context, true);

            if (isURL) {
                Intent i = new Intent(Intent.ACTION_VIEW);
                this.url = this.url.replace("\"", "");
                i.setData(Uri.parse(this.url).normalizeScheme());
                context.startActivity(i);
            } else if (isEmail) {
                Intent email = new Intent(Intent.ACTION_SEND);
                email.putExtra(Intent.EXTRA_EMAIL, new String[]{this.url});
                email.setType("message/rfc822");
                String title = "Mail:";
                Intent chooser = Intent.createChooser(email, title);
                context.startActivity(chooser);
            }

        } catch (ActivityNotFoundException e) {


        }
    }
}
