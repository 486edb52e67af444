/*
 * Keeps a map from theme item name to a color and a PNG icon URL, built once per process.
 * initialize creates the single instance; with cached JSON the map is built at once, otherwise
 * SalesforceMetadataSource prefetches the theme and the map is built when the listener fires, or
 * left empty on error. getThemeIcon reads the map, returning null until it has entries, and starts
 * initialization itself if called before initialize.
 */
package com.salesforce.network;

import android.content.Context;
import android.text.TextUtils;

import com.calvovik.android.data.network.NetworkUtil;
import com.calvovik.android.utils.StringUtil;
import com.salesforce.network.model.SalesforceThemeItem;
import com.salesforce.network.model.ThemeColor;
import com.salesforce.network.model.ThemeIcon;
import com.salesforce.network.model.ThemeIconInfo;

import java.util.HashMap;
import java.util.List;

public class SalesforceIconUtil {

    /**
     * Color used for names missing from the map and passed as the last fallback when an item has
     * no theme4 or theme3 color.
     */
    private static final String DEFAULT_COLOR = "a8b7c7";
    private HashMap<String, ThemeIconInfo> mThemeIconMap;
    /**
     * volatile so the unsynchronized read in getThemeIcon sees the instance set inside the
     * synchronized initialize.
     */
    private static volatile SalesforceIconUtil sInstance;

    /**
     * Only the first call has effect; later calls, even with different cached data, keep the
     * existing instance.
     */
    public static synchronized void initialize(Context context, String cachedData) {
        if(sInstance == null) {
            sInstance = new SalesforceIconUtil(context.getApplicationContext(), cachedData);
        }
    }

    private SalesforceIconUtil(Context context, String cachedData) {
        mThemeIconMap = new HashMap<>();
        initData(context, cachedData);
    }

    private void initData(Context context, String cachedData) {
        if(cachedData == null) {
            Listener listener = new Listener() {
                @Override
                public void onSuccess(String response) {
                    SalesforceThemeItem.ListResponse listResponse = NetworkUtil.sGson.fromJson(response, SalesforceThemeItem.ListResponse.class);
                    mapIconsToType(listResponse);
                }

                @Override
                public void onError(Exception exception, com.calvovik.android.data.network.retrofit.Error networkError) {
                    // On error the map stays empty, so getThemeIcon keeps returning null for every
                    // name.
                    mapIconsToType(null);
                }
            };

            SalesforceMetadataSource themeSource = SalesforceMetadataSource.getInstance(context);
            themeSource.prefetchTheme(listener);
        } else {
            SalesforceThemeItem.ListResponse listResponse = NetworkUtil.sGson.fromJson(cachedData, SalesforceThemeItem.ListResponse.class);
            mapIconsToType(listResponse);
        }
    }

    private void mapIconsToType(SalesforceThemeItem.ListResponse response) {
        // Clearing first makes each build replace, not merge with, earlier entries.
        mThemeIconMap.clear();

        if (response != null && response.themeItems != null) {
            List<SalesforceThemeItem> themeItems = response.themeItems;
            for (SalesforceThemeItem item : themeItems) {

                String color = null, backupColor = null;
                String icon = null;

                if(item.getColors() != null) {
                    for (ThemeColor themeColor : item.getColors()) {
                        // theme4 and theme3 colors are collected separately; when a theme appears
                        // more than once, the last entry seen wins.
                        if(themeColor.theme.equals("theme4")) {
                            color = themeColor.color;
                        }

                        if (themeColor.theme.equals("theme3")) {
                            backupColor = themeColor.color;
                        }
                    }
                }

                color = StringUtil.firstNonEmpty(color, backupColor, DEFAULT_COLOR);

                if(item.getIcons() != null) {
                    for (ThemeIcon themeIcon : item.getIcons()) {
                        // Only PNG icons for theme4 qualify, and a later match overwrites an
                        // earlier one until the loop stops.
                        if (TextUtils.equals(themeIcon.contentType, "image/png") &&
                                    TextUtils.equals(themeIcon.theme, "theme4")) {
                            icon = themeIcon.url;
                        }

                        // Stop at the first icon that is at least 60 high.
                        if(themeIcon.height >= 60) {
                            // The height test runs after the match, so a qualifying icon at this
                            // index is still taken. Example: a 30-high theme4 PNG then a 60-high
                            // SVG keeps the PNG's URL, while a 60-high icon listed first ends the
                            // loop before any later icon is checked.
                            break;
                        }
                    }
                }

                // Items with a null or empty name are skipped; when two items share a name, the
                // later one's info is kept.
                if(!TextUtils.isEmpty(item.getName())) {
                    mThemeIconMap.put(item.getName(), new ThemeIconInfo(color, icon));
                }
            }
        }
    }

    /**
     * An empty map gives null, which covers a pending or failed prefetch; a known name gives its
     * entry, and an unknown name gives DEFAULT_COLOR with no icon.
     */
    public static ThemeIconInfo getThemeIcon(Context context, String theme) {
        if(sInstance != null) {
            if(sInstance.mThemeIconMap.isEmpty()) {
                return null;
            }

            if(sInstance.mThemeIconMap.containsKey(theme)) {
                return sInstance.mThemeIconMap.get(theme);
            }

            return new ThemeIconInfo(DEFAULT_COLOR, null);
        }

        // The fetch started here is uncached and the call still returns null; only later calls can
        // see the map.
        initialize(context, null);
        return null;
    }
}
