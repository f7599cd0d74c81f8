/*
 * Callback for the start and the end of a chart animation.
 */
package chart.animation;

/**
 * Told when a chart animation starts and when it ends.
 */
public interface ChartAnimationListener {

    void onAnimationStart();

    void onAnimationEnd();

}
