package common.awssnspush;

import android.os.Bundle;

/**
 * Handles one pushed message.
 */
public interface PushMessageHandler {
    /**
     * @param pushSource the sender the message came from
     * @param data the message's payload
     * @return true when the message was handled, so that no further handler is asked
     */
    boolean handle(String pushSource, Bundle data);
}
