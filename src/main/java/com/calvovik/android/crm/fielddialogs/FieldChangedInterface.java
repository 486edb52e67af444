/*
 * Callback through which each field dialog reports a field's new value.
 */
package com.calvovik.android.crm.fielddialogs;

import com.calvovik.dto.client.FieldDTO;

public interface FieldChangedInterface {

    void onFieldChanged(FieldDTO field, String value);
}
