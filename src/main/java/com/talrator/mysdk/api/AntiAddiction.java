/*
 * Static pass-throughs to the AntiAddictionManager singleton, returning getRemainingBalanceInFens
 * and getRemainingPlayTime unchanged.
 */
package com.talrator.mysdk.api;

import com.talrator.mysdk.core.antiaddiction.AntiAddictionManager;

public class AntiAddiction {

    public static int getRemainingBalance() {
        return AntiAddictionManager.INSTANCE.getRemainingBalanceInFens();
    }

    public static long getRemainingPlaytime() {
        return AntiAddictionManager.INSTANCE.getRemainingPlayTime();
    }

}
