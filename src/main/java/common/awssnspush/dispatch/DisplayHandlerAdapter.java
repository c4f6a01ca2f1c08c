/*
 * Forwards each call unchanged to a PushHandler, so PushDispatcher can treat the built-in display
 * logic as a PushMessageHandler.
 */
package common.awssnspush.dispatch;

import android.os.Bundle;
import android.support.annotation.NonNull;

import common.awssnspush.PushMessageHandler;

/**
 * プッシュメッセージをハンドルしてユーザーに通知するハンドラのアダプタークラス。
 */
public class DisplayHandlerAdapter implements PushMessageHandler {
    private PushHandler pushHandler;

    /**
     * コンストラクタ。
     */
    public DisplayHandlerAdapter(@NonNull PushHandler pushHandler) {
        this.pushHandler = pushHandler;
    }

    @Override
    public boolean handle(String pushSource, Bundle data) {
        return pushHandler.handle(pushSource, data);
    }
}
