/*
 * Wraps the content-sharing endpoints. Each method appends a path to
 * NetworkUtil.getApiUrl("/sharing/content"), posts a JSON body through NetworkUtil with the
 * caller's access token and Context, and returns the parsed reply. The two fetch methods post
 * lists of email metadata or URN2 values to a fetch route keyed by dataSourceId and get back
 * per-item sharing states. The two update methods post new states to an update route keyed by
 * profileId and reduce the APIResult to a boolean. All four methods are static and the class has
 * no fields, so they can be called in any order.
 */
package com.calvovik.android.data.network;

import android.content.Context;

import com.calvovik.android.data.network.dto.EmailEventMetaDataDTO;
import com.calvovik.android.data.network.dto.EventSharingSettingsDTO;
import com.calvovik.android.data.network.dto.URN2;
import com.calvovik.android.data.network.dto.UrnContentSharingSettingDTO;
import com.calvovik.dto.client.APIResult;

import java.util.List;

public class SharingNetworkUtil {

    /**
     * POSTs a list of email event metadata. Returns a list of EventSharingSettingsDTO with the sharing states
     * of the events.
     */
    public static List<EventSharingSettingsDTO> fetchSharingForEmails(String accessToken, String dataSourceId,
                                                                      List<EmailEventMetaDataDTO> emailEventMetaDataList,
                                                                      Context packageContext) {
        // With dataSourceId "ds1" the URL is the sharing base followed by /fetch/ds1/events. The
        // reply is parsed into one EventSharingSettingsDTO per element.
        String makeUrl = NetworkUtil.getApiUrl("/sharing/content") + "/fetch/" + dataSourceId + "/events";
        return NetworkUtil.postJsonPojoAndFetchListFromUrl(makeUrl,
                                                           accessToken,
                                                           emailEventMetaDataList,
                                                           packageContext,
                                                           EventSharingSettingsDTO.class,
                                                           null,
                                                           "Failed to fetch email sharing settings");
    }

    /**
     * POSTs a list of people URNs and returns a list of UrnContentSharingSettingDTO with their sharing states.
     */
    public static List<UrnContentSharingSettingDTO> fetchSharingForPeople(String accessToken, String dataSourceId,
                                                                          List<URN2> urns, Context packageContext) {
        // This is the same route as the email fetch except for the trailing /urns segment, so the
        // path is what tells the server which body shape it gets. Replies parse as
        // UrnContentSharingSettingDTO.
        String makeUrl = NetworkUtil.getApiUrl("/sharing/content") + "/fetch/" + dataSourceId + "/urns";
        return NetworkUtil.postJsonPojoAndFetchListFromUrl(makeUrl,
                                                           accessToken,
                                                           urns,
                                                           packageContext,
                                                           UrnContentSharingSettingDTO.class,
                                                           null,
                                                           "Failed to fetch people sharing settings");
    }

    /**
     * POSTs a list of UrnContentSharingSettingDTO containing the sharing status of people URNs.
     */
    public static boolean updatePeopleSharing(String accessToken, String profileId,
                                              List<UrnContentSharingSettingDTO> updates, Context packageContext) {
        // Updates are keyed by profileId rather than by dataSourceId. The whole updates list goes
        // in one request body.
        String makeUrl = NetworkUtil.getApiUrl("/sharing/content") + "/update/" + profileId;
        APIResult result = NetworkUtil.postJsonPojoAndFetchObjectFromUrl(makeUrl,
                                                                         accessToken,
                                                                         updates,
                                                                         packageContext,
                                                                         "Update people sharing");
        // A null APIResult is treated as failure. Otherwise the server's success flag is returned.
        return (result == null) ? false : result.getSuccess();
    }

    /**
     * POSTs the email event metadata with the new sharing state. Returns false if no result came back.
     *
     * if eventKey is null, than the thread is shared.. otherwise single event is shared.
     */
    public static boolean updateEmailSharing(String accessToken, String profileId, EmailEventMetaDataDTO emailEventMetaDataDTO,
                                             boolean sharedState, Context packageContext, String eventKey) {
        final String makeUrl;
        // A null eventKey picks the whole-thread route, and any other value shares just that
        // event. Example: profileId "p1", eventKey "k9" and sharedState false give
        // .../update/p1/shareevent/k9/?share=false, while a null key gives
        // .../update/p1/shareemail/?share=false.
        if(eventKey == null) {
            makeUrl = NetworkUtil.getApiUrl("/sharing/content") + "/update/" + profileId + "/shareemail/"
                    + "?share=" + (sharedState ? "true" : "false");
        } else {
            makeUrl = NetworkUtil.getApiUrl("/sharing/content") + "/update/" + profileId + "/shareevent/"
                    + eventKey + "/" +  "?share=" + (sharedState ? "true" : "false");
        }
        // The metadata body is sent on both routes. Only the URL says whether the thread or one
        // event is targeted and which state is wanted.
        APIResult result = NetworkUtil.postJsonPojoAndFetchObjectFromUrl(makeUrl,
                                                                         accessToken,
                                                                         emailEventMetaDataDTO,
                                                                         packageContext,
                                                                         "Update email sharing");
        // As in updatePeopleSharing, a null APIResult yields false.
        return (result == null) ? false : result.getSuccess();
    }

}
