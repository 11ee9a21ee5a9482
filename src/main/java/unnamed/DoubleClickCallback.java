package unnamed;

import android.view.View;

/**
 * Told by {@link DoubleClickListener} whether a view was clicked once or twice in a row.
 */
public interface DoubleClickCallback {
    /**
     * Runs on the main thread, 300 ms after a click that no second click followed.
     */
    void onSingleClick(View v);

    /**
     * Runs at once on the second click. onSingleClick is then never called for that pair.
     */
    void onDoubleClick(View v);
}
