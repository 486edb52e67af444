/*
 * Host contract for the template options fragment: the fragment reads the current recipient and
 * related-to picks, asks the host to open pickers or drop picks, and reports rendered templates
 * (null after a removal) or missing ones.
 */
package com.calvovik.android.salesforce;

import com.calvovik.crmprovider.dto.client.CrmDataDTO;
import com.calvovik.crmprovider.dto.client.CrmEmailTemplateDTO;

import java.util.ArrayList;

public interface SalesforceTemplateOptionsListener {

    CrmDataDTO getRecipient();

    CrmDataDTO getRelatedTo();

    void onPickRecipient(ArrayList<String> targetObjects);

    void pickRelated(ArrayList<String> relatedObjects);

    void onRecipientRemoved();

    void onRelatedToRemoved();

    void onTemplateRendered(CrmEmailTemplateDTO template);

    void onTemplateNotFound(CrmEmailTemplateDTO template);
}
