package app.listener;

import model.Viewport;

/**
 * Has a single abstract method, so it can be implemented with a lambda.
 */
public interface ResultCallback {
    void onEvent(Viewport event);
}
