/*
 * Unchecked exception for search failures. GoogleHtmlParser wraps Jsoup's IOException in it, so
 * callers need not declare a checked exception.
 */
package playmusic.android.feed;

public class SearchException extends RuntimeException {
	private static final long serialVersionUID = -3839724810226817695L;

	public SearchException() {
	}
	
	public SearchException(String message) {
		super(message);
	}
	
	public SearchException(Throwable cause) {
		super(cause);
	}
	
	public SearchException(String message, Throwable cause) {
		super(message, cause);
	}
}
