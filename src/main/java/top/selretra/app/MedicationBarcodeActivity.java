/*
 * Runs one scan per launch and hands its answer back through setResult. onCreate either captures
 * at once or asks for the camera, whose answer arrives in onRequestPermissionsResult. capture then
 * launches the camera app, and onActivityResult decodes the picture and finishes. No state is kept
 * in fields: capture and onActivityResult meet only at the fixed file that photo() names, which is
 * deleted before each capture and after each result.
 */
package top.selretra.app;

import android.Manifest;
import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.provider.MediaStore;

import androidx.core.content.FileProvider;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.BinaryBitmap;
import com.google.zxing.DecodeHintType;
import com.google.zxing.MultiFormatReader;
import com.google.zxing.RGBLuminanceSource;
import com.google.zxing.ReaderException;
import com.google.zxing.Result;
import com.google.zxing.client.result.ParsedResultType;
import com.google.zxing.client.result.ResultParser;
import com.google.zxing.common.HybridBinarizer;

import java.io.File;
import java.util.Arrays;
import java.util.EnumMap;
import java.util.List;
import java.util.Map;

/**
 * Scans a barcode for MedicationScannerPlugin: the system camera takes a picture into the
 * FileProvider's cache folder and ZXing decodes it. The activity returns RESULT_OK with rawValue,
 * format and valueType, or RESULT_CANCELED when the camera is refused or missing, no picture is
 * taken, or no code is found in it.
 */
public class MedicationBarcodeActivity extends Activity {
    private static final int CAMERA_PERMISSION_REQUEST = 1;
    private static final int CAPTURE_REQUEST = 2;
    /**
     * format is 1 shifted left by the index in FORMATS (CODE_128 = 1, CODE_39 = 2 ... QR_CODE = 256
     * ... AZTEC = 4096) and valueType is 1 + the index in TYPES (ADDRESSBOOK = 1 ... PRODUCT = 5,
     * TEXT = 7, URI = 8 ... CALENDAR = 11), the codes of the common mobile barcode APIs; 0 for
     * anything else.
     */
    private static final List<BarcodeFormat> FORMATS = Arrays.asList(
        BarcodeFormat.CODE_128, BarcodeFormat.CODE_39, BarcodeFormat.CODE_93, BarcodeFormat.CODABAR,
        BarcodeFormat.DATA_MATRIX, BarcodeFormat.EAN_13, BarcodeFormat.EAN_8, BarcodeFormat.ITF,
        BarcodeFormat.QR_CODE, BarcodeFormat.UPC_A, BarcodeFormat.UPC_E, BarcodeFormat.PDF_417,
        BarcodeFormat.AZTEC);
    private static final List<ParsedResultType> TYPES = Arrays.asList(
        ParsedResultType.ADDRESSBOOK, ParsedResultType.EMAIL_ADDRESS, ParsedResultType.ISBN,
        ParsedResultType.TEL, ParsedResultType.PRODUCT, ParsedResultType.SMS, ParsedResultType.TEXT,
        ParsedResultType.URI, ParsedResultType.WIFI, ParsedResultType.GEO, ParsedResultType.CALENDAR);
    /**
     * The "medication" mode looks only for the codes printed on medicine packs.
     */
    private static final List<BarcodeFormat> MEDICATION_FORMATS = Arrays.asList(
        BarcodeFormat.CODE_128, BarcodeFormat.CODE_39, BarcodeFormat.DATA_MATRIX, BarcodeFormat.EAN_13,
        BarcodeFormat.EAN_8, BarcodeFormat.QR_CODE, BarcodeFormat.UPC_A, BarcodeFormat.UPC_E);

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // A recreated activity is still waiting for the camera's answer.
        if (savedInstanceState != null) {
            return;
        }
        // With the camera already granted the capture starts here; otherwise the user's answer
        // comes back through onRequestPermissionsResult.
        if (checkSelfPermission(Manifest.permission.CAMERA) == PackageManager.PERMISSION_GRANTED) {
            capture();
        } else {
            requestPermissions(new String[] {Manifest.permission.CAMERA}, CAMERA_PERMISSION_REQUEST);
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // An empty grantResults, as Android gives when the request is interrupted, counts as a
        // refusal.
        if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
            capture();
        } else {
            cancel();
        }
    }

    private void capture() {
        File photo = photo();
        // Removing the previous picture means a camera that returns without writing leaves no
        // file, so decode finds nothing instead of reading an old scan.
        photo.delete();
        // The camera app writes through a FileProvider content URI, which needs a provider
        // declared with this authority; the write grant lets the camera open that URI.
        Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE)
            .putExtra(MediaStore.EXTRA_OUTPUT,
                FileProvider.getUriForFile(this, BuildConfig.APPLICATION_ID + ".fileprovider", photo))
            .addFlags(Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
        try {
            // With no app able to take pictures the launch throws, and the scan ends as cancelled.
            startActivityForResult(intent, CAPTURE_REQUEST);
        } catch (ActivityNotFoundException error) {
            cancel();
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode != CAPTURE_REQUEST) {
            return;
        }
        // A cancelled capture skips decoding; either way the file is removed before answering.
        Result result = resultCode == RESULT_OK ? decode(photo()) : null;
        photo().delete();
        if (result == null) {
            cancel();
            return;
        }
        // indexOf gives -1 for a format outside FORMATS, which is sent as 0; EAN_13 at index 5 is
        // sent as 1 << 5 = 32. valueType works the same way, -1 + 1 giving 0.
        int format = FORMATS.indexOf(result.getBarcodeFormat());
        setResult(RESULT_OK, new Intent()
            .putExtra("rawValue", result.getText())
            .putExtra("format", format < 0 ? 0 : 1 << format)
            .putExtra("valueType", TYPES.indexOf(ResultParser.parseResult(result).getType()) + 1));
        finish();
    }

    private Result decode(File photo) {
        // Camera pictures are read at a power-of-two fraction, at most 2048 pixels on the long side.
        BitmapFactory.Options options = new BitmapFactory.Options();
        // The first pass reads only the picture's size into outWidth and outHeight, without
        // allocating pixels.
        options.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(photo.getPath(), options);
        options.inJustDecodeBounds = false;
        options.inSampleSize = 1;
        // A 4000 x 3000 picture gives 4000 / 1 > 2048, then 4000 / 2 = 2000, so it is read at half
        // size, 2000 x 1500. If the size could not be read, outWidth and outHeight are -1 and the
        // loop does not run.
        while (Math.max(options.outWidth, options.outHeight) / options.inSampleSize > 2048) {
            options.inSampleSize *= 2;
        }
        Bitmap bitmap = BitmapFactory.decodeFile(photo.getPath(), options);
        // decodeFile returns null for a missing or unreadable file, and the scan then ends as
        // cancelled.
        if (bitmap == null) {
            return null;
        }
        int width = bitmap.getWidth();
        int height = bitmap.getHeight();
        int[] pixels = new int[width * height];
        bitmap.getPixels(pixels, 0, width, 0, 0, width, height);
        bitmap.recycle();
        Map<DecodeHintType, Object> hints = new EnumMap<>(DecodeHintType.class);
        hints.put(DecodeHintType.TRY_HARDER, Boolean.TRUE);
        // The intent's mode extra picks the list: "medication" limits decoding to
        // MEDICATION_FORMATS, while anything else, null included, tries all of FORMATS.
        hints.put(
            DecodeHintType.POSSIBLE_FORMATS,
            "medication".equals(getIntent().getStringExtra("mode")) ? MEDICATION_FORMATS : FORMATS
        );
        try {
            return new MultiFormatReader().decode(
                new BinaryBitmap(new HybridBinarizer(new RGBLuminanceSource(width, height, pixels))),
                hints
            );
        } catch (ReaderException error) {
            // ReaderException covers a picture with no code found or one that fails its checks;
            // both become null and so a cancelled scan.
            return null;
        }
    }

    /**
     * mkdirs runs on every call so the folder exists even after the cache is cleared; the fixed
     * name makes each scan overwrite the last.
     */
    private File photo() {
        File folder = new File(getCacheDir(), "medication-photos");
        folder.mkdirs();
        return new File(folder, "barcode.jpg");
    }

    private void cancel() {
        setResult(RESULT_CANCELED);
        finish();
    }
}
