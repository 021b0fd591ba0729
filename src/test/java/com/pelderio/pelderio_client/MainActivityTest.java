/*
 * Checks under Robolectric that a widget command extra reaches Dart as onWidgetCommand, both from
 * the launch intent and from a later new intent. It also checks that an unknown bridge method
 * comes back as notImplemented and that destroying the activity clears
 * MainActivity.activeBridgeChannel.
 */
package com.pelderio.pelderio_client;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import android.content.Intent;

import com.pelderio.pelderio_client.widget.PelderioWidgetActionReceiver;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    @Before
    public void clear() {
        // received is static, so calls from earlier tests would otherwise satisfy last().
        Dart.received.clear();
    }

    @Test
    public void startRegistersBridgeAndForwardsWidgetCommands() {
        Intent launch = new Intent().putExtra(PelderioWidgetActionReceiver.EXTRA_WIDGET_COMMAND, "play_last");
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class, launch).setup();
        assertEquals("play_last", Dart.last("onWidgetCommand").arguments);
        // Without this clear the launch call would still match, and the next check could not tell
        // whether newIntent forwarded anything.
        Dart.received.clear();
        controller.newIntent(new Intent().putExtra(PelderioWidgetActionReceiver.EXTRA_WIDGET_COMMAND, "play_last"));
        assertEquals("play_last", Dart.last("onWidgetCommand").arguments);
        assertEquals("error:notImplemented", Dart.call(controller.get(), "noSuchMethod", null));
        controller.destroy();
        assertNull(MainActivity.activeBridgeChannel);
    }
}
