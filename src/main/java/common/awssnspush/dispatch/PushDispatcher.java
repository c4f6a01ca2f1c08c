/*
 * Sends each incoming push first to the built-in display handler. Only if that declines do the
 * fallback handlers get it, in list order, until one accepts.
 */
package common.awssnspush.dispatch;

import android.content.Context;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import common.awssnspush.PushMessageHandler;
import common.awssnspush.gcm.GcmScheduler;
import common.awssnspush.gcm.GcmSchedulerFactory;

import java.util.List;

public class PushDispatcher {
    private PushMessageHandler handler;
    private List<PushMessageHandler> fallbackHandlers;

    public PushDispatcher(@NonNull Context context, @Nullable List<PushMessageHandler> fallbackHandlers) {
        GcmScheduler scheduler = GcmSchedulerFactory.create(context);
        // Each dispatcher builds its own PushHandler, with a GCM scheduler made from the context
        // for pushes that ask for a later display time.
        this.handler = new DisplayHandlerAdapter(new PushHandler(context, scheduler));
        this.fallbackHandlers = fallbackHandlers;
    }

    /**
     * プッシュ通知のペイロードをハンドラに振り分ける。
     *
     * @param source プッシュ通知のソース
     * @param data   プッシュ通知のペイロード
     */
    public void dispatch(String source, Bundle data) {
        boolean handled = this.handler.handle(source, data);
        // A null list means no fallbacks. The first handler to return true ends the loop, so
        // handlers after it never see the push.
        if (!handled && fallbackHandlers != null) {
            for (PushMessageHandler fallbackHandler : fallbackHandlers) {
                if (fallbackHandler.handle(source, data)) {
                    break;
                }
            }
        }
    }
}
