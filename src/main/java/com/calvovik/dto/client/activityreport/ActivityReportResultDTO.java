/*
 * Holds one report cell's value in formatted and unformatted form, and compares and hashes by the
 * formatted text alone.
 */
package com.calvovik.dto.client.activityreport;

import com.calvovik.dto.client.AbstractDTO;
import com.calvovik.dto.client.utils.LangUtil;

public class ActivityReportResultDTO extends AbstractDTO {

    private String formattedValue;

    private String unformattedValue;

    @Override
    public String toString() {
        return unformattedValue + " (" + formattedValue + ") [" + getSearchOrdinal() + "]";
    }

    @Override
    public boolean equals(Object o) {
        if (o instanceof ActivityReportResultDTO) {
            ActivityReportResultDTO other = (ActivityReportResultDTO) o;
            return LangUtil.safeEqual(this.formattedValue, other.formattedValue);
        }
        return false;
    }

    @Override
    public int hashCode() {
        // Consistent with equals: two results with the same formatted text but different
        // unformatted values are equal and hash alike; a null formatted value hashes to 0.
        return this.formattedValue != null ? this.formattedValue.hashCode() : 0;
    }
}
