/*
 * Contract for an animation that runs a chart from fraction 0 to 1 and reports to a
 * ChartAnimationListener.
 */
package chart.animation;

/**
 * Animates a chart's data from fraction 0 to 1 and reports start and end to a listener.
 */
public interface FractionAnimator {

    void setListener(ChartAnimationListener listener);

    /**
     * Starts animation from fraction 0 to 1.
     */
    void startAnimation();

}
