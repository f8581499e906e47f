/*
 * Stand-in data of the Facebook sign-in service (not a Facebook SDK class). The Facebook users that the
 * com.facebook stand-ins and the database stand-in's backend function answer from are read from the JSON
 * file named by the system property "facebook.users" (default stubs/facebook-users.json):
 *   {"device_user": "<id of the device's Facebook user>",
 *    "users": {"<id>": {"first_name", "birthday" (MM/dd/yyyy), "gender", "picture": {"is_silhouette", "url"},
 *                       "friends": ["<id>", ...], "likes": [{"id", "name", "image"}, ...]}}}
 * A picture url or like image that is not absolute is taken relative to the data file and handed on as a file: URL.
 */
package com.facebook;

import org.json.JSONArray;
import org.json.JSONObject;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

public final class FacebookStubData {

    private static final Map<String, String> tokens = new HashMap<>();

    private FacebookStubData() {
    }

    static File file() {
        return new File(System.getProperty("facebook.users", "stubs/facebook-users.json")).getAbsoluteFile();
    }

    private static JSONObject data() {
        try {
            return new JSONObject(new String(Files.readAllBytes(file().toPath()), StandardCharsets.UTF_8));
        } catch (Exception e) {
            throw new IllegalStateException("Facebook stub data not readable: " + file(), e);
        }
    }

    /** The id of the Facebook user signed in on this device. */
    public static String deviceUserId() {
        return data().optString("device_user", null);
    }

    /** The user's data with the picture url and the like image urls made absolute, or null for an unknown id. */
    public static JSONObject user(String fbId) {
        JSONObject users = data().optJSONObject("users");
        JSONObject user = fbId == null || users == null ? null : users.optJSONObject(fbId);
        if (user == null) {
            return null;
        }
        try {
            makeAbsolute(user.optJSONObject("picture"), "url");
            JSONArray likes = user.optJSONArray("likes");
            for (int i = 0; likes != null && i < likes.length(); i++) {
                makeAbsolute(likes.optJSONObject(i), "image");
            }
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
        return user;
    }

    private static void makeAbsolute(JSONObject object, String key) throws Exception {
        if (object != null && object.has(key) && !object.getString(key).contains(":")) {
            object.put(key, new File(file().getParentFile(), object.getString(key)).toURI().toString());
        }
    }

    /** Issues a new access token string for the user. */
    public static synchronized String issueToken(String fbId) {
        String token = "EAAB" + UUID.randomUUID().toString().replace("-", "");
        tokens.put(token, fbId);
        return token;
    }

    /** The user id a token was issued for, or null. */
    public static synchronized String userIdForToken(String token) {
        return token == null ? null : tokens.get(token);
    }
}
