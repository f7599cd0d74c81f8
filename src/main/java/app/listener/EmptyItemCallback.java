/*
 * A ResultCallback that ignores every Viewport passed to onEvent.
 */
package app.listener;

import lecho.lib.hellocharts.model.Viewport;

public class EmptyItemCallback implements ResultCallback {
    public EmptyItemCallback() {
    }

    @Override
    public void onEvent(Viewport viewport) {
    }
}
