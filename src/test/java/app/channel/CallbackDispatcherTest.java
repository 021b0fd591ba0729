/*
 * Tests drive CallbackDispatcher through each of its interface methods, where the int given to the
 * constructor selects the behaviour and the second argument is the target it acts on. The attach
 * test checks the label returned for each kind and whether the completer is stored on the target
 * or completed at once. The image test walks one pending capture request through frame delivery,
 * retry, failure and abort. The remaining tests confirm that the media and collection callbacks
 * forward to their target and return its answer unchanged.
 */
package app.channel;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.net.Uri;
import android.os.Looper;
import android.os.SystemClock;
import android.view.View;
import android.widget.TextView;

import androidx.media3.common.FlagSet;
import androidx.media3.common.SimpleBasePlayer;
import androidx.media3.common.TrackGroup;
import androidx.media3.common.util.ParsableByteArray;
import androidx.media3.datasource.ByteArrayDataSource;
import androidx.media3.exoplayer.trackselection.DefaultTrackSelector;
import androidx.media3.exoplayer.trackselection.ExoTrackSelection;
import androidx.media3.exoplayer.trackselection.RandomTrackSelection;
import androidx.media3.extractor.FlacStreamMetadata;
import androidx.media3.extractor.mp4.FragmentedMp4Extractor;
import androidx.media3.extractor.text.CuesWithTiming;
import androidx.media3.extractor.text.SubtitleExtractor;

import app.channel.task.CallbackDispatcher;

import async.FutureResult;

import audio.AudioSourceHandle;

import camera2.CaptureSession;
import camera2.ImageAcquirer;
import camera2.PostCaptureState;
import camera2.PreCaptureState;

import cameracore.CameraRegistry;
import cameracore.Fetcher;
import cameracore.ImageSource;
import cameracore.KeyValueStore;
import cameracore.StillCaptureSubmitter;
import cameracore.StreamUpdater;

import core.FutureProvider;

import future.FutureCompleter;

import imaging.Frame;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Random;

import media.TimeMapper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import pipeline.CaptureTask;
import pipeline.TaskHolder;
import pipeline.TaskProcessor;

import processing.OutputSurface;
import processing.SettableFutureHolder;

import support.CollectionTransform;
import support.CuesReceiver;

/** CallbackDispatcher's interfaces. */
@RunWith(RobolectricTestRunner.class)
public class CallbackDispatcherTest {
    @Test
    public void attachStoresOrCompletesTheCompleterAndLabelsEachKind() throws Exception {
        FutureCompleter c = new FutureCompleter();
        CameraRegistry registry = new CameraRegistry();
        // Kind 2 only stores the completer on the registry and returns a fixed label, so c is
        // still incomplete when it is reused below.
        assertEquals("CameraRepository-deinit", new CallbackDispatcher(2, registry).attach(c));
        assertSame(c, registry.deinitCompleter);

        Fetcher fetcher = new Fetcher(() -> "state");
        // The expected label is built before attach runs, so the test relies on the uptime clock
        // not moving in between, which holds under Robolectric's controlled clock as long as
        // nothing advances it.
        assertEquals(fetcher + " [fetch@" + SystemClock.uptimeMillis() + "]", new CallbackDispatcher(3, fetcher).attach(c));
        // Kind 3 completes c with the fetcher's value before attach returns, so get() does not
        // block.
        assertEquals("state", c.future.get());

        SettableFutureHolder holder = new SettableFutureHolder();
        assertEquals("SettableFuture hashCode: " + holder.hashCode(), new CallbackDispatcher(5, holder).attach(c));
        OutputSurface surface = new OutputSurface();
        assertEquals("SurfaceOutputImpl close future complete", new CallbackDispatcher(6, surface).attach(c));
        // Kinds 5 and 6 receive the same, already completed c and are only expected to keep a
        // reference to it.
        assertSame(c, holder.completer);
        assertSame(c, surface.closeCompleter);

        FutureCompleter stream = new FutureCompleter();
        StreamUpdater updater = new StreamUpdater();
        // The label embeds the completer's hash code in hex, so a hash of 255 would read "[0xff]".
        assertEquals(String.format("androidx.camera.video.VideoCapture.streamUpdate[0x%x]", stream.hashCode()),
                new CallbackDispatcher(9, updater).attach(stream));
        // The same hash code is also written into the session builder's options under the label's
        // key.
        assertEquals(stream.hashCode(), ((KeyValueStore) updater.sessionBuilder.options).values.get("androidx.camera.video.VideoCapture.streamUpdate"));
        assertEquals(1, updater.sessionBuilder.callbacks.size());
        // Cancelling the stream future must undo the registration, leaving no callback on the
        // session builder.
        stream.future.cancel(false);
        assertTrue(updater.sessionBuilder.callbacks.isEmpty());

        FutureCompleter release = new FutureCompleter();
        // Runnable::run makes the audio source's executor run the release task inline, so the
        // release future is already done when attach returns.
        assertEquals("AudioSource-release", new CallbackDispatcher(10, new AudioSourceHandle(Runnable::run)).attach(release));
        assertTrue(release.future.isDone());

        PreCaptureState pre = new PreCaptureState(new CaptureSession());
        // Kind 27 both hands the completer to the session's controller and sets the triggered
        // flag.
        assertEquals("AePreCapture", new CallbackDispatcher(27, pre).attach(c));
        assertSame(c, pre.session.controller.completer);
        assertTrue(pre.flags.triggered);

        FutureCompleter post = new FutureCompleter();
        PostCaptureState postState = new PostCaptureState(new CaptureSession());
        // Kind 28 fires the session trigger exactly once and completes its own completer.
        assertEquals("invokePostCaptureFuture", new CallbackDispatcher(28, postState).attach(post));
        assertEquals(1, postState.session.trigger.fired);
        assertTrue(post.future.isDone());

        StillCaptureSubmitter submitter = new StillCaptureSubmitter();
        assertEquals("submitStillCapture", new CallbackDispatcher(1, submitter).attach(c));
        // Kind 1 submits a request whose completer is the same c passed to attach.
        assertSame(c, submitter.submitted.get(0).completer);
    }

    /**
     * Each call replaces the acquirer's pending holder with a fresh request using an inline
     * executor, so every scenario below starts with its own processor and retry count.
     */
    private static TaskProcessor pending(ImageAcquirer acquirer, int retries) {
        TaskProcessor processor = new TaskProcessor(new CaptureTask(retries, Runnable::run));
        acquirer.pending = new TaskHolder(1, processor);
        return processor;
    }

    @Test
    public void onImageAvailableHandsFramesRetriesFailsOrLeavesAbortedAlone() {
        ImageAcquirer acquirer = new ImageAcquirer();
        CallbackDispatcher dispatcher = new CallbackDispatcher(0, acquirer);
        ImageSource source = new ImageSource();
        Frame old = new Frame(1);
        Frame latest = new Frame(2);
        source.frames.addAll(Arrays.asList(old, latest));
        // With no pending request, only the newest of the two queued frames is handed on and the
        // older one is dropped.
        dispatcher.onImageAvailable(source);
        assertEquals(Collections.singletonList(latest), acquirer.frames);

        // With one retry left, the request is finished, its retry count drops from 1 to 0, failure
        // reason 2 is recorded and the task is queued for retry instead of having its future
        // failed.
        TaskProcessor retrying = pending(acquirer, 1);
        dispatcher.onImageAvailable(source);
        assertEquals(0, retrying.task.remainingRetries);
        assertTrue(retrying.finished);
        assertEquals(2, retrying.failureListener.lastFailure.reason);
        assertSame(retrying.task, retrying.retryQueue.tasks.peek());
        assertFalse(retrying.task.completer.future.isDone());

        // Once the source is closed, a request with no retries left fails its future, queues
        // nothing and records a failure caused by IllegalStateException.
        source.closed = true;
        TaskProcessor failing = pending(acquirer, 0);
        dispatcher.onImageAvailable(source);
        assertTrue(failing.retryQueue.tasks.isEmpty());
        assertTrue(failing.task.completer.future.isCompletedExceptionally());
        assertTrue(failing.failureListener.lastFailure.getCause() instanceof IllegalStateException);
        // The same closed-source error with one retry left still re-queues the task and leaves its
        // future open.
        TaskProcessor retryAfterError = pending(acquirer, 1);
        dispatcher.onImageAvailable(source);
        assertSame(retryAfterError.task, retryAfterError.retryQueue.tasks.peek());
        assertFalse(retryAfterError.task.completer.future.isDone());

        TaskProcessor aborted = pending(acquirer, 1);
        // An aborted request is left alone: it is not finished and keeps its single retry.
        aborted.aborted = true;
        dispatcher.onImageAvailable(source);
        assertFalse(aborted.finished);
        assertEquals(1, aborted.task.remainingRetries);
    }

    @Test
    public void acceptMapCombineApplyAndRunForwardToTheTarget() {
        CuesWithTiming cues = new CuesWithTiming(Collections.emptyList(), 0, 1);
        SubtitleExtractor extractor = new SubtitleExtractor();
        // Kind 17 routes cues into the extractor's output, while kind 0 on a receiver calls
        // receive; both must see the identical object.
        new CallbackDispatcher(17, extractor).accept(cues);
        CuesReceiver receiver = new CuesReceiver();
        new CallbackDispatcher(0, receiver).accept(cues);
        assertEquals(Arrays.asList(cues, cues), Arrays.asList(extractor.output.get(0), receiver.received.get(0)));

        // A TimeMapper built with 5 turns 10 into 15.
        assertEquals(15L, new CallbackDispatcher(0, new TimeMapper(5)).map(10L));
        // combine applies the transform to each element with the given stack, giving "s:a" and
        // "s:b".
        assertEquals(Arrays.asList("s:a", "s:b"), new CallbackDispatcher(0,
                new CollectionTransform((stack, e) -> stack + ":" + e)).combine("s", Arrays.asList("a", "b")));
        // Kind 23 with a Function passes the whole list, so the result is its size, 2, and the
        // null first argument is never used.
        assertEquals(2, new CallbackDispatcher(23, (java.util.function.Function<Object, Object>) in -> ((List<?>) in).size()).combine(null, Arrays.asList(1, 2)));

        FutureResult future = new FutureResult();
        // apply must return the provider's future itself, not a wrapper.
        assertSame(future, new CallbackDispatcher(0, new FutureProvider(in -> future)).apply("x"));

        View text = new TextView(RuntimeEnvironment.getApplication());
        // run answers true because the view is an instance of a class listed in the array.
        assertTrue(new CallbackDispatcher(0, new Class[] {TextView.class}).run(text));
    }

    @Test
    public void media3CallbacksForwardToTheirMembers() {
        assertEquals(44_099L, new CallbackDispatcher(0, new FlacStreamMetadata(44_100, 44_100)).timeUsToTargetTime(2_000_000));
        byte[] data = {1, 2};
        // resolve returns the same byte array whatever URI is asked for.
        assertSame(data, new CallbackDispatcher(0, data).resolve(Uri.parse("data:x")));
        FragmentedMp4Extractor mp4 = new FragmentedMp4Extractor();
        // The consumed caption sample is keyed by its timestamp, 7.
        new CallbackDispatcher(0, mp4).consume(7L, new ParsableByteArray(data));
        assertEquals(Collections.singleton(7L), mp4.captionSamples.keySet());
        assertEquals(Arrays.asList(1), new CallbackDispatcher(0, new DefaultTrackSelector.Parameters(4))
                .create(0, new TrackGroup("a", "b"), new int[] {3, 4}));
        // With a one-track group, index 0 is the only possible selection, and the fixed seed keeps
        // the run repeatable.
        ExoTrackSelection selection = new CallbackDispatcher(0, new RandomTrackSelection.Factory(new Random(1)))
                .createAdaptiveTrackSelection(new ExoTrackSelection.Definition(new TrackGroup("a"), 0));
        assertEquals(0, selection.getSelectedIndex());
        SimpleBasePlayer player = new SimpleBasePlayer();
        List<Object> events = new ArrayList<>();
        FlagSet flags = new FlagSet(3);
        // invoke calls the listener with the flags, so the single recorded event is the same
        // FlagSet.
        new CallbackDispatcher(0, player).invoke((androidx.media3.common.Player.Listener) (p, f) -> events.add(f), flags);
        assertEquals(Collections.singletonList(flags), events);
    }
}
