/*
 * Example host: plays the Dart side of the bridge. It starts MainActivity under Robolectric, then
 * reads the file named by -Dinput line by line:
 *   METHOD {json arguments}                     a call over the bridge; the reply is printed
 *   broadcast RECEIVER ACTION {json extras}     an intent sent to a manifest receiver, e.g.
 *                                               .ota.OtaInstallResultReceiver
 *   copy SOURCE NAME                            copies a file into the app's updates folder
 *   allowInstalls                               the user allows this app to install packages
 *   showWidgets                                 prints every view the two placed widgets show
 *   connectOutput TYPE / disconnectOutput TYPE  adds or removes an audio output device (an
 *                                               AudioDeviceInfo type, e.g. 8 Bluetooth A2DP)
 *   audioServiceRunning                         the audio plugin's AudioService runs, as in playback
 * "$UPDATES" in a line stands for the app's updates folder. Every call the app makes to Dart is
 * printed as "dart <- METHOD ARGUMENTS". Playing the home screen, the host places one widget of
 * each kind; playing Android, it gives the cache folder's disk its real figures and, after each
 * line, hands an activity start aimed at MainActivity to the running MainActivity (singleTop),
 * prints any other started activity, each notification posted and each media key sent.
 */
import static org.robolectric.Shadows.shadowOf;

import android.app.ActivityManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.appwidget.AppWidgetManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.media.AudioDeviceInfo;
import android.media.AudioManager;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.pelderio.pelderio_client.MainActivity;
import com.pelderio.pelderio_client.R;
import com.pelderio.pelderio_client.widget.PelderioArtworkWidgetProvider;
import com.pelderio.pelderio_client.widget.PelderioCompactWidgetProvider;
import com.pelderio.pelderio_client.ota.OtaPlatformHelper;

import io.flutter.embedding.engine.dart.DartExecutor;
import io.flutter.plugin.common.MethodCall;
import io.flutter.plugin.common.MethodChannel;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.AudioDeviceInfoBuilder;
import org.robolectric.shadows.ShadowAppWidgetManager;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.shadows.ShadowStatFs;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class BridgeHost {
    @Test
    public void run() throws Exception {
        // Assigned before the activity is built, so calls the app sends to Dart while it is still
        // being created are printed too.
        DartExecutor.dartSide = (channel, call) -> System.out.println("dart <- " + call.method + " " + call.arguments);
        // setup() drives the activity through creation, start and resume, so the Flutter engine is
        // configured and the bridge channel registered before any input line is read.
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        MainActivity activity = controller.get();
        ShadowAppWidgetManager widgets = shadowOf(AppWidgetManager.getInstance(activity));
        int[] placed = {
                widgets.createWidget(PelderioArtworkWidgetProvider.class, R.layout.widget_pelderio_artwork),
                widgets.createWidget(PelderioCompactWidgetProvider.class, R.layout.widget_pelderio_compact)};
        File cache = activity.getCacheDir();
        File updates = new File(cache, OtaPlatformHelper.OTA_UPDATES_DIR);
        updates.mkdirs();
        // Each byte figure of the cache folder's disk is turned into whole ShadowStatFs blocks,
        // and any remainder is dropped: were a block 4,096 bytes, 10,000 usable bytes would
        // register as 2 available blocks.
        ShadowStatFs.registerStats(cache, (int) (cache.getTotalSpace() / ShadowStatFs.BLOCK_SIZE),
                (int) (cache.getFreeSpace() / ShadowStatFs.BLOCK_SIZE), (int) (cache.getUsableSpace() / ShadowStatFs.BLOCK_SIZE));
        AudioManager audio = (AudioManager) activity.getSystemService(Context.AUDIO_SERVICE);
        ShadowApplication android = shadowOf(activity.getApplication());
        // Holds the notifications already printed. add returns false for one seen on an earlier
        // line, so each is printed once even though the manager keeps reporting it.
        Set<Notification> shown = new HashSet<>();
        // The number of recorded broadcasts that earlier lines already scanned; only the ones
        // after this index are checked for media keys.
        int broadcastsSeen = 0;
        for (String raw : Files.readAllLines(new File(System.getProperty("input")).toPath())) {
            String line = raw.trim().replace("$UPDATES", updates.getPath());
            if (line.isEmpty() || line.startsWith("#")) continue;
            System.out.println("> " + line);
            // The line is split into at most four fields, so a broadcast's JSON extras stay whole
            // in parts[3] even when they contain spaces, while copy reads only parts[1] and
            // parts[2].
            String[] parts = line.split("\\s+", 4);
            switch (parts[0]) {
                case "allowInstalls":
                    // From here on, the shadow package manager answers true when asked whether
                    // this app may request package installs.
                    shadowOf(activity.getPackageManager()).setCanRequestPackageInstalls(true);
                    break;
                case "showWidgets":
                    for (int id : placed) {
                        View view = widgets.getViewFor(id);
                        // meta is null in a layout without a track-meta view, and the printed line
                        // then leaves that part out.
                        TextView meta = view.findViewById(R.id.widget_track_meta);
                        ImageView cover = view.findViewById(R.id.widget_cover);
                        // A cover set from a drawable resource is printed by its resource name.
                        // Otherwise the bitmap's width and height are printed, e.g. "300x300
                        // bitmap".
                        String coverName = imageName(cover);
                        Bitmap art = ((BitmapDrawable) cover.getDrawable()).getBitmap();
                        System.out.println("widget " + id + ": " + ((TextView) view.findViewById(R.id.widget_track_title)).getText()
                                + " / " + ((TextView) view.findViewById(R.id.widget_track_artist)).getText()
                                + (meta == null ? "" : " / " + meta.getText())
                                + ", button " + imageName(view.findViewById(R.id.widget_play_pause))
                                + ", cover " + (coverName != null ? coverName : art.getWidth() + "x" + art.getHeight() + " bitmap"));
                    }
                    break;
                case "connectOutput":
                    // The device is built with the type number from the line, and true asks the
                    // shadow to notify the registered device callbacks.
                    shadowOf(audio).addOutputDevice(AudioDeviceInfoBuilder.newBuilder().setType(Integer.parseInt(parts[1])).build(), true);
                    // Idling the main looper runs those callbacks now, so any message they send to
                    // Dart is printed under this line.
                    shadowOf(Looper.getMainLooper()).idle();
                    break;
                case "disconnectOutput":
                    for (AudioDeviceInfo device : audio.getDevices(AudioManager.GET_DEVICES_OUTPUTS)) {
                        if (device.getType() == Integer.parseInt(parts[1])) shadowOf(audio).removeOutputDevice(device, true);
                    }
                    shadowOf(Looper.getMainLooper()).idle();
                    break;
                case "audioServiceRunning": {
                    ActivityManager.RunningServiceInfo service = new ActivityManager.RunningServiceInfo();
                    // A started entry for the audio plugin's service class in this app's package.
                    // setServices replaces the whole list, so entries from earlier lines are
                    // dropped.
                    service.service = new ComponentName(activity, "com.ryanheise.audioservice.AudioService");
                    service.started = true;
                    shadowOf((ActivityManager) activity.getSystemService(Context.ACTIVITY_SERVICE)).setServices(Collections.singletonList(service));
                    break;
                }
                case "copy":
                    // The target name resolves inside the updates folder, and REPLACE_EXISTING
                    // lets a later copy line overwrite an earlier file of the same name.
                    Files.copy(new File(parts[1]).toPath(), new File(updates, parts[2]).toPath(),
                            StandardCopyOption.REPLACE_EXISTING);
                    break;
                case "broadcast": {
                    // The receiver name is appended to the package name, so
                    // ".ota.OtaInstallResultReceiver" names a class in this app, and setting the
                    // class makes the intent explicit.
                    Intent intent = new Intent(parts[2]).setClassName(activity, activity.getPackageName() + parts[1]);
                    Map<String, Object> extras = parts.length > 3 ? toMap(new JSONObject(parts[3])) : new HashMap<>();
                    for (Map.Entry<String, Object> extra : extras.entrySet()) {
                        // org.json reads a whole number that fits in an int as Integer, which
                        // becomes an int extra. Every other value is sent as its text, e.g.
                        // {"status":1,"ok":true} gives the int status 1 and the string ok "true".
                        if (extra.getValue() instanceof Integer) intent.putExtra(extra.getKey(), (Integer) extra.getValue());
                        else intent.putExtra(extra.getKey(), String.valueOf(extra.getValue()));
                    }
                    activity.sendBroadcast(intent);
                    // The condition never holds, so the looper is idled for the full five seconds,
                    // which gives work that the receiver hands to other threads time to post back.
                    settle(() -> false);
                    break;
                }
                default: {
                    // The line is split again into only two parts, so the JSON arguments stay
                    // whole even if they contain spaces.
                    String[] call = line.split("\\s+", 2);
                    // The arguments become nested maps and lists, and a method line without JSON
                    // sends null arguments.
                    Object args = call.length > 1 ? toMap(new JSONObject(call[1])) : null;
                    // A one-slot array lets the anonymous Result record the reply. It stays null
                    // until success, error or notImplemented is called.
                    Object[] reply = new Object[1];
                    activity.getFlutterEngine().getDartExecutor().send(MainActivity.BRIDGE_CHANNEL,
                            new MethodCall(call[0], args), new MethodChannel.Result() {
                                public void success(Object result) { reply[0] = "< " + result; }
                                public void error(String code, String message, Object details) { reply[0] = "< error " + code + ": " + message; }
                                public void notImplemented() { reply[0] = "< not implemented"; }
                            });
                    // Waits until a reply is recorded, since calls answered from a background
                    // thread need the looper idled after they post. If nothing answers within
                    // about five seconds, "null" is printed.
                    settle(() -> reply[0] != null);
                    System.out.println(reply[0]);
                }
            }
            // Each start is taken off the queue as it is read, so none is reported again after a
            // later line.
            for (Intent started; (started = android.getNextStartedActivity()) != null; ) {
                if (started.getComponent() != null && MainActivity.class.getName().equals(started.getComponent().getClassName())) {
                    System.out.println("started MainActivity " + started.getExtras());
                    // newIntent calls onNewIntent, which forwards any widget command extra to
                    // Dart, where the hook set at the start prints it.
                    controller.newIntent(started);
                } else {
                    System.out.println("started " + started.getAction() + " " + started.getData());
                }
            }
            for (Notification notification : shadowOf((NotificationManager) activity.getSystemService(Context.NOTIFICATION_SERVICE)).getAllNotifications()) {
                if (shown.add(notification)) {
                    System.out.println("notification: " + notification.extras.getCharSequence(Notification.EXTRA_TITLE)
                            + " / " + notification.extras.getCharSequence(Notification.EXTRA_TEXT));
                }
            }
            List<Intent> broadcasts = android.getBroadcastIntents();
            // subList covers only the broadcasts recorded since the previous line, including any
            // that the broadcast command itself sent.
            for (Intent sent : broadcasts.subList(broadcastsSeen, broadcasts.size())) {
                if (Intent.ACTION_MEDIA_BUTTON.equals(sent.getAction())) {
                    KeyEvent key = sent.getParcelableExtra(Intent.EXTRA_KEY_EVENT);
                    System.out.println("media key code " + key.getKeyCode()
                            + (key.getAction() == KeyEvent.ACTION_DOWN ? " down" : " up") + " -> " + sent.getComponent().getClassName());
                }
            }
            broadcastsSeen = broadcasts.size();
        }
    }

    /** The drawable resource an image view was given, or null when it shows a bitmap. */
    private static String imageName(ImageView image) {
        // Reads the view's private mResource field by reflection. A value of 0 means no resource
        // id, and then null is returned instead of a name.
        int resource = ReflectionHelpers.getField(image, "mResource");
        return resource == 0 ? null : image.getResources().getResourceEntryName(resource);
    }

    /** Runs the main looper until done() holds, for at most five seconds. */
    private static void settle(java.util.function.BooleanSupplier done) throws InterruptedException {
        // Fifty rounds of idling followed by a 100 ms sleep bound the wait at about five seconds.
        // A reply posted after 250 ms is picked up by the fourth idle.
        for (int i = 0; i < 50; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            if (done.getAsBoolean()) return;
            Thread.sleep(100);
        }
        // A last idle runs the messages posted during the final sleep, even when done never held.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static Object fromJson(Object value) throws Exception {
        if (value instanceof JSONObject) return toMap((JSONObject) value);
        if (value instanceof JSONArray) {
            List<Object> list = new ArrayList<>();
            for (int i = 0; i < ((JSONArray) value).length(); i++) list.add(fromJson(((JSONArray) value).get(i)));
            return list;
        }
        // JSONObject.NULL becomes Java null, while strings, numbers and booleans pass through as
        // org.json parsed them.
        return value == JSONObject.NULL ? null : value;
    }

    private static Map<String, Object> toMap(JSONObject object) throws Exception {
        Map<String, Object> map = new HashMap<>();
        for (Iterator<String> keys = object.keys(); keys.hasNext(); ) {
            String key = keys.next();
            map.put(key, fromJson(object.get(key)));
        }
        return map;
    }
}
