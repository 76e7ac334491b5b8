/*
 * Reads the rx2.buffer-size system property once at class load, default 128, raised to at least 1.
 */
package rx;

public abstract class Flowable<T> {

    static final int bufferSize;

    static {
        bufferSize = Math.max(1, Integer.getInteger("rx2.buffer-size", 128));
    }

    public static int getBufferSize() {
        return bufferSize;
    }
}
