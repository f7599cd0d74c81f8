/*
 * A ProgressCallback whose methods do nothing, for callers that need neither progress nor
 * completion notices.
 */
package app.listener;

import lecho.lib.hellocharts.model.SliceValue;

public class EmptyCallback implements ProgressCallback {
    public EmptyCallback() {
    }

    @Override
    public void onProgress(int index, SliceValue value) {
    }

    @Override
    public void onComplete() {
    }
}
