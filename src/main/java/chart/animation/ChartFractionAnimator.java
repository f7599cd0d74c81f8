/*
 * Drives a chart's data animation by running a ValueAnimator from 0 to 1 and passing each animated
 * fraction to the chart's animationDataUpdate. The constructor registers the instance as both
 * lifecycle and update listener, so startAnimation is the only call needed to begin a run. Start
 * and end are relayed to a ChartAnimationListener, which is an empty implementation until
 * setListener is given a real one.
 */
package chart.animation;

import android.animation.Animator;
import android.animation.ValueAnimator;

import lecho.lib.hellocharts.view.Chart;

public class ChartFractionAnimator implements FractionAnimator, Animator.AnimatorListener, ValueAnimator.AnimatorUpdateListener {

    private final Chart view;
    private ValueAnimator animator;
    private ChartAnimationListener listener = new EmptyChartAnimationListener();

    /**
     * @param view chart for which fraction animation will be used.
     */
    public ChartFractionAnimator(Chart view) {
        this.view = view;
        // No duration is set, so ValueAnimator's default duration applies to every run.
        this.animator = ValueAnimator.ofFloat(0, 1);
        this.animator.addListener(this);
        this.animator.addUpdateListener(this);
    }

    @Override
    public void setListener(ChartAnimationListener listener) {
        // Null is swapped for the empty listener so the start and end callbacks can call it
        // without checks.
        if (null == listener) {
            this.listener = new EmptyChartAnimationListener();
        } else {
            this.listener = listener;
        }
    }

    @Override
    public void startAnimation() {
        animator.start();
    }

    @Override
    public void onAnimationUpdate(ValueAnimator animation) {
        // Because the range is 0 to 1, the fraction carries the same progress the animated value
        // would.
        view.animationDataUpdate(animation.getAnimatedFraction());
    }

    @Override
    public void onAnimationCancel(Animator animation) {
    }

    @Override
    public void onAnimationEnd(Animator animation) {
        // animationDataFinished runs before the listener is told, so the listener sees the view after that call.
        view.animationDataFinished();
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
