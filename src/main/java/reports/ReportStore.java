package reports;

import androidx.lifecycle.LiveData;
import androidx.lifecycle.MutableLiveData;
import androidx.lifecycle.ViewModel;

import com.melvovio.app.utils.DataRow;

/**
 * Activity-scoped holder of the feed post the user is about to report; ReportAbuseDialog reads
 * it when the report is confirmed.
 */
public class ReportStore extends ViewModel {
    private final MutableLiveData<DataRow> reported = new MutableLiveData<>();

    public void markReported(DataRow post) {
        reported.setValue(post);
    }

    public LiveData<DataRow> getUserId() {
        return reported;
    }
}
