package cache;

import java.util.HashMap;
import java.util.Map;

/**
 * Keeps one object per key, made by the given factory the first time the key is asked for.
 */
public class ObjectCache {

    private static final Map<String, Object> objects = new HashMap<>();

    public interface Factory {
        Object create();
    }

    public static synchronized Object get(String key, Factory factory) {
        Object object = objects.get(key);
        if (object == null) {
            object = factory.create();
            objects.put(key, object);
        }
        return object;
    }

    /**
     * Drops the object kept under the key, so the next get makes it anew.
     */
    public static synchronized void refresh(String key) {
        objects.remove(key);
    }
}
