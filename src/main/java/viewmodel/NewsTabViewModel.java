package viewmodel;

import androidx.lifecycle.LiveData;
import androidx.lifecycle.MutableLiveData;
import androidx.lifecycle.ViewModel;

import java.util.ArrayList;

import kotlin.Triple;
import news.NewsRepository;

/** The news module's tabs (type, title, url) read from the event's settings off the main thread. */
public class NewsTabViewModel extends ViewModel {
    private final MutableLiveData<ArrayList<Triple<Integer, String, String>>> tabs = new MutableLiveData<>();

    public LiveData<ArrayList<Triple<Integer, String, String>>> getTabs() {
        return tabs;
    }

    public void loadTabs() {
        new Thread(() -> tabs.postValue(new NewsRepository().getNewsTabs())).start();
    }
}
