/*
 * Client calls for tasks and follow-ups. Each method builds a URL under
 * NetworkUtil.getApiUrl("/tasks") or "/followups", escaping ids with NetworkUtil.encodeUri, and
 * hands it to a NetworkUtil request helper along with the access token and Context. Create and
 * edit post a TaskDTO and return the server's copy. The list call fetches open tasks of the given
 * types, then filters them on the client by assignee. Complete, reopen, accept and dismiss post an
 * empty body to /tasks/{id}/<action> and report success through NetworkUtil.isAPIResultSuccess.
 * The class keeps no mutable state beyond its two constant type filters.
 */
package com.calvovik.android.data.network;

import android.content.Context;
import android.text.TextUtils;

import com.calvovik.dto.client.APIResult;
import com.calvovik.dto.client.MessageInfoDTO;
import com.calvovik.dto.client.TaskDTO;

import java.util.Arrays;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;

public class TasksNetworkUtil {

    /**
     * These are type filters that can be passed as getTaskList's types, where each entry becomes
     * one type query parameter. TYPE_SUGGESTED holds only the suggestion type that also appears in
     * TYPE_ALL.
     */
    public static final List<String> TYPE_ALL = Arrays.asList("todo", "fup", "fup.sugg2");
    public static final List<String> TYPE_SUGGESTED = Collections.singletonList("fup.sugg2");

    /**
     * POSTs the specified TaskDTO to create it.
     * @param accessToken the access token.
     * @param xaseDataSourceId optional org id added to the request.
     * @param newTaskDTO the task to be created.
     * @param packageContext the package context.
     * @return the task as represented on the server.
     */
    public static TaskDTO postCreateNewTask(String accessToken, String xaseDataSourceId, TaskDTO newTaskDTO,
                                            Context packageContext) {
        String makeUrl = NetworkUtil.getApiUrl("/tasks") + "/create";
        // The orgId parameter is added only for a non-empty id. A null or empty id leaves the URL
        // at /tasks/create.
        if (!TextUtils.isEmpty(xaseDataSourceId)) {
            makeUrl = makeUrl + "?orgId=" + NetworkUtil.encodeUri(xaseDataSourceId);
        }
        return NetworkUtil.postJsonPojoAndFetchObjectFromUrl(makeUrl, accessToken, newTaskDTO, packageContext,
                                                             TaskDTO.class, null, "Failed to post create new task");
    }

    /**
     * POSTs the specified TaskDTO to edit it.
     * @param accessToken the access token.
     * @param newTaskDTO the task to be edited.
     * @param packageContext the package context.
     * @return task
     */
    public static TaskDTO postEditTask(String accessToken, TaskDTO newTaskDTO, Context packageContext) {
        // The task's own id picks the path, so the DTO passed in must already carry its server id.
        // The same object is also sent as the request body.
        String makeUrl = NetworkUtil.getApiUrl("/tasks") + "/" + NetworkUtil.encodeUri(newTaskDTO.getId()) + "/edit";
        return NetworkUtil.postJsonPojoAndFetchObjectFromUrl(makeUrl, accessToken, newTaskDTO, packageContext,
                                                             TaskDTO.class, null, "Failed to post edit task");
    }

    /**
     * Returns the open tasks of the given types that are assigned to profileId. The types list
     * must not be null because it is iterated. An empty list sends only the statuses filter.
     */
    public static List<TaskDTO> getTaskList(String accessToken, String profileId, List<String> types, Context packageContext) {
        StringBuilder makeUrl = new StringBuilder();
        makeUrl.append(NetworkUtil.getApiUrl("/tasks"));
        makeUrl.append("/byTypesAndStatuses");
        makeUrl.append("?statuses=").append(NetworkUtil.encodeUri(TaskDTO.TaskStatus.OPEN.toString()));
        for (String type : types) {
            makeUrl.append("&type=").append(NetworkUtil.encodeUri(type));
        }
        // The empty list is the default handed to fetchListFromUrl. When that immutable default
        // comes back, the filter loop below has no element to remove, so it cannot fail on it.
        List<TaskDTO> resultList = NetworkUtil.fetchListFromUrl(makeUrl.toString(), accessToken, packageContext,
                                                                TaskDTO.class, Collections.<TaskDTO> emptyList());
        if(resultList != null) {
            // keep only the tasks assigned to the given profile
            Iterator<TaskDTO> iter = resultList.iterator();
            while (iter.hasNext()) {
                // TextUtils.equals treats two nulls as equal, so a null profileId keeps only tasks
                // with no assigned profile. Removal goes through the iterator so that the list can
                // shrink during the walk without a ConcurrentModificationException.
                if (!TextUtils.equals(profileId, iter.next().getAssignedProfileId())) {
                    iter.remove();
                }
            }
        }
        return resultList;
    }

    public static boolean postCompleteTask(String accessToken, String taskId, Context packageContext) {
        String makeUrl = NetworkUtil.getApiUrl("/tasks") + "/" + NetworkUtil.encodeUri(taskId) + "/complete";
        // The body is an empty string, and the action is carried entirely by the path.
        APIResult result = NetworkUtil.postDataAndFetchObjectFromUrl(makeUrl, accessToken, "", packageContext,
                                                                     "Error POSTing Task complete");
        return NetworkUtil.isAPIResultSuccess(result);
    }

    public static boolean postReopenTask(String accessToken, String taskId, Context packageContext) {
        String makeUrl = NetworkUtil.getApiUrl("/tasks") + "/" + NetworkUtil.encodeUri(taskId) + "/reopen";
        APIResult result = NetworkUtil.postDataAndFetchObjectFromUrl(makeUrl, accessToken, "", packageContext,
                                                                     "Error POSTing Task complete");
        return NetworkUtil.isAPIResultSuccess(result);
    }

    public static boolean postAcceptTask(String accessToken, String xaseDataSourceId, String taskId, Context packageContext) {
        String makeUrl = NetworkUtil.getApiUrl("/tasks") + "/" + NetworkUtil.encodeUri(taskId) + "/accept";
        if (!TextUtils.isEmpty(xaseDataSourceId)) {
            // Accept can carry the data source as a dataSourceId query parameter, which is added
            // only for a non-empty id.
            makeUrl = makeUrl + "?dataSourceId=" + NetworkUtil.encodeUri(xaseDataSourceId);
        }
        APIResult result = NetworkUtil.postDataAndFetchObjectFromUrl(makeUrl, accessToken, "", packageContext,
                                                                     "Error POSTing Task complete");
        return NetworkUtil.isAPIResultSuccess(result);
    }

    public static boolean postDismissTask(String accessToken, String taskId, Context packageContext) {
        String makeUrl = NetworkUtil.getApiUrl("/tasks") + "/" + NetworkUtil.encodeUri(taskId) + "/dismiss";
        APIResult result = NetworkUtil.postDataAndFetchObjectFromUrl(makeUrl, accessToken, "", packageContext,
                                                                     "Error POSTing Task complete");
        return NetworkUtil.isAPIResultSuccess(result);
    }

    public static boolean scheduleFollowUp(Context packageContext, String accessToken, String xaseDataSourceId,
            MessageInfoDTO messageDTO) {
        String makeUrl = NetworkUtil.getApiUrl("/followups") + "/schedule";
        if (!TextUtils.isEmpty(xaseDataSourceId)) {
            makeUrl = makeUrl + "?dataSourceId=" + NetworkUtil.encodeUri(xaseDataSourceId);
            // The same id is also written into the message itself, so the body and the query
            // agree. The caller's messageDTO stays changed after the call returns.
            messageDTO.setSfdcDataSourceId(xaseDataSourceId);
        }
        APIResult result = NetworkUtil.postJsonPojoAndFetchObjectFromUrl(makeUrl,
                                                                         accessToken,
                                                                         messageDTO,
                                                                         packageContext,
                                                                         "Error POSTing Task complete");
        return NetworkUtil.isAPIResultSuccess(result);
    }

}
