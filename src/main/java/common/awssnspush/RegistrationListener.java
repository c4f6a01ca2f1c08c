package common.awssnspush;

/**
 * Told the result of a push registration.
 */
public interface RegistrationListener {
    /**
     * @param token the GCM token of this install
     * @param endpoint the SNS endpoint ARN that the token is registered under
     */
    void onRegistered(String token, String endpoint);

    /**
     * Called in place of onRegistered; ex holds the cause.
     */
    void onRegistrationError(Exception ex);
}
