/*
 * Runs once per start, before the first screen: the cached tables carry a version in their
 * Store key (cats3n, ph2n, pr2n), so the copies that older builds saved under the earlier keys
 * are never read again and are removed here. Nothing else changed shape.
 */
package com.obvirel.haysh.n;

import android.content.Context;

public class Migrate {
    static final String[] OLD = {"cats1n", "cats2n", "ph1n", "pr1n"};

    static void run(Context c) {
        for (String k : OLD) if (Store.get(k, null) != null) Store.del(k);
    }
}
