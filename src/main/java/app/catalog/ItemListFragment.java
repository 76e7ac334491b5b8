/*
 * Loads one catalog group's contents off the main thread, hands them to a subclass for display,
 * and routes taps to the right screen. onActivityCreated builds a query for the subgroups and
 * untyped catalog items of typeId, runs ListBuilder on an io thread and calls showItems on the
 * main thread. request holds the pending subscription, so it can be cancelled on view or fragment
 * teardown and so a reused view can skip reloading. Subclasses supply showItems, usesListView and
 * the view, and call openItem on taps.
 */
package app.catalog;

import android.content.Intent;
import android.database.DatabaseUtils;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuInflater;

import appsettings.AppPrefs;

import io.reactivex.Single;
import io.reactivex.SingleObserver;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.disposables.Disposable;
import io.reactivex.schedulers.Schedulers;

import com.melvovio.app.utils.Attendee;
import com.melvovio.app.utils.ListBuilder;
import com.melvovio.app.utils.NavigationUtils;
import com.melvovio.app.views.SearchMenuHelper;

import java.util.ArrayList;
import java.util.List;

/**
 * Base class for catalog item list/grid fragments.
 * Template Method pattern: subclasses decide list vs grid display.
 */
abstract class ItemListFragment extends com.melvovio.app.GridListFragment {

    /**
     * Group whose contents are listed, read from the "typeid" argument and escaped into the query.
     */
    protected String typeId;
    /**
     * Live while a load is pending; set to null after success and disposed by cancelRequest.
     */
    private Disposable request;

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        typeId = getArguments().getString("typeid");

        // A reused view keeps its adapter, so the query is skipped when the last load succeeded
        // (request is null) or is still running. Only a load cancelled by onDestroyView, whose
        // disposable reports disposed, is started again.
        if (viewReused && (request == null || !request.isDisposed()))
            return;

        // Subgroups of this group are tagged 'group'; untyped catalog items linked to this group
        // through the groupitems table are tagged 'catalog'.
        String sql = String.format(
                "SELECT id, imageurl, order_value, name, tag FROM ("
                        + "SELECT id, imageurl, order_value, name, 'group' AS tag FROM groups WHERE parentid == %1$s"
                        + " UNION "
                        + "SELECT catalog.id, imageurl, order_value, name, 'catalog' AS tag FROM catalog"
                        + " INNER JOIN groupitems ON groupitems.itemid == catalog.id"
                        + " WHERE (type IS NULL OR type == '') AND itemtable == 'catalog' AND groupitems.groupid == %1$s"
                        + ") ORDER BY order_value +0 DESC, name COLLATE NOCASE",
                DatabaseUtils.sqlEscapeString(String.valueOf(typeId)));
        // subscribeOn moves the query and list building onto the io scheduler; observeOn delivers
        // the result to the main thread, where adapters may be set. usesListView tells ListBuilder
        // which kind of items to build.
        Single.just(sql)
                .map(res2 -> ListBuilder.buildList(res2, new ListBuilder.ColumnMapping("name", null, "imageurl", true), usesListView(), true))
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new SingleObserver<ArrayList<Object>>() {
                    @Override
                    public void onSuccess(ArrayList<Object> res2) {
                        request = null;
                        showItems(res2);
                    }

                    @Override
                    public void onSubscribe(Disposable d) {
                        request = d;
                    }

                    // Errors are dropped, so a failed load shows nothing.
                    @Override
                    public void onError(Throwable e) {
                    }

                });
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        setHasOptionsMenu(true);
        super.onCreate(savedInstanceState);
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        SearchMenuHelper searcMenuhelper = new SearchMenuHelper(this);
        searcMenuhelper.inflateMenu(menu, inflater);
        super.onCreateOptionsMenu(menu, inflater);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        cancelRequest();
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        cancelRequest();
    }

    @Override
    public void onResume() {
        super.onResume();
        com.melvovio.app.utils.AnalyticsTracker.instance.trackPageView("launcher", getArguments().getString("launcherid", null));
    }

    /**
     * Disposing keeps onSuccess from calling showItems after the view or fragment is gone; it is
     * called from both onDestroyView and onDestroy.
     */
    private void cancelRequest() {
        if (request != null && !request.isDisposed())
            request.dispose();
    }

    /**
     * Display the items — subclass decides list vs grid.
     */
    abstract void showItems(List<Object> items);

    /**
     * @return true if this fragment uses a ListView, false if Grid
     */
    abstract boolean usesListView();

    protected void openItem(Object selection) {
        if (selection instanceof Attendee) {
            final Attendee att = (Attendee) selection;
            // Groups open another group screen that lists that group's children; every other item
            // opens the catalog detail screen with the configured title.
            if (att.getType().equals("group")) {
                Intent i = new Intent();
                i.putExtra("type", "parentid");
                i.putExtra("typeid", att.getId());
                i.putExtra("showHomeup", true);
                NavigationUtils.navigate(getActivity(), i, NavigationUtils.CATALOG_GROUP,
                        att.getTitle());
            } else {
                Intent i = new Intent();
                i.putExtra("id", att.getId());
                NavigationUtils.navigate(getActivity(), i, NavigationUtils.CATALOG_DETAIL,
                        AppPrefs.getText("catalog_title_detail"));
            }
        }
    }
}
