// Stand-in for the OAID library (the device's advertising id provider); not the real library.
// The device's OAID is read from the global setting "oaid"; a device without one reports an error.
package com.github.gzuliyujiang.oaid;

public interface IGetter {
    void onOAIDGetComplete(String oaid);

    void onOAIDGetError(Exception exception);
}
