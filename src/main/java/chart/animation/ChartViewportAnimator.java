package chart.animation;

import android.animation.Animator;
import android.animation.ValueAnimator;

import b2.b_2;

import x1.h_2;

public class ChartViewportAnimator implements ViewportAnimator, Animator.AnimatorListener, ValueAnimator.AnimatorUpdateListener {

    private final b_2 view;
    /**
     * These instances are never replaced. animateTo passes the arguments to d on them, so the
     * caller's references are not kept.
     */
    private h_2 startViewport = new h_2();
    private h_2 targetViewport = new h_2();
    /**
     * This one instance is reused for every frame, so no viewport is allocated per update.
     */
    private h_2 currentViewport = new h_2();
    private ValueAnimator animator;
    private ChartAnimationListener listener = new EmptyChartAnimationListener();


    /**
     * @param view chart for which viewport animation will be used.
     */
    public ChartViewportAnimator(b_2 view) {
        this.view = view;
        this.animator = ValueAnimator.ofFloat(0, 1);
        this.animator.addListener(this);
        this.animator.addUpdateListener(this);
        this.animator.setDuration(300);
    }

    @Override
    public void cancel() {
        this.animator.cancel();
    }

    @Override
    public void setListener(ChartAnimationListener listener) {
        if (null == listener) {
            this.listener = new EmptyChartAnimationListener();
        } else {
            this.listener = listener;
        }
    }

    @Override
    public void animateTo(h_2 startViewport, h_2 targetViewport) {
        this.startViewport.d(startViewport);
        this.targetViewport.d(targetViewport);
        // The duration is set back to 300 ms on every start, so any other duration set on this
        // animator does not last past the next call.
        animator.setDuration(300);
        animator.start();
    }

    @Override
    public void onAnimationUpdate(ValueAnimator animation) {
        // Each edge moves linearly: edge = start + (target - start) * fraction. For example, left
        // 0 to 10 at fraction 0.25 gives 2.5. The fraction comes after the animator's
        // interpolator, so the motion is eased.
        final float scale = animation.getAnimatedFraction();
        float newLeft = targetViewport.a, newTop = targetViewport.b, newRight = targetViewport.c, newBottom = targetViewport.d;
        float diffLeft = (newLeft - startViewport.a) * scale;
        float diffTop = (newTop - startViewport.b) * scale;
        float diffRight = (newRight - startViewport.c) * scale;
        float diffBottom = (newBottom - startViewport.d) * scale;
        newLeft = startViewport.a + diffLeft;
        newTop = startViewport.b + diffTop;
        newRight = startViewport.c + diffRight;
        newBottom = startViewport.d + diffBottom;
        currentViewport.c(newLeft, newTop, newRight, newBottom);
        view.setCurrentViewport(currentViewport);
    }

    @Override
    public void onAnimationCancel(Animator animation) {
    }

    @Override
    public void onAnimationEnd(Animator animation) {
        // The exact target is applied at the end, with no leftover from the last frame. Because
        // cancel also ends up here, a cancelled animation jumps to the target.
        view.setCurrentViewport(targetViewport);
        listener.onAnimationEnd();
    }

    @Override
    public void onAnimationRepeat(Animator animation) {
    }

    @Override
    public void onAnimationStart(Animator animation) {
        listener.onAnimationStart();
    }

}
