/*
 * Shows a splash image chosen for phone or tablet, and for tablets by orientation. Then it resets
 * the loading bar and finishes at the end of onCreate.
 */
package com.melvovio.app.loopdcontainer;

import android.content.res.Configuration;
import android.os.Bundle;
import android.widget.ImageView;

import com.melvovio.app.TCActivity;
import com.melvovio.app.utils.NetworkState;
import com.melvovio.app.utils.ViewUtils;
import com.melvovio.sisglobalforum20197935.R;

public class LoopdContainerSplashActivity extends TCActivity {
	
	public void updateSplashImage() {
		ImageView splash = (ImageView) findViewById(R.id.splash);
		
		if (NetworkState.isTablet(getApplicationContext())) {
			if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE) {
				splash.setImageResource(R.drawable.splash_tablet_landscape);
			} else {
				splash.setImageResource(R.drawable.splash_tablet_portrait);
			}
		} else {
			splash.setImageResource(R.drawable.splash);
		}
	}
	
	public void finishSplash() {
		finish();
	}
	
	/**
	 * The image is picked again for the new orientation before the superclass handles the change.
	 */
	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		updateSplashImage();
		
		super.onConfigurationChanged(newConfig);
	}
	
    @Override
    public void onCreate(Bundle savedInstanceState) {

        // The layout is set first so updateSplashImage can find the splash view.
        setContentView(R.layout.splash);

        updateSplashImage();
        
        super.onCreate(savedInstanceState);
        
        ViewUtils.resetLoadingBar(this);
    	finishSplash();
    }

}
