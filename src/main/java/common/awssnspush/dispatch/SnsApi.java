package common.awssnspush.dispatch;

import java.util.Map;

import org.json.JSONException;

/**
 * AWS SNS用のAPI。
 */
public interface SnsApi {
    /**
     * トピックにエンドポイントを登録。
     * @param topicArn トピックのサービスリソース名
     * @param endpointArn エンドポイントのサービスリソース名
     * @return 購読のサービスリソース名
     */
    public String subscribe(String topicArn, String endpointArn);

    /**
     * トピックの登録を削除。
     * @param subscriptionArn 登録のサービスリソース名
     */
    public void unsubscribe(String subscriptionArn);

    /**
     * エンドポイントを新規登録。
     * @param deviceToken デバイストークン
     * @param customData カスタムデータ
     * @return エンドポイントのサービスリソース名
     * @throws JSONException 登録用JSONデータの作成時にエラーが発生した場合
     */
    public String createEndpoint(String deviceToken, Map<String, String> customData) throws JSONException;

    /**
     * エンドポイントのデバイストークンとカスタムデータを更新。
     * @param endpointArn エンドポイントのサービスリソース名
     * @param deviceToken デバイストークン
     * @param customData カスタムデータ
     * @return エンドポイントのサービスリソース名
     * @throws JSONException 登録用JSONデータの作成時にエラーが発生した場合
     */
    public String updateEndpoint(String endpointArn, String deviceToken, Map<String, String> customData) throws JSONException;
}
