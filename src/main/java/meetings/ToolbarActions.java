/*
 * Toolbar controls: loading and visibility state, refresh, clear, reset, dismiss, and storing a
 * string value under a session id.
 */
package meetings;

public interface ToolbarActions {

    void setLoading(boolean loading);

    void refresh();

    void clear();

    void putValue(String sessionid, String value);

    void setVisible(boolean b);

    void reset();

    void dismiss();

}
