/*
 * Holds process-wide lists of registration listeners and message handlers in one eagerly created
 * instance. RegistrationManager notifies every entry in registrationListeners after its own
 * broadcast.
 */
package common.awssnspush.dispatch;

import common.awssnspush.PushMessageHandler;
import common.awssnspush.RegistrationListener;

import java.util.ArrayList;
import java.util.List;

/**
 * 登録リスナーとメッセージハンドラを保持するシングルトンクラス。
 */
public class PushListeners {
    private static final PushListeners INSTANCE = new PushListeners();

    public List<RegistrationListener> registrationListeners = new ArrayList<>();
    public List<PushMessageHandler> messageListeners = new ArrayList<>();

    /**
     * シングルトンインスタンスを取得する。
     * @return シングルトンインスタンス
     */
    public static PushListeners getInstance() {
        return INSTANCE;
    }
}
