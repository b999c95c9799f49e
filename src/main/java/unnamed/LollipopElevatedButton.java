package unnamed;

import android.animation.Animator;
import android.animation.ObjectAnimator;
import android.animation.StateListAnimator;
import android.annotation.TargetApi;
import android.content.res.ColorStateList;
import android.graphics.PorterDuff;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.InsetDrawable;
import android.graphics.drawable.LayerDrawable;
import android.graphics.drawable.RippleDrawable;
import android.os.Build;
import android.support.design.widget.VisibilityAwareImageButton;
import android.view.animation.AnimationUtils;
import android.view.animation.Interpolator;

/**
 * ButtonDelegate for API 21+ that uses platform elevation with a StateListAnimator and wraps the
 * background in a RippleDrawable.
 */
@TargetApi(Build.VERSION_CODES.LOLLIPOP)
public class LollipopElevatedButton extends ButtonDelegate {
    private InsetDrawable insetDrawable;
    private final Interpolator interpolator;

    public LollipopElevatedButton(VisibilityAwareImageButton view, ShadowDelegate shadowViewDelegate) {
        super(view, shadowViewDelegate);
        // In the layout editor the interpolator is null, and the animators then fall back to
        // linear timing.
        interpolator = view.isInEditMode() ? null : AnimationUtils.loadInterpolator(this.buttonView.getContext(), android.R.interpolator.fast_out_slow_in);
    }

    @Override
    void applyBackgroundDrawable(ColorStateList backgroundTint, PorterDuff.Mode backgroundTintMode, int rippleColor, int borderWidth) {
        this.shapeDrawable = DrawableUtils.wrap(this.createBaseDrawable());
        DrawableUtils.setTintList(this.shapeDrawable, backgroundTint);
        if(backgroundTintMode != null) {
            DrawableUtils.setTintMode(this.shapeDrawable, backgroundTintMode);
        }

        Drawable drawable;
        // With a border, the border drawable sits beneath the shape in a LayerDrawable. The
        // shadowDrawable field holds that border.
        if(borderWidth > 0) {
            this.shadowDrawable = this.createBorderDrawable(borderWidth, backgroundTint);
            drawable = new LayerDrawable(new Drawable[]{this.shadowDrawable, this.shapeDrawable});
        } else {
            this.shadowDrawable = null;
            drawable = this.shapeDrawable;
        }

        // A null mask bounds the ripple by its content drawable.
        this.rippleDrawable = new RippleDrawable(ColorStateList.valueOf(rippleColor), drawable, null);
        this.backgroundDrawable = this.rippleDrawable;
        this.shadowDelegate.setBackgroundDrawable(this.rippleDrawable);
    }

    @Override
    void setRippleColor(int rippleColor) {
        // The field is not typed as RippleDrawable, so anything else falls back to the base
        // handling.
        if(this.rippleDrawable instanceof RippleDrawable) {
            ((RippleDrawable)this.rippleDrawable).setColor(ColorStateList.valueOf(rippleColor));
        } else {
            super.setRippleColor(rippleColor);
        }

    }

    @Override
    public void setElevation(float elevation) {
        this.buttonView.setElevation(elevation);
        if(this.shadowDelegate.isShadowReady()) {
            this.updateShadow();
        }

    }

    @Override
    void updateShadowElevation(float elevation) {
        StateListAnimator stateListAnimator = new StateListAnimator();
        // A StateListAnimator uses the first matching state. Pressed and focused must be added
        // before enabled, because a pressed button is also enabled.
        stateListAnimator.addState(this.pressedState, this.configureAnimator(ObjectAnimator.ofFloat(this.buttonView, "translationZ", new float[]{elevation})));
        stateListAnimator.addState(this.focusedState, this.configureAnimator(ObjectAnimator.ofFloat(this.buttonView, "translationZ", new float[]{elevation})));
        // Any other enabled state animates translationZ back to 0.
        stateListAnimator.addState(this.enabledState, this.configureAnimator(ObjectAnimator.ofFloat(this.buttonView, "translationZ", new float[]{0.0F})));
        this.buttonView.setStateListAnimator(stateListAnimator);

        if(this.shadowDelegate.isShadowReady()) {
            this.updateShadow();
        }

    }

    @Override
    public float getElevation() {
        return this.buttonView.getElevation();
    }

    @Override
    void refreshShadowState() {
        this.updateShadow();
    }

    @Override
    void applyInsetPadding(Rect insets) {
        if(this.shadowDelegate.isShadowReady()) {
            // Insets wrap the ripple only once the shadow delegate is ready. Otherwise the bare
            // ripple is set.
            this.insetDrawable = new InsetDrawable(this.rippleDrawable, insets.left, insets.top, insets.right, insets.bottom);
            this.shadowDelegate.setBackgroundDrawable(this.insetDrawable);
        } else {
            this.shadowDelegate.setBackgroundDrawable(this.rippleDrawable);
        }

    }

    @Override
    void onStateChanged(int[] state) {
    }

    @Override
    void onCompatReset() {
    }

    @Override
    boolean supportsShadow() {
        // The shadow comes from platform elevation, not from a drawn shadow drawable.
        return false;
    }

    private Animator configureAnimator(Animator animator) {
        animator.setInterpolator(this.interpolator);
        return animator;
    }

    @Override
    ShapeDelegate createShapeDelegate() {
        return new ShapeDelegateImpl();
    }

    @Override
    void calculatePadding(Rect padding) {
        if(this.shadowDelegate.isShadowReady()) {
            float shadowTotalRadius = this.shadowDelegate.getRadius();
            // Padding is rounded up to whole pixels, so 3.2 becomes 4 and the outer shadow is not
            // clipped.
            float radius = this.getElevation() + this.shadowSize;
            int hPadding = (int)Math.ceil((double)ShadowPaddingCalculator.getHorizontalPadding(radius, shadowTotalRadius, false));
            int vPadding = (int)Math.ceil((double)ShadowPaddingCalculator.getVerticalPadding(radius, shadowTotalRadius, false));
            padding.set(hPadding, vPadding, hPadding, vPadding);
        } else {
            padding.set(0, 0, 0, 0);
        }

    }
}
