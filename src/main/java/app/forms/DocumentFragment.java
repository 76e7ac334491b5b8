/*
 * Shows a blank view that hands the url argument to an external viewer and leaves once that viewer
 * closes. PDF URLs need storage write permission first, and onRequestPermissionsResult either
 * opens the page or goes back. The fragment passes itself as the WebCallback, so onWebClosed ends
 * the screen.
 */
package app.forms;

import android.Manifest;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.core.app.ActivityCompat;

import com.melvovio.app.BaseFragment;
import com.melvovio.app.utils.AnalyticsTracker;
import com.melvovio.app.utils.FileNameUtils;
import com.melvovio.app.utils.IntentHelper;
import com.melvovio.app.utils.NavigationUtils;
import com.melvovio.app.utils.StringUtil;

import java.util.Iterator;

import androidx.core.content.PermissionChecker;

public class DocumentFragment extends BaseFragment implements FileNameUtils.WebCallback {

	private String url;
	/**
	 * Set in onCreateView from the launcherid argument; onResume sends a page view only when it is
	 * non-null.
	 */
	private String launcherId;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		final Bundle bundle = this.getArguments();
		if(bundle != null){
			url = bundle.getString("url");
		}
		// A missing or blank url leaves the screen at once, since there is nothing to open.
		if(StringUtil.isBlankOrNull(url)){
			NavigationUtils.goBack(this);
		}
	}
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		
		final Bundle arguments = getArguments();
		launcherId = arguments.getString("launcherid");
		return new View(getContext());
	}
	

	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
		// Drops every queued request with this code so the pending list holds only requests still
		// awaiting an answer.
		Iterator<PermissionRequest> iterator = pendingPermissions.iterator();
		while (iterator.hasNext()) {
			PermissionRequest permissionRequest = iterator.next();
			if (permissionRequest.getRequestCode() == requestCode) {
				iterator.remove();
			}
		}

		switch (requestCode) {
			case 80:
				// Zero is the granted result; an empty results array counts as refused and leaves
				// the screen.
				if (grantResults.length > 0 && grantResults[0] == 0) {
					IntentHelper.openWebPageWithListener(getActivity(),this.url,this);
				} else {
					NavigationUtils.goBack(this);
				}
				break;
		}
		super.onRequestPermissionsResult(requestCode, permissions, grantResults);
	}
	@Override
	public void onResume() {
		super.onResume();
		if(this.launcherId != null){
			AnalyticsTracker.instance.trackPageView("launcher", getArguments().getString("launcherid",null));
		}
	}
	@Override
	public void onViewCreated(View v,Bundle savedInstanceState){
		super.onViewCreated(v,savedInstanceState);
		// The query string is cut before the extension test, so files/a.pdf?v=2 is checked as
		// files/a.pdf; a url with no ? is tested whole.
		int toChop = url == null ? -1 : url.indexOf("?");
		String checkUrl = url;
		if(-1 != toChop){
			checkUrl = url.substring(0, toChop);
		}
		// Only .pdf or .PDF endings match; any other URL, including .Pdf, opens nothing and leaves
		// the blank view showing.
		if(!StringUtil.isBlankOrNull(checkUrl) && (checkUrl.endsWith(".pdf") || checkUrl.endsWith(".PDF"))){
				if (PermissionChecker.checkSelfPermission(getActivity(), Manifest.permission.WRITE_EXTERNAL_STORAGE) != 0) {
					pendingPermissions.add(new PermissionRequest(80,this.url));
					ActivityCompat.requestPermissions(getActivity(), new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, 80);
				} else {
					IntentHelper.openWebPageWithListener(getActivity(),this.url,this);
				}
		}
	}

	@Override
	public void onWebClosed() {
		NavigationUtils.goBack(this);
	}
}
