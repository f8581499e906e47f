/*
 * Part of the stand-in for Firebase Realtime Database (not a class of the real SDK): the one in-memory
 * JSON tree of the process, the listener registrations and the events that writes cause.
 * Tree values: HashMap<String, Object> for nodes, Long for integral numbers, Double otherwise, String,
 * Boolean. Empty nodes are not kept. A list is stored as a node with the keys "0".."n-1" and reads back
 * from getValue() as an ArrayList. Written objects (maps, lists, model objects) go through Gson;
 * ServerValue.TIMESTAMP becomes the write time. ".info/connected" is true while online; going offline
 * applies the queued onDisconnect() writes. Every event is posted to the main looper with a snapshot
 * taken when it happened. The tree starts from the JSON file named by the system property
 * "firebase.seed" when it is set, else empty.
 */
package com.google.firebase.database;

import android.os.Handler;
import android.os.Looper;

import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonNull;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.google.gson.JsonPrimitive;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Random;

final class Tree {

    private static final Gson GSON = new Gson();
    private static final String PUSH_CHARS = "-0123456789ABCDEFGHIJKLMNOPQRSTUVWXYZ_abcdefghijklmnopqrstuvwxyz";
    private static final String REQUESTS = "mutual_friends/req";

    private static Tree instance;

    private Map<String, Object> root = new HashMap<>();
    /**
     * Starts true, so a listener on .info/connected gets true in its first event, whereas Firebase
     * reports false until its connection to the server is made.
     */
    private boolean connected = true;
    private final List<Registration> registrations = new ArrayList<>();
    private final Map<String, Object> onDisconnectWrites = new LinkedHashMap<>();

    private final Random random = new Random();
    private long lastPushTime;
    private final int[] pushSuffix = new int[12];

    /** A listener attached at a path (limit 0 = no limit). */
    private static final class Registration {
        final String path;
        final int limit;
        final ValueEventListener valueListener;
        final ChildEventListener childListener;
        boolean active = true;

        Registration(String path, int limit, ValueEventListener valueListener, ChildEventListener childListener) {
            this.path = path;
            this.limit = limit;
            this.valueListener = valueListener;
            this.childListener = childListener;
        }
    }

    static synchronized Tree get() {
        if (instance == null) {
            instance = new Tree();
            String seed = System.getProperty("firebase.seed");
            if (seed != null) {
                try {
                    String json = new String(Files.readAllBytes(new File(seed).toPath()), StandardCharsets.UTF_8);
                    Object value = fromJson(JsonParser.parseString(json));
                    if (value instanceof Map) {
                        instance.root = (Map<String, Object>) value;
                    }
                } catch (Exception e) {
                    throw new IllegalStateException("Database seed not readable: " + seed, e);
                }
            }
        }
        return instance;
    }

    // Paths

    static String normalize(String path) {
        // Any characters are accepted in a segment, whereas Firebase throws a DatabaseException
        // for a path containing '.', '#', '$', '[' or ']' outside .info.
        StringBuilder result = new StringBuilder();
        for (String part : path.split("/")) {
            if (!part.isEmpty()) {
                if (result.length() > 0) {
                    result.append('/');
                }
                result.append(part);
            }
        }
        return result.toString();
    }

    static String keyOf(String path) {
        return path.isEmpty() ? null : path.substring(path.lastIndexOf('/') + 1);
    }

    private static List<String> segments(String path) {
        List<String> result = new ArrayList<>();
        if (!path.isEmpty()) {
            Collections.addAll(result, path.split("/"));
        }
        return result;
    }

    private static boolean overlaps(String a, String b) {
        return a.isEmpty() || b.isEmpty() || a.equals(b) || a.startsWith(b + "/") || b.startsWith(a + "/");
    }

    // Values

    /** Firebase's child order: integer keys first by number, then the other keys as strings. */
    static final Comparator<String> KEY_ORDER = new Comparator<String>() {
        @Override
        public int compare(String a, String b) {
            Integer ia = intKey(a);
            Integer ib = intKey(b);
            if (ia != null && ib != null) {
                return ia.compareTo(ib);
            }
            if (ia != null || ib != null) {
                return ia != null ? -1 : 1;
            }
            return a.compareTo(b);
        }
    };

    private static Integer intKey(String key) {
        try {
            int value = Integer.parseInt(key);
            return String.valueOf(value).equals(key) ? value : null;
        } catch (NumberFormatException e) {
            return null;
        }
    }

    static List<String> sortedKeys(Map<String, Object> node) {
        List<String> keys = new ArrayList<>(node.keySet());
        Collections.sort(keys, KEY_ORDER);
        return keys;
    }

    /** Converts a written value to tree form (null for nothing). */
    static Object toTree(Object value) {
        // Gson turns a model object into JSON from its fields, private ones included, whereas
        // Firebase maps public fields and getters and honours its own annotations, so the same
        // object can be stored with other keys here.
        return value == null ? null : fromJson(GSON.toJsonTree(value));
    }

    private static Object fromJson(JsonElement element) {
        if (element == null || element.isJsonNull()) {
            return null;
        }
        Map<String, Object> node = new HashMap<>();
        if (element.isJsonObject()) {
            JsonObject object = element.getAsJsonObject();
            if (object.size() == 1 && object.has(".sv") && "timestamp".equals(object.get(".sv").getAsString())) {
                return System.currentTimeMillis();
            }
            for (Map.Entry<String, JsonElement> entry : object.entrySet()) {
                Object child = fromJson(entry.getValue());
                if (child != null) {
                    node.put(entry.getKey(), child);
                }
            }
        } else if (element.isJsonArray()) {
            JsonArray array = element.getAsJsonArray();
            for (int i = 0; i < array.size(); i++) {
                Object child = fromJson(array.get(i));
                if (child != null) {
                    node.put(String.valueOf(i), child);
                }
            }
        } else {
            JsonPrimitive primitive = element.getAsJsonPrimitive();
            if (primitive.isBoolean()) {
                return primitive.getAsBoolean();
            }
            if (primitive.isString()) {
                return primitive.getAsString();
            }
            Number number = primitive.getAsNumber();
            if (number instanceof Long || number instanceof Integer || number instanceof Short || number instanceof Byte) {
                return number.longValue();
            }
            double d = number.doubleValue();
            return d == Math.rint(d) && Math.abs(d) < 9e18 ? (Object) (long) d : (Object) d;
        }
        return node.isEmpty() ? null : node;
    }

    private static boolean isList(Map<String, Object> node) {
        if (node.isEmpty()) {
            return false;
        }
        for (int i = 0; i < node.size(); i++) {
            if (!node.containsKey(String.valueOf(i))) {
                return false;
            }
        }
        return true;
    }

    /** The value as getValue() hands it out: a fresh copy with HashMaps and ArrayLists. */
    static Object toPlain(Object value) {
        if (!(value instanceof Map)) {
            return value;
        }
        Map<String, Object> node = (Map<String, Object>) value;
        if (isList(node)) {
            ArrayList<Object> list = new ArrayList<>();
            for (int i = 0; i < node.size(); i++) {
                list.add(toPlain(node.get(String.valueOf(i))));
            }
            return list;
        }
        HashMap<String, Object> map = new HashMap<>();
        for (Map.Entry<String, Object> entry : node.entrySet()) {
            map.put(entry.getKey(), toPlain(entry.getValue()));
        }
        return map;
    }

    /** The value mapped onto a class with Gson (null for nothing). */
    static <T> T toClass(Object value, Class<T> type) {
        return value == null ? null : GSON.fromJson(toJson(value), type);
    }

    private static JsonElement toJson(Object value) {
        if (value instanceof Map) {
            Map<String, Object> node = (Map<String, Object>) value;
            if (isList(node)) {
                JsonArray array = new JsonArray();
                for (int i = 0; i < node.size(); i++) {
                    array.add(toJson(node.get(String.valueOf(i))));
                }
                return array;
            }
            JsonObject object = new JsonObject();
            for (Map.Entry<String, Object> entry : node.entrySet()) {
                object.add(entry.getKey(), toJson(entry.getValue()));
            }
            return object;
        }
        if (value instanceof String) {
            return new JsonPrimitive((String) value);
        }
        if (value instanceof Boolean) {
            return new JsonPrimitive((Boolean) value);
        }
        if (value instanceof Number) {
            return new JsonPrimitive((Number) value);
        }
        return JsonNull.INSTANCE;
    }

    private static Object copy(Object value) {
        if (!(value instanceof Map)) {
            return value;
        }
        Map<String, Object> node = new HashMap<>();
        for (Map.Entry<String, Object> entry : ((Map<String, Object>) value).entrySet()) {
            node.put(entry.getKey(), copy(entry.getValue()));
        }
        return node;
    }

    /** The last `limit` children of a node (all when limit is 0). */
    private static Object limited(Object value, int limit) {
        if (limit <= 0 || !(value instanceof Map) || ((Map) value).size() <= limit) {
            return value;
        }
        Map<String, Object> node = (Map<String, Object>) value;
        List<String> keys = sortedKeys(node);
        Map<String, Object> result = new HashMap<>();
        for (String key : keys.subList(keys.size() - limit, keys.size())) {
            result.put(key, node.get(key));
        }
        return result;
    }

    // Reading and writing

    private Object node(String path) {
        Object current = root;
        if (path.equals(".info") || path.startsWith(".info/")) {
            Map<String, Object> info = new HashMap<>();
            info.put("connected", connected);
            current = Collections.singletonMap(".info", (Object) info);
        }
        for (String segment : segments(path)) {
            if (!(current instanceof Map)) {
                return null;
            }
            current = ((Map) current).get(segment);
        }
        return current;
    }

    /** A copy of the value at a path, or null. */
    synchronized Object read(String path) {
        Object value = node(path);
        return value instanceof Map && ((Map) value).isEmpty() ? null : copy(value);
    }

    synchronized DataSnapshot snapshot(String path, int limit) {
        return new DataSnapshot(keyOf(path), limited(read(path), limit));
    }

    private void put(String path, Object value) {
        List<String> segments = segments(path);
        if (segments.isEmpty()) {
            root = value instanceof Map ? (Map<String, Object>) value : new HashMap<String, Object>();
            return;
        }
        if (segments.get(0).equals(".info")) {
            return;
        }
        List<Map<String, Object>> parents = new ArrayList<>();
        Map<String, Object> current = root;
        for (int i = 0; i < segments.size() - 1; i++) {
            Object next = current.get(segments.get(i));
            if (!(next instanceof Map)) {
                if (value == null) {
                    return;
                }
                next = new HashMap<String, Object>();
                current.put(segments.get(i), next);
            }
            parents.add(current);
            current = (Map<String, Object>) next;
        }
        String last = segments.get(segments.size() - 1);
        if (value == null) {
            current.remove(last);
        } else {
            current.put(last, value);
        }
        for (int i = segments.size() - 2; i >= 0 && current.isEmpty(); i--) {
            parents.get(i).remove(segments.get(i));
            current = parents.get(i);
        }
    }

    /** Writes tree-form values (null deletes) at the given paths and posts the resulting events. */
    synchronized void write(final Map<String, Object> values) {
        change(new ArrayList<>(values.keySet()), new Runnable() {
            @Override
            public void run() {
                for (Map.Entry<String, Object> entry : values.entrySet()) {
                    put(entry.getKey(), entry.getValue());
                }
            }
        });
        for (String path : values.keySet()) {
            if (overlaps(path, REQUESTS)) {
                post(new Runnable() {
                    @Override
                    public void run() {
                        MutualFriendsFunction.answer(Tree.this);
                    }
                });
                break;
            }
        }
    }

    synchronized void write(String path, Object treeValue) {
        Map<String, Object> values = new HashMap<>();
        values.put(path, treeValue);
        write(values);
    }

    private void change(List<String> paths, Runnable mutation) {
        List<Registration> affected = new ArrayList<>();
        List<Object> before = new ArrayList<>();
        for (Registration registration : registrations) {
            for (String path : paths) {
                if (overlaps(path, registration.path)) {
                    affected.add(registration);
                    before.add(limited(read(registration.path), registration.limit));
                    break;
                }
            }
        }
        mutation.run();
        for (int i = 0; i < affected.size(); i++) {
            Registration registration = affected.get(i);
            fire(registration, before.get(i), limited(read(registration.path), registration.limit));
        }
    }

    synchronized void transaction(String path, final Transaction.Handler handler) {
        // The handler runs once, on the calling thread, while this tree's lock is held, whereas
        // Firebase calls doTransaction on a background thread and may call it again when the value
        // changes before the commit.
        MutableData data = new MutableData(read(path));
        Transaction.Result result = handler.doTransaction(data);
        final boolean committed = result.success;
        if (committed) {
            // Any Result is written here, because only Transaction.success exists to build one,
            // whereas Firebase also offers Transaction.abort, which leaves the value untouched.
            write(path, result.data.value);
        }
        final DataSnapshot snapshot = snapshot(path, 0);
        post(new Runnable() {
            @Override
            public void run() {
                handler.onComplete(null, committed, snapshot);
            }
        });
    }

    synchronized String pushKey() {
        long now = System.currentTimeMillis();
        if (now == lastPushTime) {
            int i = pushSuffix.length - 1;
            while (i >= 0 && pushSuffix[i] == 63) {
                pushSuffix[i--] = 0;
            }
            if (i >= 0) {
                pushSuffix[i]++;
            }
        } else {
            lastPushTime = now;
            for (int i = 0; i < pushSuffix.length; i++) {
                pushSuffix[i] = random.nextInt(64);
            }
        }
        char[] key = new char[20];
        for (int i = 7; i >= 0; i--) {
            key[i] = PUSH_CHARS.charAt((int) (now % 64));
            now /= 64;
        }
        for (int i = 0; i < pushSuffix.length; i++) {
            key[8 + i] = PUSH_CHARS.charAt(pushSuffix[i]);
        }
        return new String(key);
    }

    // Connection

    synchronized void queueOnDisconnect(String path, Object value) {
        onDisconnectWrites.put(path, value);
    }

    synchronized void setConnected(final boolean online) {
        if (connected == online) {
            return;
        }
        change(Collections.singletonList(".info/connected"), new Runnable() {
            @Override
            public void run() {
                connected = online;
            }
        });
        if (!online && !onDisconnectWrites.isEmpty()) {
            Map<String, Object> values = new LinkedHashMap<>();
            for (Map.Entry<String, Object> entry : onDisconnectWrites.entrySet()) {
                values.put(entry.getKey(), toTree(entry.getValue()));
            }
            onDisconnectWrites.clear();
            write(values);
        }
    }

    // Listeners and events

    synchronized void addValueListener(String path, int limit, final ValueEventListener listener, boolean once) {
        final DataSnapshot snapshot = snapshot(path, limit);
        final Registration registration = new Registration(path, limit, listener, null);
        if (!once) {
            registrations.add(registration);
        }
        post(new Runnable() {
            @Override
            public void run() {
                if (registration.active) {
                    listener.onDataChange(snapshot);
                }
            }
        });
    }

    synchronized void addChildListener(String path, int limit, ChildEventListener listener) {
        Registration registration = new Registration(path, limit, null, listener);
        registrations.add(registration);
        fire(registration, null, limited(read(path), limit));
    }

    synchronized void removeListener(String path, Object listener) {
        for (int i = registrations.size() - 1; i >= 0; i--) {
            Registration registration = registrations.get(i);
            if (registration.path.equals(path)
                    && (registration.valueListener == listener || registration.childListener == listener)) {
                registration.active = false;
                registrations.remove(i);
            }
        }
    }

    private void fire(final Registration registration, Object before, final Object after) {
        if (registration.valueListener != null) {
            if (!Objects.equals(before, after)) {
                final DataSnapshot snapshot = new DataSnapshot(keyOf(registration.path), after);
                post(new Runnable() {
                    @Override
                    public void run() {
                        if (registration.active) {
                            registration.valueListener.onDataChange(snapshot);
                        }
                    }
                });
            }
            return;
        }
        final ChildEventListener listener = registration.childListener;
        Map<String, Object> oldChildren = before instanceof Map ? (Map<String, Object>) before : new HashMap<String, Object>();
        Map<String, Object> newChildren = after instanceof Map ? (Map<String, Object>) after : new HashMap<String, Object>();
        for (String key : sortedKeys(oldChildren)) {
            if (!newChildren.containsKey(key)) {
                final DataSnapshot snapshot = new DataSnapshot(key, oldChildren.get(key));
                post(new Runnable() {
                    @Override
                    public void run() {
                        if (registration.active) {
                            listener.onChildRemoved(snapshot);
                        }
                    }
                });
            }
        }
        String previous = null;
        for (String key : sortedKeys(newChildren)) {
            final DataSnapshot snapshot = new DataSnapshot(key, newChildren.get(key));
            final String previousKey = previous;
            previous = key;
            if (!oldChildren.containsKey(key)) {
                post(new Runnable() {
                    @Override
                    public void run() {
                        if (registration.active) {
                            listener.onChildAdded(snapshot, previousKey);
                        }
                    }
                });
            } else if (!oldChildren.get(key).equals(newChildren.get(key))) {
                post(new Runnable() {
                    @Override
                    public void run() {
                        if (registration.active) {
                            listener.onChildChanged(snapshot, previousKey);
                        }
                    }
                });
            }
        }
    }

    static void post(Runnable runnable) {
        new Handler(Looper.getMainLooper()).post(runnable);
    }
}
