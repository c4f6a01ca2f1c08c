// Stand-in for Amazon SNS (sns.us-east-1.amazonaws.com): the Query API calls of the app's
// SnsEndpointManager. Platform endpoints (CreatePlatformEndpoint, GetEndpointAttributes,
// SetEndpointAttributes; NotFound for an endpoint not made here) and topic subscriptions
// (Subscribe, Unsubscribe), kept in memory, for requests signed with credentials that
// CognitoIdentityService gave.
package stubserver;

import java.io.IOException;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import fi.iki.elonen.NanoHTTPD;
import fi.iki.elonen.NanoHTTPD.Response;

public class SnsService implements StubServer.Service {

    /** endpoint ARN -> its attributes (Token, Enabled, CustomUserData) */
    private static final Map<String, Map<String, String>> endpoints = new ConcurrentHashMap<String, Map<String, String>>();
    /** subscription ARN -> the endpoint ARN subscribed */
    private static final Map<String, String> subscriptions = new ConcurrentHashMap<String, String>();

    @Override
    public Response serve(NanoHTTPD.IHTTPSession session, Map<String, String> params) throws IOException {
        try {
            session.parseBody(new HashMap<String, String>());
        } catch (NanoHTTPD.ResponseException e) {
            throw new IOException(e);
        }
        Map<String, String> p = session.getParms();
        String authorization = String.valueOf(session.getHeaders().get("authorization"));
        int key = authorization.indexOf("Credential=") + "Credential=".length();
        // Only the access key id from the Credential part and the session token are checked; the
        // Signature V4 signature itself is never verified, as Amazon SNS verifies it.
        if (key < "Credential=".length() || !CognitoIdentityService.isValid(
                authorization.substring(key, authorization.indexOf('/', key)), session.getHeaders().get("x-amz-security-token"))) {
            return error(Response.Status.FORBIDDEN, "InvalidClientTokenId", "The security token included in the request is invalid");
        }
        String action = p.get("Action");
        StringBuilder result = new StringBuilder();
        if ("CreatePlatformEndpoint".equals(action)) {
            String application = p.get("PlatformApplicationArn");
            String prefix = application.replace(":app/", ":endpoint/") + "/";
            String arn = null;
            // the same token under the same application gives the endpoint it already has
            for (Map.Entry<String, Map<String, String>> endpoint : endpoints.entrySet()) {
                if (endpoint.getKey().startsWith(prefix) && endpoint.getValue().get("Token").equals(p.get("Token"))) {
                    arn = endpoint.getKey();
                }
            }
            if (arn == null) {
                arn = prefix + UUID.randomUUID();
                Map<String, String> attributes = new LinkedHashMap<String, String>();
                attributes.put("Token", p.get("Token"));
                attributes.put("Enabled", "true");
                if (p.containsKey("CustomUserData")) {
                    attributes.put("CustomUserData", p.get("CustomUserData"));
                }
                endpoints.put(arn, attributes);
            }
            result.append("<EndpointArn>").append(arn).append("</EndpointArn>");
        } else if ("GetEndpointAttributes".equals(action) || "SetEndpointAttributes".equals(action)) {
            Map<String, String> attributes = endpoints.get(String.valueOf(p.get("EndpointArn")));
            if (attributes == null) {
                return error(Response.Status.NOT_FOUND, "NotFound", "Endpoint does not exist");
            }
            if (action.startsWith("Get")) {
                result.append("<Attributes>");
                for (Map.Entry<String, String> attribute : attributes.entrySet()) {
                    result.append("<entry><key>").append(attribute.getKey()).append("</key><value>")
                            .append(escape(attribute.getValue())).append("</value></entry>");
                }
                result.append("</Attributes>");
            }
            for (int i = 1; p.containsKey("Attributes.entry." + i + ".key"); i++) {
                attributes.put(p.get("Attributes.entry." + i + ".key"), p.get("Attributes.entry." + i + ".value"));
            }
        } else if ("Subscribe".equals(action)) {
            // The TopicArn and Protocol parameters are never checked, and each call makes a new
            // subscription ARN; Amazon SNS answers NotFound for a topic that does not exist and
            // gives back the existing subscription ARN when the same endpoint subscribes again.
            if (!endpoints.containsKey(String.valueOf(p.get("Endpoint")))) {
                return error(Response.Status.NOT_FOUND, "NotFound", "Endpoint does not exist");
            }
            String arn = p.get("TopicArn") + ":" + UUID.randomUUID();
            subscriptions.put(arn, p.get("Endpoint"));
            result.append("<SubscriptionArn>").append(arn).append("</SubscriptionArn>");
        } else if ("Unsubscribe".equals(action)) {
            if (subscriptions.remove(String.valueOf(p.get("SubscriptionArn"))) == null) {
                return error(Response.Status.NOT_FOUND, "NotFound", "Subscription does not exist");
            }
        } else {
            return error(Response.Status.BAD_REQUEST, "InvalidAction", "Unknown action " + action);
        }
        return xml(Response.Status.OK, "<" + action + "Response xmlns=\"http://sns.amazonaws.com/doc/2010-03-31/\"><"
                + action + "Result>" + result + "</" + action + "Result>" + requestId() + "</" + action + "Response>");
    }

    private static Response error(Response.Status status, String code, String message) {
        return xml(status, "<ErrorResponse xmlns=\"http://sns.amazonaws.com/doc/2010-03-31/\"><Error><Type>Sender</Type><Code>"
                + code + "</Code><Message>" + escape(message) + "</Message></Error>" + requestId() + "</ErrorResponse>");
    }

    private static String requestId() {
        return "<ResponseMetadata><RequestId>" + UUID.randomUUID() + "</RequestId></ResponseMetadata>";
    }

    private static Response xml(Response.Status status, String body) {
        return new Response(status, "text/xml", "<?xml version=\"1.0\"?>\n" + body);
    }

    private static String escape(String text) {
        return text.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;");
    }
}
