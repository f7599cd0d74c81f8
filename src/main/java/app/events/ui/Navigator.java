/*
 * Host callbacks that fragments use to show or refresh the filtered lists.
 */
package app.events.ui;

import android.os.Bundle;

public interface Navigator {
    void showEventList(Bundle bundle);
    void showObjectList(Bundle bundle);
}
