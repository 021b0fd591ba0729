/*
 * Plays the Dart end of the bridge for tests. The static initializer points DartExecutor.dartSide
 * at the shared received list, so every call Android sends to Dart is logged there until a test
 * clears it. Each instance is the result for one call sent into the activity's bridge channel, and
 * call keeps driving the main looper until that result fires.
 */
package com.pelderio.pelderio_client;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import io.flutter.embedding.engine.dart.DartExecutor;
import io.flutter.plugin.common.MethodCall;
import io.flutter.plugin.common.MethodChannel;

import java.util.ArrayList;
import java.util.List;

/** Plays the Dart side in tests: records calls made to Dart and sends calls over the bridge. */
final class Dart implements MethodChannel.Result {
    static final List<MethodCall> received = new ArrayList<>();
    /**
     * Set only by success and shared by all instances, so it tells whether the latest successful
     * reply ran on the main thread; error replies leave it unchanged.
     */
    static boolean lastReplyOnMain;

    static {
        DartExecutor.dartSide = (channel, call) -> received.add(call);
    }

    Object value;
    String error;
    boolean done;

    /** The last call Dart received under this method name, or null. */
    static MethodCall last(String method) {
        MethodCall found = null;
        // Later matches overwrite earlier ones, so with two onWidgetCommand calls logged the
        // second is returned.
        for (MethodCall call : received) {
            if (call.method.equals(method)) found = call;
        }
        return found;
    }

    static Object call(MainActivity activity, String method, Object arguments) {
        Dart reply = new Dart();
        activity.getFlutterEngine().getDartExecutor()
                .send(MainActivity.BRIDGE_CHANNEL, new MethodCall(method, arguments), reply);
        // Up to 500 rounds of looper idling and 10 ms sleeps, about five seconds, before giving
        // up.
        for (int i = 0; i < 500 && !reply.done; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            if (!reply.done) {
                try {
                    Thread.sleep(10);
                } catch (InterruptedException e) {
                    throw new AssertionError(e);
                }
            }
        }
        if (!reply.done) throw new AssertionError("no reply to " + method);
        // Errors become strings such as error:notImplemented so tests can compare them with
        // assertEquals.
        return reply.error != null ? "error:" + reply.error : reply.value;
    }

    @Override
    public void success(Object result) {
        lastReplyOnMain = Looper.getMainLooper().isCurrentThread();
        value = result;
        done = true;
    }

    @Override
    public void error(String code, String message, Object details) {
        error = code + ":" + message;
        done = true;
    }

    @Override
    public void notImplemented() {
        error = "notImplemented";
        done = true;
    }
}
