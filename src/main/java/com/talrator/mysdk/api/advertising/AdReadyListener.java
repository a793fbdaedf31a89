/*
 * Callback that receives an ad of type T once it is ready.
 */
package com.talrator.mysdk.api.advertising;

public interface AdReadyListener<T> {
    void onAdReady(T ad);
}
