/*
 * Keeps an in-memory set of RIQNotification objects for one id and mirrors it, as a sorted JSON
 * list, into the "riq_notifications" user preferences under a key built from that id. load()
 * rebuilds a set from that stored JSON, or returns an empty one. add() and clear() rewrite the
 * stored copy right after changing the set, while the constructors only fill memory.
 * getNotifications(), getNotificationId() and getDistinctAuthors() each copy and sort the set
 * first, so their output does not depend on hash iteration order.
 */
package com.calvovik.android.fcm;

import android.content.Context;
import android.text.TextUtils;
import android.util.Log;

import com.google.common.collect.Lists;
import com.google.gson.JsonParseException;
import com.google.gson.reflect.TypeToken;
import com.calvovik.android.crm.prefs.RIQPreferences;
import com.calvovik.android.data.network.NetworkUtil;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

public class RIQNotificationSet
{
    private final Context mApplicationContext;
    /**
     * Notifications that are equal by RIQNotification's equals and hashCode are stored once; the
     * preferences hold a copy of this set.
     */
    private Set<RIQNotification> mSet = new HashSet<>();
    private final String mId;

    public RIQNotificationSet(Context context, String id)
    {
        // Falls back to the given context when getApplicationContext() returns null, so persist()
        // still has a context to write with.
        mApplicationContext = context.getApplicationContext() != null ? context.getApplicationContext() : context;
        mId = id;
    }

    public RIQNotificationSet(Context context, String id, List<RIQNotification> notifications)
    {
        this(context, id);
        if (notifications != null)
        {
            mSet.addAll(notifications);
        }
    }

    public RIQNotificationSet(Context context, String id, RIQNotification notification)
    {
        this(context, id, Lists.newArrayList(notification));
    }

    public void add(RIQNotification notification)
    {
        mSet.add(notification);
        persist();
    }

    public List<RIQNotification> getNotifications()
    {
        List<RIQNotification> notifications = new ArrayList<>(mSet.size());
        notifications.addAll(mSet);
        Collections.sort(notifications);
        return notifications;
    }

    public int size()
    {
        return mSet.size();
    }

    public int getNotificationId()
    {
        List<RIQNotification> notifications = new ArrayList<>(mSet.size());
        notifications.addAll(mSet);
        Collections.sort(notifications);

        // Order-independent id built from the sorted event keys: starting at 5, each non-null key
        // does result = 37 * result + key.hashCode(), wrapping on int overflow. An empty set, or
        // one whose keys are all null, gives 5; a single key with hash 10 gives 37 * 5 + 10 = 195.
        int result = 5;
        for (RIQNotification notification : notifications)
        {
            String str = notification.eventKey;
            if (str != null)
            {
                result = 37 * result + str.hashCode();
            }
        }
        return result;
    }

    public void clear()
    {
        mSet.clear();
        persist();
    }

    public static RIQNotificationSet load(Context context, String id)
    {
        // Entries live under "RIQNotificationSet:<id>"; a missing entry skips straight to the
        // empty set below.
        String notificationsJson = RIQPreferences.getUserPreferences(context, "riq_notifications")
                                                 .getString(getPersistenceKey(id), null);
        if (notificationsJson != null)
        {
            try
            {
                List<RIQNotification> unmarshalled =
                        NetworkUtil.sGson.fromJson(notificationsJson, new TypeToken<List<RIQNotification>>()
                        {
                        }.getType());
                return new RIQNotificationSet(context, id, unmarshalled);
            }
            catch (JsonParseException pe)
            {
                // Drops the unreadable entry so later loads don't hit the same parse error, then
                // falls through to an empty set.
                RIQPreferences.getUserPreferences(context, "riq_notifications").edit().remove(getPersistenceKey(
                        id)).apply();
                Log.e("RIQNotificationSet", "Loading NotificationSet from JSON failed", pe);
            }
        }
        return new RIQNotificationSet(context, id);
    }

    private void persist()
    {
        try
        {
            List<RIQNotification> notifications = getNotifications();
            String json = NetworkUtil.sGson.toJson(notifications);
            // apply() writes asynchronously; because the list is sorted, equal sets produce the
            // same JSON.
            RIQPreferences.getUserPreferences(mApplicationContext, "riq_notifications").edit().putString(
                    getPersistenceKey(mId), json).apply();
        }
        catch (JsonParseException e)
        {
            Log.w("RIQNotificationSet", "Persisting NotificationSet to JSON failed", e);
        }
    }

    // Return the distinct authors of the notifications in this set.
    List<String> getDistinctAuthors()
    {
        // Authors keep the sorted notification order, each name listed at its first appearance;
        // null and empty names are skipped.
        List<RIQNotification> notifications = getNotifications();
        List<String> authors = new ArrayList<>();
        for (RIQNotification item : notifications)
        {
            String author = item.authorName;
            if (!TextUtils.isEmpty(author))
            {
                if (!authors.contains(author))
                {
                    authors.add(author);
                }
            }
        }
        return authors;
    }

    private static String getPersistenceKey(String id)
    {
        return String.format("%s:%s", "RIQNotificationSet", id);
    }
}
