/*
 * Thread checks: checkMainThread throws IllegalStateException off the main thread.
 */
package threading;

import android.os.Looper;

public final class ThreadChecks {
    private ThreadChecks() {}

    public static void checkMainThread() {
        if (Looper.myLooper() != Looper.getMainLooper()) {
            throw new IllegalStateException("Not in application's main thread");
        }
    }
}
