/*
 * Builds backend addresses for lists, members, member streams, events and list info, then hands
 * them to NetworkUtil's fetch and post helpers, which make the request and read the JSON. Path ids
 * always go through listUrl, memberUrl or eventUrl, so every member or event call shares one
 * prefix. Repeated query values go through appendParams. Reads use fetchObjectFromUrl,
 * fetchListFromUrl or fetchMapFromUrlImpl. Writes POST a body, which is an empty string when the
 * endpoint takes all its input from the URL. The Boolean calls reduce the APIResult to success
 * through isAPIResultSuccess.
 */
package com.calvovik.android.data.network;

import android.content.Context;
import android.text.TextUtils;

import com.calvovik.dto.client.APIResult;
import com.calvovik.dto.client.ColumnDescriptionDTO;
import com.calvovik.dto.client.CommentModelDTO;
import com.calvovik.dto.client.EntityListDTO;
import com.calvovik.dto.client.EntityListInfoDTO;
import com.calvovik.dto.client.EntityListMemberDTO;
import com.calvovik.dto.client.EventStubDTO;
import com.calvovik.dto.client.FieldDTO;
import com.calvovik.dto.client.GridMembersDTO;
import com.calvovik.dto.client.ListFilterStateDTO;
import com.calvovik.dto.client.ManualMeetingDTO;
import com.calvovik.dto.client.ManualPhoneCallDTO;
import com.calvovik.dto.client.StreamViewDTO;
import com.calvovik.dto.client.UserPickerViewDTO;
import com.calvovik.dto.client.utils.Pair;
import com.google.gson.reflect.TypeToken;

import java.lang.reflect.Type;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Lists, their members and the members' streams on the backend ("/lists", "/events",
 * "/listinfo"). All methods are static and block; ids in the path and query values are URI
 * encoded. A failed call gives null (false for the boolean ones).
 */
public class EntityListsNetworkUtil {

    /**
     * This is the base of every list-scoped address: the "/lists" API address, a slash and the
     * encoded list id. memberUrl and all member calls build on it.
     */
    private static String listUrl(String listId) {
        return NetworkUtil.getApiUrl("/lists") + "/" + NetworkUtil.encodeUri(listId);
    }

    /**
     * A member path is the list path plus "/members/" and the member id. The list id and the
     * member id are each encoded on their own.
     */
    private static String memberUrl(String listId, String memberId) {
        return listUrl(listId) + "/members/" + NetworkUtil.encodeUri(memberId);
    }

    /**
     * Events are addressed by their event key alone, outside any list. The event must be non-null.
     */
    private static String eventUrl(EventStubDTO event) {
        return NetworkUtil.getApiUrl("/events") + "/" + NetworkUtil.encodeUri(event.getEventKey());
    }

    /**
     * Adds name=value once for each value. It starts the query with '?' only if the builder holds
     * no '?' yet, so it works on a bare address and after earlier parameters alike. With base
     * ".../listinfo", name kids and the values a and b, the result is
     * ".../listinfo?kids=a&kids=b". A null list adds nothing.
     */
    private static void appendParams(StringBuilder url, String name, List<String> values) {
        if (values != null) {
            for (String value : values) {
                url.append(url.indexOf("?") < 0 ? '?' : '&').append(name).append('=').append(NetworkUtil.encodeUri(value));
            }
        }
    }

    public static List<EntityListDTO> getEntityLists(String authToken, Context context) {
        return NetworkUtil.fetchListFromUrl(NetworkUtil.getApiUrl("/lists"), authToken, context, EntityListDTO.class, null);
    }

    /**
     * @param withMembers whether the backend sends the list's members along
     */
    public static EntityListDTO getEntityListById(String authToken, String listId, boolean withMembers, Context context) {
        // The flag goes in as text, as "?members=true" or "?members=false".
        String url = listUrl(listId) + "?members=" + withMembers;
        return NetworkUtil.fetchObjectFromUrl(url, authToken, context, EntityListDTO.class, null);
    }

    public static EntityListMemberDTO getEntityListMemberById(String authToken, String listId, String memberId, Context context) {
        return NetworkUtil.fetchObjectFromUrl(memberUrl(listId, memberId), authToken, context, EntityListMemberDTO.class, null);
    }

    /**
     * The member whose id is the combined key, with its persons.
     */
    public static EntityListMemberDTO getEntityListMembers(String authToken, String listId, String combinedKey, Context context) {
        // Makes the same request as getEntityListMemberById, with the combined key used as the
        // member id in the path.
        return getEntityListMemberById(authToken, listId, combinedKey, context);
    }

    public static List<EntityListMemberDTO> getMemberbyAccountid(String authToken, String listId, String accountId, Context context) {
        String url = listUrl(listId) + "/members?accountId=" + NetworkUtil.encodeUri(accountId);
        // Unlike the other list fetches, this one passes an empty list rather than null as the
        // last argument to fetchListFromUrl.
        return NetworkUtil.fetchListFromUrl(url, authToken, context, EntityListMemberDTO.class, Collections.<EntityListMemberDTO>emptyList());
    }

    /**
     * Adds a person (personId) or an account (companyId with its company contact id and name) to
     * the list.
     */
    public static EntityListMemberDTO createListMember(String authToken, String listId, String personId, String companyId,
                                                       String companyContactId, String name, Context context) {
        // The body is a plain map serialized as JSON. The list id travels both in the path and as
        // entityListId.
        Map<String, Object> member = new HashMap<>();
        member.put("entityListId", listId);
        // personIds is sent only for a person member, as a one-element list. The three company
        // fields are put in every time, with a null value when absent.
        if (personId != null) {
            member.put("personIds", Collections.singletonList(personId));
        }
        member.put("companyId", companyId);
        member.put("companyContactId", companyContactId);
        member.put("memberName", name);
        return NetworkUtil.postJsonPojoAndFetchObjectFromUrl(listUrl(listId) + "/members", authToken, member, context,
                EntityListMemberDTO.class, null, "Failed to create list member");
    }

    /**
     * One page of the members matching the filter state, sorted by the given column
     * (pair.right: the column and whether ascending).
     */
    public static GridMembersDTO getPagedEntityListMembers(String authToken, String listId, String queryId,
                                                           Pair<ListFilterStateDTO, Pair<ColumnDescriptionDTO, Boolean>> filterAndSort,
                                                           int offset, int limit, Context context) {
        // offset and limit are always sent. For example, offset 50 and limit 25 give
        // "/members/paged?offset=50&limit=25".
        StringBuilder url = new StringBuilder(listUrl(listId)).append("/members/paged?offset=").append(offset)
                .append("&limit=").append(limit);
        // An empty or null queryId is left out of the URL.
        if (!TextUtils.isEmpty(queryId)) {
            url.append("&queryId=").append(NetworkUtil.encodeUri(queryId));
        }
        // filterAndSort itself must be non-null. The sort goes in only when a column is given, as
        // the column's toString. ascending is true only for Boolean.TRUE, so a null direction
        // sends ascending=false.
        if (filterAndSort.right != null && filterAndSort.right.left != null) {
            url.append("&sort=").append(NetworkUtil.encodeUri(filterAndSort.right.left.toString()))
                    .append("&ascending=").append(Boolean.TRUE.equals(filterAndSort.right.right));
        }
        // The filter state in pair.left is the POST body, while paging and sort travel in the
        // query.
        return NetworkUtil.postJsonPojoAndFetchObjectFromUrl(url.toString(), authToken, filterAndSort.left, context,
                GridMembersDTO.class, null, "Failed to get list members");
    }

    public static GridMembersDTO getPagedSavedViewEntityListMembers(String authToken, String listId, String savedViewName,
                                                                    String queryId, int offset, int limit, Context context) {
        StringBuilder url = new StringBuilder(listUrl(listId)).append("/members/paged?offset=").append(offset)
                .append("&limit=").append(limit).append("&savedView=").append(NetworkUtil.encodeUri(savedViewName));
        if (!TextUtils.isEmpty(queryId)) {
            url.append("&queryId=").append(NetworkUtil.encodeUri(queryId));
        }
        // The saved view is named in the query, so the body is an empty string and no filter or
        // sort is sent.
        return NetworkUtil.postJsonPojoAndFetchObjectFromUrl(url.toString(), authToken, "", context,
                GridMembersDTO.class, null, "Failed to get saved view members");
    }

    /**
     * The users the list is shared with, for mentions.
     */
    public static List<UserPickerViewDTO> getEntityListScopedPersons(String authToken, String listId, Context context) {
        return NetworkUtil.fetchListFromUrl(listUrl(listId) + "/persons", authToken, context, UserPickerViewDTO.class, null);
    }

    public static Map<String, List<EntityListInfoDTO>> getListInfoByKids(String authToken, List<String> kids, Context context) {
        StringBuilder url = new StringBuilder(NetworkUtil.getApiUrl("/listinfo"));
        appendParams(url, "kids", kids);
        // Built with getParameterized so that Gson knows each map value is a list of
        // EntityListInfoDTO. A plain List.class would lose the element type.
        Type listType = TypeToken.getParameterized(List.class, EntityListInfoDTO.class).getType();
        // Map keys are read as String. A null or empty kids list sends the bare "/listinfo"
        // address.
        return NetworkUtil.fetchMapFromUrlImpl(url.toString(), authToken, context, String.class, listType, null);
    }

    /**
     * A page of the member's stream, newest first, older than startTime (0: from now), filtered
     * by event type, collaborators and points of contact when those are given.
     */
    public static StreamViewDTO getEntityListMemberGroupedStream(String authToken, String listId, String memberId,
                                                                 List<String> eventTypes, List<String> collaborators,
                                                                 List<String> pointsOfContacts, int pageSize,
                                                                 long startTime, Context context) {
        // pageSize goes in as limit. A startTime of 0 or below leaves out the before parameter
        // entirely.
        StringBuilder url = new StringBuilder(memberUrl(listId, memberId)).append("/stream?limit=").append(pageSize);
        if (startTime > 0) {
            url.append("&before=").append(startTime);
        }
        // The query already has '?', so each filter entry adds a repeated "&name=value". For
        // example, types note and call give "&type=note&type=call". A null list adds nothing.
        appendParams(url, "type", eventTypes);
        appendParams(url, "collaborator", collaborators);
        appendParams(url, "pointOfContact", pointsOfContacts);
        return NetworkUtil.fetchObjectFromUrl(url.toString(), authToken, context, StreamViewDTO.class, null);
    }

    public static StreamViewDTO getSingleEventStream(String authToken, String listId, String memberId, String eventKey,
                                                     Context context) {
        // Asks the stream endpoint for the single event with this key and sends no paging
        // parameters.
        String url = memberUrl(listId, memberId) + "/stream?eventKey=" + NetworkUtil.encodeUri(eventKey);
        return NetworkUtil.fetchObjectFromUrl(url, authToken, context, StreamViewDTO.class, null);
    }

    /**
     * The thread under eventKey (the event and its replies), at most maxSize, older than
     * startTime (0: from now).
     */
    public static StreamViewDTO getEntityListMemberEventThread(String authToken, String listId, String memberId,
                                                               String eventKey, int maxSize, long startTime, Context context) {
        // Uses the same stream endpoint as the grouped stream, narrowed to one thread by
        // parentEventKey. No type or person filters are sent.
        StringBuilder url = new StringBuilder(memberUrl(listId, memberId)).append("/stream?limit=").append(maxSize)
                .append("&parentEventKey=").append(NetworkUtil.encodeUri(eventKey));
        if (startTime > 0) {
            url.append("&before=").append(startTime);
        }
        return NetworkUtil.fetchObjectFromUrl(url.toString(), authToken, context, StreamViewDTO.class, null);
    }

    /**
     * The body of an event (an email's HTML, a note). timestamp is the event's time, sent so that
     * the server can find it in its time-partitioned store.
     */
    public static String getResource(String authToken, String listId, String memberId, String resourceId,
                                     long timestamp, Context context) {
        // The timestamp is always sent, even when it is 0. The response is read as a String rather
        // than a DTO.
        String url = memberUrl(listId, memberId) + "/resource/" + NetworkUtil.encodeUri(resourceId) + "?timestamp=" + timestamp;
        return NetworkUtil.fetchObjectFromUrl(url, authToken, context, String.class, null);
    }

    public static List<EventStubDTO> getExpandedEvents(String authToken, EventStubDTO event, Context context) {
        return NetworkUtil.fetchListFromUrl(eventUrl(event) + "/expanded", authToken, context, EventStubDTO.class, null);
    }

    public static EventStubDTO likeEvent(String authToken, EventStubDTO event, Context context) {
        // Like and unlike both POST an empty string to the event's path. The EventStubDTO the
        // backend returns is handed back to the caller.
        return NetworkUtil.postJsonPojoAndFetchObjectFromUrl(eventUrl(event) + "/like", authToken, "", context,
                EventStubDTO.class, null, "Failed to like event");
    }

    public static EventStubDTO unlikeEvent(String authToken, EventStubDTO event, Context context) {
        return NetworkUtil.postJsonPojoAndFetchObjectFromUrl(eventUrl(event) + "/unlike", authToken, "", context,
                EventStubDTO.class, null, "Failed to unlike event");
    }

    private static EventStubDTO postStream(String authToken, String listId, String memberId, String type,
                                           String parentEventKey, Object body, Context context) {
        // type goes into the URL without encoding; the callers below pass only "comment", "call"
        // or "meeting". The same word ends the failure message, as in "Failed to post call".
        String url = memberUrl(listId, memberId) + "/stream?type=" + type;
        // Only a non-empty parent key adds parentEventKey. Calls and meetings always pass null
        // here.
        if (!TextUtils.isEmpty(parentEventKey)) {
            url += "&parentEventKey=" + NetworkUtil.encodeUri(parentEventKey);
        }
        return NetworkUtil.postJsonPojoAndFetchObjectFromUrl(url, authToken, body, context, EventStubDTO.class, null,
                "Failed to post " + type);
    }

    /**
     * @param parentEventKey the event replied to, or null for a new thread
     */
    public static EventStubDTO postStreamCommentToListMember(String authToken, String listId, String memberId,
                                                             CommentModelDTO comment, String parentEventKey, Context context) {
        return postStream(authToken, listId, memberId, "comment", parentEventKey, comment, context);
    }

    public static EventStubDTO postStreamCallToListMember(String authToken, String listId, String memberId,
                                                          ManualPhoneCallDTO call, Context context) {
        return postStream(authToken, listId, memberId, "call", null, call, context);
    }

    public static EventStubDTO postStreamMeetingToListMember(String authToken, String listId, String memberId,
                                                             ManualMeetingDTO meeting, Context context) {
        return postStream(authToken, listId, memberId, "meeting", null, meeting, context);
    }

    public static Boolean setFieldValue(String authToken, String listId, String memberId, FieldDTO field, String value,
                                        Context context) {
        // field must be non-null. Its id is the last path segment, and the raw value string is the
        // POST body.
        String url = memberUrl(listId, memberId) + "/fields/" + NetworkUtil.encodeUri(field.getId());
        // This overload of postJsonPojoAndFetchObjectFromUrl takes no result class and yields an
        // APIResult, which isAPIResultSuccess turns into the Boolean.
        APIResult result = NetworkUtil.postJsonPojoAndFetchObjectFromUrl(url, authToken, value, context,
                "Failed to set field value");
        return NetworkUtil.isAPIResultSuccess(result);
    }

    public static Boolean updateMemberLastTimeStreamVisited(String authToken, String listId, String memberId, long time,
                                                            Context context) {
        return postLastVisited(authToken, listId, memberId, time, false, context);
    }

    public static Boolean updateListAndMemberLastTimeStreamVisited(String authToken, String listId, String memberId,
                                                                   long time, Context context) {
        return postLastVisited(authToken, listId, memberId, time, true, context);
    }

    private static Boolean postLastVisited(String authToken, String listId, String memberId, long time, boolean list,
                                           Context context) {
        // Both public variants end here. With list true and time 1000, the address ends in
        // "/lastVisited?time=1000&list=true"; with list false, the list parameter is left out.
        String url = memberUrl(listId, memberId) + "/lastVisited?time=" + time + (list ? "&list=true" : "");
        APIResult result = NetworkUtil.postJsonPojoAndFetchObjectFromUrl(url, authToken, "", context,
                "Failed to update last visit");
        return NetworkUtil.isAPIResultSuccess(result);
    }
}
