package playmusic.android.model;

/**
 * VideoInfo carrying Niconico's comment and mylist counts.
 */
public class SizedVideoInfo extends VideoInfo {
	public int commentCount;
	public int mylistCount;
}
