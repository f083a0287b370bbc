// Stand-in for Firebase realtime database: the database server can't be had on this host. One
// in-process tree of nested LinkedHashMaps shared by the process. A write copies the maps along its
// path (old snapshots never change) and child listeners get the differences on the main looper.
package com.google.firebase.database;

import android.os.Handler;
import android.os.Looper;

import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

public class FirebaseDatabase {
    private static final FirebaseDatabase INSTANCE = new FirebaseDatabase();
    private static long lastKey;

    private Object root;
    private final List<Registration> registrations = new ArrayList<>();

    private FirebaseDatabase() {
    }

    public static FirebaseDatabase getInstance() {
        return INSTANCE;
    }

    public DatabaseReference getReference() {
        return new DatabaseReference(new ArrayList<String>());
    }

    public DatabaseReference getReference(String path) {
        return getReference().child(path);
    }

    static synchronized String newKey() {
        // Unlike Firebase's 20-character push IDs, a key here is a dash and 19 digits of clock
        // microseconds, bumped past the last key when needed, so keys still sort by creation.
        lastKey = Math.max(lastKey + 1, System.currentTimeMillis() * 1000);
        return String.format(Locale.ROOT, "-%019d", lastKey);
    }

    synchronized void set(List<String> path, Object value) {
        Object oldRoot = root;
        root = with(oldRoot, path, 0, toTree(value));
        for (Registration r : registrations) r.diff(get(oldRoot, r.path), get(root, r.path));
    }

    synchronized void listen(List<String> path, ChildEventListener listener) {
        Registration r = new Registration(path, listener);
        registrations.add(r);
        r.diff(null, get(root, path));
    }

    synchronized void unlisten(List<String> path, ChildEventListener listener) {
        for (int i = registrations.size() - 1; i >= 0; i--) {
            Registration r = registrations.get(i);
            if (r.path.equals(path) && r.listener == listener) registrations.remove(i);
        }
    }

    private static Object get(Object node, List<String> path) {
        for (String key : path) {
            if (!(node instanceof Map)) return null;
            node = ((Map<?, ?>) node).get(key);
        }
        return node;
    }

    private static Object with(Object node, List<String> path, int i, Object value) {
        if (i == path.size()) return value;
        Map<String, Object> copy = new LinkedHashMap<>();
        if (node instanceof Map) copy.putAll(children(node));
        Object child = with(copy.get(path.get(i)), path, i + 1, value);
        if (child == null) copy.remove(path.get(i));
        else copy.put(path.get(i), child);
        return copy.isEmpty() ? null : copy;
    }

    @SuppressWarnings("unchecked")
    private static Map<String, Object> children(Object node) {
        return node instanceof Map ? (Map<String, Object>) node : Collections.<String, Object>emptyMap();
    }

    /** Leaves stay as they are; maps and beans (read through their getters) become nested maps. */
    private static Object toTree(Object value) {
        // Numbers keep their Java type here, while Firebase hands back integers as Long and
        // decimals as Double.
        if (value == null || value instanceof String || value instanceof Number || value instanceof Boolean) {
            return value;
        }
        Map<String, Object> map = new LinkedHashMap<>();
        if (value instanceof Map) {
            for (Map.Entry<?, ?> e : ((Map<?, ?>) value).entrySet()) {
                put(map, String.valueOf(e.getKey()), toTree(e.getValue()));
            }
        } else {
            // Only public getters are read, unlike Firebase, which also maps public fields and
            // skips members marked @Exclude.
            for (Method m : value.getClass().getMethods()) {
                String name = m.getName();
                int prefix = name.startsWith("get") ? 3 : name.startsWith("is") ? 2 : 0;
                if (prefix == 0 || name.length() == prefix || m.getParameterTypes().length != 0
                        || Modifier.isStatic(m.getModifiers()) || name.equals("getClass")) continue;
                try {
                    put(map, Character.toLowerCase(name.charAt(prefix)) + name.substring(prefix + 1),
                            toTree(m.invoke(value)));
                } catch (ReflectiveOperationException e) {
                    throw new IllegalArgumentException("can't read " + name, e);
                }
            }
        }
        return map.isEmpty() ? null : map;
    }

    private static void put(Map<String, Object> map, String key, Object value) {
        if (value != null) map.put(key, value);
    }

    private static final class Registration {
        final List<String> path;
        final ChildEventListener listener;
        final Handler handler = new Handler(Looper.getMainLooper());

        Registration(List<String> path, ChildEventListener listener) {
            this.path = path;
            this.listener = listener;
        }

        void diff(Object oldNode, Object newNode) {
            Map<String, Object> before = children(oldNode);
            Map<String, Object> after = children(newNode);
            String previous = null;
            // Children come in insertion order, not sorted by key as in Firebase, so
            // previousChildName follows that order, and onChildMoved is never sent.
            for (Map.Entry<String, Object> e : after.entrySet()) {
                Object old = before.get(e.getKey());
                if (old == null) post(0, e.getKey(), e.getValue(), previous);
                else if (!old.equals(e.getValue())) post(1, e.getKey(), e.getValue(), previous);
                previous = e.getKey();
            }
            for (Map.Entry<String, Object> e : before.entrySet()) {
                if (!after.containsKey(e.getKey())) post(2, e.getKey(), e.getValue(), null);
            }
        }

        private void post(final int kind, String key, Object value, final String previous) {
            final DataSnapshot snapshot = new DataSnapshot(key, value);
            handler.post(new Runnable() {
                @Override
                public void run() {
                    if (kind == 0) listener.onChildAdded(snapshot, previous);
                    else if (kind == 1) listener.onChildChanged(snapshot, previous);
                    else listener.onChildRemoved(snapshot);
                }
            });
        }
    }
}
