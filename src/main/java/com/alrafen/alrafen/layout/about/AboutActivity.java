/*
 * Fills the about screen with the installed version name after the "Version " prefix and supplies
 * the "android/About" title through getActivityTitle.
 */
package com.alrafen.alrafen.layout.about;

import android.content.pm.PackageManager;
import android.os.Bundle;
import android.widget.TextView;

import com.alrafen.alrafen.R;
import com.alrafen.alrafen.view.BaseActivity;

/**
 * Shows the app's name and version. Its theme has an action bar, whose up button goes back.
 */
public class AboutActivity extends BaseActivity
{
    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_about);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        try
        {
            // Flag 0 asks only for the basic PackageInfo, which already carries versionName from
            // the manifest.
            String version = getPackageManager().getPackageInfo(getPackageName(), 0).versionName;
            ((TextView) findViewById(R.id.about_version)).setText("Version " + version);
        }
        catch (PackageManager.NameNotFoundException e)
        {
            // The app's own package is always installed.
        }
    }

    @Override
    public String getActivityTitle()
    {
        // Uses the same path-style form as the Friends tab's screen name.
        return "android/About";
    }
}
