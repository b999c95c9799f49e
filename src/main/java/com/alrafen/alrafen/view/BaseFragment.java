package com.alrafen.alrafen.view;

import android.os.Bundle;
import android.support.v4.app.Fragment;

import com.alrafen.alrafen.layout.AlrafenApplication;

import unnamed.AnalyticsTracker;

public abstract class BaseFragment extends Fragment
{
    AnalyticsTracker appComponent;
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

        // Tracked on every resume, so returning to the screen counts again. The name is read once,
        // in onCreate.
        appComponent.trackScreen(screenName, screenName);
    }

    public AnalyticsTracker getAppComponent()
    {
        return appComponent;
    }

    public AnalyticsTracker getAnalytics()
    {
        return getAppComponent();
    }
}
