/*
 * Decorates another TransformationMethod: the wrapped method transforms first, EmojiCompat then
 * processes that result, and focus changes are forwarded as they come. isLoaded is the readiness
 * test that EmojiInputFilter also calls, and unwrap hands back the inner method so a caller can
 * restore it.
 */
package app.emoji;

import android.graphics.Rect;
import android.text.method.TransformationMethod;
import android.view.View;

import androidx.emoji2.text.EmojiCompat;

/**
 * Wraps a TransformationMethod, which may be null, and runs its result through EmojiCompat once
 * it has loaded.
 */
class EmojiTransformationMethod implements TransformationMethod {
    private final TransformationMethod transformationMethod;

    EmojiTransformationMethod(TransformationMethod transformationMethod) {
        this.transformationMethod = transformationMethod;
    }

    /**
     * True only when EmojiCompat is configured and its load has succeeded. Testing isConfigured
     * first keeps get from being called too early, and a pending or failed load both count as not
     * loaded.
     */
    static boolean isLoaded() {
        return EmojiCompat.isConfigured() && EmojiCompat.get().getLoadState() == EmojiCompat.LOAD_STATE_SUCCEEDED;
    }

    @Override
    public CharSequence getTransformation(CharSequence source, View view) {
        if (transformationMethod != null) {
            source = transformationMethod.getTransformation(source, view);
        }
        // The null check follows the wrapped call because that call may itself return null. A null
        // result, the layout editor and an unloaded EmojiCompat all return the text unchanged.
        if (source == null || view.isInEditMode() || !isLoaded()) {
            return source;
        }
        return EmojiCompat.get().process(source);
    }

    @Override
    public void onFocusChanged(View view, CharSequence sourceText, boolean focused, int direction,
                               Rect previouslyFocusedRect) {
        if (transformationMethod != null) {
            transformationMethod.onFocusChanged(view, sourceText, focused, direction, previouslyFocusedRect);
        }
    }

    /**
     * Returns null when no method was wrapped.
     */
    TransformationMethod unwrap() {
        return transformationMethod;
    }
}
