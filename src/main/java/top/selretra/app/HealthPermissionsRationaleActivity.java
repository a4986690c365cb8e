/*
 * Opens the privacy page in an app that handles ACTION_VIEW, then finishes at once without showing
 * its own UI.
 */
package top.selretra.app;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;

public class HealthPermissionsRationaleActivity extends Activity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        startActivity(new Intent(
            Intent.ACTION_VIEW,
            Uri.parse("https://app-site.example/privacy")
        ));
        finish();
    }
}
