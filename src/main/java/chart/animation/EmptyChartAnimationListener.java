package chart.animation;

/**
 * Empty implementation of chart animation listener.
 */
public class EmptyChartAnimationListener implements ChartAnimationListener {

    /**
     * No-op listener, so animators can call it without null checks.
     */
    @Override
    public void onAnimationStart() {
    }

    @Override
    public void onAnimationEnd() {
    }

}
