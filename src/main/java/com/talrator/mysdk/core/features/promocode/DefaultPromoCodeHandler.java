/*
 * Answers promo code checks through a callback in three stages. It first rejects null or empty
 * codes and codes listed as used, then sends a JSON request with the code and player ID to the
 * backend, then maps the reply's result string to a ResultCode. The local list grows only through
 * setPromoCodeUsed; a backend reply of ALREADY_USED does not add the code to it. The early answers
 * arrive synchronously on the caller's thread, before checkPromoCode returns.
 */
package com.talrator.mysdk.core.features.promocode;

import com.talrator.mysdk.api.features.promocode.PromoCodeHandler;
import com.talrator.mysdk.api.features.promocode.ResultCode;
import com.talrator.mysdk.core.net.BackendRequest;
import com.talrator.mysdk.core.log.LogTag;
import com.talrator.mysdk.core.log.Logger;
import com.talrator.mysdk.core.login.LoginManager;
import com.talrator.mysdk.core.settings.Settings;
import com.talrator.mysdk.core.util.Callback;
import com.talrator.mysdk.core.util.ErrorResponse;

import java.util.HashSet;
import java.util.Set;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Checks codes with the backend (promo_code_check). Codes the game marked used are kept in
 * Settings' preferences and answered ALREADY_USED without asking.
 */
public class DefaultPromoCodeHandler implements PromoCodeHandler {

    private static final Logger logger = Logger.getLogger(DefaultPromoCodeHandler.class);

    /**
     * String set in Settings' preferences.
     */
    private static final String PREFS_KEY_USED_PROMO_CODES = "used_promo_codes";

    /**
     * Backend topic for BackendRequest.send; the answer is read from the reply's result field.
     */
    private static final String TOPIC = "promo_code_check";

    @Override
    public void checkPromoCode(final String promoCode, final PromoCodeCheckCallback callback) {
        if (promoCode == null || promoCode.isEmpty()) {
            callback.onPromoCodeChecked(promoCode, ResultCode.EMPTY_CODE);
            return;
        }
        // The match is exact and case-sensitive against the stored set, so "abc" and "ABC" count
        // as different codes.
        if (getUsedPromoCodes().contains(promoCode)) {
            logger.i(LogTag.COMMON, "Promo code already used: " + promoCode);
            callback.onPromoCodeChecked(promoCode, ResultCode.ALREADY_USED);
            return;
        }

        JSONObject request;
        try {
            // A missing player ID is sent as an empty string, so the player_id key is present in
            // every request.
            String playerId = LoginManager.INSTANCE.getLoginInfo().getPlayerID();
            request = new JSONObject()
                    .put("code", promoCode)
                    .put("player_id", playerId != null ? playerId : "");
        } catch (JSONException e) {
            // LOCAL_CHECK_FAIL marks a failure before any request was sent, unlike CHECK_FAIL
            // below.
            callback.onPromoCodeChecked(promoCode, ResultCode.LOCAL_CHECK_FAIL);
            return;
        }

        BackendRequest.send(TOPIC, request, new Callback<JSONObject, ErrorResponse>() {
            @Override
            public void onResponse(JSONObject payload) {
                ResultCode resultCode;
                // A missing result, an unknown value, or a different case such as "valid" all fall
                // to CHECK_FAIL.
                switch (payload.optString("result")) {
                    case "VALID":
                        resultCode = ResultCode.VALID;
                        break;
                    case "INVALID":
                        resultCode = ResultCode.INVALID;
                        break;
                    case "ALREADY_USED":
                        resultCode = ResultCode.ALREADY_USED;
                        break;
                    case "PROMO_OVER":
                        resultCode = ResultCode.PROMO_OVER;
                        break;
                    case "MAX_USES_REACHED":
                        resultCode = ResultCode.MAX_USES_REACHED;
                        break;
                    default:
                        resultCode = ResultCode.CHECK_FAIL;
                        break;
                }
                logger.i(LogTag.COMMON, "Promo code " + promoCode + ": " + resultCode);
                callback.onPromoCodeChecked(promoCode, resultCode);
            }

            @Override
            public void onFailure(ErrorResponse error) {
                logger.e(LogTag.COMMON, "Promo code check failed: " + error);
                callback.onPromoCodeChecked(promoCode, ResultCode.CHECK_FAIL);
            }
        });
    }

    @Override
    public void setPromoCodeUsed(String promoCode) {
        // A copy: the set getStringSet returns must not be modified.
        Set<String> used = new HashSet<>(getUsedPromoCodes());
        used.add(promoCode);
        // apply writes in the background; adding a code that is already stored leaves the set
        // unchanged.
        Settings.INSTANCE.getPrefs().edit().putStringSet(PREFS_KEY_USED_PROMO_CODES, used).apply();
    }

    private Set<String> getUsedPromoCodes() {
        return Settings.INSTANCE.getPrefs().getStringSet(PREFS_KEY_USED_PROMO_CODES, new HashSet<String>());
    }
}
