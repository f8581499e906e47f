/*
 * Part of the stand-in for Firebase Realtime Database (not a class of the real SDK): the backend function
 * behind mutual_friends. A request {access_token, to_fbid} written under mutual_friends/req/<key> is
 * answered at mutual_friends/rec/<key> = {friends: [{name, image}...], total_friends, likes: [{name,
 * image}...], total_likes} and then removed. Mutual friends are the friends of both the token's Facebook
 * user and to_fbid (first name and picture url of each); mutual likes are the likes (by id) both have.
 * The Facebook data comes from the Facebook stand-in (com.facebook.FacebookStubData); an unknown token or
 * user gives empty lists and totals 0.
 */
package com.google.firebase.database;

import com.facebook.FacebookStubData;

import org.json.JSONArray;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

final class MutualFriendsFunction {

    private MutualFriendsFunction() {
    }

    static void answer(Tree tree) {
        Object requests = tree.read("mutual_friends/req");
        if (!(requests instanceof Map)) {
            return;
        }
        for (Map.Entry<String, Object> request : ((Map<String, Object>) requests).entrySet()) {
            if (!(request.getValue() instanceof Map)) {
                continue;
            }
            Object token = ((Map) request.getValue()).get("access_token");
            Object toId = ((Map) request.getValue()).get("to_fbid");
            if (!(token instanceof String) || !(toId instanceof String)) {
                continue;
            }
            JSONObject user = FacebookStubData.user(FacebookStubData.userIdForToken((String) token));
            JSONObject other = FacebookStubData.user((String) toId);

            List<Map<String, Object>> friends = mutualFriends(user, other);
            List<Map<String, Object>> likes = mutualLikes(user, other);
            Map<String, Object> result = new HashMap<>();
            result.put("friends", friends);
            result.put("total_friends", (long) friends.size());
            result.put("likes", likes);
            result.put("total_likes", (long) likes.size());

            Map<String, Object> values = new LinkedHashMap<>();
            values.put("mutual_friends/rec/" + request.getKey(), Tree.toTree(result));
            values.put("mutual_friends/req/" + request.getKey(), null);
            tree.write(values);
        }
    }

    private static List<Map<String, Object>> mutualFriends(JSONObject user, JSONObject other) {
        List<Map<String, Object>> result = new ArrayList<>();
        if (user == null || other == null) {
            return result;
        }
        Set<String> otherFriends = ids(other.optJSONArray("friends"), null);
        JSONArray friends = user.optJSONArray("friends");
        for (int i = 0; friends != null && i < friends.length(); i++) {
            String id = friends.optString(i);
            JSONObject friend = otherFriends.contains(id) ? FacebookStubData.user(id) : null;
            if (friend != null) {
                JSONObject picture = friend.optJSONObject("picture");
                result.add(item(friend.optString("first_name"), picture == null ? "" : picture.optString("url")));
            }
        }
        return result;
    }

    private static List<Map<String, Object>> mutualLikes(JSONObject user, JSONObject other) {
        List<Map<String, Object>> result = new ArrayList<>();
        if (user == null || other == null) {
            return result;
        }
        Set<String> otherLikes = ids(other.optJSONArray("likes"), "id");
        JSONArray likes = user.optJSONArray("likes");
        for (int i = 0; likes != null && i < likes.length(); i++) {
            JSONObject like = likes.optJSONObject(i);
            if (like != null && otherLikes.contains(like.optString("id"))) {
                result.add(item(like.optString("name"), like.optString("image")));
            }
        }
        return result;
    }

    /** The ids in a list of ids (field null) or of objects with an id field. */
    private static Set<String> ids(JSONArray list, String field) {
        Set<String> result = new HashSet<>();
        for (int i = 0; list != null && i < list.length(); i++) {
            JSONObject item = field == null ? null : list.optJSONObject(i);
            result.add(field == null ? list.optString(i) : item == null ? null : item.optString(field));
        }
        return result;
    }

    private static Map<String, Object> item(String name, String image) {
        Map<String, Object> item = new HashMap<>();
        item.put("name", name);
        item.put("image", image);
        return item;
    }
}
