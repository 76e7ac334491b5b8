/*
 * List item wrapping one session DataRow; it reports view type 1, while TextItem reports 0.
 */
package meetings;

import com.melvovio.app.utils.DataRow;

public class SessionItem extends ListItem {

    /**
     * Null until setSession is called.
     */
    private DataRow session;

    public DataRow getSession() {
        return session;
    }

    public void setSession(DataRow session) {
        this.session = session;
    }

    @Override
    public int getViewType() {
        return 1;
    }

}
