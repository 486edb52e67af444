package com.calvovik.android.salesforce.records.viewmodel;

import com.calvovik.android.salesforce.records.SalesforceCrmDisplayItem;

/**
 * An immutable save outcome built only through the three factories. At most one of formError and
 * networkError is true. createdItem is set only by success, and both flags are false there.
 */
public class SaveStatus {

    public final SalesforceCrmDisplayItem createdItem;
    public final boolean formError;
    public final boolean networkError;

    private SaveStatus(SalesforceCrmDisplayItem createdItem, boolean showFormError, boolean showNetworkError) {
        this.createdItem = createdItem;
        this.formError = showFormError;
        this.networkError = showNetworkError;
    }

    public static SaveStatus formError() {
        return new SaveStatus(null, true, false);
    }

    public static SaveStatus success(SalesforceCrmDisplayItem createdRecord) {
        return new SaveStatus(createdRecord, false, false);
    }

    public static SaveStatus networkError() {
        return new SaveStatus(null, false, true);
    }
}
