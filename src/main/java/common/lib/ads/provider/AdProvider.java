package common.lib.ads.provider;

/**
 * A source of advertisements: each session loads one.
 */
public interface AdProvider {

    /**
     * Each AdController.load() takes a new session from here.
     */
    public AdSession createSession();

}
