package common.awssnspush.sns;

import android.support.annotation.NonNull;
import android.text.TextUtils;

import com.amazonaws.services.sns.AmazonSNSClient;
import com.amazonaws.services.sns.model.CreatePlatformEndpointRequest;
import com.amazonaws.services.sns.model.CreatePlatformEndpointResult;
import com.amazonaws.services.sns.model.GetEndpointAttributesRequest;
import com.amazonaws.services.sns.model.GetEndpointAttributesResult;
import com.amazonaws.services.sns.model.NotFoundException;
import com.amazonaws.services.sns.model.SetEndpointAttributesRequest;
import com.amazonaws.services.sns.model.SubscribeResult;

import java.util.HashMap;
import java.util.Map;

import common.awssnspush.dispatch.SnsApi;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * SNS-backed implementation of SnsApi, bound to one platform application ARN and one client. Calls
 * here are network requests that may throw AWS service exceptions besides the ones handled.
 */
public class SnsEndpointManager implements SnsApi {

    private static final String ATTR_TOKEN = "Token";

    private static final String ATTR_ENABLED = "Enabled";

    private static final String ATTR_CUSTOM_USER_DATA = "CustomUserData";

    private AmazonSNSClient snsClient;

    private String applicationArn;

    public SnsEndpointManager(@NonNull String applicationArn, @NonNull AmazonSNSClient snsClient) {
        this.applicationArn = applicationArn;
        this.snsClient = snsClient;
    }



    @Override
    public String createEndpoint(String gcmToken, Map<String, String> customData) throws JSONException {
        AmazonSNSClient snsClient = getSnsClient();
        CreatePlatformEndpointRequest request = new CreatePlatformEndpointRequest();
        request.setPlatformApplicationArn(getApplicationArn());
        request.setToken(gcmToken);

        if (customData != null) {
            request.setCustomUserData(toJson(customData));
        }

        CreatePlatformEndpointResult result = snsClient.createPlatformEndpoint(request);

        return result.getEndpointArn();
    }

    @Override
    public String updateEndpoint(String endpointArn, String gcmToken, Map<String, String> customData) throws JSONException {
        AmazonSNSClient snsClient = getSnsClient();
        try {

            // if the endpoint already exists for the provided arn, check if the endpoint is properly configured
            // and update it as necessary
            GetEndpointAttributesRequest endpointAttributesRequest = new GetEndpointAttributesRequest();
            endpointAttributesRequest.setEndpointArn(endpointArn);
            GetEndpointAttributesResult endpointAttributesResult = snsClient
                    .getEndpointAttributes(endpointAttributesRequest);
            Map<String, String> attributes = endpointAttributesResult.getAttributes();

            boolean mustUpdate = false;

            // the endpoint must be enabled
            if (!"true".equalsIgnoreCase(attributes.get(ATTR_ENABLED))) {
                mustUpdate = true;
            }

            // check that the registration is configured with the current device token
            String currentToken = attributes.get(ATTR_TOKEN);
            // TextUtils.equals treats two nulls as equal, so a null token only matches an endpoint
            // that has no token.
            if (!TextUtils.equals(gcmToken, currentToken)) {
                mustUpdate = true;
            }

            // if the endpoint is properly configured, don't need to do anything else
            if (!mustUpdate) {
                // Skips the write call when SNS already holds the right state.
                return endpointArn;
            }

            // Token and Enabled are always written together, even if only one was wrong.
            Map<String, String> atts = new HashMap<String, String>();
            atts.put(ATTR_TOKEN, gcmToken);
            atts.put(ATTR_ENABLED, "true");

            setEndpointAttributes(endpointArn, atts);
        } catch (NotFoundException nfe) {
            // A stale ARN, for example one deleted on the server, falls back to a fresh endpoint,
            // so callers must store the returned ARN.
            endpointArn = createEndpoint(gcmToken, customData);
        }

        return endpointArn;
    }

    /**
     * Set the attributes of an endpoint.
     * @param arn; Endpoint ARN
     * @param dict; attributes to set
     *
     */
    public void setEndpointAttributes (String arn, Map<String, String> dict){
        AmazonSNSClient snsClient = getSnsClient();
        SetEndpointAttributesRequest setEndPointAttributesRequest = new SetEndpointAttributesRequest();
        setEndPointAttributesRequest.setEndpointArn(arn);
        setEndPointAttributesRequest.setAttributes(dict);
        snsClient.setEndpointAttributes(setEndPointAttributesRequest);
    }


    /**
     * Writes the key/value pairs in the map to a JSON encoded string.
     *
     * @param map The key/value pairs to encode in a JSON string.
     * @return The JSON string representing the map.
     */
    private String toJson(Map<String, String> map) throws JSONException {
        JSONObject jo = new JSONObject();
        for (String key : map.keySet()) {
            String v = map.get(key);
            if (v == null) {
                v = "";
            }
            jo.put(key, v);
        }

        return jo.toString();
    }

    /**
     * Subscribe to a SNS topic given its topicARN
     * @param topicArn; The topic to be subscribed to
     * @param endpointArn; Subscribe them using their endpoint ARN
     */
    @Override
    public String subscribe(String topicArn, String endpointArn){
        AmazonSNSClient snsClient = getSnsClient();
        SubscribeResult result = snsClient.subscribe(topicArn, "application", endpointArn);
        return result.getSubscriptionArn();
    }

    /**
     * Remove a user from a subscription to a certain SNS topic
     * @param subscriptionArn; ARN for the result of subscribing
     */
    @Override
    public void unsubscribe(String subscriptionArn){
        AmazonSNSClient snsClient = getSnsClient();
        snsClient.unsubscribe(subscriptionArn);
    }

    public AmazonSNSClient getSnsClient() {
        return snsClient;
    }

    public String getApplicationArn() {
        return applicationArn;
    }
}
