/*
 * Keeps a query history as a JSON object whose "history" array holds entries newest first, capped
 * at 100, and reads and writes it as a whole file at `path`. One instance can be shared through
 * setInstance/getInstance. Before other methods are used, `object` must be set by load or
 * loadNull; each method catches its own errors and only prints them.
 */
package com.melrobex.postgresqlviewer;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Paths;

import org.json.JSONArray;
import org.json.JSONObject;

public class History {
    static History history;
    JSONObject object;
    String path;

    public static void setInstance(History history) {
        History.history = history;
    }

    public static History getInstance() {
        return history;
    }

    /**
     * Gives an in-memory instance with an empty path and an empty array, for when no shared
     * history is set.
     */
    public static History getNullInstance() {
        History history = new History("");
        history.loadNull();
        return history;
    }

    History(String path) {
        this.path = path;
    }

    int size() {
        // Any error, including a missing key or an unset object, yields 0.
        int size = 0;

        try {
            JSONArray array = object.getJSONArray("history");
            size = array.length();
        } catch (Exception exception) {
            exception.printStackTrace();
        }

        return size;
    }

    JSONObject getObject() {
        return object;
    }

    JSONArray getArray() {
        JSONArray array = null;

        try {
            array = object.getJSONArray("history");
        } catch (Exception exception) {
            exception.printStackTrace();
        }

        return array;
    }

    void putArray(JSONArray array) {
        try {
            object.put("history", array);
        } catch (Exception exception) {
            exception.printStackTrace();
        }
    }

    /**
     * Builds a new array with the entry at index 0 followed by the older entries, stopping at 100
     * entries. With 100 stored, the oldest one is dropped.
     */
    void put(JSONObject entry) {
        try {
            JSONArray old_array = object.getJSONArray("history");
            JSONArray new_array = new JSONArray();

            new_array.put(entry);
            for (int i = 0; i < old_array.length(); ++i) {
                new_array.put(old_array.get(i));
                if (new_array.length() == 100)
                    break;
            }
            object.put("history", new_array);
        } catch (Exception exception) {
            exception.printStackTrace();
        }
    }

    void loadNull() {
        try {
            object = new JSONObject();

            JSONArray array = new JSONArray();
            object.put("history", array);
        } catch (Exception exception) {
            exception.printStackTrace();
        }
    }

    /**
     * A missing file, an unreadable file, or one too large to read (OutOfMemoryError) all result
     * in an empty history.
     */
    void load() {
        try {
            File file = new File(path);

            if (file.exists()) {
                object = new JSONObject(
                    new String(Files.readAllBytes(file.toPath()))
                );
            } else {
                object = new JSONObject();

                JSONArray array = new JSONArray();
                object.put("history", array);
            }
        } catch (Exception | OutOfMemoryError exception) {
            exception.printStackTrace();

            // Fall back to an empty history
            try {
                object = new JSONObject();

                JSONArray array = new JSONArray();
                object.put("history", array);
            } catch (Exception exception2) {
                exception2.printStackTrace();
            }
        }
    }

    void save() {
        try {
            // Overwrites the whole file using the platform default charset, the same one load uses
            // when it decodes the bytes.
            Files.write(Paths.get(path), object.toString().getBytes());
        } catch (Exception | OutOfMemoryError exception) {
            exception.printStackTrace();
        }
    }
}
