package unnamed;

import android.os.Handler;
import android.os.Looper;
import android.view.View;

/**
 * A click listener that tells a double click from a single one: a second click within
 * {@link #DOUBLE_CLICK_TIMEOUT} ms is a double click, otherwise the single click is reported once
 * that time has passed.
 */
public class DoubleClickListener implements View.OnClickListener {
    private static final long DOUBLE_CLICK_TIMEOUT = 300;

    private final DoubleClickCallback callback;
    private final Handler handler = new Handler(Looper.getMainLooper());
    private Runnable pendingSingleClick;

    public DoubleClickListener(DoubleClickCallback callback) {
        this.callback = callback;
    }

    @Override
    public void onClick(final View v) {
        // A second click within the timeout cancels the pending single click. The double click is
        // reported for the view of this second click.
        if (pendingSingleClick != null) {
            handler.removeCallbacks(pendingSingleClick);
            pendingSingleClick = null;
            callback.onDoubleClick(v);
            return;
        }
        pendingSingleClick = new Runnable() {
            @Override
            public void run() {
                // Cleared before the callback, so a click made during onSingleClick starts a new
                // pair.
                pendingSingleClick = null;
                callback.onSingleClick(v);
            }
        };
        handler.postDelayed(pendingSingleClick, DOUBLE_CLICK_TIMEOUT);
    }
}
