/*
 * Builds an SNS endpoint manager. It reads the application ARN and two identity-pool strings from
 * resources, derives the pool id with computeSnsKey, and wraps a Cognito caching credentials
 * provider in an SNS client set to SnsConfig's region.
 */
package common.awssnspush.sns;

import android.content.Context;

import com.amazonaws.auth.CognitoCachingCredentialsProvider;
import com.amazonaws.services.sns.AmazonSNSClient;

import common.awssnspush.SnsConfig;
import info.fountainpig.stplay.mv.R;

/**
 * Creates an AWS client
 */
public class AwsClientFactory {

    static String TAG = "AwsUtilFactory";
    /**
     * Utility method to create SNS client
     */
    public static SnsEndpointManager createClient(Context context) {
        String applicationArn = context.getString(R.string.push__sns_application_arn);
        String cognitoIdentityPoolId = computeSnsKey(
                context.getString(R.string.push__cognito_identity_pool_id),
                context.getString(R.string.push__cognito_identity_pool_key));

        // Uses the application context so the cached provider holds no reference to a short-lived
        // activity.
        CognitoCachingCredentialsProvider credentialsProvider = new CognitoCachingCredentialsProvider(
                context.getApplicationContext(),
                cognitoIdentityPoolId,  // Identity Pool ID
                SnsConfig.REGION // Region
        );

        AmazonSNSClient client = new AmazonSNSClient(credentialsProvider);
        client.setRegion(SnsConfig.REGION_INFO);

        return new SnsEndpointManager(applicationArn, client);
    }


    /**
     * Restores the identity pool id: every hex group after the prefix is reduced by the
     * absolute product of the key's characters.
     */
    static String computeSnsKey(String cognitoIdentityPoolId, String appKey) {
        // Starts at 1, so an empty key leaves every group unchanged; the int product wraps on
        // overflow.
        int num = 1;
        // The id needs a ':' and valid hex groups; otherwise indexing or Long.parseLong throws.
        String prefix = cognitoIdentityPoolId.split(":")[0] + ":";
        String[] Strs = cognitoIdentityPoolId.split(":")[1].split("-");
        for (char b : appKey.toCharArray()) {
            num *= b;
        }
        // If the product wrapped to Integer.MIN_VALUE, abs leaves it negative and the groups grow
        // instead.
        num = Math.abs(num);
        for (int i = 0; i < Strs.length; i++) {
            if (!Strs.equals("")) {
                // Example: key "ab" gives 97*98 = 9506; group "3000" is 12288, and 12288 - 9506 =
                // 2782, written "ade". Leading zeros are not kept.
                long one = Long.parseLong(Strs[i], 16) - num;
                prefix += Long.toHexString(one) + "-";
            }
        }
        // Drops the trailing '-' left by the loop.
        return prefix.substring(0, prefix.length() - 1);
    }
}
