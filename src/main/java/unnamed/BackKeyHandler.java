package unnamed;

import android.app.Activity;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.PopupWindow;

import androidx.core.content.ContextCompat;

import com.ralnerix.iphone.view.BottomPopupView;
import com.ralnerix.memo.R;

/**
 * The bottom popup (an action sheet) of a BottomPopActivity. The popup takes no key focus, so the
 * activity hands it the back key through {@link #handleKey(int, KeyEvent)}.
 */
public class BackKeyHandler {
    private static final String TAG = "BackKeyHandler";
    private static final boolean DEBUG = false;

    /**
     * Keeps the screen's orientation while the popup is open.
     */
    public interface OrientationLockListener {
        void lockToCurrentOrientation();

        void restoreOrientation();
    }

    private final Activity activity;
    private OrientationLockListener orientationListener;
    private BottomPopupView popupView;
    private PopupWindow popupWindow;
    /** Set when a back press closed the popup, so its key-up is swallowed too. */
    private boolean backConsumed;

    public BackKeyHandler(Activity activity) {
        this.activity = activity;
    }

    public void attach(OrientationLockListener listener) {
        this.orientationListener = listener;
    }

    /**
     * Inflated once and reused by every show(). reset() empties it between uses.
     */
    private BottomPopupView getPopupView() {
        if (popupView == null) {
            popupView = (BottomPopupView) activity.getLayoutInflater().inflate(R.layout.bottom_popup, null);
            popupView.bindViews();
        }
        return popupView;
    }

    /**
     * Empties the popup.
     */
    public void reset() {
        getPopupView().removeAllContentViews();
    }

    /**
     * Adds a button; the caller sets its click listener.
     */
    public Button addItem(int backgroundRes, int textRes) {
        Button button = new Button(activity);
        button.setBackgroundResource(backgroundRes);
        button.setText(textRes);
        button.setTextColor(ContextCompat.getColor(activity, R.color.white));
        getPopupView().addView(button);
        return button;
    }

    /**
     * Adds a button that closes the popup.
     */
    public Button addCancelItem(int backgroundRes, int textRes) {
        Button button = addItem(backgroundRes, textRes);
        button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dismiss();
            }
        });
        return button;
    }

    /**
     * Shows the popup at the bottom of the anchor's window and locks the orientation.
     */
    public void show(View anchor) {
        // Any popup still open is closed first, so only one window ever holds the shared popup
        // view.
        dismiss();
        // Not focusable: the popup never receives keys itself, which is why the activity passes
        // BACK in through handleKey.
        popupWindow = new PopupWindow(getPopupView(), ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT, false);
        popupWindow.setOnDismissListener(new PopupWindow.OnDismissListener() {
            @Override
            public void onDismiss() {
                if (orientationListener != null) {
                    orientationListener.restoreOrientation();
                }
            }
        });
        // Locked just before showing. The dismiss listener restores it, so each lock is paired
        // with one restore.
        if (orientationListener != null) {
            orientationListener.lockToCurrentOrientation();
        }
        popupWindow.showAtLocation(anchor.getRootView(), Gravity.BOTTOM, 0, 0);
    }

    public boolean isShowing() {
        return popupWindow != null && popupWindow.isShowing();
    }

    /**
     * Closes the popup; its dismiss listener restores the orientation.
     */
    public void dismiss() {
        if (popupWindow != null) {
            // The field is cleared before window.dismiss(), so isShowing() is already false while
            // the dismiss listener runs, and a nested dismiss() does nothing.
            PopupWindow window = popupWindow;
            popupWindow = null;
            window.dismiss();
        }
    }

    /**
     * Closes an open popup on BACK.
     *
     * @return whether the key was used.
     */
    public boolean handleKey(int keyCode, KeyEvent event) {
        if (keyCode != KeyEvent.KEYCODE_BACK) {
            return false;
        }
        if (isShowing()) {
            dismiss();
            // Only a key-down that closes the popup marks its key-up to be swallowed. That key-up
            // then never reaches the activity's own back handling.
            backConsumed = event.getAction() == KeyEvent.ACTION_DOWN;
            return true;
        }
        if (backConsumed && event.getAction() == KeyEvent.ACTION_UP) {
            backConsumed = false;
            return true;
        }
        return false;
    }
}
