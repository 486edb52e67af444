/*
 * Retrofit endpoints for managing email templates. Create and update post the whole template as
 * the body and receive a template back; list, delete and shortcut-regex use query parameters or
 * none.
 */
package com.calvovik.android.data.network.retrofit.serviceInterface;

import com.calvovik.android.data.network.retrofit.IQCall;
import com.calvovik.android.data.network.retrofit.wrapper.ApiEnvelope;
import com.calvovik.dto.client.EmailTemplateDTO;

import java.util.List;

import retrofit2.http.Body;
import retrofit2.http.GET;
import retrofit2.http.POST;
import retrofit2.http.Query;

public interface EmailTemplateApiService {
    @ApiEnvelope
    @POST("emailtemplate/create")
    IQCall<EmailTemplateDTO> createEmailTemplate(@Body EmailTemplateDTO emailTemplateDTO);

    /**
     * Delete is a POST with the template id in the query string and no body; its response is typed
     * only as Object.
     */
    @ApiEnvelope
    @POST("emailtemplate/delete")
    IQCall<Object> deleteEmailTemplate(@Query("id") String id);

    @ApiEnvelope
    @GET("emailtemplate/shortcutregex")
    IQCall<String> getEmailTemplateShortcutRegex();

    @ApiEnvelope
    @GET("emailtemplate")
    IQCall<List<EmailTemplateDTO>> getEmailTemplates();

    @ApiEnvelope
    @POST("emailtemplate/update")
    IQCall<EmailTemplateDTO> updateEmailTemplate(@Body EmailTemplateDTO emailTemplateDTO);
}
