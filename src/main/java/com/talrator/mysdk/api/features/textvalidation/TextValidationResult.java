/*
 * Pairs a text check outcome with the word that caused it.
 */
package com.talrator.mysdk.api.features.textvalidation;

public class TextValidationResult {

    public enum ResultCode {
        VALID,
        INVALID,
        CHECK_FAILED
    }

    private final ResultCode resultCode;

    /**
     * The offending word for INVALID, empty otherwise.
     */
    private final String word;

    /**
     * Nothing here checks that word matches resultCode, so callers keep the empty-unless-INVALID
     * rule themselves.
     */
    public TextValidationResult(ResultCode resultCode, String word) {
        this.resultCode = resultCode;
        this.word = word;
    }

    public ResultCode getResultCode() {
        return resultCode;
    }

    public String getWord() {
        return word;
    }
}
