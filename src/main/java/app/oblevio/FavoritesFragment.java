/*
 * Shows a conference bag or personal program list through an adapter passed in at creation, with
 * Attendee objects as items of every type. A click opens the detail screen for the list's item
 * type. A long press asks for confirmation and then removes the item: in ConferenceBag mode by
 * flagging its "personal" row and syncing, in NorteTix mode by deleting its "persprog" row
 * and calling the remove API. The adapter and analytics are then updated. An empty list shows an
 * image chosen by mode and a message.
 */
package app.oblevio;

import android.content.ContentValues;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import androidx.fragment.app.ListFragment;

import appsettings.AppPrefs;

import app.database.AppDatabase;

import com.melvovio.app.utils.AnalyticsTracker;
import com.melvovio.app.utils.Attendee;
import com.melvovio.app.utils.NetworkState;
import com.melvovio.app.utils.DataRow;
import com.melvovio.app.utils.EventManager;
import com.melvovio.app.utils.LauncherModules;
import com.melvovio.app.utils.MiscUtils;
import com.melvovio.app.utils.NavigationUtils;
import com.melvovio.app.utils.NorteTixApi;
import com.melvovio.app.utils.ServerApi;
import com.melvovio.app.utils.StringUtil;
import com.melvovio.app.views.DialogFactory;
import com.melvovio.app.views.InfoDialog;
import com.melvovio.sisglobalforum20197935.R;

public class FavoritesFragment extends ListFragment implements AdapterView.OnItemLongClickListener {

	public enum ItemType {Session, Exhibitor, Attendee, Catalog, Other, Agenda}
	public enum ListMode {ConferenceBag, NorteTix}

	private Attendee.FilterableAdapter adapter;
	private View rootView;
	private ItemType itemType;
	private ListMode listMode;

	/**
	 * The adapter, type and mode are assigned only here, not stored in arguments, so an instance
	 * made any other way has them null.
	 */
	public static FavoritesFragment newInstance(Attendee.FilterableAdapter adapter, ItemType type, ListMode mode) {
		FavoritesFragment fragment = new FavoritesFragment();
		fragment.adapter = adapter;
		fragment.itemType = type;
		fragment.listMode = mode;
		return fragment;
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);

		setListAdapter(adapter);
		getListView().setOnItemLongClickListener(this);
		if (adapter == null || adapter.getCount() == 0) {
			getView().findViewById(R.id.emptycontainer).setVisibility(View.VISIBLE);

			((TextView)rootView.findViewById(R.id.empty)).setText(AppPrefs.getRawString("favorites_alert_message_add_content"));
		}
		
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		// When the check fails, the existing rootView is detached from its old parent and returned
		// again, because an Android view can have only one parent.
		if (NetworkState.isNotPlainGroupChild(rootView)) {
			rootView = inflater.inflate(R.layout.listview, container, false);
		} else {
			((ViewGroup)rootView.getParent()).removeView(rootView);
		}
		return rootView;
	}

	@Override
	public void onListItemClick(ListView listview, View view, int position, long id) {

		Object obj = listview.getItemAtPosition(position);
		// Items that are not Attendee are ignored.
		if (!(obj instanceof Attendee)) return;

		Attendee adp = (Attendee)obj;
		String itemid = adp.getId();

		Intent intent = new Intent();
		switch (itemType) {
			case Attendee:
				intent.putExtra("id", itemid);
				NavigationUtils.openActivity(getActivity(), intent, NavigationUtils.attendeeFragmentName, AppPrefs.getRawString("attendee_title_detail"));
				break;
			case Session:
				intent.putExtra("id", itemid);
				// With launcher "107" present, only the isFromAgenda extra differs; the target and
				// title are the same.
				if (LauncherModules.hasLauncher("107")) {
					intent.putExtra("isFromAgenda", true);
					NavigationUtils.openActivity(getActivity(), intent, NavigationUtils.fragmentNameSession, AppPrefs.getRawString("session_title_detail"));
				} else {
					NavigationUtils.openActivity(getActivity(), intent, NavigationUtils.fragmentNameSession, AppPrefs.getRawString("session_title_detail"));
				}
				break;
			case Exhibitor:
				intent.putExtra("id", itemid);
				NavigationUtils.openActivity(getActivity(), intent, NavigationUtils.fragmentNameExhibitor, AppPrefs.getRawString("exhibitor_title_detail"));
				break;
			case Catalog:
				intent.putExtra("id", itemid);
				NavigationUtils.openActivity(getActivity(), intent, NavigationUtils.fragmentNameCatalog, AppPrefs.getRawString("catalog_title_detail"));
				break;
			case Other:
				// The URL comes from the "extra" column of the personal row with this id, and the
				// item's own title becomes the screen title.
				String url = AppDatabase.getRowWhere("personal", "id", itemid).getHtml("extra");
				intent.putExtra("url", url);
				NavigationUtils.openActivity(getActivity(), intent, NavigationUtils.fragmentNameOther, adp.getTitle());
				break;

			// Agenda has no case here, so clicking an Agenda item does nothing.
			default:
				break;
		}
	}

	private String tableNameFor(ItemType type) {
		// The returned name is matched against table_value in the personal table and feeds the
		// analytics label; Agenda and Session share "sessions", and every current constant has its
		// own case.
		switch (type) {
			case Exhibitor:
				return "bravano";
			case Session:
				return "sessions";
			case Other:
				return "other";
			case Agenda:
				return "sessions";
			case Attendee:
				return "attendees";
			case Catalog:
				return "catalog";
			default:
				return type.toString();
		}
	}

	@Override
	public boolean onItemLongClick(AdapterView<?> adapterView, View view, int position, long id) {

		Object item = adapterView.getItemAtPosition(position);
		// Returns true, consuming the long press without a dialog.
		if (!(item instanceof Attendee)) return true;

		boolean forbidDeleteClick = false;
		// Mandatory sessions, or events whose personal settings mark the agenda read-only, cannot
		// be removed; a missing column counts as "0", and returning false leaves the long press
		// unconsumed.
		if (listMode == ListMode.NorteTix && itemType == ItemType.Session) {
			DataRow prog = AppDatabase.getRowWhere("persprog", "sessionid", ((Attendee)item).getId());
			DataRow settings = AppDatabase.getRowWhere("personalsettings", "eventid", EventManager.getInstance().getEventId());
			if (prog.getHtmlOrDefault("mandatory", "0").equals("1") || settings.getHtmlOrDefault("myagendareadonly", "0").equals("1")) {
				forbidDeleteClick = true;
			}
		}

		if (forbidDeleteClick) {
			return false;
		}

		InfoDialog.PositiveListener positiveListener = new InfoDialog.PositiveListener() {
			@Override
			public void onPositiveClick(View v, InfoDialog dialog) {
				dialog.dismiss();
				if (listMode == ListMode.ConferenceBag) {
					// Delete from personal table by setting it to deleted and unsynced
					ContentValues values = new ContentValues();
					values.put("deleted", "1");
					values.put("synced", "0");
					// Quotes in the id are doubled so it stays inside the SQL literal
					if (itemType == ItemType.Other) {
					  // Other items match the row's own id, while other types match tableid plus
					  // table_value; for example, Exhibitor 42 matches tableid '42' with
					  // table_value 'bravano'.
					  AppDatabase.updateWhere("personal", values, "type == 'oblevio' AND id =='" + String.valueOf(((Attendee)item).getId()).replace("'", "''") + "'");
					} else {
						AppDatabase.updateWhere("personal", values, "type == 'oblevio' AND "
									+ "tableid =='" + String.valueOf(((Attendee)item).getId()).replace("'", "''") + "' AND "
									+ "table_value == '" + tableNameFor(itemType)  + "'");
					}
					ServerApi.syncPersonalProgramme(getActivity(), null);
				} else { // pers prog
					// Session gives "sessionid", Attendee gives "attendeeid", and Exhibitor gives
					// "exhibitorsid"; the API call below still receives the singular lowercase
					// type name.
					String col = itemType.toString().toLowerCase();
					if (col.equals("exhibitor")) col += "s";
					AppDatabase.deleteByColumn("persprog", col + "id", ((Attendee)item).getId());
					NorteTixApi.removeFromProgram(getActivity(), EventManager.getInstance().getEventId(),
							itemType.toString().toLowerCase(), ((Attendee)item).getId());
				}

				// The adapter changes only after the storage change, in both modes.
				adapter.remove(item);
				adapter.notifyDataSetChanged();

				// Report to analytics
				if (listMode == ListMode.ConferenceBag) {
					// The label is singularize applied to the table name; personal program
					// removals always use the fixed label "persprog".
					AnalyticsTracker.instance.trackAction("removeconfbag",
							StringUtil.singularize(tableNameFor(itemType)),
							((Attendee) item).getId());
				} else if (listMode == ListMode.NorteTix) {
					AnalyticsTracker.instance.trackAction("removepersprog",
							"persprog",
							((Attendee) item).getId());
				}

			}

		};

		String title = "";
		String body = AppPrefs.getRawString("favorites_alert_message_are_you_sure_delete");
		String positive = AppPrefs.getRawString("general_alert_button_yes");
		String negative = AppPrefs.getRawString("general_alert_button_no");
		// No listener is given for the negative button, so only "yes" triggers the removal above.
		DialogFactory.showDialog(getActivity(), false, title, body, positive, negative, positiveListener, null);

		// The press is consumed even though removal waits for confirmation.
		return true;
	}
	
	@Override
	public void onResume() {
		super.onResume();
		// Unlike J0, a null adapter skips this; the image is sized to a 200 dp square.
		if (adapter != null && adapter.getCount() == 0) {
			ImageView imageview = (ImageView)rootView.findViewById(R.id.emptyimg);
			imageview.setImageResource(listMode == ListMode.ConferenceBag ? R.drawable.empty_conf_bag : R.drawable.empty_pers_prog);
			
			LinearLayout.LayoutParams params = (LinearLayout.LayoutParams)imageview.getLayoutParams();
			params.height = MiscUtils.dpToPx(200.0F, getActivity());
			params.width = MiscUtils.dpToPx(200.0F, getActivity());
			imageview.setLayoutParams(params);
		}
	}
	
	@Override
	public void onPause() {
		super.onPause();

		// Clears the drawable that k1 may have set on the empty-state image.
		ImageView emptyimg = (ImageView) rootView.findViewById(R.id.emptyimg);
		emptyimg.setImageDrawable(null);
	}



}
