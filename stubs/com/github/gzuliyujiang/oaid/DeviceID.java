// Stand-in for the OAID library (the device's advertising id provider); not the real library.
// The device's OAID is read from the global setting "oaid"; a device without one reports an error.
package com.github.gzuliyujiang.oaid;

import android.content.Context;
import android.provider.Settings;

public final class DeviceID {
    private DeviceID() {}

    public static void getOAID(Context context, IGetter getter) {
        String oaid = Settings.Global.getString(context.getContentResolver(), "oaid");
        if (oaid == null || oaid.isEmpty()) {
            getter.onOAIDGetError(new UnsupportedOperationException("No OAID provider on this device"));
        } else {
            getter.onOAIDGetComplete(oaid);
        }
    }
}
