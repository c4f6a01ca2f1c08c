package common.awssnspush.dispatch;

import android.os.Bundle;

import java.io.IOException;

/**
 * デバイストークンの取得とプッシュ通知の表示スケジュールを行うスケジューラのインタフェース。
 */
public interface PushScheduler {
    /**
     * デバイストークンを取得。
     * @return デバイストークン
     * @throws IOException トークン取得時に発生した I/O エラー
     */
    public String getToken() throws IOException;

    /**
     * プッシュ通知のペイロードを表示するスケジュールを設定。
     * @param source プッシュ通知のソース
     * @param data プッシュ通知のペイロード
     * @param trigger プッシュ通知を表示する時刻
     */
    public void schedule(String source, Bundle data, long trigger);
}
