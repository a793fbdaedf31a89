/*
 * Tracks in-app purchases whose goods may still need to be granted, in a private SharedPreferences
 * file. Each entry is keyed by receipt ID and holds a small JSON object: "g" says whether the
 * goods were given and "b" names the biller. saveOpenPurchase writes an entry with the flag off
 * and setOpenPurchaseGoodsGiven rewrites it with the flag on. removeOpenPurchase deletes the
 * entry, while getOpenPurchases and checkOpenPurchaseGoodsGivenStatus read the flag back. An entry
 * normally moves from open, to goods given, to removed.
 */
package com.talrator.mysdk.core.billing;

import android.content.Context;
import android.content.SharedPreferences;

import com.talrator.mysdk.core.log.LogTag;
import com.talrator.mysdk.core.log.Logger;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;

import org.json.JSONException;
import org.json.JSONObject;

public class OpenPurchaseStorage {

    private static final Logger logger = Logger.getLogger(OpenPurchaseStorage.class);

    private final SharedPreferences mPrefs;

    /**
     * Immutable pair of receipt ID and biller name, as written to storage or read back from it.
     */
    public static class OpenPurchase {
        private final String receiptId;
        private final String biller;

        public OpenPurchase(String receiptId, String biller) {
            this.receiptId = receiptId;
            this.biller = biller;
        }

        public String getReceiptId() {
            return receiptId;
        }

        public String getBiller() {
            return biller;
        }

        @Override
        public String toString() {
            return "OpenPurchase{" +
                    "biller='" + biller +
                    "'receiptId='" + receiptId +
                    "'}";
        }
    }

    public OpenPurchaseStorage(Context context) {
        // All open purchases are stored under same shared preferences file
        mPrefs = context.getSharedPreferences("open_purchases", Context.MODE_PRIVATE);
    }

    /**
     * Saving the same receipt ID again replaces the earlier entry, even one whose goods-given flag
     * is already true. apply() updates the in-memory preferences at once and writes to disk in the
     * background.
     */
    public void saveOpenPurchase(OpenPurchase openPurchase) {
        // Use receipt ID as key, save biller as a JSON object as value
        SharedPreferences.Editor editor = mPrefs.edit();
        try {
            JSONObject openPurchaseJson = new JSONObject()
                    .put("g", false)
                    .put("b", openPurchase.getBiller());
            editor.putString(openPurchase.getReceiptId(), openPurchaseJson.toString());
            editor.apply();
            logger.i(LogTag.BILLING, "Saved open purchase: " + openPurchase);
        } catch (JSONException e) {
            logger.e(LogTag.BILLING, "Failed to store open purchase: " + e.getMessage());
        }
    }

    /**
     * Builds a fresh list from every stored key. An entry that fails to read or parse is logged
     * and skipped, so one bad record does not hide the others. For example, {"g":false,"b":"x"}
     * stored under R1 yields OpenPurchase(R1, x), while {"g":true,...} stored under R2 is left
     * out.
     */
    public List<OpenPurchase> getOpenPurchases() {
        List<OpenPurchase> openPurchases = new ArrayList<>();
        Set<String> receiptIds = mPrefs.getAll().keySet();
        for (String receiptId : receiptIds) {
            try {
                // A key whose value is not a string throws here, and the catch below handles it.
                String openPurchaseString = mPrefs.getString(receiptId, null);
                if (openPurchaseString == null || openPurchaseString.isEmpty()) {
                    continue;
                }
                JSONObject openPurchaseJson = new JSONObject(openPurchaseString);

                // records without key "g" (goods given) are treated as open, with an empty biller
                if(openPurchaseJson.has("g")) {
                    if (!openPurchaseJson.getBoolean("g")) {
                        openPurchases.add(new OpenPurchase(receiptId, openPurchaseJson.getString("b")));
                    }
                } else {
                    openPurchases.add(new OpenPurchase(receiptId, ""));
                }
            } catch (Exception e) {
                logger.e(LogTag.BILLING, "Invalid data in open purchases: " + e.getMessage());
            }
        }
        logger.i(LogTag.BILLING, "Requested open purchases: " + openPurchases);
        return openPurchases;
    }

    public void removeOpenPurchase(String receiptId) {
        // An unknown receipt ID is only logged, and nothing is written.
        if (!mPrefs.contains(receiptId)) {
            logger.e(LogTag.BILLING, "Did not find open purchase for receiptId: " + receiptId);
            return;
        }

        // Remove Open Purchase with given receipt ID
        SharedPreferences.Editor editor = mPrefs.edit();
        editor.remove(receiptId);
        editor.apply();
        logger.i(LogTag.BILLING, "Removed open purchase: " + receiptId);
    }

    /**
     * Replaces the whole entry, so the stored biller becomes billerName even if it was different
     * before. A receipt ID with no prior entry gets a new entry that is already marked as given.
     */
    public void setOpenPurchaseGoodsGiven(String billerName, String receiptId) {
        // Set, that goods are given for specific open purchase
        SharedPreferences.Editor editor = mPrefs.edit();
        try {
            JSONObject openPurchaseJson = new JSONObject()
                    .put("g", true)
                    .put("b", billerName);
            editor.putString(receiptId, openPurchaseJson.toString());
            editor.apply();
            logger.i(LogTag.BILLING, "setOpenPurchaseGoodsGiven, receiptId & billerName : " + receiptId + " & " + billerName);
        } catch (JSONException e) {
            logger.e(LogTag.BILLING, "Failed to setOpenPurchaseGoodsGiven: " + e.getMessage());
        }
    }

    /**
     * Returns true only when an entry for receiptId exists and its "g" value is true. A missing
     * key, an empty or non-JSON value, or a record without "g" all return false, because
     * getBoolean throws and the exception is caught.
     */
    public boolean checkOpenPurchaseGoodsGivenStatus(String receiptId) {
        // Check, if goods for this receipt ID have been given
        boolean result = false;
        Set<String> receiptIdSet = mPrefs.getAll().keySet();
        for (String receiptIdString : receiptIdSet) {
            if(receiptIdString.equals(receiptId)) {
                try {
                    String openPurchaseString = mPrefs.getString(receiptIdString, null);
                    if (openPurchaseString == null || openPurchaseString.isEmpty()) {
                        break;
                    }
                    JSONObject openPurchaseJson = new JSONObject(openPurchaseString);

                    result = openPurchaseJson.getBoolean("g");
                    if(result) {
                        logger.i(LogTag.BILLING, "checkOpenPurchaseGoodsGivenStatus TRUE for receiptId: " + receiptId);
                        return result;
                    }
                } catch (Exception e) {
                    logger.e(LogTag.BILLING, "Invalid data in open purchases: " + e.getMessage());
                }
                break;
            }
        }
        logger.i(LogTag.BILLING, "checkOpenPurchaseGoodsGivenStatus FALSE for receiptId: " + receiptId);
        return result;
    }

}
