/*
 * Adds no behaviour: it only passes the XML constructor through to ScaleImageView and keeps that
 * class's scaling.
 */
package com.alrafen.alrafen.view;

import android.content.Context;
import android.util.AttributeSet;

import com.alrafen.alrafen.util.ScaleImageView;

/**
 * Plan photo that fills the row's width at the picture's aspect ratio.
 */
public class StretchyImageView extends ScaleImageView
{
    public StretchyImageView(Context context, AttributeSet attrs)
    {
        super(context, attrs);
    }
}
