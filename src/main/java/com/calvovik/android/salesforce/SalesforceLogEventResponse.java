/*
 * Holds either the logged event record or an error message. The second constructor derives which
 * one from a create response. Record errors are only logged and produce the generic failure text.
 * A list of error messages replaces that text with the generic text followed by each message. The
 * record is kept only when no error text was built.
 */
package com.calvovik.android.salesforce;

import android.content.Context;
import android.util.Log;

import com.calvovik.android.R;
import com.calvovik.crmprovider.dto.client.CrmCreateResponseDTO;
import com.calvovik.crmprovider.dto.client.CrmDataDTO;

import java.util.Map;

public class SalesforceLogEventResponse {

    public CrmDataDTO record;
    public String errorMessage;

    public SalesforceLogEventResponse(CrmDataDTO eventDto, String errorResponse) {
        record = eventDto;
        errorMessage = errorResponse;
    }

    public SalesforceLogEventResponse(Context context, CrmCreateResponseDTO responseDTO, CrmDataDTO eventDto) {
        StringBuilder errorMessageBuilder = null;

        if (responseDTO != null && responseDTO.getRecordErrors() != null && !responseDTO.getRecordErrors().isEmpty()) {
            for (Map.Entry<String, String> errorEntry : responseDTO.getRecordErrors().entrySet()) {
                Log.e("LogEventResponse", errorEntry.getKey() + ": " + errorEntry.getValue());
            }

            // Per-record details go to the log only; the user sees just the generic text.
            errorMessageBuilder = new StringBuilder(context.getString(R.string.salesforce_failed_to_create_records));
        }

        if (responseDTO != null && responseDTO.getErrorMessages() != null && !responseDTO.getErrorMessages().isEmpty()) {
            // A fresh builder replaces any text from record errors, so the heading appears once.
            // Messages "A" and "B" give "<failed text>\n\nA\nB".
            errorMessageBuilder = new StringBuilder(context.getString(R.string.salesforce_failed_to_create_records));
            errorMessageBuilder.append("\n");
            for (String error : responseDTO.getErrorMessages()) {
                errorMessageBuilder.append("\n").append(error);
            }
        }

        if (errorMessageBuilder != null && errorMessageBuilder.length() > 0) {
            errorMessage = errorMessageBuilder.toString();
        } else {
            // On error, record stays null; on success, errorMessage stays null.
            record = eventDto;
        }
    }
}
