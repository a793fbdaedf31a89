package com.talrator.mysdk.api.features.privacypolicy;

/**
 * Answer of one privacy policy dialog: accepted or refused.
 */
public interface InternalPostPrivacyPolicyProcessListener extends PostPrivacyPolicyProcessListener {
    void onPPRefused();
}
