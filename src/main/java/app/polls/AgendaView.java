/*
 * Lets a view request that the login flow be started.
 */
package app.polls;

public interface AgendaView {

    void startLogin();
}
