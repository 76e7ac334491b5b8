/*
 * Declares a receiver of values and errors that is handed a Disposable on subscription, with no
 * completion callback.
 */
package rx;

import io.reactivex.disposables.Disposable;

public interface Subscriber<T> {

	void onError(Throwable throwable);

	void onSubscribe(Disposable d);

	void onNext(T i);
}
