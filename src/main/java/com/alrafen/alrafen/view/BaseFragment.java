/*
 * Base fragment that reports a screen view to the application's tracker each time it resumes,
 * under the name the subclass returns. The name is read once in onCreate, and the tracker
 * reference is dropped in onDestroy.
 */
package com.alrafen.alrafen.view;

import android.os.Bundle;
import android.support.v4.app.Fragment;

import com.alrafen.alrafen.layout.AlrafenApplication;

import org.piwik.sdk.Tracker;

public abstract class BaseFragment extends Fragment
{
    Tracker appComponent;
    private String screenName;

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        // Requires an attached activity whose application is a AlrafenApplication.
        appComponent = ((AlrafenApplication) getActivity().getApplication()).getTracker();
        screenName = getScreenName();
    }

    public abstract String getScreenName();

    @Override
    public void onDestroy()
    {
        super.onDestroy();

        appComponent = null;
    }

    @Override
    public void onResume()
    {
        super.onResume();

        // Uses the same string for both path and title.
        appComponent.trackScreenView(screenName, screenName);
    }

    public Tracker getAppComponent()
    {
        return appComponent;
    }

    public Tracker getAnalytics()
    {
        return getAppComponent();
    }
}
