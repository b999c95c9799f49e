/*
 * Shows a screen saying the app lacks a permission, with the wording picked by the "ACCESS_TYPE"
 * intent extra. It offers a button that opens this app's system settings page and two ways to
 * close: the close view and a menu item. The layout has to be set before the views are looked up.
 * When a permission request with code 0 or 1 comes back granted, the screen finishes itself.
 */
package com.alrafen.alrafen;

import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;
import android.provider.Settings;
import android.support.v7.app.AppCompatActivity;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.TextView;

public class PhotoPermissions extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_photo_permissions);

        // The extra chooses the message: "camera", "photos" or "location". Any other value leaves
        // the text from the layout as it is.
        final String accessType = this.getIntent().getStringExtra("ACCESS_TYPE");

        final TextView permissionText = (TextView) findViewById(R.id.tvPhotoPermission);
        final TextView accessButton = (TextView) findViewById(R.id.tvEnableAccess);
        TextView closeButton = (TextView) findViewById(R.id.ivClose);

        closeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Both the close view and the menu's close item go through onBackPressed, so
                // closing behaves like the back key.
                onBackPressed();
            }
        });

        accessButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Open this app's system settings page so the user can grant the permission
                Intent i = new Intent();
                i.setAction(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
                i.addCategory(Intent.CATEGORY_DEFAULT);
                i.setData(Uri.parse("package:" + getPackageName()));
                // NEW_TASK starts the settings page in its own task. NO_HISTORY and
                // EXCLUDE_FROM_RECENTS keep that page off the back stack and out of recents once
                // the user leaves it.
                i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                i.addFlags(Intent.FLAG_ACTIVITY_NO_HISTORY);
                i.addFlags(Intent.FLAG_ACTIVITY_EXCLUDE_FROM_RECENTS);
                startActivity(i);
            }
        });

        if (accessType.equals("camera")) {
            // The platform line separator puts the message on two lines, for example "This app
            // does not have" and then "access to your camera".
            permissionText.setText("This app does not have" + System.getProperty("line.separator") + "access to your camera");
        }

        if (accessType.equals("photos")) {
            permissionText.setText("This app does not have" + System.getProperty("line.separator") + "access to your photos");
        }

        if (accessType.equals("location")) {
            permissionText.setText("This app does not have" + System.getProperty("line.separator") + "access to your location");
        }

    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case R.id.action_close:
                onBackPressed();
                break;
        }

        // The close item still falls through to super, and super's result is what gets returned.
        return super.onOptionsItemSelected(item);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.permissions, menu);

        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // Request codes 0 and 1 are handled the same way: finish only if the first result is
        // granted. An empty result array, which happens when the request is interrupted, keeps the
        // screen open. Other codes are ignored.
        switch (requestCode) {
            case 0:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    finish();
                }

                return;
            case 1:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    finish();
                }

                return;
            default:
                break;
        }
    }
}
