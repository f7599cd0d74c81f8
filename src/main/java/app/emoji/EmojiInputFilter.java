/*
 * Passes text entering a TextView through EmojiCompat, using EmojiTransformationMethod.isLoaded as
 * the shared readiness test so both emoji paths switch on together. The held TextView serves only
 * to skip processing in the layout editor.
 */
package app.emoji;

import android.text.InputFilter;
import android.text.Spanned;
import android.widget.TextView;

import androidx.emoji2.text.EmojiCompat;

/**
 * Runs typed or set text through EmojiCompat once it has loaded; before that the text passes
 * unchanged.
 */
final class EmojiInputFilter implements InputFilter {
    private final TextView textView;

    EmojiInputFilter(TextView textView) {
        this.textView = textView;
    }

    @Override
    public CharSequence filter(CharSequence source, int start, int end, Spanned dest, int dstart, int dend) {
        if (textView.isInEditMode() || !EmojiTransformationMethod.isLoaded()) {
            return source;
        }
        // Only the inserted range from start to end is processed; dest and its positions are not
        // read.
        return EmojiCompat.get().process(source, start, end);
    }
}
