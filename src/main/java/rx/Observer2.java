/*
 * Declares a receiver of values of type T plus a completion signal, with no error callback.
 */
package rx;

public interface Observer2<T> {

	void onComplete();

	void onNext(T t);
}
