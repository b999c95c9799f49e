/*
 * Common base for the app's activities: it shows ErrorResponse events as a toast, installs a
 * toolbar as the support action bar, and exposes the application's analytics tracker. The toolbar
 * field is filled by setupToolbar or setToolbar and must be set before setToolbarTextWhite is
 * called.
 */
package com.alrafen.alrafen.view;

import android.content.Context;
import android.graphics.Color;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.text.TextUtils;
import android.view.MenuItem;
import android.widget.Toast;

import com.alrafen.alrafen.R;
import com.alrafen.alrafen.layout.AlrafenApplication;

import de.greenrobot.event.EventBus;
import org.piwik.sdk.Tracker;
import unnamed.ErrorResponse;
import unnamed.LocaleWrapper;

/**
 * Base for screens. It wraps the context through LocaleWrapper, registers with the EventBus while
 * started, and maps the home button to back.
 */
public abstract class BaseActivity extends AppCompatActivity
{
    /**
     * Null until setupToolbar or setToolbar runs; setToolbarTextWhite dereferences it.
     */
    Toolbar toolbar;

    /**
     * Each subclass supplies its own title string.
     */
    public abstract String getActivityTitle();

    /**
     * Invoked by EventBus for posted ErrorResponse events while the activity is registered. A null
     * or empty message falls back to a generic text.
     */
    public void onEvent(ErrorResponse errorResponse)
    {
        Toast.makeText(this, !TextUtils.isEmpty(errorResponse.getMessage())?errorResponse.getMessage():"Something went wrong. Please try again.", Toast.LENGTH_LONG).show();
    }

    @Override
    protected void attachBaseContext(Context newBase)
    {
        super.attachBaseContext(LocaleWrapper.wrap(newBase));
    }

    /**
     * Needs a layout containing R.id.toolbar already set as content, or findViewById returns null
     * and the next line throws. The icon set here is shown as the up button, which the home case
     * in onOptionsItemSelected turns into back.
     */
    public void setupToolbar(int navigationIcon)
    {
        toolbar = (Toolbar) findViewById(R.id.toolbar);
        toolbar.setNavigationIcon(navigationIcon);
        setSupportActionBar(toolbar);

        if (getSupportActionBar() != null)
        {
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
            getSupportActionBar().setDisplayShowHomeEnabled(true);
        }
    }

    /**
     * Makes the given toolbar the action bar and keeps it for setToolbarTextWhite.
     */
    public void setToolbar(Toolbar toolbar)
    {
        this.toolbar = toolbar;
        setSupportActionBar(toolbar);
    }

    public void attachToolbar(Toolbar toolbar)
    {
        setToolbar(toolbar);
    }

    /**
     * The icon shows while the action bar displays home as up, so screens can toggle it.
     */
    public void setHomeIcon(int icon)
    {
        // getSupportActionBar returns null until an action bar exists, so call this after
        // setupToolbar or setToolbar.
        getSupportActionBar().setHomeAsUpIndicator(icon);
    }

    public void setToolbarTextWhite()
    {
        toolbar.setTitleTextColor(Color.WHITE);
        toolbar.setSubtitleTextColor(Color.WHITE);
    }

    /**
     * The cast requires the application class to be AlrafenApplication.
     */
    public Tracker getAppComponent()
    {
        return ((AlrafenApplication) getApplication()).getTracker();
    }

    @Override
    public void onStart()
    {
        super.onStart();
        EventBus.getDefault().register(this);
    }

    @Override
    public void onStop()
    {
        super.onStop();
        EventBus.getDefault().unregister(this);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        // Only the home item is consumed here; every other item gets the default handling and its
        // result.
        switch (item.getItemId())
        {
            case android.R.id.home:
            {
                onBackPressed();
                return true;
            }
        }

        return super.onOptionsItemSelected(item);
    }
}
