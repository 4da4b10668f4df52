// Stand-in for the Facebook SDK (a sign-in service, not served here; no network): answers GET /me for the stand-in user set in system properties facebook.standin.id, facebook.standin.name, facebook.standin.email.
package com.facebook;

import android.os.Bundle;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.LinkedHashSet;
import java.util.Set;

public final class GraphRequest {

    public interface GraphJSONObjectCallback {
        void onCompleted(JSONObject object, GraphResponse response);
    }

    /** The system properties holding the stand-in user's id, name and e-mail. */
    public static final String PROPERTY_ID = "facebook.standin.id";
    public static final String PROPERTY_NAME = "facebook.standin.name";
    public static final String PROPERTY_EMAIL = "facebook.standin.email";

    private final AccessToken accessToken;
    private final GraphJSONObjectCallback callback;
    private Bundle parameters = new Bundle();

    private GraphRequest(AccessToken accessToken, GraphJSONObjectCallback callback) {
        this.accessToken = accessToken;
        this.callback = callback;
    }

    public static GraphRequest newMeRequest(AccessToken accessToken, GraphJSONObjectCallback callback) {
        return new GraphRequest(accessToken, callback);
    }

    public void setParameters(Bundle parameters) {
        this.parameters = parameters != null ? parameters : new Bundle();
    }

    /**
     * Answers /me on the calling thread and calls the callback before returning. The object holds
     * "id" and the requested "fields" among name and email (default: name); email only when the
     * token was granted the "email" permission. A fields entry with no value set is left out. A
     * missing, logged-out or other user's token gets an error and a null object.
     */
    public GraphResponse executeAndWait() {
        GraphResponse response;
        JSONObject object = null;
        String userId = System.getProperty(PROPERTY_ID, "");
        if (accessToken == null || accessToken != AccessToken.getCurrentAccessToken()
                || !userId.equals(accessToken.getUserId())) {
            response = new GraphResponse(null,
                    new FacebookException("Error validating access token: the session is invalid"));
        } else {
            try {
                object = new JSONObject();
                object.put("id", userId);
                for (String field : requestedFields()) {
                    String value = null;
                    if ("name".equals(field)) {
                        value = System.getProperty(PROPERTY_NAME);
                    } else if ("email".equals(field) && accessToken.getPermissions().contains("email")) {
                        value = System.getProperty(PROPERTY_EMAIL);
                    }
                    if (value != null && !value.isEmpty()) {
                        object.put(field, value);
                    }
                }
                response = new GraphResponse(object, null);
            } catch (JSONException e) {
                object = null;
                response = new GraphResponse(null, new FacebookException(e.getMessage()));
            }
        }
        if (callback != null) {
            callback.onCompleted(object, response);
        }
        return response;
    }

    private Set<String> requestedFields() {
        Set<String> fields = new LinkedHashSet<String>();
        String list = parameters.getString("fields");
        if (list == null || list.trim().isEmpty()) {
            fields.add("name");
            return fields;
        }
        for (String field : list.split(",")) {
            if (!field.trim().isEmpty()) {
                fields.add(field.trim());
            }
        }
        return fields;
    }
}
