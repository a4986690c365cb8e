/*
 * Opens MedicationBarcodeActivity with the caller's mode, defaulting to "medication". When that
 * activity returns, the same plugin call is resolved with the scanned raw value, format and value
 * type.
 */
package top.selretra.app;

import android.app.Activity;
import android.content.Intent;

import androidx.activity.result.ActivityResult;

import com.getcapacitor.JSObject;
import com.getcapacitor.Plugin;
import com.getcapacitor.PluginCall;
import com.getcapacitor.PluginMethod;
import com.getcapacitor.annotation.ActivityCallback;
import com.getcapacitor.annotation.CapacitorPlugin;

@CapacitorPlugin(name = "MedicationScanner")
public class MedicationScannerPlugin extends Plugin {
    @PluginMethod
    public void scan(PluginCall call) {
        Intent intent = new Intent(getContext(), MedicationBarcodeActivity.class);
        intent.putExtra("mode", call.getString("mode", "medication"));
        // "scanResult" names the callback method below, and Capacitor hands the activity result to
        // it together with the saved call.
        startActivityForResult(call, intent, "scanResult");
    }

    @ActivityCallback
    private void scanResult(PluginCall call, ActivityResult result) {
        if (call == null) {
            return;
        }
        Intent data = result.getData();
        // Any result other than RESULT_OK, or a result without data, rejects the call with
        // scan_cancelled. Integer extras that are missing default to 0.
        if (result.getResultCode() != Activity.RESULT_OK || data == null) {
            call.reject("scan_cancelled");
            return;
        }
        JSObject response = new JSObject();
        response.put("rawValue", data.getStringExtra("rawValue"));
        response.put("format", data.getIntExtra("format", 0));
        response.put("valueType", data.getIntExtra("valueType", 0));
        call.resolve(response);
    }
}
