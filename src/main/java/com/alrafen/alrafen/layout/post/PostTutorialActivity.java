/*
 * Shows the post tutorial layout; done takes a View so it fits an android:onClick handler, and it
 * closes the screen.
 */
package com.alrafen.alrafen.layout.post;

import android.os.Bundle;
import android.view.View;

import com.alrafen.alrafen.R;
import com.alrafen.alrafen.view.BaseActivity;

public class PostTutorialActivity extends BaseActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_post_tutorial);

    }

    @Override
    public String getActivityTitle() {
        return "android/Post Tutorial";
    }

    public void done(View view) {
        finish();
    }
}
