/*
 * Drives the thermal camera Cordova plugin under Robolectric: capture loads the plugin from
 * config.xml, calls its capture action, checks the intent it launches and then returns a chosen
 * activity result to it. The method returns whatever PluginResult the plugin sent through the
 * callback. The tests try a success intent with a bitmap and temperature strings, a cancellation,
 * another result code, and a request code the plugin did not use. The result field is shared
 * between capture and the callback.
 */
package com.teldero.plugins.realwear;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.util.Base64;
import android.util.Xml;

import org.apache.cordova.CallbackContext;
import org.apache.cordova.ConfigXmlParser;
import org.apache.cordova.CordovaInterfaceImpl;
import org.apache.cordova.CordovaPlugin;
import org.apache.cordova.PluginEntry;
import org.apache.cordova.PluginResult;
import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.xmlpull.v1.XmlPullParser;

import java.io.FileReader;
import java.util.concurrent.Executors;

/** Plays the Cordova host; the result intents stand in for the thermal camera app. */
@RunWith(RobolectricTestRunner.class)
public class RealWearThermalCameraTest {
    private final Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
    /**
     * A single-thread executor runs submitted tasks one at a time and in order, which the empty
     * task in capture relies on.
     */
    private final CordovaInterfaceImpl cordova =
            new CordovaInterfaceImpl(activity, Executors.newSingleThreadExecutor());
    private PluginResult result;

    /** Loads the plugin that config.xml names as PluginManager does, calls it, then answers it. */
    private PluginResult capture(int requestCode, int resultCode, Intent answer) throws Exception {
        XmlPullParser xml = Xml.newPullParser();
        xml.setInput(new FileReader("src/main/res/xml/config.xml"));
        ConfigXmlParser parser = new ConfigXmlParser();
        parser.parse(xml);
        // Only the first plugin entry is used, so config.xml must list this plugin first.
        PluginEntry entry = parser.getPluginEntries().get(0);
        CordovaPlugin plugin = (CordovaPlugin) Class.forName(entry.pluginClass).newInstance();
        // The web view is null; the plugin gets the Cordova interface and the preferences parsed
        // from config.xml.
        plugin.privateInitialize(entry.service, cordova, null, parser.getPreferences());

        // Reset on every call so that a call in which the plugin sends nothing returns null rather
        // than the previous call's result, as the request code 7 case needs.
        result = null;
        plugin.execute("capture", new JSONArray(), new CallbackContext("1", null) {
            @Override
            public void sendPluginResult(PluginResult pluginResult) {
                result = pluginResult;
            }
        });
        // Waiting on an empty task on the single-thread pool returns only after any work already
        // queued there, such as the plugin starting the camera activity, has run.
        cordova.getThreadPool().submit(() -> { }).get();
        IntentForResult started = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals("com.realwear.thermalcamera.IMAGE_CAPTURE", started.intent.getAction());
        assertEquals(123, started.requestCode);
        // The given request code is passed on rather than 123, so a request code that does not
        // match can be tried.
        cordova.onActivityResult(requestCode, resultCode, answer);
        return result;
    }

    @Test
    public void captureReturnsTheCameraAppsValues() throws Exception {
        Bitmap bitmap = Bitmap.createBitmap(4, 3, Bitmap.Config.ARGB_8888);
        PluginResult answer = capture(123, Activity.RESULT_OK, new Intent()
                .putExtra("data", bitmap).putExtra("scale", bitmap)
                .putExtra("captured_temp", "36.6").putExtra("min_temp", "20.1")
                .putExtra("max_temp", "80.5"));
        assertEquals(PluginResult.Status.OK.ordinal(), answer.getStatus());
        JSONObject values = new JSONObject(answer.getMessage());
        // Both images come back as Base64 PNG; decoding each one and checking a width of 4
        // confirms the bitmap, and removing them leaves only the plain values to compare.
        for (String key : new String[] {"image", "scale"}) {
            byte[] png = Base64.decode((String) values.remove(key), Base64.DEFAULT);
            assertEquals(4, BitmapFactory.decodeByteArray(png, 0, png.length).getWidth());
        }
        // Comparing the whole string also fixes the order of the keys.
        assertEquals("{\"captured_temp\":\"36.6\",\"min_temp\":\"20.1\",\"max_temp\":\"80.5\","
                + "\"cancelled\":false}", values.toString());
    }

    @Test
    public void otherResultsAreAnsweredByTheirCode() throws Exception {
        assertEquals("{\"image\":\"\",\"scale\":\"\",\"captured_temp\":\"\",\"min_temp\":\"\","
                + "\"max_temp\":\"\",\"cancelled\":true}",
                capture(123, Activity.RESULT_CANCELED, null).getMessage());

        PluginResult error = capture(123, Activity.RESULT_FIRST_USER, null);
        assertEquals(PluginResult.Status.ERROR.ordinal(), error.getStatus());
        assertEquals("Unexpected error", error.getStrMessage());

        // Request code 7 differs from the 123 that the plugin started with, so no reply is
        // expected.
        assertNull(capture(7, Activity.RESULT_OK, new Intent()));
    }
}
