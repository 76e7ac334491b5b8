/*
 * Builds a contact detail screen from a vCard string passed in the fragment arguments under
 * "vcard". The photo view is always hidden and an initials placeholder is shown in its place. The
 * name and a "title, organization" line fill the header. One tappable row is added for the first
 * email, which starts an email through IntentHelper, and one row for each telephone number, which
 * asks IntentHelper to place a call after confirmation.
 */
package app.leads;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import appsettings.AppPrefs;

import com.melvovio.app.BaseFragment;
import com.melvovio.app.utils.IntentHelper;
import com.melvovio.app.utils.ViewUtils;
import com.melvovio.app.views.RoundedImageView;
import com.melvovio.sisglobalforum20197935.R;

import ezvcard.Ezvcard;
import ezvcard.VCard;
import ezvcard.property.ListProperty;
import ezvcard.property.SimpleProperty;
import ezvcard.property.Telephone;

public class EvbeRaFragment extends BaseFragment {
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		rootView = inflater.inflate(R.layout.attendee_detail, container, false);
		VCard parsed = Ezvcard.parse(getArguments().getString("vcard")).first();
		// When parsing yields no card, first() gives null, so an empty VCard is used and the
		// getters below find nothing to show.
		final VCard vcard = parsed != null ? parsed : new VCard();
		
		final RoundedImageView image = (RoundedImageView)rootView.findViewById(uk.co.chrisjenx.calligraphy.R.id.image);
		final TextView name = (TextView)rootView.findViewById(R.id.name);
		final TextView sub = (TextView)rootView.findViewById(R.id.sub);
		
		// The image is never filled here, so the text placeholder always takes its place.
		image.setVisibility(View.GONE);
		final TextView placeholder = (TextView)rootView.findViewById(R.id.initial);
		placeholder.setVisibility(View.VISIBLE);
		
		final SimpleProperty sp = vcard.getFormattedName();
		if(sp != null){
			// Initials from the first two words of the name
			String[] split = ((String) sp.getValue()).trim().split("\\s+");
			// Example: " jane  q doe " trims and splits to ["jane","q","doe"], giving "jq", then
			// "JQ". An empty name splits to [""] and gives "". A one-word name such as "Ann" gives
			// "A".
			String s =  (split[0].length() > 0 ? split[0].substring(0, 1) : "") + ((split.length > 1) ? split[1].substring(0, 1) : "") + "";
			s = s.toUpperCase();
			placeholder.setText(s);
			
			name.setText((String) sp.getValue());
		}
		
		final ListProperty lp = vcard.getOrganization();
		String t = "";
		if(lp != null){
			t = lp.getValues().size() > 0 ? (String) lp.getValues().get(0) : "";
			final String title = !vcard.getTitles().isEmpty() ? vcard.getTitles().get(0).getValue() : "";
			// Example: title "CTO" with organization "Acme" gives "CTO, Acme". With no title the
			// result is " Acme", with a leading space. Without an organization property, the line
			// stays empty even if a title exists.
			t = title + (title.length() > 0 ? ", " : " ") + t;
		}
		sub.setText(t);
		
		// Only the first email gets a row; any further addresses are not shown.
		if(!vcard.getEmails().isEmpty()){
			ViewUtils.addClickableCellToContainer(rootView, vcard.getEmails().get(0).getValue(), new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					IntentHelper.sendEmail(getActivity(), vcard.getEmails().get(0).getValue());
				}
			}, ViewUtils.loadMultiplyTintedDrawable(getActivity(), R.drawable.icon_email, AppPrefs.getColor("actionImageOverlayColor"))).setBackgroundDrawable(ViewUtils.getDefaultBackground());
		}
		
		// Each number gets its own row, in the order the vCard lists them; the click re-reads the
		// captured number.
		for (final Telephone tel : vcard.getTelephoneNumbers()) {
			ViewUtils.addClickableCellToContainer(rootView, tel.getText(), new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					IntentHelper.callPhoneWithConfirm(getActivity(), tel.getText(), EvbeRaFragment.this);
				}
			}, ViewUtils.loadMultiplyTintedDrawable(getActivity(), R.drawable.icon_tel, AppPrefs.getColor("actionImageOverlayColor"))).setBackgroundDrawable(ViewUtils.getDefaultBackground());
		}
		
		return rootView;
	}
}
