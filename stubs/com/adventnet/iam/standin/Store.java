/*
 * Stand-in for the identity service's database (host program code, not rebuilt here): one JSON
 * file, named by the system property iam.store, holding the lists users, orgs, invitations,
 * digests, appAccounts, roles and partners. Every read loads the file again and every change writes it
 * back, so a mail call in one process and the servlet in another see the same data. Without
 * the property the data lives in memory only.
 */
package com.adventnet.iam.standin;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.List;
import java.util.function.Consumer;
import java.util.function.Predicate;

import org.json.JSONArray;
import org.json.JSONObject;

public final class Store {

    private static JSONObject memory = new JSONObject();

    private Store() {
    }

    private static Path file() {
        String name = System.getProperty("iam.store");
        return name != null ? Paths.get(name) : null;
    }

    private static synchronized JSONObject load() {
        Path file = file();
        try {
            return file == null ? memory : file.toFile().exists() ? new JSONObject(new String(Files.readAllBytes(file), StandardCharsets.UTF_8)) : new JSONObject();
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    /** The records of the list that match, as they are in the store now. */
    public static List<JSONObject> all(String list, Predicate<JSONObject> match) {
        List<JSONObject> found = new ArrayList<>();
        JSONArray records = load().optJSONArray(list);
        for (int i = 0; records != null && i < records.length(); i++) {
            if (match.test(records.getJSONObject(i))) {
                found.add(records.getJSONObject(i));
            }
        }
        return found;
    }

    /** The first record of the list that matches, or null. */
    public static JSONObject find(String list, Predicate<JSONObject> match) {
        List<JSONObject> found = all(list, match);
        return found.isEmpty() ? null : found.get(0);
    }

    /** Changes every matching record of the list (a null change removes it), writes the store back and tells how many matched. */
    public static synchronized int change(String list, Predicate<JSONObject> match, Consumer<JSONObject> change) {
        JSONObject data = load();
        JSONArray records = data.optJSONArray(list);
        int matched = 0;
        for (int i = records != null ? records.length() - 1 : -1; i >= 0; i--) {
            JSONObject record = records.getJSONObject(i);
            if (match.test(record)) {
                matched++;
                if (change != null) {
                    change.accept(record);
                } else {
                    records.remove(i);
                }
            }
        }
        save(data);
        return matched;
    }

    /** Adds a record to the list and writes the store back. */
    public static synchronized void add(String list, JSONObject record) {
        save(load().append(list, record));
    }

    private static void save(JSONObject data) {
        Path file = file();
        if (file == null) {
            memory = data;
            return;
        }
        try {
            Path temp = Files.createTempFile(file.toAbsolutePath().getParent(), ".store", ".tmp");
            Files.write(temp, data.toString(1).getBytes(StandardCharsets.UTF_8));
            Files.move(temp, file, StandardCopyOption.REPLACE_EXISTING, StandardCopyOption.ATOMIC_MOVE);
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }
}
