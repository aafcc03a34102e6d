package org.valnoria.bom.util;

import android.os.AsyncTask;

/**
 * Runs AsyncTasks on the shared thread pool, so a page loader does not wait behind another
 * page's task.
 */
public final class AsyncUtil {

    private AsyncUtil() {
    }

    @SafeVarargs
    public static <P> void executeAsync(AsyncTask<P, ?, ?> task, P... params) {
        task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, params);
    }
}
