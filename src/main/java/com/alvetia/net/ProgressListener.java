/*
 * Callback that receives bytes sent so far out of a total.
 */
package com.alvetia.net;

public interface ProgressListener {
    void onProgress(int progress, int max);
}
