/*
 * Raw AsyncTaskLoader base that only passes the context up. Subclasses do the loading, and the raw
 * type lets each one fit its fragment's Loader type.
 */
package content;

import android.content.Context;

import androidx.loader.content.AsyncTaskLoader;

/**
 * Base of the app's loaders. It is raw, so that each loader fits the Loader type that its fragment
 * asks for.
 */
@SuppressWarnings("rawtypes")
public abstract class BackgroundLoader extends AsyncTaskLoader {
    public BackgroundLoader(Context context) {
        super(context);
    }
}
