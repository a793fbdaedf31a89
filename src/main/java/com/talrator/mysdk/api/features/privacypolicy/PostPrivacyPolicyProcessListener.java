package com.talrator.mysdk.api.features.privacypolicy;

/**
 * Told once the privacy policy has been accepted, at once if it was accepted before.
 */
public interface PostPrivacyPolicyProcessListener {
    void onPPAccepted();
}
