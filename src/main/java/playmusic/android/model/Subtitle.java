package playmusic.android.model;

/**
 * Subtitle track description; trackType is an int code whose meanings are set by callers.
 */
public class Subtitle{
	public String url;
	public String languageCode;
	public String languageName;
	public int trackType;
}
