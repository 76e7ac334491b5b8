/*
 * Declares a source that pushes values of type T to a subscribed io.reactivex Observer.
 */
package rx;

import io.reactivex.Observer;

public interface Observable2<T> {

	public abstract void subscribe(Observer<? super T> observer3);
}
