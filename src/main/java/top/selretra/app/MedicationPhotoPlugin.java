/*
 * takePhoto checks the camera permission and asks for it when missing, and
 * cameraPermissionCallback then either rejects or goes on to capture. capture starts the camera
 * with the saved call, and photoResult reads the picture, answers it and deletes it. The two steps
 * meet only at the fixed file that photo() names.
 */
package top.selretra.app;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.provider.MediaStore;
import android.util.Base64;

import androidx.activity.result.ActivityResult;
import androidx.core.content.FileProvider;

import com.getcapacitor.JSObject;
import com.getcapacitor.PermissionState;
import com.getcapacitor.Plugin;
import com.getcapacitor.PluginCall;
import com.getcapacitor.PluginMethod;
import com.getcapacitor.annotation.ActivityCallback;
import com.getcapacitor.annotation.CapacitorPlugin;
import com.getcapacitor.annotation.Permission;
import com.getcapacitor.annotation.PermissionCallback;

import java.io.File;
import java.nio.file.Files;

/**
 * Takes a photo of a medicine pack or prescription with the system camera, which writes it into
 * the FileProvider's cache folder, and answers it to the page as a JPEG data URL.
 */
@CapacitorPlugin(
    name = "MedicationPhoto",
    permissions = {@Permission(alias = "camera", strings = {Manifest.permission.CAMERA})}
)
public class MedicationPhotoPlugin extends Plugin {
    @PluginMethod
    public void takePhoto(PluginCall call) {
        if (getPermissionState("camera") != PermissionState.GRANTED) {
            // Capacitor finds the callback by this name, so it must stay equal to
            // cameraPermissionCallback.
            requestPermissionForAlias("camera", call, "cameraPermissionCallback");
            return;
        }
        capture(call);
    }

    @PermissionCallback
    private void cameraPermissionCallback(PluginCall call) {
        // The state is read again because the user's answer is known only after the request.
        if (getPermissionState("camera") != PermissionState.GRANTED) {
            call.reject("需要相机权限才能拍摄药品照片");
            return;
        }
        capture(call);
    }

    private void capture(PluginCall call) {
        File photo = photo();
        // Deleting first makes photo.length() 0 in photoResult when the camera writes nothing, so
        // an old picture is never answered.
        photo.delete();
        Uri output = FileProvider.getUriForFile(getContext(), BuildConfig.APPLICATION_ID + ".fileprovider", photo);
        Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE)
            .putExtra(MediaStore.EXTRA_OUTPUT, output)
            .addFlags(Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
        // The result is sent to the method named here, so this string must match photoResult.
        startActivityForResult(call, intent, "photoResult");
    }

    @ActivityCallback
    private void photoResult(PluginCall call, ActivityResult result) {
        // A null call means there is no saved call left to answer.
        if (call == null) {
            return;
        }
        File photo = photo();
        if (result.getResultCode() != Activity.RESULT_OK || photo.length() == 0) {
            call.reject("photo_cancelled");
            return;
        }
        try {
            JSObject response = new JSObject();
            // The whole JPEG is read into memory and Base64-encoded; NO_WRAP keeps line breaks out
            // of the data URL.
            response.put("dataUrl", "data:image/jpeg;base64,"
                + Base64.encodeToString(Files.readAllBytes(photo.toPath()), Base64.NO_WRAP));
            response.put("mimeType", "image/jpeg");
            call.resolve(response);
        } catch (Exception error) {
            call.reject("无法读取药品照片", error);
        } finally {
            // Runs after a success or a failed read, so the picture does not stay in the cache.
            photo.delete();
        }
    }

    private File photo() {
        File folder = new File(getContext().getCacheDir(), "medication-photos");
        folder.mkdirs();
        return new File(folder, "photo.jpg");
    }
}
