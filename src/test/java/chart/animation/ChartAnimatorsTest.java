/*
 * Drives the chart animators of this package on real hellocharts views under Robolectric. The
 * animators read the animated fraction from whatever ValueAnimator they are handed, so the tests
 * either pass a probe set to a chosen fraction or let the main looper run the real animation to
 * its end. A recording ChartAnimationListener checks that start and end are each reported once,
 * and not at all when the listener is null.
 */
package chart.animation;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.animation.ValueAnimator;
import android.content.Context;
import android.os.Looper;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import lecho.lib.hellocharts.model.PieChartData;
import lecho.lib.hellocharts.model.SliceValue;
import lecho.lib.hellocharts.model.Viewport;
import lecho.lib.hellocharts.view.LineChartView;
import lecho.lib.hellocharts.view.PieChartView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class ChartAnimatorsTest {
    private final Context context = RuntimeEnvironment.getApplication();
    /**
     * Listener callbacks in the order they arrived, filled by recorder.
     */
    private final List<String> events = new ArrayList<>();
    private final ChartAnimationListener recorder = new ChartAnimationListener() {
        @Override
        public void onAnimationStart() {
            events.add("start");
        }

        @Override
        public void onAnimationEnd() {
            events.add("end");
        }
    };

    private static ValueAnimator at(float fraction) {
        ValueAnimator probe = ValueAnimator.ofFloat(0, 1);
        // A null interpolator means linear interpolation in ValueAnimator, so the animated
        // fraction equals the fraction set here.
        probe.setInterpolator(null);
        probe.setCurrentFraction(fraction);
        return probe;
    }

    private static void runAnimations() {
        // Advances the main looper by one second, which the tests take as long enough for an
        // animation to finish.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1000));
    }

    @Test
    public void rotationTurnsBetweenTheNormalisedAnglesAndEndsOnTheTarget() {
        PieChartView view = new PieChartView(context);
        PieChartRotationAnimator animator = new PieChartRotationAnimator(view);

        // Angles are normalised first, -30 to 330 and 370 to 10, and the turn runs linearly
        // between them, so halfway gives (330 + 10) / 2 = 170 rather than going the short way past
        // 0.
        animator.rotateTo(-30, 370);
        animator.onAnimationUpdate(at(0.5f));
        assertEquals(170, view.getChartRotation());
        runAnimations();
        assertEquals(10, view.getChartRotation());

        animator.rotateTo(10, 95);
        // Cancelling jumps straight to the target angle.
        animator.cancel();
        assertEquals(95, view.getChartRotation());
    }

    @Test
    public void viewportMovesLinearlyAndEndsOnTheTarget() {
        LineChartView view = new LineChartView(context);
        // Viewport calculation is off and the maximum covers both viewports, so the chart keeps
        // the viewports the animator sets.
        view.setViewportCalculationEnabled(false);
        view.setMaximumViewport(new Viewport(0, 100, 100, 0));
        ChartViewportAnimator animator = new ChartViewportAnimator(view);
        animator.setListener(recorder);
        Viewport target = new Viewport(20, 80, 60, 10);

        animator.animateTo(new Viewport(0, 100, 100, 0), target);
        // At a quarter each edge moves a quarter of its distance: left 0 + 20/4 = 5, top 100 -
        // 20/4 = 95, right 100 - 40/4 = 90, bottom 0 + 10/4 = 2.5.
        animator.onAnimationUpdate(at(0.25f));
        assertEquals(new Viewport(5, 95, 90, 2.5f), view.getCurrentViewport());
        runAnimations();
        assertEquals(target, view.getCurrentViewport());
        assertEquals(Arrays.asList("start", "end"), events);
    }

    @Test
    public void fractionAnimatorHandsEachFractionToTheChartAndFinishesIt() {
        PieChartView view = new PieChartView(context);
        SliceValue slice = new SliceValue(10).setTarget(20);
        view.setPieChartData(new PieChartData(Arrays.asList(slice)));
        ChartFractionAnimator animator = new ChartFractionAnimator(view);
        animator.setListener(recorder);

        animator.onAnimationStart(at(0));
        animator.onAnimationUpdate(at(0.5f));
        // Halfway from 10 to the target 20 gives 15; the end call then sets the target value
        // exactly.
        assertEquals(15, slice.getValue(), 0.001);
        animator.onAnimationEnd(at(1));
        assertEquals(20, slice.getValue(), 0.001);
        assertEquals(Arrays.asList("start", "end"), events);

        animator.setListener(null);
        // With no listener, start and end still run without adding events.
        animator.onAnimationStart(at(0));
        animator.onAnimationEnd(at(1));
        assertEquals(2, events.size());

        slice.setTarget(30);
        animator.setListener(recorder);
        // startAnimation runs a real animation toward the new target 30 and reports start and end
        // again.
        animator.startAnimation();
        runAnimations();
        assertEquals(30, slice.getValue(), 0.001);
        assertEquals(Arrays.asList("start", "end", "start", "end"), events);
    }
}
