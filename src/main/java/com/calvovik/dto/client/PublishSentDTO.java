/*
 * Records a sent email's publish details: tracking info, data source id, external message id and
 * send time. Equality needs the same runtime class, equal inherited state through super.equals,
 * and all four fields equal, where a null matches only a null. hashCode folds the same four fields
 * into the inherited hash with multiplier 31, so equal objects hash alike.
 */
package com.calvovik.dto.client;

import com.calvovik.dto.client.EmailTrackingDTO.SfdcTrackingInfoDTO;

public class PublishSentDTO extends AbstractDTO {

    private SfdcTrackingInfoDTO sfdcTrackingInfo;

    private String emailDatasourceId;

    private String externalMessageId;

    /**
     * A boxed Long, so an unknown send time can stay null; equals compares it by value.
     */
    private Long timeSent;

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;
        if (!super.equals(o)) return false;

        PublishSentDTO that = (PublishSentDTO) o;

        if (sfdcTrackingInfo != null ? !sfdcTrackingInfo.equals(that.sfdcTrackingInfo) : that.sfdcTrackingInfo != null)
            return false;
        if (emailDatasourceId != null ? !emailDatasourceId.equals(that.emailDatasourceId) : that.emailDatasourceId != null)
            return false;
        if (timeSent != null ? !timeSent.equals(that.timeSent) : that.timeSent != null)
            return false;
        return externalMessageId != null ? externalMessageId.equals(that.externalMessageId) : that.externalMessageId == null;
    }

    @Override
    public int hashCode() {
        int result = super.hashCode();
        result = 31 * result + (sfdcTrackingInfo != null ? sfdcTrackingInfo.hashCode() : 0);
        result = 31 * result + (emailDatasourceId != null ? emailDatasourceId.hashCode() : 0);
        result = 31 * result + (externalMessageId != null ? externalMessageId.hashCode() : 0);
        result = 31 * result + (timeSent != null ? timeSent.hashCode() : 0);
        return result;
    }
}
