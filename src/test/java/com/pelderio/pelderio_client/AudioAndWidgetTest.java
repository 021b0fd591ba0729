/*
 * Tests run the main activity under Robolectric and talk to it through the Dart helper, which
 * issues channel calls and records the messages pushed back. They cover audio output route
 * reporting, the dynamics-processing recipe and its fallback when the effect cannot be set up,
 * home-screen widget rendering and the widget store, and widget taps, which either launch the app
 * or send media keys. Before each test, static route-monitor state and the recorded messages are
 * reset, and a fresh activity is set up.
 */
package com.pelderio.pelderio_client;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.ActivityManager;
import android.appwidget.AppWidgetManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.media.AudioDeviceInfo;
import android.media.AudioManager;
import android.media.audiofx.DynamicsProcessing;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.View;
import android.widget.TextView;

import com.pelderio.pelderio_client.audio.AudioOutputRouteMonitor;
import com.pelderio.pelderio_client.audio.SovereignDspManager;
import com.pelderio.pelderio_client.widget.PelderioArtworkWidgetProvider;
import com.pelderio.pelderio_client.widget.PelderioCompactWidgetProvider;
import com.pelderio.pelderio_client.widget.PelderioWidgetActionReceiver;
import com.pelderio.pelderio_client.widget.PelderioWidgetSnapshot;
import com.pelderio.pelderio_client.widget.PelderioWidgetStore;

import java.io.File;
import java.io.FileOutputStream;
import java.lang.reflect.Field;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.AudioDeviceInfoBuilder;
import org.robolectric.shadows.ShadowAppWidgetManager;
import org.robolectric.shadows.ShadowDynamicsProcessing;

/** Audio route, DSP, home widgets and widget taps. */
@RunWith(RobolectricTestRunner.class)
public class AudioAndWidgetTest {
    /**
     * A new activity is built and set up in start() before every test.
     */
    private ActivityController<MainActivity> controller;
    private MainActivity activity;

    @Before
    public void start() throws Exception {
        // The monitor is a process-wide object; let it register with this test's AudioManager.
        Field registered = AudioOutputRouteMonitor.class.getDeclaredField("registered");
        registered.setAccessible(true);
        registered.setBoolean(null, false);
        // Received messages are cleared so the isEmpty checks below only see messages sent during
        // this test.
        Dart.received.clear();
        // setup() takes the activity through create, start and resume, so its channel wiring
        // exists before any test calls it.
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        activity = controller.get();
    }

    /**
     * Connected devices are added with notification on, and the main looper is idled so route
     * callbacks posted to it run before the caller asserts.
     */
    private AudioDeviceInfo addOutput(int type) {
        AudioDeviceInfo device = AudioDeviceInfoBuilder.newBuilder().setType(type).build();
        shadowOf((AudioManager) activity.getSystemService(Context.AUDIO_SERVICE)).addOutputDevice(device, true);
        shadowOf(Looper.getMainLooper()).idle();
        return device;
    }

    @Test
    public void routeAnswersAndChangesReachDartWiredBeforeBluetooth() {
        // With only a Bluetooth output present, both the pushed change and the pulled route report
        // "bluetooth".
        addOutput(AudioDeviceInfo.TYPE_BLUETOOTH_A2DP);
        assertEquals("bluetooth", ((Map<?, ?>) Dart.last("onAudioOutputRouteChanged").arguments).get("bucket"));
        assertEquals("bluetooth", ((Map<?, ?>) Dart.call(activity, "getCurrentRoute", null)).get("bucket"));
        // Adding a USB headset moves the bucket to "wired_usb", showing that wired output ranks
        // above Bluetooth.
        AudioDeviceInfo usb = addOutput(AudioDeviceInfo.TYPE_USB_HEADSET);
        assertEquals("wired_usb", ((Map<?, ?>) Dart.last("onAudioOutputRouteChanged").arguments).get("bucket"));
        Dart.received.clear();
        // Adding wired headphones while the USB headset is connected sends no message.
        addOutput(AudioDeviceInfo.TYPE_WIRED_HEADPHONES);
        assertTrue(Dart.received.isEmpty());
        // After destroy, removing the USB headset changes the route a direct query reports to the
        // wired headphones, but nothing is pushed to Dart any more.
        controller.destroy();
        shadowOf((AudioManager) activity.getSystemService(Context.AUDIO_SERVICE)).removeOutputDevice(usb, true);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(AudioDeviceInfo.TYPE_WIRED_HEADPHONES, AudioOutputRouteMonitor.INSTANCE.getCurrentRoute(activity).get("deviceType"));
        assertTrue(Dart.received.isEmpty());
    }

    @Test
    public void dspRecipeIsClampedAndHighPassReshapesLowBands() throws Exception {
        assertEquals("dynamics_processing", ((Map<?, ?>) Dart.call(activity, "attachSession", Collections.singletonMap("sessionId", 7))).get("engine"));
        Map<String, Object> recipe = new HashMap<>();
        recipe.put("preampGainDb", -20);
        recipe.put("loudnessGainDb", 10);
        recipe.put("highPassHz", 62);
        // Bands may be plain numbers or maps with a "gainDb" entry; this mix checks that both
        // shapes are read.
        recipe.put("bands", Arrays.asList(30, Collections.singletonMap("gainDb", -30), 0, 5));
        Dart.call(activity, "applyRecipe", recipe);
        Field field = SovereignDspManager.class.getDeclaredField("dynamicsProcessing");
        field.setAccessible(true);
        // The effect is private, so it is read by reflection to inspect the gains actually
        // applied.
        DynamicsProcessing dp = (DynamicsProcessing) field.get(SovereignDspManager.INSTANCE);
        // Given bands of 30, -30, 0 and 5 with a 62 Hz high-pass, the test expects 12 less 12.304,
        // -12, -0.263, 5 and 0 for a fifth band that was not supplied.
        float[] expected = {12f - 12.304f, -12f, -0.263f, 5f, 0f};
        for (int i = 0; i < expected.length; i++) {
            assertEquals(expected[i], dp.getPreEqBandByChannelIndex(0, i).getGain(), 0.01f);
        }
        // The asserted -6 dB input gain differs from the -20 dB preamp given, so the recipe is not
        // applied as written.
        assertEquals(-6f, dp.getInputGainByChannelIndex(0), 0.01f);
        recipe.put("limiterEnabled", false);
        recipe.put("preampGainDb", -2);
        Dart.call(activity, "applyRecipe", recipe);
        // With the limiter off and a -2 dB preamp, the input gain is expected to read 0.
        assertEquals(0f, dp.getInputGainByChannelIndex(0), 0.01f);
        // A bypassed recipe leaves input gain and band gain at 0 even though it carries a preamp
        // and a 5 dB band.
        Dart.call(activity, "applyRecipe", Map.of("bypassed", true, "preampGainDb", -6, "bands", List.of(5)));
        assertEquals(0f, dp.getInputGainByChannelIndex(0), 0.01f);
        assertEquals(0f, dp.getPreEqBandByChannelIndex(0, 0).getGain(), 0.01f);
        assertEquals(7, ((Map<?, ?>) Dart.call(activity, "getCapabilities", null)).get("sessionId"));
        assertEquals("unavailable", ((Map<?, ?>) Dart.call(activity, "releaseSession", null)).get("engine"));
    }

    /** A device whose DynamicsProcessing refuses its pre-EQ once the effect exists. */
    @Implements(DynamicsProcessing.class)
    public static class PreEqRefused extends ShadowDynamicsProcessing {
        /**
         * Holds the effect instance that threw, so the test can check afterwards that it was
         * released.
         */
        static DynamicsProcessing refused;
        @RealObject DynamicsProcessing effect;

        @Implementation
        protected void setPreEqAllChannelsTo(DynamicsProcessing.Eq preEq) {
            refused = effect;
            // Throwing here stands for a device that rejects the pre-EQ after the effect has been
            // created.
            throw new UnsupportedOperationException();
        }
    }

    @Test
    @Config(shadows = PreEqRefused.class)
    public void dspSetupFailureReleasesTheEffectAndFallsBack() {
        assertEquals("legacy_equalizer", ((Map<?, ?>) Dart.call(activity, "attachSession", Collections.singletonMap("sessionId", 8))).get("engine"));
        // A released AudioEffect throws IllegalStateException from its methods, so this proves the
        // failed effect was released and not left behind.
        assertThrows(IllegalStateException.class, PreEqRefused.refused::getEnabled);
    }

    @Test
    public void saveStateRedrawsBothWidgetsWithDefaultsForBlanks() {
        ShadowAppWidgetManager widgets = shadowOf(AppWidgetManager.getInstance(activity));
        int artwork = widgets.createWidget(PelderioArtworkWidgetProvider.class, R.layout.widget_pelderio_artwork);
        int compact = widgets.createWidget(PelderioCompactWidgetProvider.class, R.layout.widget_pelderio_compact);
        Map<String, Object> state = new HashMap<>();
        // The padded title should come out trimmed, and the blank artist should be replaced by the
        // default text on both widgets.
        state.put("title", " Song ");
        state.put("artist", " ");
        Dart.call(activity, "saveState", state);
        for (int id : new int[] {artwork, compact}) {
            View view = widgets.getViewFor(id);
            assertEquals("Song", ((TextView) view.findViewById(R.id.widget_track_title)).getText().toString());
            assertEquals("Tap to listen", ((TextView) view.findViewById(R.id.widget_track_artist)).getText().toString());
        }
        // With no genre or route label given, the meta line joins the defaults with " · ".
        assertEquals("PELDERIO · SPK", ((TextView) widgets.getViewFor(artwork).findViewById(R.id.widget_track_meta)).getText().toString());
        state.put("genre", "Rock");
        state.put("routeLabel", "BT");
        Dart.call(activity, "saveState", state);
        // Once genre and route label are supplied they replace both defaults.
        assertEquals("Rock · BT", ((TextView) widgets.getViewFor(artwork).findViewById(R.id.widget_track_meta)).getText().toString());
    }

    @Test
    public void storeDefaultsAndCoverDecodedWithinBounds() throws Exception {
        // An empty store yields default title, route label and accent colour.
        PelderioWidgetSnapshot snapshot = PelderioWidgetStore.INSTANCE.loadState(activity);
        assertEquals("TUNEBOX", snapshot.getTitle());
        assertEquals("SPK", snapshot.getRouteLabel());
        assertEquals(0xFFD97706, snapshot.getAccentArgb());
        File cover = new File(activity.getCacheDir(), "cover.png");
        try (FileOutputStream out = new FileOutputStream(cover)) {
            // A 1000 x 600 cover is expected to decode at 250 x 150, a quarter on each side,
            // keeping its 5:3 shape.
            Bitmap.createBitmap(1000, 600, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        Bitmap decoded = PelderioWidgetStore.INSTANCE.decodeBoundedCoverBitmap(cover.getPath());
        assertEquals(250, decoded.getWidth());
        assertEquals(150, decoded.getHeight());
        // A missing file gives null rather than an exception.
        assertNull(PelderioWidgetStore.INSTANCE.decodeBoundedCoverBitmap(new File(activity.getCacheDir(), "none.png").getPath()));
    }

    /**
     * The broadcast is addressed to the receiver class, and the looper is idled so its onReceive
     * has run before the caller checks the result.
     */
    private void tap(String action) {
        activity.sendBroadcast(new Intent(action).setClass(activity, PelderioWidgetActionReceiver.class));
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void widgetTapWithoutAudioServiceOpensAppWithPlayLast() {
        // With no audio service running, even the previous-track tap launches the main activity,
        // and delivering that intent sends the "play_last" command.
        tap(PelderioWidgetActionReceiver.ACTION_PREV);
        Intent launch = shadowOf(activity.getApplication()).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), launch.getComponent().getClassName());
        controller.newIntent(launch);
        assertEquals("play_last", Dart.last("onWidgetCommand").arguments);
    }

    @Test
    public void widgetTapWithRunningAudioServiceSendsMediaKeyPair() {
        // The audio service component is faked as running and started, which makes the tap go
        // through media keys instead of launching the app.
        ActivityManager.RunningServiceInfo service = new ActivityManager.RunningServiceInfo();
        service.service = new ComponentName(activity, "com.ryanheise.audioservice.AudioService");
        service.started = true;
        ActivityManager am = (ActivityManager) activity.getSystemService(Context.ACTIVITY_SERVICE);
        shadowOf(am).setServices(Collections.singletonList(service));
        tap(PelderioWidgetActionReceiver.ACTION_NEXT);
        List<Intent> sent = shadowOf(activity.getApplication()).getBroadcastIntents();
        // The last two broadcasts must be a key-down followed by a key-up for the same next-track
        // key.
        KeyEvent down = sent.get(sent.size() - 2).getParcelableExtra(Intent.EXTRA_KEY_EVENT);
        KeyEvent up = sent.get(sent.size() - 1).getParcelableExtra(Intent.EXTRA_KEY_EVENT);
        assertEquals(KeyEvent.KEYCODE_MEDIA_NEXT, down.getKeyCode());
        assertEquals(KeyEvent.ACTION_DOWN, down.getAction());
        assertEquals(KeyEvent.ACTION_UP, up.getAction());
        // No activity is launched when the service handles the tap.
        assertNull(shadowOf(activity.getApplication()).getNextStartedActivity());
    }
}
