// Stand-in for Amazon Cognito Identity (cognito-identity.us-east-1.amazonaws.com): the JSON API that
// the AWS SDK's CognitoCachingCredentialsProvider calls for an unauthenticated identity. GetId gives
// a new identity in the pool asked for; GetCredentialsForIdentity gives temporary credentials to an
// identity given here. SnsService takes only credentials given here, until they expire.
package stubserver;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import org.json.JSONException;
import org.json.JSONObject;

import fi.iki.elonen.NanoHTTPD;
import fi.iki.elonen.NanoHTTPD.Response;

public class CognitoIdentityService implements StubServer.Service {

    private static final long CREDENTIALS_LIFETIME_MS = 60 * 60 * 1000;

    /** identity id -> its pool id */
    private static final Map<String, String> identities = new ConcurrentHashMap<String, String>();
    /** access key id -> session token and expiry time */
    private static final Map<String, Object[]> credentials = new ConcurrentHashMap<String, Object[]>();

    /** Whether a request signed with this access key and session token carries live credentials. */
    static boolean isValid(String accessKeyId, String sessionToken) {
        Object[] given = accessKeyId == null ? null : credentials.get(accessKeyId);
        return given != null && given[0].equals(sessionToken) && (Long) given[1] > System.currentTimeMillis();
    }

    @Override
    public Response serve(NanoHTTPD.IHTTPSession session, Map<String, String> params) throws IOException {
        Map<String, String> body = new HashMap<String, String>();
        try {
            session.parseBody(body);
            String target = String.valueOf(session.getHeaders().get("x-amz-target"));
            JSONObject request = new JSONObject(body.containsKey("postData") ? body.get("postData") : "{}");
            JSONObject answer = new JSONObject();
            if (target.endsWith(".GetId")) {
                // Any IdentityPoolId is accepted here, so every GetId succeeds; Cognito answers
                // ResourceNotFoundException for a pool that does not exist.
                String pool = request.getString("IdentityPoolId");
                String identity = pool.substring(0, pool.indexOf(':') + 1) + UUID.randomUUID();
                identities.put(identity, pool);
                answer.put("IdentityId", identity);
            } else if (target.endsWith(".GetCredentialsForIdentity")) {
                String identity = request.getString("IdentityId");
                if (!identities.containsKey(identity)) {
                    return error("ResourceNotFoundException", "Identity '" + identity + "' not found.");
                }
                // The SecretKey handed out is random and kept nowhere, so isValid checks only the
                // access key and session token and never a request signature; AWS checks the SigV4
                // signature made with that secret key.
                String accessKeyId = "ASIA" + random(16);
                String sessionToken = random(64);
                long expires = System.currentTimeMillis() + CREDENTIALS_LIFETIME_MS;
                credentials.put(accessKeyId, new Object[] {sessionToken, expires});
                answer.put("IdentityId", identity).put("Credentials", new JSONObject()
                        .put("AccessKeyId", accessKeyId).put("SecretKey", random(40))
                        .put("SessionToken", sessionToken).put("Expiration", expires / 1000));
            } else {
                return error("UnknownOperationException", target);
            }
            return new Response(Response.Status.OK, "application/x-amz-json-1.1", answer.toString());
        } catch (NanoHTTPD.ResponseException e) {
            throw new IOException(e);
        } catch (JSONException e) {
            return error("ValidationException", e.getMessage());
        }
    }

    private static Response error(String type, String message) throws IOException {
        try {
            return new Response(Response.Status.BAD_REQUEST, "application/x-amz-json-1.1",
                    new JSONObject().put("__type", type).put("message", message).toString());
        } catch (JSONException e) {
            throw new IOException(e);
        }
    }

    private static String random(int length) {
        StringBuilder text = new StringBuilder();
        while (text.length() < length) {
            text.append(UUID.randomUUID().toString().replace("-", "").toUpperCase());
        }
        return text.substring(0, length);
    }
}
