package viewmodel;

import androidx.lifecycle.LiveData;
import androidx.lifecycle.MutableLiveData;
import androidx.lifecycle.ViewModel;

import com.melvovio.app.utils.DataRow;

/**
 * Activity-scoped holder of the post or comment the user is about to report from the post
 * detail screen; ReportAbuse reads it when the report is confirmed.
 */
public class PostViewModel extends ViewModel {
    private final MutableLiveData<DataRow> reportedPost = new MutableLiveData<>();

    public void setReportedPost(DataRow post) {
        reportedPost.setValue(post);
    }

    public LiveData<DataRow> getUserLiveData() {
        return reportedPost;
    }
}
