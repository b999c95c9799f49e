package unnamed;

import android.content.res.ColorStateList;
import android.content.res.Resources;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.support.design.widget.VisibilityAwareImageButton;
import android.view.ViewTreeObserver;

public abstract class FloatingActionButtonImpl {

    final VisibilityAwareImageButton fab;
    final ShadowViewHelper shadowViewHelper;

    ShapeDelegate shadowDrawableHelper;

    Drawable rippleDrawable;
    Drawable contentBackground;
    Drawable shadowDrawable;
    float elevation;
    float pressedTranslationZ;

    static final int[] PRESSED_ENABLED_STATE_SET = {
            android.R.attr.state_pressed, android.R.attr.state_enabled
    };
    static final int[] FOCUSED_ENABLED_STATE_SET = {
            android.R.attr.state_focused, android.R.attr.state_enabled
    };
    static final int[] EMPTY_STATE_SET = new int[0];
    private final Rect tmpRect = new Rect();
    private ViewTreeObserver.OnPreDrawListener preDrawListener;

    FloatingActionButtonImpl(VisibilityAwareImageButton fab, ShadowViewHelper shadowViewHelper) {
        this.fab = fab;
        this.shadowViewHelper = shadowViewHelper;
    }

    public abstract void setBackgroundDrawable(ColorStateList backgroundTint,
                                        PorterDuff.Mode backgroundTintMode, int rippleColor, int borderWidth);

    public abstract void setBackgroundTintList(ColorStateList tint);

    public abstract void setBackgroundTintMode(PorterDuff.Mode tintMode);

    public abstract void setRippleColor(int rippleColor);

    public final void setElevation(float elevation) {
        if (this.elevation != elevation) {
            this.elevation = elevation;
            onElevationChanged(elevation);
        }
    }

    abstract void onElevationChanged(float elevation);

    public final void setPressedTranslationZ(float translationZ) {
        if (pressedTranslationZ != translationZ) {
            pressedTranslationZ = translationZ;
            onPressedTranslationChanged(translationZ);
        }
    }

    abstract void onPressedTranslationChanged(float translationZ);

    public abstract float getElevation();

    public interface VisibilityCallback {

        public void onShown();

        public void onHidden();
    }

    public abstract void hide(VisibilityCallback callback, boolean fromUser);

    public abstract void show(VisibilityCallback callback, boolean fromUser);

    public abstract void jumpDrawableToCurrentState();

    public abstract void updateShadowState();

    abstract void setPaddingRect(Rect fabPadding);

    public final Drawable getContentBackground() {
        return contentBackground;
    }

    public abstract void onDrawableStateChanged(int[] state);

    public final void updatePadding() {
        final Rect fabPadding = tmpRect;
        setPaddingRect(fabPadding);
        onPaddingUpdated(fabPadding);
        shadowViewHelper.setShadowPadding(fabPadding.left, fabPadding.top, fabPadding.right,
                fabPadding.bottom);
    }

    void onPaddingUpdated(Rect fabPadding) {
    }

    public void onAttachedToWindow() {
        if (requiresPreDrawListener()) {
            ensurePreDrawListener();
            fab.getViewTreeObserver().addOnPreDrawListener(preDrawListener);
        }
    }

    public void onDetachedFromWindow() {
        if (preDrawListener != null) {
            fab.getViewTreeObserver().removeOnPreDrawListener(preDrawListener);
            preDrawListener = null;
        }
    }

    boolean requiresPreDrawListener() {
        return false;
    }

    ShapeDelegate createBorderDrawable(int borderWidth, ColorStateList backgroundTint) {
        final Resources resources = fab.getResources();
        final ShapeDelegate borderDrawable = createShadowDrawableWrapper();
        borderDrawable.setGradientColors(resources.getColor(DesignResources.ColorResources.design_fab_stroke_top_outer_color),
                resources.getColor(DesignResources.ColorResources.design_fab_stroke_top_inner_color),
                resources.getColor(DesignResources.ColorResources.design_fab_stroke_end_inner_color),
                resources.getColor(DesignResources.ColorResources.design_fab_stroke_end_outer_color));
        borderDrawable.setBorderWidth(borderWidth);
        borderDrawable.setBorderTint(backgroundTint);
        return borderDrawable;
    }

    ShapeDelegate createShadowDrawableWrapper() {
        return new ShapeDelegate();
    }

    void onPreDrawUpdate() {
    }

    private void ensurePreDrawListener() {
        if (preDrawListener == null) {
            preDrawListener = new ViewTreeObserver.OnPreDrawListener() {
                @Override
                public boolean onPreDraw() {
                    FloatingActionButtonImpl.this.onPreDrawUpdate();
                    return true;
                }
            };
        }
    }

    /**
     * Creates a white oval GradientDrawable.
     */
    GradientDrawable createShapeDrawable() {
        GradientDrawable d = new GradientDrawable();
        d.setShape(GradientDrawable.OVAL);
        d.setColor(Color.WHITE);
        return d;
    }

}
