/*
 * Listener with untyped Object arguments for item selection, change, update and removal, plus
 * start, finish, login and list-changed signals.
 */
package meetings;

public interface ItemActionListener {

    void onSelected(Object t);

    void onChanged(Object d, Object value);

    void onRemoved(Object g);

    void onStart();

    void onUpdated(Object d, Object value);

    void startLogin();

    void onFinish();

    void onItemsChanged();

}
