/*
 * Declares an action that emits values through an io.reactivex Emitter and may throw any
 * exception.
 */
package rx;

import io.reactivex.Emitter;

public interface SubscribeAction<T> {

    void subscribe(Emitter<T> emitter) throws Exception;
}
