/*
 * Tests cover the parcelable classes, the two channel request types, DeferredTask and the status
 * code table. Parcelables are written and then read back through their creators to show that field
 * order and null handling survive the trip. Both request types are shown to count a transactionId
 * key that is present with a null value, and to turn an error into a fixed "sqlite_error" code
 * with the given code moved into the data. DeferredTask is run for several kinds, each returning a
 * value derived from its argument.
 */
package app.channel;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Intent;
import android.content.IntentSender;
import android.os.Binder;
import android.os.IBinder;
import android.os.Parcel;
import android.os.Parcelable;

import activity.result.ActivityResult;
import activity.result.IntentSenderRequest;

import app.channel.request.MapCallRequest;
import app.channel.request.MethodCallRequest;
import app.channel.request.ResultHolder;
import app.channel.task.DeferredTask;
import app.channel.util.StatusCodeMap;

import backpress.BackPressDispatcher;
import backpress.BackPressHandler;

import cameracore.IndexedSource;

import io.flutter.plugin.common.MethodCall;
import io.flutter.plugin.common.MethodChannel;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import pipeline.ContextSource;

/** Parcelables, channel requests, DeferredTask and StatusCodeMap. */
@RunWith(RobolectricTestRunner.class)
public class ChannelPartsTest {
    /**
     * The parcel has to be rewound to position 0 after writing; otherwise the creator would start
     * reading at the end of the written data.
     */
    private static Object roundTrip(Parcelable value, Parcelable.Creator<?> creator) {
        Parcel parcel = Parcel.obtain();
        value.writeToParcel(parcel, 0);
        parcel.setDataPosition(0);
        return creator.createFromParcel(parcel);
    }

    @Test
    public void parcelablesReadBackWhatTheyWrite() throws Exception {
        ActivityResult result = (ActivityResult) roundTrip(new ActivityResult(Activity.RESULT_OK, new Intent("done")), ActivityResult.CREATOR);
        assertEquals(Activity.RESULT_OK, result.getResultCode());
        assertEquals("done", result.getData().getAction());
        // A null intent comes back as null through the presence flag rather than as an empty
        // Intent.
        assertNull(((ActivityResult) roundTrip(new ActivityResult(7, null), ActivityResult.CREATOR)).getData());
        // IntentSender has no public constructor, so one is built reflectively around a fresh
        // Binder.
        IntentSender sender = IntentSender.class.getDeclaredConstructor(IBinder.class).newInstance(new Binder());
        IntentSenderRequest request = (IntentSenderRequest) roundTrip(
                new IntentSenderRequest(sender, null, 3, 5), IntentSenderRequest.CREATOR);
        assertEquals(sender, request.getIntentSender());
        assertNull(request.getFillInIntent());
        assertEquals(3, request.getFlagsMask());
        assertEquals(5, request.getFlagsValues());
    }

    @Test
    public void mapRequestAppendsResultAndErrorShapesUnlessLegacy() {
        Map<String, Object> args = new HashMap<>();
        // The key is present but its value is null, and the assertion below shows that still
        // counts as having a transaction id.
        args.put("transactionId", null);
        MapCallRequest request = new MapCallRequest(args, false);
        assertTrue(request.hasTransactionId());
        request.getResultSink().success(9);
        ArrayList<Map<String, Object>> response = new ArrayList<>();
        request.appendResult(response);
        request.getResultSink().error("d", "bad");
        request.appendError(response);
        // The success entry stores 9 under "result"; the error entry is a nested map in which the
        // first argument, "d", ends up as data and "bad" as the message.
        assertEquals(9, response.get(0).get("result"));
        Map<?, ?> error = (Map<?, ?>) response.get(1).get("error");
        assertEquals(Arrays.asList("sqlite_error", "bad", "d"), Arrays.asList(error.get("code"), error.get("message"), error.get("data")));
        // A legacy request appends neither shape, so the list still holds only the two entries
        // added above.
        MapCallRequest legacy = new MapCallRequest(args, true);
        legacy.appendResult(response);
        legacy.appendError(response);
        assertEquals(2, response.size());
    }

    @Test
    public void methodCallRequestCountsANullTransactionIdAndRepliesThroughTheResult() {
        List<Object> replies = new ArrayList<>();
        Map<String, Object> args = new HashMap<>();
        args.put("transactionId", null);
        MethodCallRequest request = new MethodCallRequest(new MethodCall("open", args),
                new MethodChannel.Result() {
                    public void success(Object r) { replies.add(r); }
                    public void error(String code, String message, Object details) { replies.add(code + " " + message + " " + details); }
                    public void notImplemented() { replies.add("none"); }
                });
        assertTrue(request.hasTransactionId());
        request.getResultSink().success(1);
        request.getResultSink().error("d", "oops");
        // The error reaches the channel result with code "sqlite_error", message "oops" and
        // details "d".
        assertEquals(Arrays.asList(1, "sqlite_error oops d"), replies);
    }

    @Test
    public void deferredTaskKinds() {
        android.content.Context app = RuntimeEnvironment.getApplication();
        // With a null activity, the context is used to build the authority from the package name
        // plus a fixed suffix.
        assertEquals(app.getPackageName() + ".flutter.share_provider", new DeferredTask(DeferredTask.SHARE_PROVIDER_AUTHORITY, new ContextSource(null, app)).invoke());
        BackPressDispatcher dispatcher = new BackPressDispatcher(() -> { });
        // BACK_DISPATCH wraps the given dispatcher in a new handler rather than returning it.
        assertSame(dispatcher, ((BackPressHandler) new DeferredTask(DeferredTask.BACK_DISPATCH, dispatcher).invoke()).dispatcher);
        ResultHolder holder = new ResultHolder();
        List<Integer> items = new ArrayList<>();
        // The source holds the even numbers 0 to 78, so the expected 68 is the item at index 34.
        for (int i = 0; i < 40; i++) items.add(i * 2);
        holder.success(new IndexedSource(items));
        assertEquals(68, new DeferredTask(5, holder).invoke());
    }

    @Test
    public void statusCodeMapTable() {
        // The whole table is compared as text, so any change in order or length fails.
        assertEquals(Arrays.toString(new int[] {1, 2, 4, 5, 6, 7, 3, 8, 9}), Arrays.toString(StatusCodeMap.SWITCH_MAP));
    }
}
