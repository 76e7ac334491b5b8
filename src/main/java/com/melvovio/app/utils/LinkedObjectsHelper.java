package com.melvovio.app.utils;

import android.content.Intent;
import android.view.View;

import androidx.fragment.app.Fragment;

import com.melvovio.sisglobalforum20197935.R;

import java.util.List;

import app.database.AppDatabase;
import appsettings.AppPrefs;

/**
 * Linked objects tie an item (source table and id) to a form (destinationitemid). Each link of the
 * item becomes a cell titled with the form's title; a tap opens the form by its linked object id,
 * which is how FormFragment and FormManager find the form and record the submission.
 */
public class LinkedObjectsHelper {

    public static void addLinkedObjects(final Fragment fragment, View rootView, String type, String id) {
        List<DataRow> links = AppDatabase.rawQueryList("SELECT linkedobject.id AS linkid, forms.title AS formtitle"
                + " FROM linkedobject INNER JOIN forms ON forms.id == linkedobject.destinationitemid"
                + " WHERE linkedobject.sourcetable == ? AND linkedobject.sourceitemid == ?",
                new String[]{type, id});

        for (DataRow link : links) {
            final String linkedObjectId = link.getString("linkid");
            final String title = link.getString("formtitle", "");

            ViewUtils.addClickableCellToContainer(rootView, title, new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (fragment.getActivity() == null)
                        return;
                    Intent intent = new Intent();
                    intent.putExtra("linkedObjectId", linkedObjectId);
                    NavigationUtils.openActivity(fragment.getActivity(), intent, NavigationUtils.formFragmentName, title);
                }
            }, ViewUtils.loadMultiplyTintedDrawable(fragment.getActivity(), R.drawable.icon_file, AppPrefs.getColor("actionImageOverlayColor")))
                    .setBackgroundDrawable(ViewUtils.getDefaultBackground());
        }
    }
}
