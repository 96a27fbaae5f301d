/*
 * Download callback; copyWithProgress passes the running byte total to onStart.
 */
package com.obvotra.components.network;

public interface TransferListener {
    void onStart(long bytes_total);
    void onFinish(long bytes_downloaded);
}
