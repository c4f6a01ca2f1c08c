package common.share;

/**
 * The places a share dialog sends to; the share text may differ for each.
 */
public enum ShareChannel {
	/**
	 * Renaming a constant changes its name() and what valueOf accepts.
	 */
	Line, WhatsApp, Twitter, FacebookSharer, Others
}
