/*
 * Gives news list screens one shared load-and-show path. The fragment creates its NewsLoader
 * lazily on first request, and each load cancels the previous task before starting a LoadTask that
 * holds the fragment only through a weak reference. When the result reaches the main thread,
 * onNewsLoaded drops it if the view is gone; otherwise it hides the progress bar and either shows
 * the empty state or passes the list to showNews. onDestroyView cancels the loader and clears the
 * RecyclerView reference, and that null is what later results are checked against.
 */
package news;

import android.os.AsyncTask;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import android.widget.Toast;

import androidx.recyclerview.widget.RecyclerView;

import com.melvovio.app.BaseFragment;
import com.melvovio.sisglobalforum20197935.R;

import java.lang.ref.WeakReference;
import java.util.ArrayList;

/**
 * A news list screen (layout_list): the subclass asks for its items in loadNews, through
 * getLoader().load(type) or getViewModel().loadPage(page); they are fetched with
 * NewsRepository off the main thread and handed to showNews, or the empty state is shown.
 */
public abstract class BaseListFragment extends BaseFragment {

    /**
     * Null before onCreateView and after onDestroyView; onNewsLoaded relies on that null to ignore
     * late results.
     */
    private RecyclerView recyclerView;
    /**
     * Created by getLoader and discarded in onDestroyView, so a recreated view gets a fresh
     * loader.
     */
    private NewsLoader loader;

    public abstract void loadNews();

    public abstract void showNews(ArrayList<News> news);

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.layout_list, container, false);
        recyclerView = view.findViewById(R.id.rv_data);
        return view;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        if (loader != null) {
            loader.cancel();
            loader = null;
        }
        recyclerView = null;
    }

    public RecyclerView getRecyclerView() {
        return recyclerView;
    }

    /**
     * Returns the same loader until onDestroyView clears it; a call after that builds a new one
     * for this fragment.
     */
    public NewsLoader getLoader() {
        if (loader == null) {
            loader = new NewsLoader(this);
        }
        return loader;
    }

    /**
     * Same object as getLoader, so subclasses using either name share one loader and one running
     * task.
     */
    public NewsLoader getViewModel() {
        return getLoader();
    }

    /**
     * Does nothing when the fragment has no Context, since Toast needs one.
     */
    public void showMessage(String message) {
        if (getContext() != null) {
            Toast.makeText(getContext(), message, Toast.LENGTH_SHORT).show();
        }
    }

    public void showError(String message) {
        showMessage(message);
    }

    /**
     * Does nothing when there is no view yet or any more.
     */
    public void hideLoading() {
        View view = getView();
        if (view != null) {
            view.findViewById(R.id.pb_loading).setVisibility(View.GONE);
        }
    }

    public void showEmptyState() {
        hideLoading();
        View view = getView();
        if (view != null) {
            view.findViewById(R.id.view_no_content).setVisibility(View.VISIBLE);
            ((TextView) view.findViewById(R.id.no_content_text)).setText(appsettings.AppPrefs.getRawString("ask_a_question_label_content_unavailable"));
        }
    }

    private void onNewsLoaded(ArrayList<News> news) {
        // A result arriving after onDestroyView finds recyclerView null and is ignored, so views
        // of a layout that is gone are never touched.
        if (getView() == null || recyclerView == null) {
            return;
        }
        hideLoading();
        // A null result and an empty list are treated alike: both show the empty state.
        if (news == null || news.isEmpty()) {
            showEmptyState();
        } else {
            // Hidden explicitly because an earlier empty result may have shown it.
            getView().findViewById(R.id.view_no_content).setVisibility(View.GONE);
            showNews(news);
        }
    }

    /** Fetches news items (NewsRepository.fetchNews) off the main thread for its fragment. */
    public static class NewsLoader {
        private final WeakReference<BaseListFragment> fragmentRef;
        private AsyncTask<Integer, Void, ArrayList<News>> task;

        NewsLoader(BaseListFragment fragment) {
            fragmentRef = new WeakReference<>(fragment);
        }

        /** Loads the items of one type: 1 news, 3 twitter. */
        public void load(int type) {
            // Cancelling first keeps at most one task per loader running, so an older, slower
            // fetch cannot overwrite a newer result.
            cancel();
            task = new LoadTask(fragmentRef).execute(type);
        }

        /** getNews/complete returns the whole news list at once, so every page is the news list. */
        public void loadPage(int page) {
            load(1);
        }

        void cancel() {
            if (task != null) {
                // A cancelled AsyncTask calls onCancelled instead of onPostExecute, so its result
                // never reaches the fragment; true also allows interrupting doInBackground.
                task.cancel(true);
                task = null;
            }
        }
    }

    /**
     * Static and holding only a weak reference, so a running fetch does not keep the fragment
     * alive.
     */
    private static class LoadTask extends AsyncTask<Integer, Void, ArrayList<News>> {
        private final WeakReference<BaseListFragment> fragmentRef;

        LoadTask(WeakReference<BaseListFragment> fragmentRef) {
            this.fragmentRef = fragmentRef;
        }

        @Override
        protected ArrayList<News> doInBackground(Integer... types) {
            // Only the first argument is read; load always passes exactly one type.
            return new NewsRepository().fetchNews(types[0]);
        }

        @Override
        protected void onPostExecute(ArrayList<News> news) {
            // Null once the fragment has been collected, and the result is then dropped.
            BaseListFragment fragment = fragmentRef.get();
            if (fragment != null) {
                fragment.onNewsLoaded(news);
            }
        }
    }
}
