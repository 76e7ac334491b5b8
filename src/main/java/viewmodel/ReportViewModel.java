package viewmodel;

import androidx.lifecycle.ViewModel;

import com.melvovio.app.utils.DataRow;

/**
 * Holds the user picked for a report, shared by the screens of one activity.
 */
public class ReportViewModel extends ViewModel {

    private DataRow selectedUser;

    public DataRow getSelectedUser() {
        return selectedUser;
    }

    public void setSelectedUser(DataRow selectedUser) {
        this.selectedUser = selectedUser;
    }
}
