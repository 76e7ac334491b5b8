package com.melvovio.app.utils;

import android.content.Intent;
import android.view.View;

import androidx.fragment.app.Fragment;

import com.melvovio.app.modules.Gallery;
import com.melvovio.app.views.Cell;
import com.melvovio.sisglobalforum20197935.R;

import java.util.List;

import app.database.AppDatabase;
import appsettings.AppPrefs;

/**
 * The media block of a detail screen: one cell that opens the item's pictures (its image meta
 * values) in the Gallery. load adds the cell when the item has pictures, honouring the launcher's
 * field settings; resume refreshes it when the screen comes back, as a sync may have changed them.
 */
public class AgendaCache {

    /** The kind of item, with the table its meta values are stored under. */
    public enum ItemType {
        attendee("attendees");

        final String table;

        ItemType(String table) {
            this.table = table;
        }
    }

    private final Fragment fragment;
    private final View rootView;
    private final ItemType type;
    private final String itemId;
    private final String title;
    private String launcherId;
    private List<DataRow> images;
    private Cell cell;

    /**
     * @param title the cell text; null uses the "general_label_image" label
     */
    public AgendaCache(Fragment fragment, View rootView, ItemType type, String itemId, String eventId, String title) {
        this.fragment = fragment;
        this.rootView = rootView;
        this.type = type;
        this.itemId = itemId;
        this.title = title;
    }

    public void load(String launcherId) {
        this.launcherId = launcherId;
        images = queryImages();
        if (images.isEmpty() || fragment.getActivity() == null)
            return;

        String text = title != null ? title : AppPrefs.getLabel("general_label_image");
        cell = ViewUtils.addClickableCellToContainer(rootView, text, new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (fragment.getActivity() == null || images.isEmpty())
                    return;
                String imageUrls = "";
                for (DataRow image : images)
                    imageUrls += image.getHtml("value") + ",";

                Intent i = new Intent(fragment.getActivity(), Gallery.class);
                i.putExtra("urls", imageUrls);
                fragment.startActivity(i);

                AnalyticsTracker.instance.trackAction("photos", type.table, itemId);
            }
        }, ViewUtils.loadMultiplyTintedDrawable(fragment.getActivity(), R.drawable.icon_images, AppPrefs.getColor("actionImageOverlayColor")));
        cell.setBackgroundDrawable(ViewUtils.getDefaultBackground());
    }

    public void resume() {
        if (cell == null)
            return;
        images = queryImages();
        cell.setVisibility(images.isEmpty() ? View.GONE : View.VISIBLE);
    }

    private List<DataRow> queryImages() {
        // Field settings of the launcher can hide a meta field (show = 0)
        return AppDatabase.rawQueryList("SELECT metavalues.value FROM metavalues"
                + " LEFT OUTER JOIN fieldsettings ON metavalues.metaId == fieldsettings.metaid AND fieldsettings.launcherid == ?"
                + " WHERE metavalues.type == 'image' AND metavalues.parentType == ? AND metavalues.parentId == ?"
                + " AND (fieldsettings.show IS NULL OR fieldsettings.show != '0')"
                + " ORDER BY metavalues.sortorder +0 DESC",
                new String[]{launcherId == null ? "" : launcherId, type.table, itemId});
    }
}
