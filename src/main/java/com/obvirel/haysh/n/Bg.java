/*
 * Runs a Work on a shared four-thread pool and hands its result, or the Exception it threw, to the
 * main thread through a Handler. Passing null for Ok or Fail drops that outcome. The helpers at
 * the end post plain or delayed runnables to the main looper.
 */
package com.obvirel.haysh.n;

import android.os.Handler;
import android.os.Looper;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class Bg {
    public interface Work<T> { T run() throws Exception; }
    public interface Ok<T> { void ok(T result); }
    public interface Fail { void err(Exception e); }

    /**
     * At most four jobs run at once; further jobs wait in the executor's queue.
     */
    static final ExecutorService EX = Executors.newFixedThreadPool(4);
    static final Handler UI = new Handler(Looper.getMainLooper());

    static <T> void run(final Work<T> w, final Ok<T> ok, final Fail fail) {
        EX.execute(new Runnable() {
            public void run() {
                try {
                    final T r = w.run();
                    // Throwables from callbacks are caught and printed so a bad handler cannot
                    // crash the main looper.
                    UI.post(new Runnable() { public void run() { try { if (ok != null) ok.ok(r); } catch (Throwable t) { t.printStackTrace(); } } });
                } catch (final Exception e) {
                    UI.post(new Runnable() { public void run() { try { if (fail != null) fail.err(e); } catch (Throwable t) { t.printStackTrace(); } } });
                }
            }
        });
    }

    static void ui(Runnable r) { UI.post(r); }
    /**
     * The delay is in milliseconds, and r runs on the main thread.
     */
    static void later(Runnable r, long ms) { UI.postDelayed(r, ms); }
}
