/*
 * Moves a chart's current viewport from a start rectangle to a target over 300 ms by linear
 * interpolation of its four edges. animateTo copies both viewports into instances this class owns
 * and starts a 0-to-1 ValueAnimator. Each update writes the interpolated edges into one reused
 * viewport and passes it to the chart. The end callback sets the exact target. Start and end are
 * relayed to a listener that defaults to an empty implementation.
 */
package chart.animation;

import android.animation.Animator;
import android.animation.ValueAnimator;

import lecho.lib.hellocharts.model.Viewport;
import lecho.lib.hellocharts.view.Chart;

public class ChartViewportAnimator implements ViewportAnimator, Animator.AnimatorListener, ValueAnimator.AnimatorUpdateListener {

    private final Chart view;
    /**
     * These instances are never replaced. animateTo passes the arguments to set on them, so the
     * caller's references are not kept.
     */
    private Viewport startViewport = new Viewport();
    private Viewport targetViewport = new Viewport();
    /**
     * Reused on every frame, so the chart receives the same instance on each update rather than a
     * new Viewport.
     */
    private Viewport currentViewport = new Viewport();
    private ValueAnimator animator;
    private ChartAnimationListener listener = new EmptyChartAnimationListener();


    /**
     * @param view chart for which viewport animation will be used.
     */
    public ChartViewportAnimator(Chart view) {
        this.view = view;
        this.animator = ValueAnimator.ofFloat(0, 1);
        this.animator.addListener(this);
        this.animator.addUpdateListener(this);
        this.animator.setDuration(300);
    }

    @Override
    public void cancel() {
        // Android's cancel also calls onAnimationEnd for a running animation, so a cancelled run
        // still jumps to targetViewport and the listener still gets onAnimationEnd.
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
    public void animateTo(Viewport startViewport, Viewport targetViewport) {
        this.startViewport.set(startViewport);
        this.targetViewport.set(targetViewport);
        // The duration is reapplied before each start, so every run lasts 300 ms.
        animator.setDuration(300);
        animator.start();
    }

    @Override
    public void onAnimationUpdate(ValueAnimator animation) {
        final float scale = animation.getAnimatedFraction();
        float newLeft = targetViewport.left, newTop = targetViewport.top, newRight = targetViewport.right, newBottom = targetViewport.bottom;
        // Each edge is start + (target - start) * fraction. For example, left going from 0 to 10
        // at fraction 0.3 gives 0 + 10 * 0.3 = 3.
        float diffLeft = (newLeft - startViewport.left) * scale;
        float diffTop = (newTop - startViewport.top) * scale;
        float diffRight = (newRight - startViewport.right) * scale;
        float diffBottom = (newBottom - startViewport.bottom) * scale;
        newLeft = startViewport.left + diffLeft;
        newTop = startViewport.top + diffTop;
        newRight = startViewport.right + diffRight;
        newBottom = startViewport.bottom + diffBottom;
        currentViewport.set(newLeft, newTop, newRight, newBottom);
        view.setCurrentViewport(currentViewport);
    }

    @Override
    public void onAnimationCancel(Animator animation) {
    }

    @Override
    public void onAnimationEnd(Animator animation) {
        // Setting the stored target itself makes the final edges match it exactly, with no
        // rounding left over from the last interpolated frame.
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
