package chart.animation;

import x1.h_2;

/**
 * Animates between two h_2 viewports and reports start and end to a listener.
 */
public interface ViewportAnimator {

    void setListener(ChartAnimationListener listener);

    /**
     * Starts animation from startViewport to targetViewport.
     */
    public void animateTo(h_2 startViewport, h_2 targetViewport);

    /**
     * Cancels current animation.
     */
    public void cancel();

}
