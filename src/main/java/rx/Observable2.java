package rx;

public interface Observable2<T> {

	public abstract void subscribe(Observer3<? super T> observer3);
}
