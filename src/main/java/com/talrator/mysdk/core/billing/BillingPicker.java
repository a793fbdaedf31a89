/*
 * Strategy that chooses which of the given billers handles a purchase.
 */
package com.talrator.mysdk.core.billing;

import java.util.List;

public interface BillingPicker {
    Biller pickBiller(List<Biller> billers);
}
