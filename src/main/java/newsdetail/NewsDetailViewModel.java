package newsdetail;

import androidx.lifecycle.LiveData;
import androidx.lifecycle.MutableLiveData;
import androidx.lifecycle.ViewModel;

import news.News;
import news.NewsRepository;

/** Reads one stored news item (table news) off the main thread for the detail screen. */
public class NewsDetailViewModel extends ViewModel {
    private final MutableLiveData<News> newsDetail = new MutableLiveData<>();

    public LiveData<News> getNewsDetail() {
        return newsDetail;
    }

    public void loadNews(String id) {
        new Thread(() -> newsDetail.postValue(new NewsRepository().getNewsById(id))).start();
    }
}
