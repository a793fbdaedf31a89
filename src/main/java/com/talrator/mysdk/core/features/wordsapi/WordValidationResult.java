/*
 * Immutable result of one text check, made by WordValidatorImpl, pairing a ResultCode with the
 * word the backend returned.
 */
package com.talrator.mysdk.core.features.wordsapi;

public class WordValidationResult {

    public enum ResultCode {
        VALID(0),
        NOT_VALID(1),
        /**
         * The backend could not be asked or did not answer.
         */
        CHECK_FAILED(2);

        /**
         * Each constant has a fixed number from 0 to 2, kept apart from ordinal(), so reordering
         * the constants leaves getCode unchanged.
         */
        private final int code;

        ResultCode(int code) {
            this.code = code;
        }

        public int getCode() {
            return code;
        }
    }

    private final ResultCode resultCode;

    private final String word;

    public WordValidationResult(ResultCode resultCode, String word) {
        this.resultCode = resultCode;
        this.word = word;
    }

    public ResultCode getResultCode() {
        return resultCode;
    }

    /**
     * The offending word for NOT_VALID, empty otherwise.
     */
    public String getWord() {
        return word;
    }

    @Override
    public String toString() {
        // Used in WordValidatorImpl's log line.
        return "WordValidationResult{resultCode=" + resultCode + ", word='" + word + "'}";
    }
}
