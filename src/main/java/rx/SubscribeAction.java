package rx;

public interface SubscribeAction<T> {

    void subscribe(Emitter<T> emitter) throws Exception;
}
