/*
 * Builds one outgoing call-notice record from the extras of an enqueued intent and posts it as a
 * one-element list over the network. Callers go through enqueueWork, which hands the intent to
 * JobIntentService under a fixed job id, and onHandleWork then runs on its background worker.
 */
package com.calvovik.android.crm.entity;

import android.content.Context;
import android.content.Intent;

import androidx.core.app.JobIntentService;

import com.calvovik.android.auth.RIQAccount;
import com.calvovik.android.data.network.NetworkUtil;
import com.calvovik.android.data.util.JobIdConstants;
import com.calvovik.dto.client.CallNoticeDTO;

import java.util.Collections;

public class CallLogIntentService extends JobIntentService {

    @Override
    protected void onHandleWork(Intent intent) {
        CallNoticeDTO dto = new CallNoticeDTO();
        dto.setDirection("OUTGOING");
        dto.setDuration_sec(60);//Call logs will show as 1 min in RIQ.
        // A missing "timestamp" extra gives a time of 0.
        dto.setTime(intent.getLongExtra("timestamp", 0));
        dto.setRemotename(intent.getStringExtra("remoteName"));
        // The remote and local number fields are filled with email addresses, from the intent
        // extra and the signed-in account.
        dto.setRemotenumber(intent.getStringExtra("remoteEmail"));
        dto.setLocalnumber(RIQAccount.getEMailAddress(CallLogIntentService.this));
        dto.setLocalname(RIQAccount.getFullName(CallLogIntentService.this));

        NetworkUtil.postCallLogs(NetworkUtil.authTokenRequested(), Collections.singletonList(dto), this);
    }

    public static void enqueueWork(Context context, Intent work) {
        // Every call uses the same job id, so all call-log work shares one job queue.
        JobIntentService.enqueueWork(context, CallLogIntentService.class, JobIdConstants.CALL_LOG_INTENT_SERVICE_JOB_ID, work);
    }
}
