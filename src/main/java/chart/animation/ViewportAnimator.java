package chart.animation;

import lecho.lib.hellocharts.model.Viewport;

/**
 * Animates between two Viewport viewports and reports start and end to a listener.
 */
public interface ViewportAnimator {

    void setListener(ChartAnimationListener listener);

    /**
     * Starts animation from startViewport to targetViewport.
     */
    public void animateTo(Viewport startViewport, Viewport targetViewport);

    /**
     * Cancels current animation.
     */
    public void cancel();

}
