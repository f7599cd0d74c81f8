/*
 * Callback for a single notice that some work has finished.
 */
package app.listener;

/**
 * Told once when the work is complete.
 */
public interface CompleteCallback {
    void onComplete();
}
