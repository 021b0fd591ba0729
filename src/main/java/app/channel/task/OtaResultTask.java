/*
 * Captures one install outcome when the task is built and sends it later, when invoke runs. The
 * payload goes out as a four-key map under the method name "onOtaInstallResult".
 */
package app.channel.task;

import androidx.annotation.NonNull;

import collections.MapBuilder;

import com.pelderio.pelderio_client.MainActivity;

import function.Action;

import io.flutter.plugin.common.MethodChannel;

import lang.Done;
import lang.KeyValue;

/**
 * Deferred OTA install result delivery. The captured status, status name, message,
 * and session id are sent over {@link MainActivity#activeBridgeChannel}, if one is
 * active, when this task runs.
 */
public final class OtaResultTask implements Action {

    public final int status;
    public final String statusName;
    public final String message;
    public final int sessionId;

    /**
     * The parameter order differs from the field order: sessionId is the second argument, so
     * callers pass (status, sessionId, statusName, message).
     */
    public OtaResultTask(int status, int sessionId, @NonNull String statusName, String message) {
        this.status = status;
        this.statusName = statusName;
        this.message = message;
        this.sessionId = sessionId;
    }

    @Override
    public final Object invoke() {
        // The channel is looked up when invoke runs, not at construction, so the result goes to
        // whichever channel is active at that moment. If none is active, the result is dropped.
        MethodChannel channel = MainActivity.activeBridgeChannel;
        if (channel != null) {
            // The keys are status, statusName, message and sessionId; the two int values are
            // autoboxed into the map.
            channel.invokeMethod(
                    "onOtaInstallResult",
                    MapBuilder.of(
                            new KeyValue[] {
                                    new KeyValue("status", status),
                                    new KeyValue("statusName", statusName),
                                    new KeyValue("message", message),
                                    new KeyValue("sessionId", sessionId)}));
        }
        // Returns Done.VALUE whether or not anything was sent.
        return Done.VALUE;
    }
}
