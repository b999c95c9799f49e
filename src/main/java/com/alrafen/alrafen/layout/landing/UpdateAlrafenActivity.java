/*
 * Shows the activity_update_alrafen layout and nothing else; getActivityTitle returns null, so
 * this screen supplies no title.
 */
package com.alrafen.alrafen.layout.landing;

import android.os.Bundle;

import com.alrafen.alrafen.R;
import com.alrafen.alrafen.view.BaseActivity;

public class UpdateAlrafenActivity extends BaseActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_update_alrafen);
    }

    @Override
    public String getActivityTitle() {
        return null;
    }
}
