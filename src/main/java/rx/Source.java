/*
 * Declares a source that delivers values of type T to this package's Subscriber interface.
 */
package rx;

public interface Source<T> {

	void subscribe(Subscriber<? super T> subscriber);
}
