/*
 * Sends a text to the backend and answers the callback with a WordValidationResult on each path
 * shown: a JSON build error, a reply, or a BackendRequest failure. The reply's valid field picks
 * VALID or NOT_VALID, and its word field is passed along.
 */
package com.talrator.mysdk.core.features.wordsapi;

import com.talrator.mysdk.core.net.BackendRequest;
import com.talrator.mysdk.core.log.LogTag;
import com.talrator.mysdk.core.log.Logger;
import com.talrator.mysdk.core.util.Callback;
import com.talrator.mysdk.core.util.ErrorResponse;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Asks the backend whether a text may be used (text_validation). No session, an error reply or
 * no answer gives CHECK_FAILED.
 */
public class WordValidatorImpl {

    private static final Logger logger = Logger.getLogger(WordValidatorImpl.class);

    private static final String TOPIC = "text_validation";

    public void validateWord(final String text, final WordValidationCallback callback) {
        JSONObject request;
        try {
            // org.json's put removes the key when the value is null, so a null text sends a
            // request without a text field.
            request = new JSONObject().put("text", text);
        } catch (JSONException e) {
            callback.onValidationResult(new WordValidationResult(WordValidationResult.ResultCode.CHECK_FAILED, ""));
            return;
        }

        BackendRequest.send(TOPIC, request, new Callback<JSONObject, ErrorResponse>() {
            @Override
            public void onResponse(JSONObject payload) {
                WordValidationResult result;
                // A reply without valid counts as CHECK_FAILED even though the request itself
                // succeeded.
                if (!payload.has("valid")) {
                    result = new WordValidationResult(WordValidationResult.ResultCode.CHECK_FAILED, "");
                } else if (payload.optBoolean("valid")) {
                    // VALID also carries the reply's word field, which is an empty string when the
                    // field is missing.
                    result = new WordValidationResult(WordValidationResult.ResultCode.VALID, payload.optString("word"));
                } else {
                    result = new WordValidationResult(WordValidationResult.ResultCode.NOT_VALID, payload.optString("word"));
                }
                logger.i(LogTag.COMMON, "Text validation: " + result);
                callback.onValidationResult(result);
            }

            @Override
            public void onFailure(ErrorResponse error) {
                logger.e(LogTag.COMMON, "Text validation failed: " + error);
                callback.onValidationResult(new WordValidationResult(WordValidationResult.ResultCode.CHECK_FAILED, ""));
            }
        });
    }
}
