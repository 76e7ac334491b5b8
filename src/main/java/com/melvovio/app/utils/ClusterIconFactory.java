/*
 * Supplies map cluster markers whose icon is a shared cluster image with the cluster's count drawn
 * in its middle. The constructor loads the image once and sets up a white, bold, centred text
 * paint. Each createMarker call draws on a fresh copy, so the stored template is never drawn on.
 */
package com.melvovio.app.utils;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Typeface;
import android.graphics.drawable.BitmapDrawable;
import android.util.TypedValue;

import com.google.android.gms.maps.model.MarkerOptions;
import com.melvovio.sisglobalforum20197935.R;

import clustering.MarkerClusterer.MarkerIconProvider;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;

public class ClusterIconFactory implements MarkerIconProvider {
    private Paint textPaint;
    Bitmap clusterBitmap;

    public ClusterIconFactory(Context context) {

        textPaint = new Paint(Paint.ANTI_ALIAS_FLAG);

        // The cast needs R.drawable.cluster to resolve to a BitmapDrawable; any other drawable
        // type throws ClassCastException here.
        clusterBitmap = ((BitmapDrawable) context.getResources().getDrawable(R.drawable.cluster)).getBitmap();

        // Converts 18 dp to pixels for the current display; at a density of 2.0 this gives 36 px.
        int textSize = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 18, context.getResources().getDisplayMetrics());
        TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 5, context.getResources().getDisplayMetrics());

        textPaint.setTextAlign(Paint.Align.CENTER);
        textPaint.setTextSize(textSize);
        textPaint.setTypeface(Typeface.DEFAULT_BOLD);
        textPaint.setAntiAlias(true);
        textPaint.setARGB(255, 255, 255, 255);
    }

    @Override
    public MarkerOptions createMarker(int count) {
        // Canvas needs a mutable bitmap, and copying keeps earlier counts from piling up on the
        // shared clusterBitmap.
        Bitmap bitmap = clusterBitmap.copy(Bitmap.Config.ARGB_8888, true);

        Canvas canvas = new Canvas(bitmap);

        float xPos = canvas.getWidth() / 2;

        // Ascent is negative, so subtracting half of descent+ascent moves the baseline down to
        // centre the glyphs. For example, height 100, ascent -30 and descent 8 give 50 - (-22/2) =
        // 61.
        int yPos = (int) ((canvas.getHeight() / 2) - ((textPaint.descent() + textPaint.ascent()) / 2));

        canvas.drawText(String.valueOf(count), xPos, yPos, textPaint);

        // The 0.5/0.5 anchor centres the icon on the cluster position rather than hanging it from
        // its bottom edge.
        return new MarkerOptions().anchor(0.5f, 0.5f)
                .icon(BitmapDescriptorFactory.fromBitmap(bitmap));
    }
}
