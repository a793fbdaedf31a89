package com.talrator.mysdk.core.advertising;

import com.talrator.mysdk.api.advertising.AdReadyListener;

/**
 * Source of ads of type T that tells the listener when one is ready to show.
 */
public interface AdProvider<T> {
    void setAdReadyListener(AdReadyListener<T> adReadyListener);
}
