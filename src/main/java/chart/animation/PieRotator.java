package chart.animation;

/**
 * Rotation contract for pie charts. Angles are in degrees.
 */
public interface PieRotator {

    /**
     * Starts rotation animation from startAngle to angleTo (in degrees).
     */
    public void rotateTo(float startAngle, float angleTo);

    /**
     * Cancels current animation.
     */
    public void cancel();

}
