/*
 * Saves, checks and clears the lock pattern in the default shared preferences under a single key.
 * Only the pattern library's SHA-1 string of the drawn cells is kept, so checking means hashing
 * the new drawing and comparing the strings.
 */
package unnamed;

import android.content.Context;
import android.content.SharedPreferences;

import androidx.preference.PreferenceManager;

import java.util.List;

import me.zhanghai.android.patternlock.PatternUtils;
import me.zhanghai.android.patternlock.PatternView;

/**
 * Keeps the lock pattern, hashed, in the app's preferences.
 */
public class LockPatternStore {
    private static final String PREF_LOCK_PATTERN = "lock-pattern";

    private final SharedPreferences sharedPrefs;

    public LockPatternStore(Context context) {
        sharedPrefs = PreferenceManager.getDefaultSharedPreferences(context);
    }

    public boolean hasLockPattern() {
        // Only the key's presence counts, whatever value it holds.
        return sharedPrefs.contains(PREF_LOCK_PATTERN);
    }

    public void setLockPattern(List<PatternView.Cell> pattern) {
        sharedPrefs.edit().putString(PREF_LOCK_PATTERN, PatternUtils.patternToSha1String(pattern)).apply();
    }

    /**
     * Whether the drawn pattern is the stored one.
     */
    public boolean isLockPattern(List<PatternView.Cell> pattern) {
        String stored = sharedPrefs.getString(PREF_LOCK_PATTERN, null);
        // With no stored value every drawing fails, and the null check keeps equals off a missing
        // string.
        return stored != null && stored.equals(PatternUtils.patternToSha1String(pattern));
    }

    public void clearLockPattern() {
        sharedPrefs.edit().remove(PREF_LOCK_PATTERN).apply();
    }
}
