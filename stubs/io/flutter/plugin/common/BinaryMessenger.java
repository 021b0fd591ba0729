/*
 * Stand-in for the Flutter embedding, which no registry serves: carries method calls between Android and whoever plays the Dart side (DartExecutor.dartSide, set
 * by the host before the activity starts).
 */
package io.flutter.plugin.common;

public interface BinaryMessenger {
    /** Receives the calls Android makes to Dart. */
    interface DartSide {
        void onInvoke(String channel, MethodCall call);
    }

    void setMessageHandler(String channel, MethodChannel.MethodCallHandler handler);

    /** A call from Dart to the handler registered for the channel. */
    void send(String channel, MethodCall call, MethodChannel.Result result);

    /** A call from Android to Dart. */
    void sendToDart(String channel, MethodCall call);
}
