/*
 * Receives the outcome of checking a text, with any offending word.
 */
package com.talrator.mysdk.api.features.textvalidation;

public interface TextValidationCallback {
    void onTextValidation(TextValidationResult result);
}
