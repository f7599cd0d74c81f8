/*
 * Adds or removes emoji processing on a TextView through two hooks: an EmojiInputFilter in the
 * view's input filter array, and an EmojiTransformationMethod wrapped around its transformation
 * method. The public methods forward to one delegate, chosen once in the constructor.
 * EnabledHelper does the work, while CompatDelegateHelper wraps an EnabledHelper and skips it for
 * as long as EmojiCompat reports that it is not configured. EnabledHelper keeps an enabled flag
 * that decides whether filter and selectTransformationMethod add or strip the emoji hooks, and
 * setEnabled applies both changes to the view.
 */
package app.emoji;

import android.text.InputFilter;
import android.text.method.PasswordTransformationMethod;
import android.text.method.TransformationMethod;
import android.util.SparseArray;
import android.widget.TextView;

import androidx.core.util.Preconditions;
import androidx.emoji2.text.EmojiCompat;

public final class EmojiTextViewHelper {
    /**
     * Assigned once in the constructor and never replaced, so the configured-or-not choice cannot
     * change later.
     */
    private final EmojiTextViewHelper.EmojiHelperBase delegate;

    /**
     * With assumeConfigured false, each call checks EmojiCompat.isConfigured() at call time; with
     * true, the calls act on the view directly.
     */
    public EmojiTextViewHelper(TextView textView, boolean assumeConfigured) {
        Preconditions.checkNotNull(textView, "textView cannot be null");
        if (!assumeConfigured) {
            this.delegate = new EmojiTextViewHelper.CompatDelegateHelper(textView);
        } else {
            this.delegate = new EmojiTextViewHelper.EnabledHelper(textView);
        }

    }

    /**
     * Returns the array the caller should install; it may be the same array that was passed in or
     * a new one.
     */
    public InputFilter[] filter(InputFilter[] filters) {
        return this.delegate.filter(filters);
    }

    public void updateTransformation(boolean update) {
        this.delegate.updateTransformation(update);
    }

    public void setEnabled(boolean enabled) {
        this.delegate.setEnabled(enabled);
    }

    // Skips all work while emoji support is not configured
    private static class CompatDelegateHelper extends EmojiTextViewHelper.EmojiHelperBase {
        /**
         * Holds the enabled flag even while EmojiCompat is unconfigured, so a call made after
         * configuration uses the latest value.
         */
        private final EmojiTextViewHelper.EnabledHelper enabledHelper;

        CompatDelegateHelper(TextView textView) {
            this.enabledHelper = new EmojiTextViewHelper.EnabledHelper(textView);
        }

        private boolean isEmojiUnavailable() {
            return !EmojiCompat.isConfigured();
        }

        @Override
        InputFilter[] filter(InputFilter[] filters) {
            // While unconfigured, the caller's array comes back untouched, with no emoji filter
            // added or removed.
            return this.isEmojiUnavailable() ? filters : this.enabledHelper.filter(filters);
        }

        @Override
        void updateTransformation(boolean update) {
            if (!this.isEmojiUnavailable()) {
                this.enabledHelper.updateTransformation(update);
            }

        }

        @Override
        void setEnabled(boolean enabled) {
            // When unconfigured, only the flag is stored; the view's filters and transformation
            // method are not touched.
            if (this.isEmojiUnavailable()) {
                this.enabledHelper.setEnabledWithoutUpdate(enabled);
            } else {
                this.enabledHelper.setEnabled(enabled);
            }

        }
    }

    private static class EnabledHelper extends EmojiTextViewHelper.EmojiHelperBase {
        private final TextView textView;
        private boolean enabled;
        /**
         * One filter instance per helper; addEmojiFilter detects it by identity, not by type.
         */
        private final EmojiInputFilter emojiFilter;

        EnabledHelper(TextView textView) {
            this.textView = textView;
            this.enabled = true;
            this.emojiFilter = new EmojiInputFilter(textView);
        }

        /**
         * Appends without duplicating. If this exact instance is already present, the same array
         * is returned; otherwise a copy one slot longer is returned with the filter at the end,
         * e.g. [a, b] becomes [a, b, emoji]. A different EmojiInputFilter instance does not count
         * as present.
         */
        private InputFilter[] addEmojiFilter(InputFilter[] filters) {
            int length = filters.length;

            for(int i = 0; i < length; ++i) {
                if (filters[i] == this.emojiFilter) {
                    return filters;
                }
            }

            InputFilter[] newFilters = new InputFilter[filters.length + 1];
            System.arraycopy(filters, 0, newFilters, 0, length);
            newFilters[length] = this.emojiFilter;
            return newFilters;
        }

        /**
         * Maps each index to the filter found there, matching any EmojiInputFilter instance and
         * not only this helper's own.
         */
        private SparseArray findEmojiFilters(InputFilter[] filters) {
            SparseArray found = new SparseArray(1);

            for(int i = 0; i < filters.length; ++i) {
                InputFilter filter = filters[i];
                if (filter instanceof EmojiInputFilter) {
                    found.put(i, filter);
                }
            }

            return found;
        }

        /**
         * Builds a compacted copy without the found indices, keeping the rest in order. For
         * example, [a, emoji, b] gives found {1}, a new array of length 2, and the result [a, b].
         * With nothing found, the input array itself is returned.
         */
        private InputFilter[] removeEmojiFilters(InputFilter[] filters) {
            SparseArray found = this.findEmojiFilters(filters);
            if (found.size() == 0) {
                return filters;
            } else {
                int length = filters.length;
                InputFilter[] newFilters = new InputFilter[filters.length - found.size()];
                int target = 0;

                for(int i = 0; i < length; ++i) {
                    if (found.indexOfKey(i) < 0) {
                        newFilters[target] = filters[i];
                        ++target;
                    }
                }

                return newFilters;
            }
        }

        private TransformationMethod unwrapTransformationMethod(TransformationMethod method) {
            return method instanceof EmojiTransformationMethod ? ((EmojiTransformationMethod)method).unwrap() : method;
        }

        /**
         * Reads the view's current filters and writes back the output of filter, so the view's
         * array matches the enabled flag.
         */
        private void applyFilters() {
            InputFilter[] filters = this.textView.getFilters();
            this.textView.setFilters(this.filter(filters));
        }

        private TransformationMethod wrapTransformationMethod(TransformationMethod method) {
            // An already wrapped method is kept so that wrappers are not nested, and a password
            // transformation is left alone; anything else, including null, gets wrapped.
            return method instanceof EmojiTransformationMethod ? method : (method instanceof PasswordTransformationMethod ? method : new EmojiTransformationMethod(method));
        }

        @Override
        InputFilter[] filter(InputFilter[] filters) {
            return !this.enabled ? this.removeEmojiFilters(filters) : this.addEmojiFilter(filters);
        }

        @Override
        void updateTransformation(boolean update) {
            if (update) {
                this.updateTransformationMethod();
            }

        }

        /**
         * The flag is stored first because both following steps read it; the transformation method
         * and then the filters are updated on the view.
         */
        @Override
        void setEnabled(boolean enabled) {
            this.enabled = enabled;
            this.updateTransformationMethod();
            this.applyFilters();
        }

        /**
         * Used by the compat path so the flag is kept without touching the view.
         */
        void setEnabledWithoutUpdate(boolean enabled) {
            this.enabled = enabled;
        }

        void updateTransformationMethod() {
            TransformationMethod method = this.selectTransformationMethod(this.textView.getTransformationMethod());
            this.textView.setTransformationMethod(method);
        }

        /**
         * Enabled wraps the method; disabled unwraps one level, and a method that is not an
         * EmojiTransformationMethod comes back unchanged.
         */
        TransformationMethod selectTransformationMethod(TransformationMethod method) {
            return this.enabled ? this.wrapTransformationMethod(method) : this.unwrapTransformationMethod(method);
        }
    }

    /**
     * Contract shared by both delegates; the outer class only calls these three methods.
     */
    abstract static class EmojiHelperBase {
        EmojiHelperBase() {
        }

        abstract InputFilter[] filter(InputFilter[] filters);

        abstract void setEnabled(boolean enabled);

        abstract void updateTransformation(boolean update);
    }
}
