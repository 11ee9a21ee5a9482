package unnamed;

import android.os.Bundle;
import android.os.Parcel;

/**
 * Bundle helpers.
 */
public final class BundleUtil {
    private BundleUtil() {
    }

    /**
     * The bundle's size in bytes once written to a Parcel.
     */
    public static int getSize(Bundle bundle) {
        // Parcels are pooled. The finally block returns this one even if writeBundle throws.
        Parcel parcel = Parcel.obtain();
        try {
            parcel.writeBundle(bundle);
            return parcel.dataSize();
        } finally {
            parcel.recycle();
        }
    }
}
