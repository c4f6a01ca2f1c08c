package playmusic.android;

/**
 * Values shared by the screens and the player service.
 */
public class AppConstants {

    /**
     * Disk cache size in bytes for the Volley queues and image loaders from RequestQueues.
     */
    public static final int CACHE_SIZE = 10000000;
}
