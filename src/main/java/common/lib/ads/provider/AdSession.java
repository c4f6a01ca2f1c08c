/*
 * One load of an ad: start begins it, and the listener then receives either the AdResult or a
 * Failure; cancel stops it.
 */
package common.lib.ads.provider;

/**
 * One load of an advertisement; the listener gets its result or its failure.
 */
public interface AdSession {

    public void start(AdSessionListener listener);

    public void cancel();

    public static interface AdSessionListener {
        public void onSuccess(AdSession session, AdResult result);

        public void onError(AdSession session, Failure failure);
    }

    /**
     * GENERIC_ERROR is the only code, so listeners cannot tell one failure from another by its
     * code.
     */
    public static enum ErrorCode {
        GENERIC_ERROR
    }

    /**
     * AdController passes only the code on to its listener and drops the message.
     */
    public static class Failure {

        private final ErrorCode code;
        private final String message;

        public Failure(ErrorCode code, String message) {
            this.code = code;
            this.message = message;
        }

        public ErrorCode getCode() {
            return code;
        }

        public String getMessage() {
            return message;
        }
    }

}
