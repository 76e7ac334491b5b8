/*
 * Static helpers that build and style the rows of detail screens and the bar above them. Meta
 * values read from the local database become Cell, CheckBoxCell and Separator views added to a
 * LinearLayout with id container, and each gets a tap action (mail, call, open a URL or document,
 * show a map) that also records an analytics event. Other helpers tint bitmap drawables with
 * colour filters, apply Lato fonts cached in FontHolder, show and style the loading bar, and paint
 * the action bar either with a colour and a title or with a banner bitmap composed on a canvas.
 * verifySignatures compares SHA digests of the signatures from TCApplication with five Base64
 * keys and ends the process when none match. The only shared state is the FontHolder typefaces,
 * which applyFontsRecursively loads lazily and applyFont and styleButton then read.
 */
package com.melvovio.app.utils;

import image.ImageUtil;

import android.app.Activity;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.pm.Signature;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.ShapeDrawable;
import android.graphics.drawable.StateListDrawable;
import android.graphics.drawable.shapes.OvalShape;
import android.net.Uri;
import android.os.Build;
import android.text.Spanned;
import android.util.Base64;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.TranslateAnimation;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.appcompat.app.ActionBar;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;

import com.melvovio.app.BaseFragment;
import com.melvovio.app.TCActivity;
import com.melvovio.app.TCApplication;
import com.melvovio.app.modules.Gallery;
import com.melvovio.app.modules.launcher.BaseLauncher;
import com.melvovio.app.views.CheckBoxCell;
import com.melvovio.app.views.Cell;
import com.melvovio.app.views.ColouredToolbar;
import com.melvovio.app.views.Separator;
import com.melvovio.app.views.TextLinkifier;
import com.melvovio.sisglobalforum20197935.R;

import inbox.LoginManager;
import profile.ProfileManager;
import app.database.AppDatabase;
import appsettings.AppPrefs;
import appsettings.AppearanceUpdater;
import appsettings.ControlAppearance;

import io.reactivex.Single;
import io.reactivex.SingleObserver;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.disposables.Disposable;
import io.reactivex.schedulers.Schedulers;

import java.security.MessageDigest;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Every member is static, so the helpers are called on the class and no instance holds state.
 */
public class ViewUtils {

    /**
     * Process-wide typeface cache. applyFontsRecursively fills it and applyFont and styleButton
     * read it, so those two see null bold and light fonts until the first recursive pass has run.
     */
    public static class FontHolder {
        public static Typeface lightFont = null;
        public static Typeface boldFont = null;
        /**
         * Starts as Typeface.DEFAULT rather than null, unlike the other two fields, which changes
         * how the lazy load in applyFontsRecursively treats it.
         */
        public static Typeface regularFont = Typeface.DEFAULT;
    }

    // Doubles single quotes so a value cannot end the SQL string literal it is placed in
    private static String escapeSql(String value) {
        // Example: O'Brien becomes O''Brien. A null value stays null, and String.format then
        // writes the word null into the query text.
        return value == null ? null : value.replace("'", "''");
    }

    /**
     * Adds a CheckBoxCell labelled with the row's name. It starts checked only when the stored
     * value is exactly "1", and a missing value counts as "0". Each toggle writes the new state
     * twice: into the local metavalues table, and as a one-element JSON array sent to
     * ProfileManager.updateMetavalues. Both are keyed to the current user id with parentType attendees.
     */
    public static void addCheckboxCell(final ViewGroup container, final DataRow row, final String eventId) {
        container.addView(new CheckBoxCell(container.getContext(), row.getHtml("name"), new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton compoundButton, boolean isChecked) {
                // The JSON payload is built apart from the ContentValues below. If a put throws,
                // the stack trace is printed, array.put is skipped, and postMetaValues still runs
                // with an empty array.
                JSONArray array = new JSONArray();
                JSONObject object = new JSONObject();
                try {
                    object.put("metaId", row.getHtml("id"));
                    object.put("parentType", "attendees");
                    object.put("name", row.getHtml("name"));
                    object.put("type", row.getHtml("type"));
                    object.put("parentId", LoginManager.getUserId(container.getContext()));
                    // The state is stored as the strings "1" and "0", which matches the test the
                    // constructor call uses for the initial checked state.
                    object.put("value", isChecked ? "1" : "0");
                    object.put("language", AppSettingsUtils.getLanguage(container.getContext(), eventId));
                    array.put(object);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                // sortorder is copied from the source row so that an inserted row keeps its place
                // in queries ordered by sortorder +0.
                ContentValues values = new ContentValues();
                values.put("metaId", row.getHtml("id"));
                values.put("parentType", "attendees");
                values.put("parentId", LoginManager.getUserId(container.getContext()));
                values.put("type", row.getHtml("type"));
                values.put("name", row.getHtml("name"));
                values.put("value", isChecked ? "1" : "0");
                values.put("sortorder", row.getHtml("sortorder"));
                // insert the value when no existing row was updated
                if (AppDatabase.update("metavalues", values,
                        String.format("name == '%1$s' AND parentType == '%2$s' AND parentId == '%3$s'",
                                escapeSql(values.getAsString("name")), escapeSql(values.getAsString("parentType")),
                                escapeSql(values.getAsString("parentId")))) == 0) {
                    AppDatabase.insert("metavalues", values);
                }
                // The post runs after the local write whether or not the JSON build succeeded, so
                // the database and the sync payload can differ when a put failed.
                ProfileManager.updateMetavalues(container.getContext(), array);
            }
        }, row.getHtmlOrDefault("value", "0").equals("1")));
    }

    /**
     * Adds one clickable images cell, and only when at least one image meta value exists for the
     * parent. The query result is captured once in images, so the click handler sees only the rows
     * that existed when the cell was built.
     */
    public static void addSponsorImages(final Fragment fragment, String parentType, String parentId, View view) {
        final List<DataRow> images = AppDatabase.rawQueryRows("SELECT value FROM metavalues WHERE type == 'image' AND  parentType == '" + escapeSql(parentType) + "' AND parentId == '" + escapeSql(parentId) + "'");
        if (images.size() > 0) {
            addClickableCellToContainer(view, AppPrefs.getRawString("sponsor_action_images"), new View.OnClickListener() {
                @Override
                public void onClick(View view2) {
                    // Joins every URL with a trailing comma. Two images a and b produce "a,b,",
                    // which is passed to Gallery under the extra urls.
                    String imageUrls = "";
                    for (DataRow image : images) {
                        imageUrls += image.getHtml("value") + ",";
                    }
                    Intent i = new Intent(fragment.getActivity(), Gallery.class);
                    i.putExtra("urls", imageUrls);
                    fragment.getActivity().startActivity(i);
                }
            }, loadMultiplyTintedDrawable(fragment.getActivity(), R.drawable.icon_images, ControlAppearance.getControlIntForApp("actionImageOverlayColor")));
        }
    }

    /**
     * The Cell is always built and returned, but it is added to view's container only when title
     * is non-null, so a null title returns a cell that is never attached. setClickable(true) is
     * called only when a listener is given.
     */
    public static Cell addSpannedCell(View view, Spanned title, View.OnClickListener listener, int lines, Drawable image) {
        final Cell cell = new Cell(view.getContext(), title, image);
        if (title != null) {
            cell.setOnClickListener(listener);
            if (listener != null) {
                cell.setClickable(true);
            }
            cell.setMaxLines(lines);
            ((LinearLayout) view.findViewById(R.id.container)).addView(cell);
        }
        return cell;
    }

    /**
     * Looks up the three loading widgets in the activity when view is null, otherwise inside view.
     * It colours the spinner and the text with navigationColor and the bar with navbarColor. The
     * results are not null-checked, so all three ids must exist in the chosen root.
     */
    public static void styleLoadingBar(Activity activity, View view) {
        int navigationColor = AppPrefs.getInt("navigationColor");
        ProgressBar progressBar;
        View loadingBar;
        TextView loadingText;
        if (view == null) {
            progressBar = (ProgressBar) activity.findViewById(R.id.splashloadingprogress);
            loadingBar = activity.findViewById(R.id.loading_bar);
            loadingText = (TextView) activity.findViewById(R.id.splashloading);
        } else {
            progressBar = (ProgressBar) view.findViewById(R.id.splashloadingprogress);
            loadingBar = view.findViewById(R.id.loading_bar);
            loadingText = (TextView) view.findViewById(R.id.splashloading);
        }
        // SRC_IN replaces the spinner's own colours with navigationColor and keeps its alpha, so
        // the shape stays and only the colour changes.
        progressBar.getIndeterminateDrawable().setColorFilter(navigationColor, PorterDuff.Mode.SRC_IN);
        loadingBar.setBackgroundColor(AppPrefs.getInt("navbarColor"));
        loadingText.setTextColor(navigationColor);
    }


    /**
     * Composes a bar-sized bitmap: the AppearanceUpdater nav bar bitmap scaled to display width
     * and action bar height, with the loaded logo drawn on top. It then sets the result through
     * setBackgroundDrawable. Nothing happens unless the drawable wraps a bitmap, and a Drawable that is
     * not a BitmapDrawable throws ClassCastException at the cast.
     */
    private static void setHeaderBanner(final TCActivity activity, final int closeButtonDefaultPadding, Drawable loadedDrawable, final boolean showHomeAsUp) {
        // A one-element array, so the transparent-corner check below can change the padding while
        // the parameter itself stays final.
        int default_padding[] = {closeButtonDefaultPadding};
        final BitmapDrawable bitmap = (BitmapDrawable) loadedDrawable;

        if (null != bitmap && null != bitmap.getBitmap()) {
            // Calls setTitle with null, the same method that setActionBarTitle and applyNavBar
            // pass titles to, before the banner replaces the background.
            activity.getSupportActionBar().setTitle(null);
            final Bitmap navBarBitmap = new AppearanceUpdater().createNavBarBitmap(activity);
            int actionBarHeight = 0;
            {
                TypedValue tv = new TypedValue();
                // Resolves the theme's actionBarSize in pixels. When the attribute does not
                // resolve, or resolves to 0, the fallback below uses 48dp converted by
                // MiscUtils.dpToPx.
                if (activity.getTheme().resolveAttribute(android.R.attr.actionBarSize, tv, true)) {
                    actionBarHeight = TypedValue.complexToDimensionPixelSize(tv.data, activity.getResources().getDisplayMetrics());
                }
            }
            if (0 == actionBarHeight) {
                actionBarHeight = MiscUtils.dpToPx(48.0F, activity);
            }
            // getDefaultDisplay().getWidth() gives the display width in pixels, so the composed
            // bitmap spans the whole screen width, not the bar's measured width.
            int actionBarWidth = activity.getWindowManager().getDefaultDisplay().getWidth();

            final Bitmap resultBitmap = Bitmap.createBitmap(actionBarWidth, actionBarHeight, Bitmap.Config.ARGB_8888);
            final Canvas canvas = new Canvas(resultBitmap);
            canvas.drawBitmap(Bitmap.createScaledBitmap(navBarBitmap, actionBarWidth, actionBarHeight, true), 0, 0, null);
            final Bitmap tmpBitmap = bitmap.getBitmap();

            int logoWidth = 0;

            {
                // Scales the logo to the bar height and keeps its aspect ratio. A 400x100 logo in
                // a 168 px bar gives a ratio of 1.68 and logoWidth 672.
                double heightRatio = actionBarHeight / (double) tmpBitmap.getHeight();
                logoWidth = (int) (tmpBitmap.getWidth() * heightRatio);
            }


            // Extra horizontal shrink used only in the else branch below. It becomes 0 together
            // with default_padding 10 when the sampled corner pixel is transparent.
            int padding = 250;

            {
                // Samples the source logo 34 px from its right edge and 33 px from its bottom.
                // getPixel returns packed ARGB, so 0 means fully transparent black.
                final int rightColor = tmpBitmap.getPixel(tmpBitmap.getWidth() - 34, tmpBitmap.getHeight() - 33);
                // transparent corner pixel detected
                if (rightColor == 0) {
                    default_padding[0] = 10;
                    padding = 0;
                }
            }

            // The centred branch runs only when default_padding is still above 10, which needs a
            // caller value over 10 and an opaque corner pixel. configureDefaultActionBar and
            // configureActionBar pass 10, so on their paths the else branch is always taken.
            if (default_padding[0] > 10) {

                final Bitmap logoBitmap = Bitmap.createScaledBitmap(tmpBitmap, logoWidth, actionBarHeight, true);
                // Centres the logo. A 1080 px canvas and a 672 px logo give paddingLeft 204 and a
                // right edge of 876. When the left gap is not larger than default_padding, the
                // right edge is instead pinned default_padding from the bar's right, and the Rect
                // stretches the logo to fit, 5 px in from top and bottom.
                int paddingLeft = (canvas.getWidth() - logoBitmap.getWidth()) / 2;
                int rightEdge = paddingLeft > default_padding[0] ? logoBitmap.getWidth() + paddingLeft : actionBarWidth - default_padding[0];
                canvas.drawBitmap(logoBitmap, null, new Rect(paddingLeft, 5, rightEdge, actionBarHeight - 5), null);
            } else {

                // Narrows the logo by default_padding on both sides plus padding. With 10 and 250,
                // a 672 px logo becomes 672 - 270 = 402 px wide. Its height is the bar height
                // minus (default_padding - 5), so 168 - 5 = 163 px.
                int newWidth = logoWidth - (default_padding[0] * 2 + padding);
                if (newWidth <= 0) {
                    newWidth = Math.max(1, logoWidth);
                }
                final int logoWidthBitmap = newWidth;
                final int logoHeightBitmap = actionBarHeight - (default_padding[0] - 5);

                final Bitmap tmpLogo = Bitmap.createScaledBitmap(tmpBitmap, logoWidthBitmap, logoHeightBitmap, true);

                // Centred horizontally and drawn default_padding / 2 px from the top, which is 5
                // px when default_padding is 10.
                canvas.drawBitmap(tmpLogo, (canvas.getWidth() - tmpLogo.getWidth()) / 2, default_padding[0] / 2, null);
            }


            // Installs the composed bitmap as the background. setDisplayShowTitleEnabled and
            // setDisplayHomeAsUpEnabled are the same calls applyNavBar makes on its titled path,
            // where it passes true instead of false.
            activity.getSupportActionBar().setBackgroundDrawable(new BitmapDrawable(activity.getResources(), resultBitmap));
            activity.getSupportActionBar().setDisplayShowTitleEnabled(false);
            activity.getSupportActionBar().setDisplayHomeAsUpEnabled(showHomeAsUp);
        }
    }


    /**
     * Any exception propagates into the chain in applyNavBar, whose Throwable callback does
     * nothing, so a failed load leaves the plain colour bar.
     */
    private static Drawable loadDrawable(String filename) throws Exception {
        return ImageUtil.createDrawable(filename);
    }

    /**
     * Uses the system Resources density, so no Context is needed. The product is truncated toward
     * zero: 15 dp at density 2.625 gives 39.375 and returns 39.
     */
    public static int dpToPx(int dp) {
        return (int) (dp * Resources.getSystem().getDisplayMetrics().density);
    }

    /**
     * Takes the bitmap from a BitmapDrawable, or from the current state of a StateListDrawable,
     * and wraps it in a new BitmapDrawable. The filter is therefore set on a new drawable object,
     * not on the one getDrawable returned. Returns null for other drawable types, for a missing
     * bitmap, or when anything throws, for example when the current state is not a BitmapDrawable.
     */
    public static Drawable loadTintedBitmapDrawable(Context context, int resId, int color) {
        try {
            Drawable drawable = context.getResources().getDrawable(resId);
            Bitmap background = null;
            if (drawable instanceof BitmapDrawable) {
                BitmapDrawable bmpDra = (BitmapDrawable) drawable;
                background = bmpDra.getBitmap();
            }
            if (drawable instanceof StateListDrawable) {
                StateListDrawable stateListDrawable = (StateListDrawable) drawable;
                background = ((BitmapDrawable)stateListDrawable.getCurrent()).getBitmap();
            }

            if (background == null) {
                return null;
            }

            BitmapDrawable bmpDra2 = new BitmapDrawable(context.getResources(), background);
            // MULTIPLY keeps dark pixels dark and pulls light ones toward the colour: white
            // becomes the colour itself and black stays black.
            bmpDra2.setColorFilter(color, PorterDuff.Mode.MULTIPLY);
            // The bounds match the bitmap's pixel size, so code that draws the drawable directly
            // without sizing it gets its natural size.
            bmpDra2.setBounds(0, 0, background.getWidth(), background.getHeight());

            return bmpDra2;
        } catch (Exception ignore) {}
        return null;
    }

    /**
     * Same rules as addClickableCellToContainer, but it adds to the given ViewGroup directly
     * instead of looking up the container id.
     */
    public static Cell addClickableCell(ViewGroup container, String text, View.OnClickListener listener, Drawable image) {
        final Cell cell = new Cell(container.getContext(), text, image);
        if (text != null) {
            cell.setOnClickListener(listener);
            if (listener != null) {
                cell.setClickable(true);
            }
            container.addView(cell);
        }
        return cell;
    }

    /**
     * Passes true as the fourth Cell argument, colours the cell's sep child #f4f6f8 and makes its
     * text bold before adding it to view's container. The cell must contain a view with id sep, or
     * the colour call fails on null.
     */
    public static Cell addSeparatedCell(View view, String title, View.OnClickListener listener, Drawable image) {
        final Cell cell = new Cell(view.getContext(), title, image, true);
        if (title != null) {
            cell.findViewById(R.id.sep).setBackgroundColor(Color.parseColor("#f4f6f8"));
            cell.text.setTypeface(null, Typeface.BOLD);
            cell.setOnClickListener(listener);
            if (listener != null) {
                cell.setClickable(true);
            }
            LinearLayout linearLayout = view.findViewById(R.id.container);
            linearLayout.addView(cell);
        }
        return cell;
    }


    /**
     * Styles an ImageView as a round button. The background is an oval filled with navbarColor,
     * and the icon is multiply-tinted to contrast with it: navigationColor on a white bar, white
     * otherwise. It returns early with a log line when the fragment or its getView() result is null.
     */
    public static void setupTidyUpButton(final Fragment fragment, int buttonId, int iconId, final String contentDescription, final View.OnClickListener listener) {
        if (fragment == null || fragment.getView() == null) {
            AppConstants.Logger.logWithTag("UI", "Failed to show tidy up button : View is null");
            return;
        }

        ImageView imgBackButton = fragment.getView().findViewById(buttonId);
        ShapeDrawable oval = new ShapeDrawable(new OvalShape());
        int selectedColor = AppPrefs.getInt("navbarColor");
        oval.getPaint().setColor(selectedColor);
        // This is an exact comparison with opaque white, so a near-white navbarColor such as
        // 0xFFFEFEFE still gets a white icon.
        if (AppPrefs.getInt("navbarColor") == Color.WHITE) {
            imgBackButton.setImageDrawable(loadMultiplyTintedDrawable(fragment.getActivity(), iconId, AppPrefs.getInt("navigationColor")));
        } else {
            imgBackButton.setImageDrawable(loadMultiplyTintedDrawable(fragment.getActivity(), iconId, Color.WHITE));
        }

        // setBackgroundDrawable is the older name of setBackground and puts the oval behind the
        // tinted icon.
        imgBackButton.setBackgroundDrawable(oval);
        imgBackButton.setContentDescription(contentDescription);

        imgBackButton.setOnClickListener(listener);
        if (listener != null) {
            imgBackButton.setClickable(true);
        }
    }

    /**
     * Does nothing when either the activity or its bar is null, so it can be called before the bar
     * exists.
     */
    public static void setActionBarTitle(TCActivity activity, String title) {
        if (activity != null) {
            ActionBar bar = activity.getSupportActionBar();
            if (bar != null) {
                bar.setTitle(title);
            }
        }
    }

    /**
     * Concatenates the AppConstants key with a fixed literal suffix. No encoding or hashing
     * happens here, and the same string is returned on every call.
     */
    public static String getSessionKey() {
        return AppConstants.getKey() + "IQ==";
    }

    /**
     * Like addSeparatedCell, but it passes an accessory drawable to the Cell constructor instead
     * of the boolean flag.
     */
    public static Cell addSeparatedCellWithIcons(View view, String title, View.OnClickListener listener, Drawable image, Drawable accessory) {
        final Cell cell = new Cell(view.getContext(), title, image, accessory);
        if (title != null) {
            cell.findViewById(R.id.sep).setBackgroundColor(Color.parseColor("#f4f6f8"));
            cell.text.setTypeface(null, Typeface.BOLD);
            cell.setOnClickListener(listener);
            if (listener != null) {
                cell.setClickable(true);
            }
            LinearLayout linearLayout = view.findViewById(R.id.container);
            linearLayout.addView(cell);
        }
        return cell;
    }

    /**
     * view must contain a LinearLayout with id container. Another type there fails the cast, and a
     * missing one fails on null.
     */
    public static Cell addClickableCellToContainer(View view, String text, View.OnClickListener listener, Drawable image) {
        final Cell cell = new Cell(view.getContext(), text, image);
        if (text != null) {
            cell.setOnClickListener(listener);
            if (listener != null) {
                cell.setClickable(true);
            }
            ((LinearLayout) view.findViewById(R.id.container)).addView(cell);
        }
        return cell;
    }

    /**
     * Same behaviour as addSpannedCell, but for a plain String title. The max line count is
     * applied only to cells that are attached.
     */
    public static Cell addCellWithMaxLines(View view, String title, View.OnClickListener listener, int maxLines, Drawable image) {
        final Cell cell = new Cell(view.getContext(), title, image);
        if (title != null) {
            cell.setOnClickListener(listener);
            if (listener != null) {
                cell.setClickable(true);
            }
            cell.setMaxLines(maxLines);
            ((LinearLayout) view.findViewById(R.id.container)).addView(cell);
        }
        return cell;
    }

    /**
     * Always adds the Separator, even for a null or empty title, unlike the cell helpers, which
     * skip null titles.
     */
    public static void addSeparator(String title, View view) {
        ((LinearLayout) view.findViewById(R.id.container)).addView(new Separator(view.getContext(), title));
    }

    /**
     * Inflates one question and answer row per registrantmetavalue row of the registrant. It
     * passes the same numeric descending sort string that the raw queries in buildMetaFields use
     * in their ORDER BY clauses.
     */
    public static void addQuestionAnswers(final Fragment fragment, String registrantId, View view) {
        List<DataRow> metaItems = AppDatabase.queryList("registrantmetavalue", "registrantid", registrantId, "sortorder +0 DESC");
        for (DataRow metaItem : metaItems) {
            // Inflated with a null parent, so layout attributes on the layout's root are not
            // applied, and addView gives the row default parameters.
            View cell = LayoutInflater.from(fragment.getContext()).inflate(R.layout.cell_question_answer, null);
            ((TextView) cell.findViewById(R.id.question)).setText(metaItem.getHtml("name"));
            ((TextView) cell.findViewById(R.id.answer)).setText(metaItem.getHtml("value"));
            ((LinearLayout) view.findViewById(R.id.container)).addView(cell);
        }
    }

    /**
     * Builds a new white selector on every call, through getSelectorDrawable, with a highlight on
     * press.
     */
    public static Drawable getDefaultBackground() {
        return getSelectorDrawable(Color.WHITE);
    }

    /**
     * Accepts a null activity and an activity layout without loading_bar. Both cases do nothing.
     */
    public static void hideLoadingBar(Activity activity) {
        if (activity == null) {
            return;
        }

        final View loadingBar = activity.findViewById(R.id.loading_bar);
        if (loadingBar != null) {
            loadingBar.setVisibility(View.GONE);
        }
    }

     /**
      * Sets the text before calling TextLinkifier, which receives the TextView rather than the
      * string. It then colours plain text with textcolor and links blue.
      */
     private static void setLinkifiedText(String text, TextView tv){
         tv.setText(text);
         TextLinkifier.linkifyTextView(tv, 3);
         tv.setTextColor(AppPrefs.getInt("textcolor"));
         tv.setLinkTextColor(Color.BLUE);
         tv.setLinksClickable(true);
     }


    /**
     * Unlike createTintedDrawable, this filters and returns the very drawable passed in, and no
     * new object is made. Any Drawable that is not a BitmapDrawable throws ClassCastException,
     * because nothing catches it here.
     */
    public static Drawable tintDrawable(Drawable originalDrawable, int tintColor) {
        if( originalDrawable == null){
            return null;
        }
        BitmapDrawable bitmapDrawable = (BitmapDrawable) originalDrawable;

        Bitmap background = bitmapDrawable.getBitmap();

        if (background == null) {
            return null;
        }

        originalDrawable.setColorFilter(tintColor, PorterDuff.Mode.MULTIPLY);
        originalDrawable.setBounds(0, 0, background.getWidth(), background.getHeight());
        return originalDrawable;
    }


    /**
     * Requires exactly five non-blank keys, otherwise the process exits. Each key is compared with
     * the Base64 SHA digest of every signature from TCApplication. One match anywhere sets
     * found, and the process exits only when no key matched any signature. System.exit does not
     * return, so the finally block runs only on paths that return or complete normally.
     */
    public static void verifySignatures(String[] signaturesCollection) {
        try {
            if (signaturesCollection == null || signaturesCollection.length != 5) {
                AppConstants.Logger.logWithTag("AT", "S ws");
                System.exit(0);
                return;
            }


            boolean found = false;
            for (final String signatureKey : signaturesCollection) {
                if (StringUtil.isBlankOrNull(signatureKey)) {
                    AppConstants.Logger.logWithTag("FRD_AT", "S not found");
                    System.exit(0);
                    return;
                }
                // Flag 0 is Base64.DEFAULT, whose encoding ends in a newline. A key therefore
                // matches in two ways: its decoded text equals the encoded digest, newline
                // included, or its literal text equals that digest with the newline trimmed.
                String tmp = new String(Base64.decode(signatureKey.getBytes(), 0));
                final Signature[] sig = TCApplication.getSignatures();

                // A null result returns without exiting and skips the final found check. The
                // finally block still runs.
                if (sig == null || sig.length < 0) {
                    AppConstants.Logger.logWithTag("FRD_AT", "Sig not found");
                    return;
                }
                for (final Signature s : sig) {
                    try {
                        MessageDigest md;
                        // The name "SHA" selects SHA-1 in the standard Java providers, which
                        // produces a 20-byte digest for each signature.
                        md = MessageDigest.getInstance("SHA");
                        md.update(s.toByteArray());
                        String sd = Base64.encodeToString(md.digest(), 0);
                        if (sd.equals(tmp) || sd.trim().equals(signatureKey)) {
                            found = true;
                        }
                    } catch (Exception e) {
                        // A failure on one signature is logged and the loop continues with the
                        // next one, so one bad entry does not stop the check.
                        AppConstants.Logger.logWithTag("FRD_AT", "Error : " + e.getMessage());
                    }
                }
            }

            if (!found) {
                AppConstants.Logger.logWithTag("FRD_AT", "T");
                System.exit(0);
            }
        } catch (Exception e) {
            // Exceptions such as a malformed Base64 key end the check here without exiting the
            // process. The stack trace is printed and the finally block still runs.
            e.printStackTrace();

        } finally {
            ShareUtils.initApplication();
        }
    }
    /**
     * The first argument is a type word and the second a row id. Example: ("session", "42") reads
     * row 42 of sessions and returns its eventid, or "" when that is empty. For "event" the id is
     * returned unchanged. buildMetaFields passes its parentId and parentType in that order.
     */
    private static String resolveEventId(String parentId, String id) {
        String namespace = null;
        if (parentId.equals("newsitem")) {
            namespace = "news";
        } else if (parentId.equals("exhibitor")) {
            namespace = "bravano";
        } else if (parentId.equals("session")) {
            namespace = "sessions";
        } else if (parentId.equals("attendees")) {
            namespace = "attendees";
        } else if (parentId.equals("catalog")) {
            namespace = "catalog";
        } else if (parentId.equals("sponsor")) {
            namespace = "sponsors";
        } else if (parentId.equals("event")) {
            return id;
        } else if (parentId.equals("speaker")) {
            namespace = "speakers";
        } else if (parentId.equals("place")) {
            namespace = "places";
        } else if (parentId.equals("registrant")) {
            namespace = "registrant";
        }

        final String table = namespace;
        // getHtmlOrDefault supplies "" when the row has no eventid value, so callers get an empty
        // string rather than null for a found row.
        return AppDatabase.getRowWhere(table, "id", id).getHtmlOrDefault("eventid", "");
    }


    /**
     * A missing id throws NullPointerException, which is caught here and only printed. showView
     * ignores the same case silently.
     */
    public static void hideView(int viewId, View view) {
        try {
            view.findViewById(viewId).setVisibility(View.GONE);
        } catch(Exception e) {e.printStackTrace();}
    }

    public static void showView(int viewId, View view) {
        try {
            view.findViewById(viewId).setVisibility(View.VISIBLE);
        } catch(Exception ignore) {}
    }

    /**
     * Loads the cached typefaces on first use, then walks the tree depth-first. Any TextView,
     * including Button and EditText, gets applyFont, and other ViewGroups are descended into. A
     * TextView is never treated as a group.
     */
    public static void applyFontsRecursively(ViewGroup viewGroup) {

        if (FontHolder.lightFont == null) {
            // Loaded once per process into static fields, using the assets of the first ViewGroup
            // passed in.
            FontHolder.lightFont = Typeface.createFromAsset(viewGroup.getContext().getAssets(), "Lato-Light" + ".otf");
        }
        if (FontHolder.boldFont == null) {
            FontHolder.boldFont = Typeface.createFromAsset(viewGroup.getContext().getAssets(), "Lato-Bold" + ".otf");
        }

        // regularFont starts as Typeface.DEFAULT, so this branch loads Lato-regular.otf only if
        // the field has been set to null.
        if (FontHolder.regularFont == null) {
            FontHolder.regularFont = Typeface.createFromAsset(viewGroup.getContext().getAssets(), "Lato-regular" + ".otf");
        }
        int count = viewGroup.getChildCount();
        View v;

        for (int i = 0; i < count; i++) {
            v = viewGroup.getChildAt(i);

            if (v instanceof TextView) {
                applyFont(((TextView) v));
            }
            else if (v instanceof ViewGroup) {
                applyFontsRecursively((ViewGroup) v);
            }
        }
    }

    /**
     * Chooses by the current typeface. Only the exact DEFAULT_BOLD instance maps to boldFont. A
     * style of exactly ITALIC, not BOLD_ITALIC, gets Lato-Italic. Everything else, including a
     * null typeface or another bold face, gets regularFont.
     */
    public static void applyFont(TextView tv) {

        if (tv == null) {
            return;
        }

        Typeface currentTypeface = tv.getTypeface();

        if (currentTypeface != null && currentTypeface == Typeface.DEFAULT_BOLD) {
            tv.setTypeface(FontHolder.boldFont);
        }
        else if (currentTypeface != null &&  currentTypeface.getStyle() == Typeface.ITALIC) {
            // Not cached in FontHolder, so each italic TextView creates its own Typeface from the
            // asset file on every call.
            tv.setTypeface(Typeface. createFromAsset(tv.getRootView().getContext().getAssets(), "Lato-Italic" + ".ttf"));
        }
        else {
            tv.setTypeface(FontHolder.regularFont);
        }
    }


    /**
     * StateListDrawable uses the first entry that matches. Pressed and focused must therefore come
     * before the empty state set, which matches every state and serves as the default.
     */
    public static StateListDrawable createStateListDrawable(int defaultColor) {
        StateListDrawable drawable = new StateListDrawable();
        // One ColorDrawable instance is shared by the pressed and focused states.
        ColorDrawable pressedDrawable = new ColorDrawable(AppPrefs.getInt("tableviewHighlight"));
        drawable.addState(new int []{android.R.attr.state_pressed}, pressedDrawable);
        drawable.addState(new int []{android.R.attr.state_focused}, pressedDrawable);
        ColorDrawable defaultDrawable = new ColorDrawable(defaultColor);
        drawable.addState(new int []{}, defaultDrawable);

        return drawable;
    }

    /**
     * Unlike loadTintedBitmapDrawable, this filters the resource drawable itself with SRC_IN,
     * which turns every opaque pixel into tintColor and keeps transparency. If the drawable is not
     * a BitmapDrawable, the cast throws and the untinted drawable is returned. It returns null
     * only when the resource cannot be loaded at all.
     */
    public static Drawable loadSrcInTintedDrawable(Context context, int resId, int tintColor) {
        try {
            Drawable drawable = context.getResources().getDrawable(resId);
            Bitmap background = ((BitmapDrawable) drawable).getBitmap();
            drawable.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);
            drawable.setBounds(0, 0, background.getWidth(), background.getHeight());

            return drawable;
        } catch (Exception e) {
            try {
                return context.getResources().getDrawable(resId);
            } catch (Exception ex) {
            }

        }

        return null;
    }

    /**
     * Turns each meta row into a cell in view's container. A switch on the type picks an icon, a
     * line count, optional display text and a click listener. Each listener also records an
     * analytics action with parentId, eventId and the value. Rows whose final text is empty
     * produce no cell.
     */
    public static void addMetaCells(final Fragment fragment, final String parentId, final String parentType, final String eventId, View view, boolean addSeparatorAfterMetaItems) {
        // Called with the same argument positions as in addQuestionAnswers, where they are a table
        // name, a column and a value.
        List<DataRow> metaItems = AppDatabase.queryList(parentId, parentType, eventId, "sortorder +0 DESC");
        for (final DataRow metaItem : metaItems) {
            String type = metaItem.getHtml("type");

            // Defaults for every type: one line, icon 0, and text taken from the value unless a
            // case sets it to the name.
            int maxLines = 1;
            int iconId = 0;
            Spanned text = null;
            View.OnClickListener listener;
            switch (type) {
                case "header":
                    addSeparator(metaItem.getHtml("value"), view);
                    // continue skips the cell-building code after the switch, so a header row adds
                    // only its separator.
                    continue;
                case "fax":
                    listener = null;
                    maxLines = 0;
                    iconId = R.drawable.icon_fax;
                    break;
                case "map":
                    listener = new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            // The skip-next-logout flag is stored before the external maps
                            // activity starts.
                            PrefsHelper.LoginStore.setSkipNextLogout(fragment.getContext(), Boolean.TRUE);
                            // The value is used as both the coordinates and the query: "50.8,4.3"
                            // gives geo:50.8,4.3?q=50.8,4.3.
                            Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("geo:" + metaItem.getHtml("value") + "?q=" + metaItem.getHtml("value")));
                            fragment.getActivity().startActivity(intent);
                            AnalyticsTracker.instance.trackActionWithExtra("address", parentId, eventId, metaItem.getHtml("value"));
                        }
                    };
                    maxLines = 0;
                    break;
                case "pdf":
                    text = metaItem.getSpannedText("name");
                    listener = new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            String url = metaItem.getHtml("value");
                            if (StringUtil.isBlankOrNull(url)) {
                                return;
                            }

                            // Any non-zero result counts as not granted, since PERMISSION_GRANTED
                            // is 0. A BaseFragment queues the URL under request code 80 and asks
                            // for the permission. Other fragments open the URL as a link instead.
                            if (ContextCompat.checkSelfPermission(fragment.getActivity(), "android.permission.WRITE_EXTERNAL_STORAGE") != 0) {
                                if (fragment instanceof BaseFragment) {
                                    ((BaseFragment) fragment).pendingPermissions.add(new BaseFragment.PermissionRequest(80, url));
                                    ActivityCompat.requestPermissions(fragment.getActivity(), new String[]{"android.permission.WRITE_EXTERNAL_STORAGE"}, 80);
                                } else {
                                    IntentHelper.openUrlFromFragment(fragment, url, "");
                                }
                            } else {
                                IntentHelper.openWebPage(fragment.getActivity(), url);
                            }
                            AnalyticsTracker.instance.trackActionWithExtra("opendocument", parentId, eventId, metaItem.getHtml("value"));
                        }
                    };
                    maxLines = 0;
                    iconId = R.drawable.docu_pdf;
                    break;
                case "url":
                    // A value ending in "pdf" is matched case-sensitively and is treated as a
                    // document, with the name as text and the attachment icon. The break skips the
                    // website handling below.
                    if (metaItem.getHtml("value").endsWith("pdf")) {
                        text = metaItem.getSpannedText("name");
                        iconId = R.drawable.icon_attachment;
                        listener = new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                String url = metaItem.getHtml("value");
                                if (StringUtil.isBlankOrNull(url)) {
                                    return;
                                }

                                if (ContextCompat.checkSelfPermission(fragment.getActivity(), "android.permission.WRITE_EXTERNAL_STORAGE") != 0) {
                                    if (fragment instanceof BaseFragment) {
                                        ((BaseFragment) fragment).pendingPermissions.add(new BaseFragment.PermissionRequest(80, url));
                                        ActivityCompat.requestPermissions(fragment.getActivity(), new String[]{"android.permission.WRITE_EXTERNAL_STORAGE"}, 80);
                                    } else {
                                        IntentHelper.openUrlFromFragment(fragment, url, "");
                                    }
                                } else {
                                    IntentHelper.openWebPage(fragment.getActivity(), url);
                                }
                                AnalyticsTracker.instance.trackActionWithExtra("website", parentId, eventId, metaItem.getHtml("value"));
                            }
                        };
                        break;
                    }
                    // Any other URL shows its name with the website icon and opens as a link.
                    text = metaItem.getSpannedText("name");
                    iconId = R.drawable.icon_website;
                    listener = new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            IntentHelper.openUrlFromFragment(fragment, metaItem.getHtml("value"), "");
                            AnalyticsTracker.instance.trackActionWithExtra("website", parentId, eventId, metaItem.getHtml("value"));
                        }
                    };
                    break;
                case "text":
                    // Shows the value itself over unlimited lines, with no icon and no listener.
                    text = metaItem.getSpannedText("value");
                    maxLines = 0;
                    listener = null;
                    break;
                case "email":
                    // Sets no text, so the email address from the value becomes the label.
                    iconId = R.drawable.icon_email;
                    listener = new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            IntentHelper.sendEmail(fragment.getActivity(), metaItem.getHtml("value"));
                            AnalyticsTracker.instance.trackActionWithExtra("mail", parentId, eventId, metaItem.getHtml("value"));
                        }
                    };
                    break;
                case "phone":
                    listener = new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            if (fragment instanceof BaseFragment) {
                                BaseFragment baseFragment = (BaseFragment) fragment;
                                IntentHelper.callPhoneWithConfirm(fragment.getActivity(), metaItem.getHtml("value"), baseFragment);
                            } else {
                                IntentHelper.callPhone(fragment.getActivity(), metaItem.getHtml("value"));
                            }
                            AnalyticsTracker.instance.trackActionWithExtra("call", parentId, eventId, metaItem.getHtml("value"));
                        }
                    };
                    maxLines = 0;
                    iconId = R.drawable.icon_tel;
                    break;
                case "location":
                    text = metaItem.getSpannedText("name");
                    listener = new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            PrefsHelper.LoginStore.setSkipNextLogout(fragment.getContext(), Boolean.TRUE);
                            // geo:0,0?q= asks the maps app to search for the value instead of
                            // opening fixed coordinates.
                            Uri uri = Uri.parse("geo:0,0?q=" + metaItem.getHtml("value"));
                            Intent intent = new Intent(Intent.ACTION_VIEW, uri);
                            fragment.getActivity().startActivity(intent);
                            AnalyticsTracker.instance.trackActionWithExtra("address", parentId, eventId, metaItem.getHtml("value"));
                        }
                    };
                    maxLines = 0;
                    iconId = R.drawable.icon_navigate_white;
                    break;
                default:
                    listener = null;
                    maxLines = 0;
                    break;
            }

            // Types that set no text, and rows whose name is missing, fall back to the value read
            // with an empty default.
            if (text == null) {
                text = metaItem.getSpanned("value", "");
            }
            // A row with neither a usable name nor a value adds nothing.
            if (text != null && !text.toString().equals("")) {
                // iconId 0 is passed as well. getDrawable(0) then throws in both attempts inside
                // loadMultiplyTintedDrawable, which yields a null icon.
                final Cell cell = (addSeparatorAfterMetaItems
                        ? addSeparatedSpannedCell(view, text, listener, maxLines, loadMultiplyTintedDrawable(fragment.getActivity(), iconId, AppPrefs.getInt("actionImageOverlayColor")))
                        : addSpannedCell(view, text, listener, maxLines, loadMultiplyTintedDrawable(fragment.getActivity(), iconId, AppPrefs.getInt("actionImageOverlayColor"))));
                // Replaces the background the Cell constructor set with a white selector drawable.
                cell.setBackgroundDrawable(getDefaultBackground());
            }
        }
    }

    public static void configureDefaultActionBar(TCActivity activity) {
        // Padding 10 makes setHeaderBanner always take its narrowing branch.
        configureActionBarFromIntent(activity, 10);
    }
    public static void configureActionBarFromIntent(TCActivity activity, final int closeButtonDefaultPadding) {
        final Intent intent = activity.getIntent();
        // showHomeAsUp defaults to true when there is no intent or the extra is absent. The title
        // is null, so applyNavBar takes the banner or name path.
        final boolean showHomeAsUp = (intent != null) ? intent.getBooleanExtra(BaseFragment.showHomeAsUpKey, true) : true;
        applyNavBar(activity, null, showHomeAsUp, closeButtonDefaultPadding);
    }

    public static void configureActionBar(TCActivity activity, String barTitle, boolean showHomeAsUp) {
        // A non-blank barTitle takes the titled path. A blank one behaves like
        // configureDefaultActionBar with the given showHomeAsUp.
        applyNavBar(activity, barTitle, showHomeAsUp, 10);
    }




    /**
     * With a blank title, the bar gets navbarColor and then either a text title or, when
     * navbarTitleImage is set, a banner loaded asynchronously and drawn by setHeaderBanner. With a
     * non-blank title, it gets the generated nav bar bitmap and the title on both the bar and the
     * activity.
     */
    private static void applyNavBar(final TCActivity activity, String title, final boolean showHomeAsUp, final int closeBtnDefaultPadding) {
        final ActionBar bar = activity.getSupportActionBar();
        if (bar == null) {
            return;
        }
        // The plain colour is set first, so the bar has a background while the banner loads and
        // keeps it if loading fails.
        ColorDrawable abDrawable = new ColorDrawable(AppPrefs.getInt("navbarColor"));
        bar.setBackgroundDrawable(abDrawable);

        if (StringUtil.isBlankOrNull(title)) {
            final String bannerName = AppPrefs.getString("navbarTitleImage");

            if (StringUtil.isBlankOrNull(bannerName)){
                String displayName = null;
                // The current event's name wins over the app's name, and the app_name resource is
                // the final fallback. A row without a name leaves displayName null and falls
                // through to the next source.
                String eventId = EventManager.getInstance().getEventId();
                if (eventId != null) {
                    DataRow row = AppDatabase.getRowWhere("events", "id", eventId);
                    if (row.hasValue("name")) {
                        displayName = row.getHtml("name");
                    }
                }
                if (displayName == null) {
                    DataRow row = AppDatabase.getRowWhere("app", "id", AppConstants.appId);
                    if (row.hasValue("name")) {
                        displayName = row.getHtml("name");
                    }
                }
                bar.setTitle(displayName == null ? activity.getResources().getString(R.string.app_name) : displayName);
            } else {
                // Launcher activities skip the resize listener. For others, findColouredToolbar
                // must return a ColouredToolbar, or the cast throws.
                if (!(activity instanceof BaseLauncher) ) {
                    ColouredToolbar colouredToolbar = (ColouredToolbar)activity.findColouredToolbar();
                    colouredToolbar.setNavBarLogoResizeListener(activity);
                }
                // load the banner image in the background and draw it into the bar on the main thread
                Single.fromCallable(() -> loadDrawable(bannerName))
                        .subscribeOn(Schedulers.io())
                        .observeOn(AndroidSchedulers.mainThread())
                        .subscribe(new SingleObserver<Drawable>() {
                            @Override
                            public void onSuccess(Drawable drawable) {
                                // A null drawable leaves the bar as set above, with its colour
                                // background and no title.
                                if (drawable != null) {
                                    setHeaderBanner(activity , closeBtnDefaultPadding, drawable, showHomeAsUp);
                                }
                            }

                            @Override
                            public void onSubscribe(Disposable d) {
                                activity.getSessionHelper().add(d);
                            }

                            @Override
                            public void onError(Throwable e) {
                                // the bar keeps its plain background when the banner cannot be loaded
                            }
                        });
            }
            // Ends here so that neither the banner nor the name path reaches the titled setup
            // below.
            return;
        }

        // A new nav bar bitmap is generated on each call, so appearance changes show up the next
        // time the bar is configured.
        Drawable background = new BitmapDrawable(activity.getResources(), new AppearanceUpdater().createNavBarBitmap(activity));
        bar.setBackgroundDrawable(background);
        bar.setDisplayShowTitleEnabled(true);
        bar.setTitle(title);
        bar.setDisplayHomeAsUpEnabled(showHomeAsUp);
        // Sets the activity's own title as well as the bar's.
        activity.setTitle(title);

    }

    @Deprecated
    public static boolean setLinkifiedTextIfValid(TextView textView, String text) {
        if (text != null && text.length() > 2) {
            setLinkifiedText(text, textView);

            return true;
        }
        return false;
    }

    /**
     * Unlike the clickable helpers, this adds the cell even when text is null.
     */
    public static Cell addTextCell(View view, String text) {
        Cell cell = new Cell(view.getContext(),text);
        LinearLayout linearLayout = view.findViewById(R.id.container);
        linearLayout.addView(cell);
        return cell;
    }

    public static Cell addSpannedTextCell(View view, Spanned text) {
        final Cell cell = new Cell(view.getContext(),text);
        ((LinearLayout) view.findViewById(R.id.container)).addView(cell);

        return cell;
    }

    /**
     * Spanned version of addSeparatedCell that also applies a line limit. buildMetaFields passes
     * its container itself as view.
     */
    public static Cell addSeparatedSpannedCell(View view, Spanned title, View.OnClickListener listener, int lines, Drawable image) {
        final Cell cell = new Cell(view.getContext(),title, image, true);
        if (title != null) {
            cell.findViewById(R.id.sep).setBackgroundColor(Color.parseColor("#f4f6f8"));
            cell.text.setTypeface(null, Typeface.BOLD);
            cell.setOnClickListener(listener);
            if (listener != null) {
                cell.setClickable(true);
            }
            cell.setMaxLines(lines);
            ((LinearLayout) view.findViewById(R.id.container)).addView(cell);
        }
        return cell;
    }

    /**
     * Joins the parts with ", " into one content description and makes the view focusable, so
     * accessibility focus can land on it.
     */
    public static void setAccessibilityDescription(View view, String... parts) {
        if (view != null) {
            view.setContentDescription(StringUtil.joinWithSeparator(", ", parts));
            view.setFocusable(true);
        }
    }

    public static void setTextColorIfEnabled(int viewId, int enabled, View view) {
        // Applies textcolor only when enabled is exactly 1, so 2 or -1 leave the colour unchanged.
        // A missing view or a view that is not a TextView is ignored.
        if (enabled==1){
            try {
                ((TextView) view.findViewById(viewId)).setTextColor(AppPrefs.getInt("textcolor"));
            } catch (Exception ignore) {}
        }

    }
    public static void addViewToContainer(View view, View addedView) {
        ((LinearLayout) view.findViewById(R.id.container)).addView(addedView);
    }

    public static void addSeparatorToGroup(String headerVal, ViewGroup view, View fragmentView) {
        // fragmentView only supplies the Context. The separator is added to view.
        view.addView(new Separator(fragmentView.getContext(), headerVal));
    }

    /**
     * Returns the new vertical layout already attached, so callers fill it in place.
     */
    public static LinearLayout addVerticalLayout(View view) {
        LinearLayout layout = new LinearLayout(view.getContext());
        layout.setOrientation(LinearLayout.VERTICAL);
        ((LinearLayout) view.findViewById(R.id.container)).addView(layout);
        return layout;
    }

    /**
     * Same extraction and tint as loadTintedBitmapDrawable, but for a drawable already in hand and
     * with no catch. A StateListDrawable whose current state is not a BitmapDrawable throws
     * ClassCastException. The original drawable is left unfiltered.
     */
    public static Drawable createTintedDrawable(Context context, Drawable originalDrawable, int tintColor) {
        if( originalDrawable == null){
            return null;
        }
        Bitmap background = null;
        if (originalDrawable instanceof BitmapDrawable) {
            BitmapDrawable bmpDra = (BitmapDrawable) originalDrawable;
            background = bmpDra.getBitmap();
        }
        if (originalDrawable instanceof StateListDrawable) {
            StateListDrawable stateListDrawable = (StateListDrawable) originalDrawable;
            BitmapDrawable bitmapDrawable = (BitmapDrawable) stateListDrawable.getCurrent();
            Bitmap bitmap1 = bitmapDrawable.getBitmap();
            background = bitmap1;
        }
        if (background == null) {
            return null;
        }
        BitmapDrawable bmpDra2 = new BitmapDrawable(context.getResources(), background);
        bmpDra2.setColorFilter(tintColor, PorterDuff.Mode.MULTIPLY);
        bmpDra2.setBounds(0, 0, background.getWidth(), background.getHeight());
        return bmpDra2;
    }
    /**
     * Filters the resource drawable itself with MULTIPLY. It falls back to the untinted drawable
     * when that is not a BitmapDrawable, and to null when the id cannot be loaded, as with icon 0
     * from the meta helpers.
     */
    public static Drawable loadMultiplyTintedDrawable(Context context, int resId, int color) {
       try {
           Drawable drawable = context.getResources().getDrawable(resId);
           Bitmap background = ((BitmapDrawable) drawable).getBitmap();
           drawable.setColorFilter(color, PorterDuff.Mode.MULTIPLY);
           drawable.setBounds(0, 0, background.getWidth(), background.getHeight());
           return drawable;
       }
       catch (Exception e) {
           try{
               return context.getResources().getDrawable(resId);
           }catch (Exception ex) {}

       }
       return null;
    }

    /**
     * Finds the container and delegates, letting the caller choose separated cells.
     */
    public static void populateMetaFieldsWithCells(Fragment fragment, String parentId, String parentType, View view, boolean addSeparatorAfterMetaItems) {
        ViewGroup container = view.findViewById(R.id.container);
        buildMetaFields(fragment, container, parentId, parentType, view, addSeparatorAfterMetaItems);

    }

    /**
     * Same as populateMetaFieldsWithCells with separated cells always off.
     */
    public static void populateMetaFields(Fragment fragment, String parentId, String parentType, View view) {
        ViewGroup container = view.findViewById(R.id.container);
        buildMetaFields(fragment, container, parentId, parentType, view, false);

    }

    /**
     * Chooses a query by parent kind, then turns each row into a header separator, a checkbox, a
     * typed action cell, or nothing. Registrant rows come from registrantmetavalue. Others come
     * from metavalues, joined with fieldsettings when a launcher id exists, so that its show
     * column can hide fields. Unlike addMetaCells, there is no check for empty text here.
     */
    public static void buildMetaFields(final Fragment fragment, final ViewGroup container, final String parentId, final String parentType, View view, boolean addSeparatorAfterMetaItems) {

        List<DataRow> dataRows;
        // parentId holds the type word and parentType the row id, which is the order
        // resolveEventId expects.
        String eventId = resolveEventId(parentId, parentType);
        String launcherId = LauncherModules.getLauncherId(parentId, eventId);

        if (parentId.equals("registrant")) {
            dataRows = AppDatabase.rawQueryRows("SELECT * FROM registrantmetavalue WHERE registrantid = '" + escapeSql(parentType) + "' ORDER BY sortorder +0 DESC");
        } else {
            if (launcherId.equals("")) {
                // Adding 0 makes SQLite compare sortorder as a number, so "10" sorts above "9" in
                // this descending order rather than below it as text would.
                dataRows = AppDatabase.rawQueryRows("SELECT * FROM metavalues WHERE parentType = '" + escapeSql(parentId) + "' AND parentId = '" + escapeSql(parentType) + "' ORDER BY sortorder +0 DESC");
            } else {
                // The positional placeholders let launcherId, argument 3, appear in the join
                // condition before arguments 1 and 2 in the WHERE clause. The LEFT OUTER JOIN
                // keeps meta values that have no fieldsettings row for this launcher.
                String retrieveQuery = String.format("SELECT metavalues.*, fieldsettings.show FROM metavalues LEFT OUTER JOIN fieldsettings ON metavalues.metaId == fieldsettings.metaid AND fieldsettings.launcherid == '%3$s' WHERE metavalues.parentType = '%1$s' AND metavalues.parentId = '%2$s' ORDER BY metavalues.sortorder +0 DESC", escapeSql(parentId), escapeSql(parentType), escapeSql(launcherId));
                dataRows = AppDatabase.rawQueryRows(retrieveQuery);
            }
        }
        for (final DataRow row : dataRows) {
            // A row is hidden only when hasValue reports a show value and that value is "0". Any
            // other show value lets the row through.
            if (row.hasValue("show") && row.getHtmlOrDefault("show", "0").equals("0")) {
                // hidden by the launcher's field settings
            } else if (row.getHtmlOrDefault("type", "").equals("header")) {
                addSeparatorToGroup(row.getHtmlOrDefault("value", ""), container, view);
            } else if (row.getHtmlOrDefault("type", "").equals("image") || row.getHtmlOrDefault("type", "").equals("barcode") || row.getHtmlOrDefault("type", "").equals("hidden")) {
                // not shown as cells
            } else if (row.getHtmlOrDefault("type", "").equals("checkbox")) {
                // Recomputes the same event id as eventId above for the checkbox cell's language
                // lookup.
                addCheckboxCell(container, row, resolveEventId(parentId, parentType));
            } else if (!row.getHtmlOrDefault("name", "").equalsIgnoreCase("keywords") && !row.getHtmlOrDefault("name", "").equalsIgnoreCase("markericon") && !row.getHtmlOrDefault("name", "").equalsIgnoreCase("kleur") && !row.getHtmlOrDefault("name", "").equalsIgnoreCase("color")) {
                int iconId;
                View.OnClickListener listener;
                Spanned text = null;
                int maxLines;

                if (row.getHtmlOrDefault("type", "").equals("email")) {
                    iconId = R.drawable.icon_email;
                    listener = new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            IntentHelper.sendEmail(fragment.getActivity(), row.getHtml("value"));
                            AnalyticsTracker.instance.trackActionWithExtra("mail", parentId, parentType, row.getHtml("value"));
                        }
                    };
                    maxLines = 1;
                } else if (row.getHtmlOrDefault("type", "").equals("phone")) {
                    iconId = R.drawable.icon_tel;
                    listener = new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            if (fragment instanceof BaseFragment) {
                                BaseFragment baseFragment = (BaseFragment) fragment;
                                IntentHelper.callPhoneWithConfirm(fragment.getActivity(), row.getHtml("value"), baseFragment);
                            } else {
                                IntentHelper.callPhone(fragment.getActivity(), row.getHtml("value"));
                            }
                            AnalyticsTracker.instance.trackActionWithExtra("call", parentId, parentType, row.getHtml("value"));
                        }
                    };
                    maxLines = 0;
                } else if (row.getHtmlOrDefault("type", "").equals("fax")) {
                    iconId = R.drawable.icon_fax;
                    listener = null;
                    maxLines = 0;
                } else if (row.getHtmlOrDefault("type", "").equals("url")) {
                    // Values ending in "pdf" are matched case-sensitively and treated as
                    // documents. Both url branches share the one-line limit set after them.
                    if (row.getHtmlOrDefault("value", "").endsWith("pdf")) {
                        text = row.getSpannedText("name");
                        iconId = R.drawable.icon_attachment;
                        listener = new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                String filePath = row.getHtml("value");
                                if(StringUtil.isBlankOrNull(filePath)){
                                    return;
                                }

                                if (ContextCompat.checkSelfPermission(fragment.getActivity(), "android.permission.WRITE_EXTERNAL_STORAGE") != 0) {
                                    if (fragment instanceof BaseFragment) {
                                        ((BaseFragment) fragment).pendingPermissions.add(new BaseFragment.PermissionRequest(80, filePath));
                                        ActivityCompat.requestPermissions(fragment.getActivity(), new String[]{"android.permission.WRITE_EXTERNAL_STORAGE"}, 80);
                                    } else {
                                        IntentHelper.openUrlFromFragment(fragment, filePath, "");
                                    }
                                } else {
                                    IntentHelper.openWebPage(fragment.getActivity(), filePath);
                                }
                                AnalyticsTracker.instance.trackActionWithExtra("opendocument", parentId, parentType, row.getHtml("value"));
                            }
                        };
                    } else {
                        text = row.getSpannedText("name");
                        iconId = R.drawable.icon_website;
                        listener = new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                IntentHelper.openUrlFromFragment(fragment, row.getHtml("value"), "");
                                AnalyticsTracker.instance.trackActionWithExtra("website", parentId, parentType, row.getHtml("value"));
                            }
                        };
                    }
                    maxLines = 1;
                } else if (row.getHtmlOrDefault("type", "").equals("pdf")) {
                    text = row.getSpannedText("name");
                    iconId = R.drawable.docu_pdf;
                    listener = new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            // Analytics is recorded before the permission check. Without both
                            // permissions, a fragment that is not a BaseFragment gets no action at
                            // all, unlike the url branch, which opens the link instead.
                            AnalyticsTracker.instance.trackActionWithExtra("opendocument", parentId, parentType, row.getHtml("value"));
                            // reading and writing external storage are both needed to open the document
                            if (ContextCompat.checkSelfPermission(v.getContext(), "android.permission.READ_EXTERNAL_STORAGE") == 0
                                    && ContextCompat.checkSelfPermission(v.getContext(), "android.permission.WRITE_EXTERNAL_STORAGE") == 0) {
                                IntentHelper.openWebPage(v.getContext(), row.getHtml("value"));
                            } else {
                                if (fragment instanceof BaseFragment) {
                                    ((BaseFragment) fragment).pendingPermissions.add(new BaseFragment.PermissionRequest(80, row.getHtml("value")));
                                    ActivityCompat.requestPermissions(fragment.getActivity(),
                                            new String[]{"android.permission.READ_EXTERNAL_STORAGE", "android.permission.WRITE_EXTERNAL_STORAGE"}, 80);
                                }
                            }
                        }
                    };
                    maxLines = 0;
                } else if (row.getHtmlOrDefault("type", "").equals("location")) {
                    iconId = R.drawable.icon_navigate_white;
                    text = row.getSpannedText("name");
                    listener = new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            PrefsHelper.LoginStore.setSkipNextLogout(fragment.getContext(), Boolean.TRUE);
                            Uri uri = Uri.parse("geo:0,0?q=" + row.getHtml("value"));
                            Intent intent = new Intent(Intent.ACTION_VIEW, uri);
                            fragment.getActivity().startActivity(intent);
                            AnalyticsTracker.instance.trackActionWithExtra("address", parentId, parentType, row.getHtml("value"));
                        }
                    };
                    maxLines = 0;
                } else if (row.getHtmlOrDefault("type", "").equals("map")) {
                    listener = new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            PrefsHelper.LoginStore.setSkipNextLogout(fragment.getContext(), Boolean.TRUE);
                            Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("geo:" + row.getHtml("value") + "?q=" + row.getHtml("value")));
                            fragment.getActivity().startActivity(intent);
                            AnalyticsTracker.instance.trackActionWithExtra("address", parentId, parentType, row.getHtml("value"));
                        }
                    };
                    // Map rows show the raw value as their text with no icon.
                    iconId = 0;
                    maxLines = 0;
                } else {
                    listener = null;
                    iconId = 0;
                    maxLines = 0;
                }

                if (text == null) {
                    text = row.getSpanned("value", "");
                }
                // container is passed as view. findViewById(R.id.container) checks the view's own
                // id first and so returns the container itself, which means the cells land
                // directly in it.
                final Cell cell = (addSeparatorAfterMetaItems
                        ? addSeparatedSpannedCell(container, text, listener, maxLines, loadMultiplyTintedDrawable(fragment.getActivity(), iconId, AppPrefs.getInt("actionImageOverlayColor")))
                        : addSpannedCell(container, text, listener, maxLines, loadMultiplyTintedDrawable(fragment.getActivity(), iconId, AppPrefs.getInt("actionImageOverlayColor"))));
                cell.setBackgroundDrawable(getDefaultBackground());
            }
        }
    }

    /**
     * Restyles first, so the values below override those from styleLoadingBar: the bar takes color
     * instead of navbarColor and the spinner is hidden, leaving only the message. styleLoadingBar
     * does not null-check, so the activity needs all three loading views even though the checks
     * here allow missing ones.
     */
    public static void showLoadingBar(Activity activity, String message, int color) {
        if (activity == null) {
            return;
        }
        styleLoadingBar(activity, null);
        TextView loading_text = activity.findViewById(R.id.splashloading);
        if(loading_text != null) {
            loading_text.setText(message);
        }

        final View loadingBar = activity.findViewById(R.id.loading_bar);
        if (loadingBar != null) {
            loadingBar.setVisibility(View.VISIBLE);
            loadingBar.setBackgroundColor(color);
        }

        final View progressBalloon = activity.findViewById(R.id.splashloadingprogress);
        if (progressBalloon != null) {
            progressBalloon.setVisibility(View.GONE);
        }

    }

    public static void resetLoadingBar(Activity activity) {
        // Restores only the colours. The visibility and message set by showLoadingBar stay as they
        // were.
        styleLoadingBar(activity, null);
    }

    public static void setTextViewText(int viewId, String string, View fragmentView) {
        // A null string hides the TextView instead of clearing it, and the colour is applied
        // either way. Errors such as a missing view are ignored.
        try {
            TextView textView = fragmentView.findViewById(viewId);
            textView.setTextColor(AppPrefs.getInt("textcolor"));
            if (string != null) {
                textView.setText(string);
            } else {
                textView.setVisibility(View.GONE);
            }
        } catch(Exception ignore) {}
    }

    public static void setTextColorById(int textViewId, int color, View view) {
        // A missing view makes this a no-op instead of an error.
        TextView textView = view.findViewById(textViewId);
        if( textView == null ){
            return;
        }
        textView.setTextColor(color);
    }

    public static boolean setLinkifiedTextIfValidById(int textViewId, View view, String string) {
        // Blank or null strings leave the view untouched and return false. Unlike
        // setLinkifiedTextIfValid, a two-character string is accepted here.
        if (!StringUtil.isBlankOrNull(string)) {
            TextView textView = view.findViewById(textViewId);
            setLinkifiedText(string ,textView);
            return true;
        }
        return false;
    }

    public static void styleButton(int buttonId, int color, View view) {
        Button button = view.findViewById(buttonId);
        if( button == null ){
            return;
        }
        button.setTextColor(color);
        // boldFont stays null until applyFontsRecursively has run once, and setTypeface(null) then
        // falls back to the default typeface.
        button.setTypeface(FontHolder.boldFont);
    }

    public static Drawable getSelectorDrawable(int  defaultColor){
        // Ripple drawables need API 21 (LOLLIPOP). Older devices get the colour state list, which
        // highlights pressed and focused states with tableviewHighlight.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            return RippleUtils.createRippleDrawable(defaultColor);
        } else {
            return createStateListDrawable(defaultColor);
        }
    }

    /**
     * Hands the toolbar menu width on as the close button padding, so the banner logo is drawn
     * again clear of the menu items.
     */
    public static Drawable createBackground(int color) {
        return new ColorDrawable(color);
    }

    /**
     * Same rules as setTextColorById, for the colour filter of an ImageView.
     */
    public static void setImageColor(int imageViewId, int color, View view) {
        ImageView imageView = view.findViewById(imageViewId);
        if (imageView == null) {
            return;
        }
        imageView.setColorFilter(color, PorterDuff.Mode.SRC_IN);
    }

    /**
     * Nudges the view sideways and back, over and over, to hint that it can be tapped (the next
     * arrow of a pager). A missing view is ignored.
     */
    public static void animateView(int viewId, View view) {
        View target = view.findViewById(viewId);
        if (target == null) {
            return;
        }
        TranslateAnimation animation = new TranslateAnimation(0, dpToPx(8), 0, 0);
        animation.setDuration(500);
        animation.setRepeatMode(Animation.REVERSE);
        animation.setRepeatCount(Animation.INFINITE);
        target.startAnimation(animation);
    }

}
