/*
 * The camera registry's state guarded by its lock: the completer that finishes deinitialisation.
 */
package cameracore;

import future.FutureCompleter;

public final class CameraRegistry {
    public final Object lock = new Object();
    public FutureCompleter deinitCompleter;
}
