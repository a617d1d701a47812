/*
 * Reads the whole JSON file on each request, orders and trims a node's children, and posts the
 * answer to the main thread.
 */
package com.google.firebase.database;

import android.os.Handler;
import android.os.Looper;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

/**
 * Part of the database stand-in (see FirebaseDatabase): reads a node of the JSON file, orders its
 * children by key or by one child as the server does (missing, booleans, numbers, then strings;
 * ties by key) and keeps the first ones.
 */
public class Query {

    final List<String> path;
    private final String orderBy;
    private final int limit;

    Query(List<String> path, String orderBy, int limit) {
        this.path = path;
        this.orderBy = orderBy;
        this.limit = limit;
    }

    public Query orderByChild(String child) {
        return new Query(path, child, limit);
    }

    public Query limitToFirst(int limit) {
        return new Query(path, orderBy, limit);
    }

    /**
     * Answers once, on the main thread, as the client does.
     */
    public void addListenerForSingleValueEvent(final ValueEventListener listener) {
        Handler main = new Handler(Looper.getMainLooper());
        try {
            // The file is read on the calling thread before posting, unlike Firebase, which reads
            // off the caller's thread.
            final DataSnapshot snapshot = read();
            main.post(() -> listener.onDataChange(snapshot));
        } catch (IOException | JSONException | RuntimeException e) {
            final DatabaseError error = new DatabaseError(String.valueOf(e.getMessage()));
            main.post(() -> listener.onCancelled(error));
        }
    }

    private DataSnapshot read() throws IOException, JSONException {
        String file = System.getProperty(FirebaseDatabase.FILE_PROPERTY);
        if (file == null) {
            throw new IOException("no database: set " + FirebaseDatabase.FILE_PROPERTY);
        }
        Object node = new JSONObject(new String(Files.readAllBytes(Paths.get(file)), StandardCharsets.UTF_8));
        String key = null;
        for (String part : path) {
            node = node instanceof JSONObject ? ((JSONObject) node).opt(part) : null;
            key = part;
        }
        if (!(node instanceof JSONObject)) {
            return new DataSnapshot(key, node, new ArrayList<DataSnapshot>());
        }
        JSONObject object = (JSONObject) node;
        List<DataSnapshot> children = new ArrayList<>();
        for (Iterator<String> keys = object.keys(); keys.hasNext(); ) {
            String childKey = keys.next();
            children.add(new DataSnapshot(childKey, object.get(childKey), null));
        }
        children.sort((a, b) -> {
            int byChild = orderBy == null ? 0 : compareValues(a.child(orderBy), b.child(orderBy));
            // Ties compare keys as strings, unlike Firebase, which puts integer-like keys first in
            // numeric order.
            return byChild != 0 ? byChild : a.getKey().compareTo(b.getKey());
        });
        return new DataSnapshot(key, object, children.subList(0, Math.min(limit, children.size())));
    }

    private static int rank(Object value) {
        if (value == null) return 0;
        if (value instanceof Boolean) return 1;
        if (value instanceof Number) return 2;
        if (value instanceof String) return 3;
        return 4;
    }

    private static int compareValues(Object a, Object b) {
        int byRank = Integer.compare(rank(a), rank(b));
        if (byRank != 0 || a == null) return byRank;
        if (a instanceof Boolean) return Boolean.compare((Boolean) a, (Boolean) b);
        if (a instanceof Number) return Double.compare(((Number) a).doubleValue(), ((Number) b).doubleValue());
        if (a instanceof String) return ((String) a).compareTo((String) b);
        return 0;
    }
}
