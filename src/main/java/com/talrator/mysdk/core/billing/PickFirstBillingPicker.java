package com.talrator.mysdk.core.billing;

import java.util.List;

/**
 * Picks the first registered biller. Callers pass a non-empty list.
 */
public class PickFirstBillingPicker implements BillingPicker {

    @Override
    public Biller pickBiller(List<Biller> billers) {
        return billers.get(0);
    }
}
