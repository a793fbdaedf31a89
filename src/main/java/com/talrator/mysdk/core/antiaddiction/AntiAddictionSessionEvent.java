package com.talrator.mysdk.core.antiaddiction;

/**
 * Posted on the EventBus when an anti-addiction session has started: success is true when the
 * player may play.
 */
public class AntiAddictionSessionEvent {

    private final boolean success;

    public AntiAddictionSessionEvent(boolean success) {
        this.success = success;
    }

    public boolean getSuccess() {
        return success;
    }
}
