package playmusic.android.model;

/**
 * A ranking entry: the track's rank, title, artist and image URL.
 */
public class Subtitle{
	public String artist;
	public String title;
	public String imageUrl;
	public int rank;
}
