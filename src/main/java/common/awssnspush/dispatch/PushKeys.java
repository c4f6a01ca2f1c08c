package common.awssnspush.dispatch;

/**
* プッシュ通知キー定数。
*/
public interface PushKeys {
    /**
     * 表示時刻。
     */
    public static final String DISPLAY_TIME = "displayTime";

    /**
     * 表示タイプ。
     */
    public static final String DISPLAY_TYPE = "display_type";

    /**
     * アイコン画像データ。
     */
    public static final String ICON_DATA = "icon_data";

    /**
     * ダイアログやノーティフィケーションをタップしたときに開くリンク。
     */
    public static final String LINK_URL = "link_url";

    /**
     * ダイアログ・ノーティフィケーション共通のタイトル情報。
     * アプリケーション名のフラグ。1の場合はアプリケーション名を表示する。
     */
    public static final String DISPLAY_APP_NAME_FLAG = "display_app_name_flag";

    /**
     * ダイアログのブロックボタン表示有無。
     * trueの場合に表示する。
     */
    public static final String SHOW_BLOCK_BUTTON = "show_block_button";

    /**
     * メッセージID。
     */
    public static final String MESSAGE_ID = "message_id";

    /**
     * サウンドを鳴らすか。
     */
    public static final String PLAY_SOUND = "play_sound";

    /**
     * サウンドデータ。
     */
    public static final String AUDIO_DATA = "audio_data";

    /**
     * バイブレーションを鳴らすか。
     */
    public static final String VIBRATE = "vibrate";

    /**
     * バイブレーションのパターン。
     */
    public static final String VIBRATE_PATTERN = "vibrate_pattern";

    /**
     * バイブレーションを繰り返すか。
     */
    public static final String VIBRATE_REPEAT = "vibrate_repeat";

    /**
     * アイコンの種類。
     */
    public static final String ICON_TYPE = "icon_type";

    /**
     * リッチノーティフィケーション表示時の大画像URL。
     */
    public static final String PUSH_IMAGE_URL = "push_image_url";

    /**
     * ノーティフィケーション/ダイアログのタイトル。
     */
    public static final String TITLE = "title";

    /**
     * ノーティフィケーション/ダイアログのタイトル テンプレート。
     */
    public static final String TITLE_TEMPLATE = "titleTemplate";

    /**
     * ノーティフィケーション/ダイアログのタイトルの引数。
     */
    public static final String TITLE_TEMPLATE_ARGS = "titleTemplateArgs";

    /**
     * ノーティフィケーション/ダイアログのメッセージ。
     */
    public static final String BODY = "body";

    /**
     * ノーティフィケーション/ダイアログのメッセージ テンプレート。
     */
    public static final String BODY_TEMPLATE = "bodyTemplate";

    /**
     * ノーティフィケーション/ダイアログのメッセージの引数。
     */
    public static final String BODY_TEMPLATE_ARGS = "bodyTemplateArgs";

    /**
     * ノーティフィケーションのティッカー テキスト。
     */
    public static final String TICKER = "ticker";

    /**
     * ノーティフィケーションのティッカー テキスト テンプレート。
     */
    public static final String TICKER_TEMPLATE = "tickerTemplate";

    /**
     * ノーティフィケーションのティッカー テキストの引数。
     */
    public static final String TICKER_TEMPLATE_ARGS = "tickerTemplateArgs";

    /**
     * ダイアログのOKボタン テキスト。
     */
    public static final String OK_BUTTON = "ok";

    /**
     * ダイアログのOKボタン テキスト テンプレート。
     */
    public static final String OK_TEMPLATE = "okTemplate";

    /**
     * ダイアログのOKボタン テキストの引数。
     */
    public static final String OK_TEMPLATE_ARGS = "okTemplateArgs";

    /**
     * ダイアログのキャンセルボタン テキスト。
     */
    public static final String CANCEL_BUTTON = "cancel";

    /**
     * ダイアログのキャンセルボタン テキスト テンプレート。
     */
    public static final String CANCEL_TEMPLATE = "cancelTemplate";

    /**
     * ダイアログのキャンセルボタン テキストの引数。
     */
    public static final String CANCEL_TEMPLATE_ARGS = "cancelTemplateArgs";
}
