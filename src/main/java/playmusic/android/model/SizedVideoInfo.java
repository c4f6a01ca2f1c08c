package playmusic.android.model;

/**
 * VideoInfo carrying pixel dimensions.
 */
public class SizedVideoInfo extends VideoInfo {
	public int width;
	public int height;
}
