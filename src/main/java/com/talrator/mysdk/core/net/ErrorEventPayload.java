package com.talrator.mysdk.core.net;

import org.json.JSONObject;

/**
 * Payload of an "error" event: the parsed detail, e.g. {"code":404,"errors":"..."}.
 */
public class ErrorEventPayload {

    private final JSONObject detail;

    public ErrorEventPayload(JSONObject detail) {
        this.detail = detail;
    }

    @Override
    public String toString() {
        return "ErrorEventPayload{" +
                "detail=" + detail +
                '}';
    }
}
