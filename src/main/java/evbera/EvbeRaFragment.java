/*
 * Shows the detail page for one registrant row, looked up by the id passed in the fragment
 * arguments or, failing that, in the saved instance state. onCreateView loads the row and builds
 * the header: image or initials, full name, and function with company. It then adds cells for
 * description, email, phone, country, address and extra meta values to the root view. The launcher
 * id found during view creation is kept in a field, because onActivityResult later puts it into
 * the module link it returns. onSaveInstanceState stores the id so a recreated fragment can reload
 * the same row.
 */
package evbera;

import android.content.Intent;
import android.os.Bundle;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.melvovio.app.BaseFragment;
import com.melvovio.app.utils.Analytics;
import com.melvovio.app.utils.DataRow;
import image.ImageUtil;
import com.melvovio.app.utils.IntentHelper;
import com.melvovio.app.utils.LauncherModules;
import com.melvovio.app.utils.StringUtil;
import com.melvovio.app.utils.ViewUtils;
import com.melvovio.app.views.RoundedImageView;
import com.melvovio.sisglobalforum20197935.R;
import app.database.AppDatabase;
import appsettings.AppPrefs;

public class EvbeRaFragment extends BaseFragment {

    /**
     * Loaded in onCreateView; the click listeners and onActivityResult read it later, so they
     * depend on the view having been created first.
     */
    DataRow registrantData;
    private String detailId;
    private String launcherId;

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Result 415 without data: hand a link to this detail back to the launching activity
        if (resultCode == 415 && data == null) {
            data = new Intent();
            data.putExtra("eventid", registrantData.get("eventid"));
            // Example: launcherId "5" and detailId "12" give "/launcherId:5/detailId:12".
            data.putExtra("linktomodule", "/launcherId:" + launcherId + "/detailId:" + detailId);
            getActivity().setResult(415, data);
            getActivity().finish();
        }

        // Runs for every result, with the replacement Intent when one was built above.
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setHasOptionsMenu(true);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        rootView = inflater.inflate(R.layout.attendee_detail, container, false);

        // The argument id takes precedence; the saved id at 60 is used only when the arguments
        // carry none.
        detailId = getArguments().getString("id");
        if (detailId != null)
            registrantData = AppDatabase.getRowWhere("registrant", "id", detailId);
        if (savedInstanceState != null && detailId == null) {
            detailId = savedInstanceState.getString("id");
            registrantData = AppDatabase.getRowWhere("registrant", "id", detailId);
        }

        Analytics.trackScreen(this, Analytics.buildScreenName("91", "detail", detailId));

        ImageView iv = (RoundedImageView) rootView.findViewById(R.id.image);
        TextView name = (TextView) rootView.findViewById(R.id.name);
        TextView sub = (TextView) rootView.findViewById(R.id.sub);

        // Looks up the launcher of type "91" for this registrant's event; onActivityResult needs
        // it to build its link.
        launcherId = LauncherModules.getLauncherIdOfType("91", registrantData.get("eventid"));

        if (registrantData.has("imageurl")) {
            ImageUtil.showImage(iv, registrantData.getUrl("imageurl", false));
        } else {
            iv.setVisibility(View.GONE);
            TextView initial = (TextView) rootView.findViewById(R.id.initial);
            initial.setVisibility(View.VISIBLE);
            // Initials come from the first two whitespace-separated words of first name plus last
            // name. Example: "Ann" and "Lee Smith" give "AL". When the trimmed text is empty,
            // split returns one empty word, so min(1, 0) keeps substring from throwing and the
            // initial is empty.
            String[] splitted = (registrantData.get("firstname") + " " +
                    registrantData.get("name")).trim().split("\\s+");
            initial.setText(("" + splitted[0].substring(0, Math.min(1, splitted[0].length()))
                            + (splitted.length > 1 ? splitted[1].substring(0, 1) : ""))
                            .toUpperCase()
            );
        }

        StringBuilder nameBuilder = new StringBuilder();
        // Joins first and last name with one space only when both are non-blank. If only one is
        // present it is used alone; if neither is, the name view is hidden.
        if (!StringUtil.isBlankOrNull(registrantData.get("firstname")))
            nameBuilder.append(registrantData.get("firstname"));
        if (!StringUtil.isBlankOrNull(registrantData.get("name"))){
            if (StringUtil.isBlankOrNull(nameBuilder.toString()))
                nameBuilder.append(registrantData.get("name"));
            else {
                nameBuilder.append(" ");
                nameBuilder.append(registrantData.get("name"));
            }
        }

        if (StringUtil.isBlankOrNull(nameBuilder.toString()))
            name.setVisibility(View.GONE);
        else
            name.setText(nameBuilder);

        String function = registrantData.getOrDefault("function", "");
        // With a company, "CEO" and "Acme" give "CEO, Acme". An empty function puts the company
        // after a single space. Without a company the text is the function alone, which may be
        // empty.
        sub.setText((registrantData.has("company") ? function + (function.length() > 0 ? ", " : " ") + registrantData.get("company") : function));

        LinearLayout description = null;
        if (registrantData.has("description")) {
            // The description is parsed as HTML, so markup in the stored text is rendered as
            // styled text rather than shown literally.
            description = ViewUtils.addSpannedTextCell(rootView, Html.fromHtml(registrantData.get("description")));
            description.setBackgroundDrawable(ViewUtils.getDefaultBackground());
            description.setLayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                    ViewGroup.LayoutParams.WRAP_CONTENT));
        }

        // The email cell is added whether or not the row has an email, unlike the phone, country
        // and address cells below.
        LinearLayout mail = ViewUtils.addClickableCellToContainer(rootView, registrantData.get("email"), new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                IntentHelper.sendEmail(getActivity(), registrantData.get("email"));
            }
        }, ViewUtils.loadMultiplyTintedDrawable(getActivity(), R.drawable.icon_email, AppPrefs.getInt("actionImageOverlayColor")));
        mail.setBackgroundDrawable(ViewUtils.getDefaultBackground());

        if (registrantData.has("phonenr")) {
            LinearLayout tel = ViewUtils.addClickableCellToContainer(rootView, registrantData.get("phonenr"), new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    IntentHelper.callPhoneWithConfirm(getActivity(), registrantData.get("phonenr"), EvbeRaFragment.this);
                }
            }, ViewUtils.loadMultiplyTintedDrawable(getActivity(), R.drawable.icon_tel, AppPrefs.getInt("actionImageOverlayColor")));
            tel.setBackgroundDrawable(ViewUtils.getDefaultBackground());

        }

        if (registrantData.has("country")) {
            // The country cell gets a null listener, so tapping it does nothing, and it keeps the
            // default cell background.
            ViewUtils.addClickableCellToContainer(rootView, registrantData.get("country"), null,
                    ViewUtils.loadMultiplyTintedDrawable(getActivity(), R.drawable.icon_flag, AppPrefs.getInt("actionImageOverlayColor")));
        }

        if (registrantData.has("address")) {
            LinearLayout address = ViewUtils.addClickableCellToContainer(rootView, registrantData.get("address"), new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    IntentHelper.openMapNavigation(getActivity(), registrantData.get("address"));
                }
            }, ViewUtils.loadMultiplyTintedDrawable(getActivity(), R.drawable.icon_navigate_white, AppPrefs.getInt("actionImageOverlayColor")));
            address.setBackgroundDrawable(ViewUtils.getDefaultBackground());
        }


        // Passes the meta-value table name, its foreign-key column and this detail id, so metadata
        // for the registrant is added as further cells.
        ViewUtils.addMetaCells(this, "registrantmetavalue", "registrantid", detailId, rootView, false);

        return rootView;
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Lets onCreateView restore the row when the arguments carry no id.
        outState.putString("id", detailId);
    }
}
