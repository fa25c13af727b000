/*
 * Launches an external thermal-camera capture activity through an intent and reports its outcome
 * to the JavaScript caller as a JSON object. execute ignores the action and arguments, stores the
 * callback context and starts the activity from a thread-pool thread. onActivityResult later uses
 * that stored context to send one of three replies: success with the image, scale and
 * temperatures; success with empty fields and cancelled set to true; or an error. Only one pending
 * callback is held, so a second execute before a result replaces the first.
 */
package com.teldero.plugins.realwear;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.util.Base64;
import android.util.Log;

import org.apache.cordova.CallbackContext;
import org.apache.cordova.CordovaPlugin;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;

public class RealWearThermalCamera extends CordovaPlugin {
    private static final String LOGGER_PREFIX = "RealWearThermal";
    public static final String INTENT_IMAGE_CAPTURE = "com.realwear.thermalcamera.IMAGE_CAPTURE";
    public static final int INTENT_REQUEST_CODE = 123;

    private static final String RETURN_IMAGE = "image";
    private static final String RETURN_MIN_TEMP = "min_temp";
    private static final String RETURN_MAX_TEMP = "max_temp";
    private static final String RETURN_SPOT_TEMP = "captured_temp";
    private static final String RETURN_SCALE = "scale";
    private static final String RETURN_CANCELLED = "cancelled";

    /**
     * Shared between execute and onActivityResult, and null until the first execute.
     */
    private CallbackContext callbackContext;

    @Override
    public boolean execute(String action, JSONArray args, final CallbackContext callbackContext) {
        this.callbackContext = callbackContext;
        final RealWearThermalCamera plugin = this;
        cordova.getThreadPool().execute(new Runnable() {
            @Override
            public void run() {
                Intent callIntent = new Intent(INTENT_IMAGE_CAPTURE);
                cordova.startActivityForResult(plugin, callIntent, INTENT_REQUEST_CODE);
            }
        });

        // Returning true tells Cordova the action was handled, because the reply is sent later
        // from onActivityResult.
        return true;
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent intent) {
        // Results carrying any other request code come from other launches and are ignored.
        if (requestCode == INTENT_REQUEST_CODE && callbackContext != null) {
            if (resultCode == Activity.RESULT_OK) {
                JSONObject returnObj = new JSONObject();
                try {
                    // When an extra is missing, toBase64 returns null, and org.json's put removes
                    // the key for a null value, so that field is left out of the object.
                    returnObj.put(RETURN_IMAGE, toBase64(intent.getParcelableExtra("data")));
                    returnObj.put(RETURN_SCALE, toBase64(intent.getParcelableExtra("scale")));
                    returnObj.put(RETURN_SPOT_TEMP, intent.getStringExtra("captured_temp"));
                    returnObj.put(RETURN_MIN_TEMP, intent.getStringExtra("min_temp"));
                    returnObj.put(RETURN_MAX_TEMP, intent.getStringExtra("max_temp"));
                    returnObj.put(RETURN_CANCELLED, false);
                } catch (JSONException e) {
                    // this shouldn't ever happen
                    Log.d(LOGGER_PREFIX, "This should never happen");
                }

                callbackContext.success(returnObj);
            } else if (resultCode == Activity.RESULT_CANCELED) {
                // Cancellation is reported through success, not error, with every field empty, so
                // callers only need to test the cancelled flag.
                JSONObject returnObj = new JSONObject();
                try {
                    returnObj.put(RETURN_IMAGE, "");
                    returnObj.put(RETURN_SCALE, "");
                    returnObj.put(RETURN_SPOT_TEMP, "");
                    returnObj.put(RETURN_MIN_TEMP, "");
                    returnObj.put(RETURN_MAX_TEMP, "");
                    returnObj.put(RETURN_CANCELLED, true);
                } catch (JSONException e) {
                    // this shouldn't ever happen
                    Log.d(LOGGER_PREFIX, "This should never happen");
                }

                callbackContext.success(returnObj);
            } else {
                // Any other result code becomes an error callback.
                callbackContext.error("Unexpected error");
            }
        }
    }

    /**
     * Returns null for a null bitmap. Otherwise it writes the bitmap as PNG, where Android ignores
     * the quality value, and Base64-encodes it with NO_WRAP so the text has no line breaks.
     */
    private static String toBase64(Bitmap bitmap) {
        if (bitmap == null) {
            return null;
        }
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        return Base64.encodeToString(out.toByteArray(), Base64.NO_WRAP);
    }
}
