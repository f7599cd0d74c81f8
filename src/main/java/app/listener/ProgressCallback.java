/*
 * Adds a per-slice progress report, with index and SliceValue, to CompleteCallback.
 */
package app.listener;

import lecho.lib.hellocharts.model.SliceValue;

public interface ProgressCallback extends CompleteCallback {
    void onProgress(int index, SliceValue value);
}
