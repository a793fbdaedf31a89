package com.talrator.mysdk.core.util;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;

import com.talrator.mysdk.core.log.LogTag;
import com.talrator.mysdk.core.log.Logger;

/**
 * Reads the application's manifest meta-data. aapt stores "true"/"false" as booleans and numbers
 * as numbers, so values of any type are read through their string form.
 */
public final class MetaDataReader {

    private static final Logger logger = Logger.getLogger(MetaDataReader.class);

    private MetaDataReader() {
    }

    /**
     * Returns null when the meta-data is absent.
     */
    public static String getString(Context context, String name) {
        Bundle metaData = getMetaData(context);
        Object value = metaData != null ? metaData.get(name) : null;
        return value != null ? String.valueOf(value) : null;
    }

    public static boolean getBoolean(Context context, String name, boolean defValue) {
        String value = getString(context, name);
        return value != null ? Boolean.parseBoolean(value) : defValue;
    }

    private static Bundle getMetaData(Context context) {
        try {
            ApplicationInfo applicationInfo = context.getPackageManager().getApplicationInfo(context.getPackageName(), PackageManager.GET_META_DATA);
            return applicationInfo.metaData;
        } catch (PackageManager.NameNotFoundException e) {
            logger.e(LogTag.COMMON, "Failed to read meta-data: " + e);
            return null;
        }
    }
}
