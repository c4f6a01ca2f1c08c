package common.lib.ads.provider;

/**
 * Events of an {@link AdController}.
 */
public interface AdListener {

    /**
     * After this, show() can display the ad.
     */
    public void onLoaded(AdController controller);

    /**
     * errorCode is taken from the session's Failure.
     */
    public void onError(AdController controller, AdSession.ErrorCode errorCode);

    /** The shown ad went away: closed or cancelled. */
    public void onDismissed(AdController controller);

    /** The ad's link was opened; the ad stays shown. */
    public void onClicked(AdController controller);

    /** The close button was pressed; onDismissed follows. */
    public void onClosed(AdController controller);

}
