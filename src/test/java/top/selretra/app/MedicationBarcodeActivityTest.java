package top.selretra.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.provider.MediaStore;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.oned.EAN13Writer;

import java.awt.image.BufferedImage;
import java.io.File;

import javax.imageio.ImageIO;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;

@RunWith(RobolectricTestRunner.class)
public class MedicationBarcodeActivityTest {
    @Test
    public void cameraPictureOfAPackBarcodeIsDecodedIntoTheScannerExtras() throws Exception {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA);
        Activity activity = Robolectric.buildActivity(
            MedicationBarcodeActivity.class,
            new Intent().putExtra("mode", "medication")
        ).setup().get();
        ShadowActivity shadow = shadowOf(activity);
        Intent camera = shadow.getNextStartedActivityForResult().intent;
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, camera.getAction());

        // The camera app writes its picture where the FileProvider URI it was handed points.
        BitMatrix code = new EAN13Writer().encode("690123456789", BarcodeFormat.EAN_13, 380, 160);
        BufferedImage picture = new BufferedImage(code.getWidth(), code.getHeight(), BufferedImage.TYPE_INT_RGB);
        for (int y = 0; y < code.getHeight(); y++) {
            for (int x = 0; x < code.getWidth(); x++) {
                picture.setRGB(x, y, code.get(x, y) ? 0x000000 : 0xffffff);
            }
        }
        // file_paths.xml maps the URI's medication_photos root to the cache's medication-photos.
        Uri output = camera.getParcelableExtra(MediaStore.EXTRA_OUTPUT, Uri.class);
        assertEquals("top.selretra.app.fileprovider", output.getAuthority());
        File folder = new File(activity.getCacheDir(), "medication-photos");
        ImageIO.write(picture, "png", new File(folder, output.getLastPathSegment()));
        shadow.receiveResult(camera, Activity.RESULT_OK, null);

        assertTrue(activity.isFinishing());
        assertEquals(Activity.RESULT_OK, shadow.getResultCode());
        Intent result = shadow.getResultIntent();
        assertEquals("6901234567892", result.getStringExtra("rawValue"));
        assertEquals(32, result.getIntExtra("format", 0));
        assertEquals(5, result.getIntExtra("valueType", 0));
    }
}
