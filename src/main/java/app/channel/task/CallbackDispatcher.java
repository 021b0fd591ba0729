/*
 * Lets one object serve as any of many callback, listener and factory interfaces. The constructor
 * stores an integer kind and a target. Each interface method casts target to the type it needs and
 * forwards the call, so a target that does not match the method being called fails with
 * ClassCastException. Only attach, accept and combine branch on kind. onImageAvailable does real
 * work: it hands the newest frame to an ImageAcquirer or, when no frame can be acquired, fails or
 * retries that acquirer's pending capture request.
 */
package app.channel.task;

import android.net.Uri;
import android.os.SystemClock;
import android.view.View;

import androidx.annotation.NonNull;
import androidx.media3.common.FlagSet;
import androidx.media3.common.Player;
import androidx.media3.common.SimpleBasePlayer;
import androidx.media3.common.TrackGroup;
import androidx.media3.common.util.Consumer;
import androidx.media3.common.util.ListenerSet;
import androidx.media3.common.util.ParsableByteArray;
import androidx.media3.container.ReorderingBufferQueue;
import androidx.media3.datasource.ByteArrayDataSource;
import androidx.media3.exoplayer.trackselection.DefaultTrackSelector;
import androidx.media3.exoplayer.trackselection.ExoTrackSelection;
import androidx.media3.exoplayer.trackselection.RandomTrackSelection;
import androidx.media3.exoplayer.trackselection.TrackSelectionUtil;
import androidx.media3.extractor.BinarySearchSeeker;
import androidx.media3.extractor.FlacStreamMetadata;
import androidx.media3.extractor.mp4.FragmentedMp4Extractor;
import androidx.media3.extractor.text.CuesWithTiming;
import androidx.media3.extractor.text.SubtitleExtractor;

import async.FutureResult;

import audio.AudioSourceHandle;

import camera2.CaptureCallback;
import camera2.ImageAcquirer;
import camera2.PostCaptureState;
import camera2.PreCaptureState;

import cameracore.CameraRegistry;
import cameracore.CameraTask;
import cameracore.Fetcher;
import cameracore.ImageAvailableListener;
import cameracore.ImageSource;
import cameracore.KeyValueStore;
import cameracore.StillCaptureSubmitter;
import cameracore.StreamUpdater;

import com.pelderio.pelderio_client.MainActivity;

import core.FutureProvider;

import executors.ExecutorProvider;

import future.CompleterAttacher;
import future.FutureCompleter;

import imaging.CaptureException;
import imaging.Frame;

import io.flutter.plugin.common.MethodCall;
import io.flutter.plugin.common.MethodChannel;
import io.flutter.util.ViewUtils;

import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.function.Function;

import mapping.ValueMapper;

import media.TimeMapper;

import pipeline.CaptureTask;
import pipeline.PipelineTask;
import pipeline.TaskHolder;
import pipeline.TaskProcessor;

import processing.OutputSurface;
import processing.SettableFutureHolder;

import support.CollectionTransform;
import support.CuesReceiver;
import support.ElementMapper;
import support.ListHelpers;

import threading.ThreadChecks;

import transform.AsyncTransform;

import video.StreamUpdateCallback;
import video.VideoTask;

/**
 * Shared callback implementation for many listener and factory interfaces;
 * {@code kind} selects which type {@code target} has and what a call does with it.
 */
public final class CallbackDispatcher
        implements MethodChannel.MethodCallHandler,
        ImageAvailableListener,
        CompleterAttacher,
        ViewUtils.ViewVisitor,
        AsyncTransform,
        ListenerSet.IterationFinishedEvent,
        ByteArrayDataSource.UriResolver,
        DefaultTrackSelector.TrackInfo.Factory,
        TrackSelectionUtil.AdaptiveTrackSelectionFactory,
        BinarySearchSeeker.SeekTimestampConverter,
        ReorderingBufferQueue.OutputConsumer,
        Consumer,
        ValueMapper {

    /**
     * Read only by attach, accept and combine; all other methods ignore it.
     */
    public final int kind;
    public final Object target;

    public CallbackDispatcher(int kind, @NonNull Object target) {
        this.kind = kind;
        this.target = target;
    }

    /**
     * The first argument is dropped, and only the second is kept as the target.
     */
    public CallbackDispatcher(int kind, @NonNull Object arg1, @NonNull Object arg2) {
        this.kind = kind;
        this.target = arg2;
    }

    @Override
    public FutureResult apply(Object arg1) {
        // Ignores kind; the provider's return value must be a FutureResult, or the cast throws.
        return (FutureResult) ((FutureProvider) target).invoke(arg1);
    }

    /**
     * Each branch either stores the completer where later code will complete it, or starts work
     * that completes it. The branch then returns a descriptive label string. Kinds with no case of
     * their own fall to the still-capture default.
     */
    @Override
    public Object attach(@NonNull FutureCompleter completer) {
        switch (kind) {
            case 2: {
                // The completer is stored while the registry's lock is held, so code that
                // synchronizes on the same lock sees the new completer.
                synchronized (((CameraRegistry) target).lock) {
                    ((CameraRegistry) target).deinitCompleter = completer;
                    return "CameraRepository-deinit";
                }
            }
            case 3: {
                final Fetcher fetcher = (Fetcher) target;
                ExecutorProvider.defaultExecutor().execute(new PipelineTask(15, fetcher, completer));
                // The label adds the uptime in milliseconds to the fetcher's string; for example,
                // a fetcher printing "F" at uptime 5000 gives "F [fetch@5000]".
                return fetcher + " [fetch@" + SystemClock.uptimeMillis() + "]";
            }
            case 5: {
                ((SettableFutureHolder) target).completer = completer;
                return "SettableFuture hashCode: " + ((SettableFutureHolder) target).hashCode();
            }
            case 6: {
                ((OutputSurface) target).closeCompleter = completer;
                return "SurfaceOutputImpl close future complete";
            }
            case 9: {
                StreamUpdater updater = (StreamUpdater) target;
                // The completer's hash is stored as the stream-update option value, and the same
                // hash appears in the returned label. For example, hash 255 is stored as 255 and
                // gives the label "androidx.camera.video.VideoCapture.streamUpdate[0xff]".
                Integer hash = completer.hashCode();
                ((KeyValueStore) updater.sessionBuilder.options).values.put("androidx.camera.video.VideoCapture.streamUpdate", hash);
                // The same flag object is passed to both the callback and the cancellation
                // listener, so the two share one cancellation state.
                AtomicBoolean cancelled = new AtomicBoolean(false);
                StreamUpdateCallback callback = new StreamUpdateCallback(cancelled, completer, updater);
                completer.addCancellationListener(new CameraTask(cancelled, updater, callback, 8), ExecutorProvider.directExecutor());
                // The callback is registered only after the cancellation listener is attached.
                updater.sessionBuilder.addCallback(callback);
                return String.format("%s[0x%x]", "androidx.camera.video.VideoCapture.streamUpdate", hash);
            }
            case 10: {
                AudioSourceHandle audioSource = (AudioSourceHandle) target;
                // Release runs on the audio source's own executor, which is given the completer.
                audioSource.executor.execute(new VideoTask(4, audioSource, completer));
                return "AudioSource-release";
            }
            case 27: {
                PreCaptureState state = (PreCaptureState) target;
                // The completer is handed to the controller before the triggered flag is set.
                state.session.controller.setCompleter(completer);
                state.flags.triggered = true;
                return "AePreCapture";
            }
            case 28: {
                ((PostCaptureState) target).session.trigger.fire();
                // The trigger fires first, and then the future completes with null before attach
                // returns.
                completer.set(null);
                return "invokePostCaptureFuture";
            }
            default: {
                ((StillCaptureSubmitter) target).submit(new CaptureCallback(0, completer));
                return "submitStillCapture";
            }
        }
    }

    @Override
    public void onImageAvailable(ImageSource imageSource) {
        ImageAcquirer acquirer = (ImageAcquirer) target;
        // Set only on the exception path; the null-frame path uses its own local retry flag.
        boolean retried = false;
        try {
            Frame frame = imageSource.acquireLatestImage();
            // A frame that arrives is handed to the acquirer, and nothing else happens.
            if (frame != null) {
                acquirer.onImage(frame);
                return;
            }
            // With no pending request, a missing frame is simply ignored.
            TaskHolder holder = (TaskHolder) acquirer.pending;
            if (holder != null) {
                int id = holder.id;
                CaptureException failure = new CaptureException("Failed to acquire latest image", null, 2);
                ThreadChecks.checkMainThread();
                // Pending is read a second time, and its id is compared with the one captured
                // above.
                TaskHolder current = (TaskHolder) acquirer.pending;
                // Only fail the request if it is still the pending one.
                if (current != null && current.id == id) {
                    TaskProcessor processor = current.processor;
                    CaptureTask task = processor.task;
                    ThreadChecks.checkMainThread();
                    // An aborted processor is left alone: nothing is failed and nothing is
                    // retried.
                    if (!processor.aborted) {
                        ThreadChecks.checkMainThread();
                        int remaining = task.remainingRetries;
                        boolean retry;
                        // Each miss uses up one retry. For example, with remainingRetries 2 the
                        // count drops to 1 and the task is queued again. With 0 the count stays at
                        // 0, and the failure is sent to the task's executor instead.
                        if (remaining > 0) {
                            task.remainingRetries = remaining - 1;
                            retry = true;
                        } else {
                            retry = false;
                        }
                        if (!retry) {
                            ThreadChecks.checkMainThread();
                            task.executor.execute(new PipelineTask(7, task, failure));
                        }
                        // The processor finishes and its failure listener runs on both outcomes;
                        // on a retry this happens before the task is re-enqueued.
                        processor.finish();
                        processor.failureListener.onFailure(failure);
                        if (retry) {
                            processor.retryQueue.enqueue(task);
                            return;
                        }
                    }
                }
            }
        } catch (IllegalStateException e) {
            // Same handling as the null-frame path, except that the failure's cause is the
            // IllegalStateException thrown anywhere in the try block.
            TaskHolder holder = (TaskHolder) acquirer.pending;
            if (holder != null) {
                int id = holder.id;
                CaptureException failure = new CaptureException("Failed to acquire latest image", e, 2);
                ThreadChecks.checkMainThread();
                TaskHolder current = (TaskHolder) acquirer.pending;
                if (current != null && current.id == id) {
                    TaskProcessor processor = current.processor;
                    CaptureTask task = processor.task;
                    ThreadChecks.checkMainThread();
                    if (!processor.aborted) {
                        ThreadChecks.checkMainThread();
                        int remaining = task.remainingRetries;
                        if (remaining > 0) {
                            task.remainingRetries = remaining - 1;
                            retried = true;
                        }
                        if (!retried) {
                            ThreadChecks.checkMainThread();
                            task.executor.execute(new PipelineTask(7, task, failure));
                        }
                        processor.finish();
                        processor.failureListener.onFailure(failure);
                        if (retried) {
                            processor.retryQueue.enqueue(task);
                        }
                    }
                }
            }
        }
    }

    @Override
    public void accept(Object input) {
        switch (kind) {

            case 17: {
                SubtitleExtractor.outputCues((SubtitleExtractor) target, (CuesWithTiming) input);
                return;
            }
            default: {
                ((CuesReceiver) target).receive((CuesWithTiming) input);
                return;
            }
        }
    }

    @Override
    public Object map(Object input) {
        // The input must be a Long; a null input throws NullPointerException on unboxing.
        return ((TimeMapper) target).convert((Long) input);
    }

    /**
     * Kinds 23 and 24 both apply the target to successfulInputs and ignore stack. Any other kind
     * maps each element of the list through an ElementMapper built from the target and stack.
     */
    public Object combine(Object stack, Object successfulInputs) {
        switch (kind) {
            case 23:
            case 24:
                return ((Function) target).apply(successfulInputs);
            default: {
                CollectionTransform transform = (CollectionTransform) target;
                // In this branch successfulInputs must be a List, or the cast throws.
                return ListHelpers.transform((List) successfulInputs, new ElementMapper(transform, stack));
            }
        }
    }

    @Override
    public void consume(long presentationTimeUs, ParsableByteArray out) {
        FragmentedMp4Extractor.outputCaptionSample((FragmentedMp4Extractor) target, presentationTimeUs, out);
    }

    @Override
    public List create(int rendererIndex, TrackGroup group, int[] formatSupport) {
        return DefaultTrackSelector.supportedTracks((DefaultTrackSelector.Parameters) target, rendererIndex, group, formatSupport);
    }

    @Override
    public ExoTrackSelection createAdaptiveTrackSelection(ExoTrackSelection.Definition definition) {
        return RandomTrackSelection.Factory.createSelection((RandomTrackSelection.Factory) target, definition);
    }

    @Override
    public void invoke(Object listener, FlagSet flags) {
        SimpleBasePlayer.notifyEvents((SimpleBasePlayer) target, (Player.Listener) listener, flags);
    }

    @Override
    public void onMethodCall(@NonNull MethodCall call, @NonNull MethodChannel.Result result) {
        // Passes the activity as the first argument, so a static method can serve as this
        // channel's handler.
        MainActivity.handleMethodCall((MainActivity) target, call, result);
    }

    @Override
    public byte[] resolve(Uri uri) {
        // Here the target is the backing byte array, passed before the uri.
        return ByteArrayDataSource.dataFor((byte[]) target, uri);
    }

    @Override
    public boolean run(View v) {
        // Here the target is an array of classes, passed before the visited view.
        return ViewUtils.isInstanceOfAny((Class[]) target, v);
    }

    @Override
    public long timeUsToTargetTime(long timeUs) {
        // The target time is a FLAC sample number, converted from microseconds by the stream
        // metadata.
        return ((FlacStreamMetadata) target).getSampleNumber(timeUs);
    }
}
