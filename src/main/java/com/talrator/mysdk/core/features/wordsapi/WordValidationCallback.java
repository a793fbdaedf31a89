/*
 * Receives each text check outcome; WordValidatorImpl calls it on every path.
 */
package com.talrator.mysdk.core.features.wordsapi;

public interface WordValidationCallback {
    void onValidationResult(WordValidationResult wordValidationResult);
}
