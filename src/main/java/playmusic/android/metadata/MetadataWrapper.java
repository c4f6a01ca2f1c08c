/*
 * Wraps a player's metadata object so callers can ask whether a key is present and read it as a
 * boolean. fromPlayer calls getMetadata on a MediaPlayer and wraps any non-null result. has and
 * getBoolean then find android.media.Metadata by name and invoke the same-named method on the
 * wrapped object. Every reflective failure is swallowed: fromPlayer then yields null and the
 * queries yield false, so callers must check for null and cannot tell "false" from "not
 * available".
 */
package playmusic.android.metadata;

import android.media.MediaPlayer;

import java.lang.reflect.Method;

/**
 * wrapper for metadata api, accessed through reflection.
 */
public class MetadataWrapper {
    /**
     * Metadata keys for pause, seek backward and seek forward availability, passed to has and
     * getBoolean.
     */
    public static final int PAUSE_AVAILABLE = 29;
    public static final int SEEK_BACKWARD_AVAILABLE = 30;
    public static final int SEEK_FORWARD_AVAILABLE = 31;

    private Object metadata;

    /**
     * Returns null if the method cannot be found, the call throws, or the player returns no
     * metadata; the method is looked up again on each call.
     */
    public static MetadataWrapper fromPlayer(MediaPlayer mp, boolean updateOnly, boolean applyFilter) {
        MetadataWrapper metadata = null;
        try {
            Method getMetadataMethod = MediaPlayer.class.getMethod("getMetadata", boolean.class, boolean.class);
            Object m = getMetadataMethod.invoke(mp, updateOnly, applyFilter);
            if (m != null) {
                metadata = new MetadataWrapper(m);
            }
        } catch (Exception e) {
            // ignore
        }
        return metadata;
    }

    private MetadataWrapper(Object metadata) {
        this.metadata = metadata;
    }

    /**
     * Returns false if the class is absent or the lookup or call fails, including a null result,
     * whose unboxing throws inside the try.
     */
    public boolean has(int key) {
        boolean ret = false;
        Class<?> clazz = getMetadataClass();
        if (clazz != null) {
            try {
                Method m = clazz.getMethod("has", int.class);
                ret = (Boolean) m.invoke(metadata, key);
            } catch (Exception e) {
                // ignore
            }
        }
        return ret;
    }

    /**
     * Fails the same way as has, so calling has(key) first is the only way to tell an absent key
     * from a stored false.
     */
    public boolean getBoolean(int key) {
        boolean ret = false;
        Class<?> clazz = getMetadataClass();
        if (clazz != null) {
            try {
                Method m = clazz.getMethod("getBoolean", int.class);
                ret = (Boolean) m.invoke(metadata, key);
            } catch (Exception e) {
                // ignore
            }
        }
        return ret;
    }

    /**
     * Looked up on every call with nothing cached; null when the class cannot be loaded.
     */
    public Class<?> getMetadataClass() {
        Class<?> clazz = null;
        try {
            clazz = Class.forName("android.media.Metadata");
        } catch (ClassNotFoundException e) {
            // ignore
        }
        return clazz;
    }
}
