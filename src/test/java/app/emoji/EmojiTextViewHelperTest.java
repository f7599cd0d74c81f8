/*
 * Checks that EmojiTextViewHelper changes a TextView's input filters and transformation only while
 * EmojiCompat is configured. Each test sets the EmojiCompat singleton through reset, and the
 * @After method clears it so no test inherits another's configuration.
 */
package app.emoji;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.text.InputFilter;
import android.text.method.PasswordTransformationMethod;
import android.widget.TextView;

import androidx.emoji2.text.EmojiCompat;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class EmojiTextViewHelperTest {
    /**
     * JUnit builds a new instance for every test, so each test gets a fresh view without filters.
     */
    private final TextView view = new TextView(RuntimeEnvironment.getApplication());

    @After
    public void unconfigure() {
        EmojiCompat.reset((EmojiCompat) null);
    }

    @Test
    public void helperLeavesTheViewAloneWhileEmojiCompatIsNotConfigured() {
        EmojiCompat.reset((EmojiCompat) null);
        EmojiTextViewHelper helper = new EmojiTextViewHelper(view, false);
        InputFilter[] filters = {new InputFilter.LengthFilter(5)};

        // Unconfigured, filter returns the very array it was given, and neither
        // updateTransformation nor setEnabled touches the view.
        assertSame(filters, helper.filter(filters));
        helper.updateTransformation(true);
        helper.setEnabled(true);
        assertFalse(view.getTransformationMethod() instanceof EmojiTransformationMethod);
        assertEquals(0, view.getFilters().length);
    }

    @Test
    public void helperAddsItsFilterOnceRemovesEveryEmojiFilterAndWrapsTheTransformation() {
        // The loader never calls its callback, so EmojiCompat is configured but never finishes
        // loading, which is enough for the helper to act.
        EmojiCompat.reset(new EmojiCompat.Config(callback -> { }) { });
        EmojiTextViewHelper helper = new EmojiTextViewHelper(view, false);
        InputFilter length = new InputFilter.LengthFilter(5);
        InputFilter caps = new InputFilter.AllCaps();

        // One EmojiInputFilter is appended after the existing filters; filtering the result again
        // returns the same array, so the filter is never added twice.
        InputFilter[] withEmoji = helper.filter(new InputFilter[] {length});
        assertEquals(2, withEmoji.length);
        assertSame(length, withEmoji[0]);
        assertTrue(withEmoji[1] instanceof EmojiInputFilter);
        assertSame(withEmoji, helper.filter(withEmoji));

        // A filter from a second helper is a different EmojiInputFilter instance; disabling
        // removes it as well, leaving {caps, length} in their order.
        InputFilter other = new EmojiTextViewHelper(view, true).filter(new InputFilter[0])[0];
        view.setFilters(new InputFilter[] {withEmoji[1], caps, other, length});
        helper.updateTransformation(true);
        assertTrue(view.getTransformationMethod() instanceof EmojiTransformationMethod);

        helper.setEnabled(false);
        assertArrayEquals(new InputFilter[] {caps, length}, view.getFilters());
        assertFalse(view.getTransformationMethod() instanceof EmojiTransformationMethod);

        // A password transformation is kept on enable instead of being wrapped, while the emoji
        // filter is appended again at index 2, after caps and length.
        view.setTransformationMethod(PasswordTransformationMethod.getInstance());
        helper.setEnabled(true);
        assertSame(PasswordTransformationMethod.getInstance(), view.getTransformationMethod());
        assertTrue(view.getFilters()[2] instanceof EmojiInputFilter);
    }
}
