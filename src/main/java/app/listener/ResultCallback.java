/*
 * Callback that receives a chart Viewport through its single method, onEvent.
 */
package app.listener;

import lecho.lib.hellocharts.model.Viewport;

public interface ResultCallback {
    void onEvent(Viewport event);
}
