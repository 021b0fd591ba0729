/*
 * Stand-in for the Flutter embedding, which no registry serves: keeps one handler per channel name, delivers calls from the Dart side to it, and passes
 * calls to Dart on to dartSide.
 */
package io.flutter.embedding.engine.dart;

import io.flutter.plugin.common.BinaryMessenger;
import io.flutter.plugin.common.MethodCall;
import io.flutter.plugin.common.MethodChannel;

import java.util.HashMap;
import java.util.Map;

public class DartExecutor implements BinaryMessenger {
    /** Whoever plays the Dart side; calls to Dart are dropped while it is null. */
    public static volatile DartSide dartSide;

    private final Map<String, MethodChannel.MethodCallHandler> handlers = new HashMap<>();

    @Override
    public void setMessageHandler(String channel, MethodChannel.MethodCallHandler handler) {
        if (handler == null) {
            handlers.remove(channel);
        } else {
            handlers.put(channel, handler);
        }
    }

    @Override
    public void send(String channel, MethodCall call, MethodChannel.Result result) {
        MethodChannel.MethodCallHandler handler = handlers.get(channel);
        if (handler == null) {
            result.notImplemented();
        } else {
            handler.onMethodCall(call, result);
        }
    }

    @Override
    public void sendToDart(String channel, MethodCall call) {
        DartSide side = dartSide;
        if (side != null) {
            side.onInvoke(channel, call);
        }
    }
}
