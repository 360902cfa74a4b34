/*
 * Thin wrapper over one private SharedPreferences file named haysh_n, opened by init. Reads return
 * the default and writes are dropped on any exception, including a call made before init while sp
 * is null. Writes use apply(), so they are asynchronous.
 */
package com.obvirel.haysh.n;

import android.content.Context;
import android.content.SharedPreferences;

/** Key-value store backed by SharedPreferences; every call swallows errors and falls back to the default. */
public class Store {
    static SharedPreferences sp;

    static void init(Context c) {
        // Later calls keep the first instance, whatever context they pass.
        if (sp == null) sp = c.getApplicationContext().getSharedPreferences("haysh_n", Context.MODE_PRIVATE);
    }

    static String get(String k, String def) {
        try {
            // Null as the inner default tells absence apart from a stored value; a key stored with
            // another type throws ClassCastException, which also yields def.
            String v = sp.getString(k, null);
            return v != null ? v : def;
        } catch (Exception e) { return def; }
    }

    static void put(String k, String v) {
        try { sp.edit().putString(k, v).apply(); } catch (Exception ignored) { }
    }

    static void del(String k) {
        try { sp.edit().remove(k).apply(); } catch (Exception ignored) { }
    }

    static long getL(String k, long def) {
        try { return sp.getLong(k, def); } catch (Exception e) { return def; }
    }

    static void putL(String k, long v) {
        try { sp.edit().putLong(k, v).apply(); } catch (Exception ignored) { }
    }

    static boolean getB(String k, boolean def) {
        try { return sp.getBoolean(k, def); } catch (Exception e) { return def; }
    }

    static void putB(String k, boolean v) {
        try { sp.edit().putBoolean(k, v).apply(); } catch (Exception ignored) { }
    }
}
