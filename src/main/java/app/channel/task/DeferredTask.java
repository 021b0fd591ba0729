/*
 * Runs one deferred action, chosen by kind, and reads payload as that action needs. The actions
 * are: forwarding an audio-route change over the active bridge channel, building a share-provider
 * authority string, wrapping a dispatcher in a BackPressHandler, or reading one entry from a
 * holder's result. The first returns Done.VALUE, and each of the others returns what it builds or
 * reads.
 */
package app.channel.task;

import android.app.Activity;
import android.content.Context;

import androidx.annotation.NonNull;

import app.channel.request.ResultHolder;

import backpress.BackPressDispatcher;
import backpress.BackPressHandler;

import cameracore.IndexedSource;
import cameracore.StringUtil;

import com.pelderio.pelderio_client.MainActivity;

import function.Action;

import io.flutter.plugin.common.MethodChannel;

import java.util.Map;

import lang.Done;

import pipeline.ContextSource;

/**
 * Deferred task whose {@code kind} selects what {@link #invoke()} does with its
 * payload.
 */
public final class DeferredTask implements Action {
    public static final int AUDIO_ROUTE_CHANGED = 0;
    public static final int SHARE_PROVIDER_AUTHORITY = 1;
    public static final int BACK_DISPATCH = 2;

    public final int kind;      // selects how {@link #invoke()} decodes {@link #payload}
    public final Object payload;

    public DeferredTask(int kind, @NonNull Object payload) {
        this.kind = kind;
        this.payload = payload;
    }

    @Override
    public final Object invoke() {
        switch (kind) {
            case AUDIO_ROUTE_CHANGED: {
                MethodChannel channel = MainActivity.activeBridgeChannel;
                // The channel is read when the task runs. If none is active, the event is dropped,
                // but Done.VALUE is still returned.
                if (channel != null) {
                    channel.invokeMethod("onAudioOutputRouteChanged", (Map<?, ?>) payload);
                }
                return Done.VALUE;
            }
            case SHARE_PROVIDER_AUTHORITY: {
                ContextSource source = (ContextSource) payload;
                // Worked example: package name "a.b" gives the authority
                // "a.b.flutter.share_provider".
                Context activity = (Activity) source.activity;
                // Prefer the activity's package name, falling back to the stored context.
                return StringUtil.concat((activity == null ? (Context) source.context : activity).getPackageName(),
                        ".flutter.share_provider");
            }
            case BACK_DISPATCH:
                return new BackPressHandler((BackPressDispatcher) payload);
            default:
                // Any kind other than 0 to 2 lands here. The payload must be a ResultHolder whose
                // result is an IndexedSource, or a cast throws.
                return ((IndexedSource) ((ResultHolder) payload).result).get(34);
        }
    }
}
