/*
 * Full-screen image pager that shows images listed in the launching intent as comma-separated
 * paths or URLs, with optional captions separated by ";;" and matched to pages by index. Each page
 * defers its image load until after layout: local files are downsampled and rotated to match their
 * EXIF orientation, while remote images are loaded through ImageUtil. The share button stores its
 * page in currentIndex and calls downloadCurrent, which first asks for storage permissions
 * (request code 778) and downloads only once both are granted. currentIndex is the state shared by
 * the page click handlers, downloadCurrent, the permission callback and onActivityResult.
 */
package com.melvovio.app.modules;

import android.Manifest;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.Matrix;
import android.media.ExifInterface;
import android.os.Bundle;
import android.os.Parcelable;
import android.text.util.Linkify;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.core.app.ActivityCompat;
import androidx.viewpager.widget.PagerAdapter;
import androidx.viewpager.widget.ViewPager;

import com.melvovio.app.TCActivity;
import com.melvovio.app.utils.AppConstants;
import com.melvovio.app.utils.EventManager;
import image.ImageUtil;
import com.melvovio.app.utils.LauncherModules;
import com.melvovio.app.utils.StringUtil;
import com.melvovio.app.utils.ViewUtils;
import com.melvovio.sisglobalforum20197935.R;

import appsettings.AppPrefs;
import download.FileDownloader;
import jobs.JobGroup;
import androidx.core.content.PermissionChecker;

import java.io.File;

public class Gallery extends TCActivity {

	/**
	 * urls stays null when the "urls" extra is missing; messages defaults to an empty array so
	 * index checks against its length work without captions.
	 */
	private String[] urls, messages;
	/**
	 * Set only by a page's share click, so it starts at 0 until the user shares.
	 */
	private int currentIndex;
	private String moduleTypeId;

	@Override
	protected void onActivityResult(int rC, int rC2, android.content.Intent data) {
		super.onActivityResult(rC, rC2, data);
		// For request code 454 the current image is cached, then a file named after the last path
		// segment of the URL, in the cached file's directory, is renamed onto the cached path;
		// e.g. "a/b/photo.jpg" gives cacheDir/photo.jpg.
		if (rC == 454) {
			String galleryPath = urls[currentIndex];
			String downloadedPath = ImageUtil.cacheImage(galleryPath);

			File downloadedFile = new File(downloadedPath);
			int indexOfSlash = galleryPath.lastIndexOf('/');
			String filename = galleryPath.substring(indexOfSlash + 1);
			File toRename = new File(downloadedFile.getAbsolutePath().substring(0, downloadedFile.getAbsolutePath().lastIndexOf(File.separator)), filename);
			toRename.renameTo(downloadedFile);
		}
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		setContentView(R.layout.gallery);

		super.onCreate(savedInstanceState);
		findViewById(uk.co.chrisjenx.calligraphy.R.id.title).setVisibility(View.GONE);

		messages = new String[] {};

		ViewPager ga = (ViewPager) findViewById(R.id.ga);

		try {
			// A missing extra makes getStringExtra return null and split throw; the catch leaves
			// urls null, so no adapter is set below.
			urls = getIntent().getStringExtra("urls").split(",");
		} catch (Exception e) {
		}
		int index = getIntent().getIntExtra("index", 0);

		if (getIntent().hasExtra("messages")) {
			String s = getIntent().getStringExtra("messages");
			// "First;;Second" becomes two captions for pages 0 and 1; pages past the last caption
			// show none.
			messages = s.split(";;");
		}

		if (getIntent().hasExtra("moduleTypeId")) {
			moduleTypeId = getIntent().getStringExtra("moduleTypeId");
		}

		if (urls != null) {
			if (urls.length > 0) {
				GalleryPagerAdapter adapter = new GalleryPagerAdapter();
				ga.setAdapter(adapter);
				// The start index is clamped to the last page: 3 urls with index 5 opens page 2.
				ga.setCurrentItem(urls.length <= index ? urls.length - 1 : index);
			} else
				ga.setVisibility(View.GONE);

		}

		WindowManager wm = (WindowManager) getSystemService(WINDOW_SERVICE);
		if (wm != null) {
			// The fullscreen flag is added only when the activity is created in portrait.
			if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT)
				getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
		}

		if (getIntent().getBooleanExtra("showClose", false)) {
			findViewById(R.id.close).setVisibility(View.VISIBLE);
			findViewById(R.id.close).setContentDescription(AppPrefs.getRawString("general_alert_button_close"));
			findViewById(R.id.close).setOnClickListener(new View.OnClickListener() {
				
				@Override
				public void onClick(View v) {
					finish();
				}
			});
		}
	}

	/**
	 * One job group is passed to every download started here and reset when the activity is
	 * destroyed.
	 */
	private JobGroup downloader = new JobGroup();

	@Override
	protected void onDestroy() {
		super.onDestroy();
		downloader.resetState();
	}

	/**
	 * If either storage permission is missing this asks for both and returns without downloading;
	 * the download happens only when the permission callback calls back in. The caption for the
	 * current page, when one exists, is passed as the file name, otherwise null.
	 */
	private void downloadCurrent() {
		if (PermissionChecker.checkSelfPermission(getApplicationContext(), android.Manifest.permission.READ_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED
				|| PermissionChecker.checkSelfPermission(getApplicationContext(),
				Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {

			ActivityCompat.requestPermissions(
					this,
					new String[]{
							Manifest.permission.WRITE_EXTERNAL_STORAGE,
							android.Manifest.permission.READ_EXTERNAL_STORAGE},
					778);

		} else {
			String filename = null;
			if (messages.length > 0 && currentIndex < messages.length)
				filename = messages[currentIndex];
			new FileDownloader().download(this, urls[currentIndex], filename, downloader);
		}
	}

	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
		super.onRequestPermissionsResult(requestCode, permissions, grantResults);

		switch (requestCode) {
			case 778: {
				// Both results must be granted; a denial or an empty result, as on a cancelled
				// request, leaves the download undone.
				if ((grantResults.length == 2)
						&& (grantResults[0] == PackageManager.PERMISSION_GRANTED) && (grantResults[1] == PackageManager.PERMISSION_GRANTED)) {
					downloadCurrent();
				}
			}
		}

	}

	/**
	 * Serves one page per entry of the outer urls array and reads the activity's captions and
	 * intent extras directly.
	 */
	public class GalleryPagerAdapter extends PagerAdapter {

		LayoutInflater inflater;

		public GalleryPagerAdapter() {
			inflater = getLayoutInflater();
		}

		@Override
		public void destroyItem(View container, int position, Object object) {
			ViewPager view = ((ViewPager) container);
			view.removeView((View) object);
		}

		@Override
		public boolean isViewFromObject(View view, Object object) {
			return view == ((View) object);
		}

		@Override
		public void finishUpdate(View container) {
		}

		@Override
		public int getCount() {
			// Only called after onCreate has checked that urls is non-null and non-empty.
			return urls.length;
		}

		Gallery getOuter() {
			return Gallery.this;
		}

		/**
		 * Decodes twice: the first pass reads only the bounds, the second decodes with a sample
		 * size of width / requiredWidth rounded. Example: width 4000, requiredWidth 540 gives
		 * round(7.41) = 7. factor is always 1, so the test is just width > requiredWidth. RGB_565
		 * uses two bytes per pixel instead of four.
		 */
		public Bitmap decodeSampledBitmap(String url,
				int requiredWidth) {
			BitmapFactory.Options options = new BitmapFactory.Options();
			options.inJustDecodeBounds = true;
			BitmapFactory.decodeFile(url, options);

			// Calculate inSampleSize
			int factor = 1;

			int width = options.outWidth;

			options.inPreferredConfig = Bitmap.Config.RGB_565;
			options.inSampleSize = 1;

			if (width / factor > requiredWidth) {
				options.inSampleSize = Math.round((float) width / requiredWidth);
			}

			options.inJustDecodeBounds = false;

			// Decode bitmap with inSampleSize set
			return BitmapFactory.decodeFile(url, options);
		}

		@Override
		public Object instantiateItem(ViewGroup container, final int position) {
			// The image work is posted to the icon view so it runs on the UI thread after this
			// method has added the cell and returned.
			final View cellView = inflater.inflate(R.layout.gallery_cell, null);


			cellView.findViewById(uk.co.chrisjenx.calligraphy.R.id.icon).post(new Runnable() {
				@Override
				public void run() {
					ImageView icon = (ImageView) cellView.findViewById(uk.co.chrisjenx.calligraphy.R.id.icon);

					// Four paths: half or full screen size, and local file or remote URL from the
					// "local" extra.
					if (AppConstants.useHalfSizeImages) {
						if (getIntent().getBooleanExtra("local", false)) {

							// Local file decoded for half the screen width.
							Bitmap bitmap = decodeSampledBitmap(getOuter().urls[position], getWindowManager().getDefaultDisplay().getWidth() / 2);

							try {
								ExifInterface exif = new ExifInterface(urls[position]);
								// EXIF orientation 3, 6 and 8 rotate the bitmap by 180, 90 and 270
								// degrees; any other value, or the default 1 when the tag is
								// absent, keeps it as decoded.
								int orientation = exif.getAttributeInt(ExifInterface.TAG_ORIENTATION, 1);
								Matrix matrix = new Matrix();
								if (orientation == 3) {
									matrix.postRotate(180);
									bitmap = Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(), matrix, true); // rotating bitmap
								} else if (orientation == 6) {
									matrix.postRotate(90);
									bitmap = Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(), matrix, true); // rotating bitmap
								} else if (orientation == 8) {
									matrix.postRotate(270);
									bitmap = Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(), matrix, true); // rotating bitmap
								}
							} catch (Exception e) {
								e.printStackTrace();
							}

							((ImageView) cellView.findViewById(uk.co.chrisjenx.calligraphy.R.id.icon)).setImageBitmap(bitmap);
						} else
							ImageUtil.loadBitmap(urls[position], getWindowManager().getDefaultDisplay().getHeight() / 2, getWindowManager()
									.getDefaultDisplay().getWidth() / 2, new ImageUtil.BitmapCallback() {

								// Only this remote path hides the spinner, once the bitmap
								// arrives.
								@Override
								public void onBitmapLoaded(Bitmap bitmap) {
									ImageView icon = (ImageView) cellView.findViewById(uk.co.chrisjenx.calligraphy.R.id.icon);
									View spinner = cellView.findViewById(R.id.spinner);
									icon.setImageBitmap(bitmap);
									spinner.setVisibility(View.GONE);

								}

							});
					} else {
						if (getIntent().getBooleanExtra("local", false)) {

							// get screen dimensions
							Display d = getWindowManager().getDefaultDisplay();

							// Local file decoded for the full screen width, then rotated by the
							// same EXIF rules as the half-size path.
							Bitmap bitmap = decodeSampledBitmap(getOuter().urls[position], d.getWidth());

							try {
								ExifInterface exif = new ExifInterface(urls[position]);
								int orientation = exif.getAttributeInt(ExifInterface.TAG_ORIENTATION, 1);
								Matrix matrix = new Matrix();
								if (orientation == 3) {
									matrix.postRotate(180);
									bitmap = Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(), matrix, true); // rotating bitmap
								} else if (orientation == 6) {
									matrix.postRotate(90);
									bitmap = Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(), matrix, true); // rotating bitmap
								} else if (orientation == 8) {
									matrix.postRotate(270);
									bitmap = Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(), matrix, true); // rotating bitmap
								}
							} catch (Exception e) {
								e.printStackTrace();
							}

							((ImageView) cellView.findViewById(uk.co.chrisjenx.calligraphy.R.id.icon)).setImageBitmap(bitmap);
						} else
							ImageUtil.showImageWithPlaceholder(icon, urls[position], R.drawable.form_picture);
					}
				}
			});

			TextView msg = (TextView) cellView.findViewById(R.id.message);
			ViewUtils.applyFont(msg);

			// A page with a caption shows the menu bar and gets clickable web, email and phone
			// links in blue.
			if (messages.length > position) {
				msg.setText(messages[position]);
				cellView.findViewById(R.id.menu).setVisibility(View.VISIBLE);
				android.text.util.Linkify.addLinks(msg, android.text.util.Linkify.WEB_URLS | android.text.util.Linkify.EMAIL_ADDRESSES | android.text.util.Linkify.PHONE_NUMBERS);
				msg.setLinkTextColor(Color.BLUE);
			}

			if (getIntent().getBooleanExtra("share", false)) {
				// The share button appears when no module type was passed or social sharing is
				// enabled for this module and the current event; the menu bar is shown whenever
				// "share" is set, even if the button stays hidden.
				if (StringUtil.isBlankOrNull(moduleTypeId)
						|| LauncherModules.isSocialShareEnabled(moduleTypeId, EventManager.getInstance().getEventId())) {
					cellView.findViewById(R.id.share).setVisibility(View.VISIBLE);
                    cellView.findViewById(R.id.share).setContentDescription(AppPrefs.getRawString("place_action_share"));
                    cellView.findViewById(R.id.share).setOnClickListener(new View.OnClickListener() {
						
						@Override
						public void onClick(View v) {
							// The page position is stored first so downloadCurrent, and any retry
							// after the permission prompt, fetch this page's image.
							currentIndex = position;
							requestDownload(Gallery.this);
						}
					});
				}
				cellView.findViewById(R.id.menu).setVisibility(View.VISIBLE);
			}
			// Add the cell to the ViewPager
			( container).addView(cellView);

			return cellView;
		}

		@Override
		public void restoreState(Parcelable state, ClassLoader loader) {
		}

		@Override
		public Parcelable saveState() {
			// Returning null keeps no pager state across recreation.
			return null;
		}

		@Override
		public void startUpdate(View container) {
		}

	}

	/**
	 * Static entry point used by the page click handler to start a download on the given gallery.
	 */
	static void requestDownload(Gallery gallery) {
		gallery.downloadCurrent();
	}

}
