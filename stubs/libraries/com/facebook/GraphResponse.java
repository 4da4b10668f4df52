// Stand-in for the Facebook SDK (a sign-in service, not served here): the answer of a Graph request (its JSON object or its error).
package com.facebook;

import org.json.JSONObject;

public final class GraphResponse {

    private final JSONObject jsonObject;
    private final FacebookException error;

    GraphResponse(JSONObject jsonObject, FacebookException error) {
        this.jsonObject = jsonObject;
        this.error = error;
    }

    @Override
    public String toString() {
        return "{Response: " + (error != null ? "error: " + error.getMessage() : "graphObject: " + jsonObject) + "}";
    }
}
