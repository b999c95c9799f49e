/*
 * Adds nothing to LinearLayout except the constructor that XML inflation calls.
 */
package com.alrafen.alrafen.view;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.LinearLayout;

/**
 * Root of a recipient token (contact_token).
 */
public class TokenLayout extends LinearLayout
{
    public TokenLayout(Context context, AttributeSet attrs)
    {
        super(context, attrs);
    }
}
