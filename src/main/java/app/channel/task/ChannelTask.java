/*
 * Holds a channel Result and its argument map so they can be delivered later. When invoke runs, it
 * forwards the pair to one of MainActivity's static deliver methods, chosen by kind, and returns
 * that method's return value unchanged.
 */
package app.channel.task;

import androidx.annotation.NonNull;

import com.pelderio.pelderio_client.MainActivity;

import function.Action;

import io.flutter.plugin.common.MethodChannel;

import java.util.Map;

/**
 * Deferred task that hands a channel result and its arguments to one of
 * {@link MainActivity}'s static deliver methods:
 * <ul>
 *   <li>{@link #VERIFY_RESULT} calls {@link MainActivity#deliverVerifyResult}</li>
 *   <li>any other kind calls {@link MainActivity#deliverInstallResult}</li>
 * </ul>
 */
public final class ChannelTask implements Action {
    public static final int VERIFY_RESULT = 0;

    public final MethodChannel.Result result;
    public final Map<String, Object> arguments;
    public final int kind;

    public ChannelTask(@NonNull MethodChannel.Result result, Map<String, Object> arguments, int kind) {
        this.kind = kind;
        this.result = result;
        this.arguments = arguments;
    }

    @Override
    public final Object invoke() {
        // Only kind 0 picks the verify path. Every other value, negatives included, goes to the
        // install path; for example, kind 1 or kind 7 calls deliverInstallResult.
        switch (kind) {
            case VERIFY_RESULT:
                return MainActivity.deliverVerifyResult(result, arguments);
            default:
                return MainActivity.deliverInstallResult(result, arguments);
        }
    }
}
