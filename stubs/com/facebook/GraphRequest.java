/*
 * Stand-in for the Facebook SDK's GraphRequest ("me" requests only): answers on the main looper with the
 * requested fields of the token's user, read from the sign-in service's stub data (FacebookStubData).
 * A field with modifiers (e.g. picture.width(500).height(500)) is answered by its name; fields the user
 * has no data for are left out, as the Graph API does.
 */
package com.facebook;

import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.List;

public class GraphRequest {

    public interface GraphJSONObjectCallback {
        void onCompleted(JSONObject object, GraphResponse response);
    }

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
        this.parameters = parameters;
    }

    public void executeAsync() {
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                execute();
            }
        });
    }

    private void execute() {
        String userId = FacebookStubData.userIdForToken(accessToken == null ? null : accessToken.getToken());
        JSONObject user = FacebookStubData.user(userId);
        if (userId == null || user == null) {
            callback.onCompleted(null, new GraphResponse(new FacebookRequestError("Invalid OAuth access token.")));
            return;
        }
        JSONObject object = new JSONObject();
        try {
            object.put("id", userId);
            for (String field : fieldNames(parameters.getString("fields", ""))) {
                if (field.equals("picture") && user.has("picture")) {
                    object.put("picture", new JSONObject().put("data", user.getJSONObject("picture")));
                } else if (user.has(field)) {
                    object.put(field, user.get(field));
                }
            }
        } catch (JSONException e) {
            throw new FacebookException(e.getMessage());
        }
        callback.onCompleted(object, new GraphResponse(null));
    }

    // Splits "a,b.width(1),c{d,e}" into the names a, b, c.
    private static List<String> fieldNames(String fields) {
        List<String> names = new ArrayList<>();
        StringBuilder name = new StringBuilder();
        boolean inName = true;
        int depth = 0;
        for (char c : (fields + ",").toCharArray()) {
            if (c == '(' || c == '{') {
                depth++;
                inName = false;
            } else if (c == ')' || c == '}') {
                depth--;
            } else if (c == ',' && depth == 0) {
                if (name.toString().trim().length() > 0) {
                    names.add(name.toString().trim());
                }
                name.setLength(0);
                inName = true;
            } else if (c == '.' && depth == 0) {
                inName = false;
            } else if (inName) {
                name.append(c);
            }
        }
        return names;
    }
}
