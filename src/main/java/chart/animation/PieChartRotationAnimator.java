/*
 * Rotates a pie chart from one angle to another over a fixed duration, 200 ms unless the
 * constructor is given another. rotateTo normalizes both angles into the range 0 to 360 and starts
 * a 0-to-1 ValueAnimator. Each update sets the chart rotation to the linearly interpolated angle,
 * and the end callback sets the target angle. Start and end are relayed to a listener, which stays
 * the empty implementation because this class has no setter for it.
 */
package chart.animation;

import android.animation.Animator;
import android.animation.ValueAnimator;

import lecho.lib.hellocharts.view.PieChartView;

/**
 * @see PieChartView
 */
public class PieChartRotationAnimator implements Animator.AnimatorListener, ValueAnimator.AnimatorUpdateListener, PieRotator {

    private final PieChartView view;
    private ValueAnimator animator;
    private float startAngle = 0;
    private float targetAngle = 0;
    private ChartAnimationListener listener = new EmptyChartAnimationListener();

    public PieChartRotationAnimator(PieChartView view) {
        this(view, 200);
    }

    public PieChartRotationAnimator(PieChartView view, long animationDuration) {
        this.view = view;
        animator = ValueAnimator.ofFloat(0, 1);
        animator.setDuration(animationDuration);
        animator.addListener(this);
        animator.addUpdateListener(this);
    }

    @Override
    public void cancel() {
        this.animator.cancel();
    }

    @Override
    public void rotateTo(float startAngle, float angleTo) {
        // Java's % keeps the sign of the dividend, so -90 % 360 is -90. Adding 360 and taking %
        // again gives 270, and 450 becomes 90.
        startAngle %= 360.0f;
        this.startAngle = (startAngle + 360.0f) % 360.0f;

        angleTo %= 360.0f;
        targetAngle = (angleTo + 360.0f) % 360.0f;
        animator.start();
    }

    @Override
    public void onAnimationUpdate(ValueAnimator animation) {
        final float progress = animation.getAnimatedFraction();
        // diff is the raw difference, so going from 350 to 10 gives -340 and the pie turns 340
        // degrees backwards.
        float diff = targetAngle - startAngle;
        float angle = (startAngle + progress * diff) % 360.0f;
        angle = (angle + 360.0f) % 360.0f;
        // The angle is truncated to a whole degree before it is passed to setChartRotation.
        view.setChartRotation((int) angle, false);
    }

    @Override
    public void onAnimationStart(Animator animation) {
        listener.onAnimationStart();
    }

    @Override
    public void onAnimationRepeat(Animator animation) {
    }

    @Override
    public void onAnimationEnd(Animator animation) {
        // The cast truncates the angle, so a target of 89.9 is applied as 89.
        view.setChartRotation((int) targetAngle, false);
        listener.onAnimationEnd();
    }

    @Override
    public void onAnimationCancel(Animator animation) {
    }

}
