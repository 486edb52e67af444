/*
 * Builds the main screen's tutorials, choosing one of three sets by the current view mode: the
 * conversation list, an open conversation or the calendar, each with search mode excluded.
 * buildTutorials clears the layout, takes the toolbar height as a shared corner radius and hands
 * off to one mode-specific builder. Each builder first sets the layout-wide stroke color and
 * shape, then adds one TutorialDisplayData per registered key whose view is visible. Organization
 * flags in the default shared preferences decide whether some keys are looked up at all, and which
 * keys and strings the conversation set uses. startTutorials picks the delay by mode before
 * deferring to TutorialManager.
 */
package com.calvovik.android.tutorial;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;

import androidx.appcompat.widget.Toolbar;
import androidx.core.content.ContextCompat;

import com.android.mail.ui.RIQViewMode;
import com.calvovik.android.R;
import com.calvovik.android.crm.prefs.RIQDefaultSharedPreferences;
import com.calvovik.android.salesforce.SalesforceMetadata;
import com.calvovik.android.ui.ViewUtil;
import com.calvovik.android.ui.cling.ClingViewTarget;
import com.calvovik.android.ui.cling.TutorialDisplayData;
import com.calvovik.android.ui.cling.TutorialObserverViewController;

public class MainActivityTutorialManager extends TutorialManager {

    /**
     * This is read on every mode check, so a mode change between startTutorials and the posted run
     * changes which set gets built.
     */
    private RIQViewMode mViewMode;


    public MainActivityTutorialManager(Activity activity, Toolbar toolbar, ViewGroup tutorialParentView, RIQViewMode viewMode) {
        super(activity, toolbar, tutorialParentView);
        mViewMode = viewMode;
        // White is the stroke color only until the first build, since every builder sets the
        // layout-wide stroke color again.
        mTutorialLayout.setClingStrokeColor(ContextCompat.getColor(mActivity, R.color.white));
    }

    /**
     * All three mode predicates exclude search mode, so while searching buildTutorials adds
     * nothing.
     */
    private boolean isConversationListMode() {
        return mViewMode.isListMode() && !mViewMode.isSearchMode();
    }

    private boolean isConversationViewMode() {
        return mViewMode.isConversationMode() && !mViewMode.isSearchMode();
    }

    private boolean isCalendarViewMode() {
        return mViewMode.isCalendarMode() && !mViewMode.isSearchMode();
    }

    @Override
    public void startTutorials() {
        // Example: in calendar mode neither predicate holds, so the delay is 100 ms, while list or
        // conversation mode gets 500 ms. A list in search mode also gets 100 ms because the
        // predicates exclude search.
        mTimeDelay = !isConversationListMode() && !isConversationViewMode() ? 100 : 500;
        super.startTutorials();
    }

    /**
     * Adds the folders tutorial, and for one organization type the bottom navigation tutorial;
     * cornerRadius is the toolbar height passed in by buildTutorials.
     */
    private void buildInboxTutorials(float cornerRadius) {
        // The layout-wide stroke and shape are shared across modes, so each builder sets them
        // again instead of relying on what the previous build left.
        mTutorialLayout.setClingStrokeColor(ContextCompat.getColor(mActivity, R.color.white));
        mTutorialLayout.setClingShape(2);

        TutorialObserverViewController tutorialObserverViewController = mKeyToObserverViewControllerMap.get(
                "inbox_folders");
        if (tutorialObserverViewController != null && isViewVisibleOnScreen(tutorialObserverViewController.getObserverView())) {
            float offsetX = mResources.getDimension(R.dimen.tutorial_inbox_folders_offset_x);
            float offsetY = mResources.getDimension(R.dimen.tutorial_inbox_folders_offset_y);

            ClingViewTarget clingViewTarget = new ClingViewTarget
                    .Builder(mTutorialParentView, tutorialObserverViewController.getObserverView())
                    .setOffset(offsetX, offsetY)
                    .setMargin(mResources.getDimension(R.dimen.tutorial_inbox_folders_margin))
                    .create();

            TutorialDisplayData tutorialDisplayData = new TutorialDisplayData.Builder(
                    tutorialObserverViewController.getTutorialKey(), clingViewTarget)
                    .setCornerRadius(cornerRadius)
                    .setTutorialContentResId(R.string.tutorial_content_inbox_folders)
                    .create();
            mTutorialLayout.addTutorial(tutorialDisplayData);
        }

        // The bottom navigation key is looked up only when this organization flag is set;
        // otherwise it never shows here, even if it was set up and registered.
        if (RIQDefaultSharedPreferences.getInstance(mActivity).isSalesforceOrganization()) {
            tutorialObserverViewController = mKeyToObserverViewControllerMap.get("inbox_bottom_nav_now");
            if (tutorialObserverViewController != null && isViewVisibleOnScreen(tutorialObserverViewController.getObserverView())) {
                // This target sets its own primary stroke color and no offset, while the folders
                // target sets an offset and no stroke color.
                ClingViewTarget clingViewTarget = new ClingViewTarget
                        .Builder(mTutorialParentView, tutorialObserverViewController.getObserverView())
                        .setStrokeColor(ContextCompat.getColor(mActivity, R.color.color_primary))
                        .setMargin(mResources.getDimension(R.dimen.tutorial_inbox_now_bottom_navigation_margin))
                        .create();

                TutorialDisplayData tutorialDisplayData = new TutorialDisplayData.Builder(
                        tutorialObserverViewController.getTutorialKey(), clingViewTarget)
                        .setCornerRadius(mResources.getDimension(R.dimen.tutorial_inbox_now_bottom_navigation_corner_radius))
                        .setTutorialContentResId(R.string.tutorial_content_inbox_bottom_nav_now)
                        .create();
                mTutorialLayout.addTutorial(tutorialDisplayData);
            }
        }
    }

    /**
     * Adds up to three tutorials for an open conversation, with keys and strings chosen by
     * organization type; with neither flag set it adds none.
     */
    private void buildEmailViewTutorials(float cornerRadius) {
        mTutorialLayout.setClingStrokeColor(ContextCompat.getColor(mActivity, R.color.color_primary));
        mTutorialLayout.setClingShape(2);

        // recommendedKey starts as null and its resource id as 0, so only the branch that assigns
        // them enables the third tutorial. Both branches that continue past the else assign the
        // other two keys.
        String contactKey, shareKey, recommendedKey = null;
        int contactContentResId, shareContentResId, recommendedContentResId = 0;

        // The CalvoVik check runs first, so an account that matches both organization types gets
        // the CalvoVik keys.
        if (RIQDefaultSharedPreferences.getInstance(mActivity).isCalvoVikOrganization()) {
            contactKey = "email_item_calvovik_contact";
            shareKey = "email_item_calvovik_share";
            contactContentResId = R.string.tutorial_content_email_item_calvovik_contact;
            shareContentResId = R.string.tutorial_content_email_item_calvovik_share;
        } else if (RIQDefaultSharedPreferences.getInstance(mActivity).isSalesforceOrganization()) {
            contactKey = "email_item_salesforce_access";
            shareKey = "email_item_salesforce_share";
            recommendedKey = "email_item_salesforce_recommended_connections";
            contactContentResId = R.string.tutorial_content_email_item_salesforce_access;
            // The share text depends on whether email capture is enabled, so the same share key
            // can show either of two strings.
            shareContentResId = SalesforceMetadata.isEmailCaptureEnabled(mActivity) ?
                    R.string.tutorial_content_email_item_salesforce_activity_iq_share :
                    R.string.tutorial_content_email_item_salesforce_share;
            recommendedContentResId = R.string.tutorial_content_email_item_salesforce_recommended_connections;
        } else {
            return; // no tutorials to show.
        }

        TutorialObserverViewController tutorialObserverViewController = mKeyToObserverViewControllerMap.get(contactKey);
        // The contact tutorial highlights the registered view itself, so that view must be on
        // screen.
        if (tutorialObserverViewController != null && isViewVisibleOnScreen(tutorialObserverViewController.getObserverView())) {
            float offsetX = mResources.getDimension(R.dimen.tutorial_email_item_crm_button_offset_x);
            float offsetY = mResources.getDimension(R.dimen.tutorial_email_item_crm_button_offset_y);

            ClingViewTarget clingViewTarget = new ClingViewTarget
                    .Builder(mTutorialParentView, tutorialObserverViewController.getObserverView())
                    .setOffset(offsetX, offsetY)
                    .setMargin(mResources.getDimension(R.dimen.tutorial_email_item_crm_button_margin))
                    .create();

            // The display data is keyed by contactKey, the same string used to look up the
            // controller.
            TutorialDisplayData tutorialDisplayData = new TutorialDisplayData.Builder(contactKey, clingViewTarget)
                    .setCornerRadius(mResources.getDimension(R.dimen.tutorial_email_item_crm_button_corner_radius))
                    .setTutorialContentResId(contactContentResId)
                    .create();
            mTutorialLayout.addTutorial(tutorialDisplayData);
        }

        tutorialObserverViewController = mKeyToObserverViewControllerMap.get(shareKey);
        // Here the registered view only has to be visible, not on screen, because the highlight
        // goes on its share child, which is checked against the screen next.
        if (tutorialObserverViewController != null && ViewUtil.isViewVisible(tutorialObserverViewController.getObserverView())) {

            // findViewById returns null when there is no share child; isViewVisibleOnScreen
            // returns false for null, so the tutorial is skipped.
            View targetView = tutorialObserverViewController.getObserverView().findViewById(R.id.share);
            if (isViewVisibleOnScreen(targetView)) {
                float offsetX = mResources.getDimension(R.dimen.tutorial_email_item_share_button_offset_x);
                float offsetY = mResources.getDimension(R.dimen.tutorial_email_item_share_button_offset_y);

                ClingViewTarget clingViewTarget = new ClingViewTarget
                        .Builder(mTutorialParentView, targetView)
                        .setOffset(offsetX, offsetY)
                        .setMargin(mResources.getDimension(R.dimen.tutorial_email_item_share_button_margin))
                        .create();

                TutorialDisplayData tutorialDisplayData = new TutorialDisplayData.Builder(shareKey, clingViewTarget)
                        .setCornerRadius(mResources.getDimension(R.dimen.tutorial_email_item_share_button_corner_radius))
                        .setTutorialContentResId(shareContentResId)
                        .create();
                mTutorialLayout.addTutorial(tutorialDisplayData);
            }
        }

        // Only the second organization branch sets recommendedKey, so the first organization type
        // gets at most two tutorials here.
        if (recommendedKey != null) {
            tutorialObserverViewController = mKeyToObserverViewControllerMap.get(recommendedKey);
            if (tutorialObserverViewController != null && ViewUtil.isViewVisible(tutorialObserverViewController.getObserverView())) {
                // This follows the share pattern: the highlight goes on the photo child of the
                // registered view, and a null child is skipped by the screen check.
                final View targetView = tutorialObserverViewController.getObserverView().findViewById(R.id.photo);
                if (isViewVisibleOnScreen(targetView)) {
                    float offsetX = mResources.getDimension(R.dimen.tutorial_email_item_recommended_connections_offset_x);
                    float offsetY = mResources.getDimension(R.dimen.tutorial_email_item_recommended_connections_offset_y);

                    final ClingViewTarget clingViewTarget = new ClingViewTarget
                            .Builder(mTutorialParentView, targetView)
                            .setOffset(offsetX, offsetY)
                            .setMargin(mResources.getDimension(R.dimen.tutorial_email_item_recommended_connections_margin))
                            .create();

                    TutorialDisplayData tutorialDisplayData = new TutorialDisplayData.Builder(recommendedKey, clingViewTarget)
                            .setCornerRadius(mResources.getDimension(R.dimen.tutorial_email_item_recommended_connections_corner_radius))
                            .setTutorialContentResId(recommendedContentResId)
                            .create();
                    mTutorialLayout.addTutorial(tutorialDisplayData);
                }
            }
        }
    }

    /**
     * Adds up to three calendar tutorials. Visibility and toggle use the toolbar-height corner
     * radius, while month uses its own dimension.
     */
    private void buildCalendarTutorials(float cornerRadius) {
        mTutorialLayout.setClingStrokeColor(ContextCompat.getColor(mActivity, R.color.white));
        mTutorialLayout.setClingShape(2);

        TutorialObserverViewController tutorialObserverViewController = mKeyToObserverViewControllerMap.get(
                "calendar_visibility");
        if (tutorialObserverViewController != null && isViewVisibleOnScreen(tutorialObserverViewController.getObserverView())) {
            float offsetX = mResources.getDimension(R.dimen.tutorial_calendar_visibility_offset_x);
            float offsetY = mResources.getDimension(R.dimen.tutorial_calendar_visibility_offset_y);

            ClingViewTarget clingViewTarget = new ClingViewTarget
                    .Builder(mTutorialParentView, tutorialObserverViewController.getObserverView())
                    .setOffset(offsetX, offsetY)
                    .setMargin(mResources.getDimension(R.dimen.tutorial_calendar_visibility_margin))
                    .create();

            TutorialDisplayData tutorialDisplayData = new TutorialDisplayData.Builder(
                    tutorialObserverViewController.getTutorialKey(), clingViewTarget)
                    .setCornerRadius(cornerRadius)
                    .setTutorialContentResId(R.string.tutorial_content_calendar_visibility)
                    .create();
            mTutorialLayout.addTutorial(tutorialDisplayData);
        }

        tutorialObserverViewController = mKeyToObserverViewControllerMap.get(
                "calendar_month");
        if (tutorialObserverViewController != null && isViewVisibleOnScreen(tutorialObserverViewController.getObserverView())) {
            float offsetX = mResources.getDimension(R.dimen.tutorial_calendar_month_offset_x);
            float offsetY = mResources.getDimension(R.dimen.tutorial_calendar_month_offset_y);

            ClingViewTarget clingViewTarget = new ClingViewTarget
                    .Builder(mTutorialParentView, tutorialObserverViewController.getObserverView())
                    .setOffset(offsetX, offsetY)
                    .setMargin(mResources.getDimension(R.dimen.tutorial_calendar_month_margin))
                    .create();

            TutorialDisplayData tutorialDisplayData = new TutorialDisplayData.Builder(
                    tutorialObserverViewController.getTutorialKey(), clingViewTarget)
                    .setCornerRadius(mResources.getDimension(R.dimen.tutorial_calendar_month_corner_radius))
                    .setTutorialContentResId(R.string.tutorial_content_calendar_month)
                    .create();
            mTutorialLayout.addTutorial(tutorialDisplayData);
        }

        tutorialObserverViewController = mKeyToObserverViewControllerMap.get(
                "calendar_toggle");
        if (tutorialObserverViewController != null && isViewVisibleOnScreen(tutorialObserverViewController.getObserverView())) {
            float offsetX = mResources.getDimension(R.dimen.tutorial_calendar_toggle_offset_x);
            float offsetY = mResources.getDimension(R.dimen.tutorial_calendar_toggle_offset_y);

            ClingViewTarget clingViewTarget = new ClingViewTarget
                    .Builder(mTutorialParentView, tutorialObserverViewController.getObserverView())
                    .setOffset(offsetX, offsetY)
                    .setMargin(mResources.getDimension(R.dimen.tutorial_calendar_toggle_margin))
                    .create();

            TutorialDisplayData tutorialDisplayData = new TutorialDisplayData.Builder(
                    tutorialObserverViewController.getTutorialKey(), clingViewTarget)
                    .setCornerRadius(cornerRadius)
                    .setTutorialContentResId(R.string.tutorial_content_calendar_toggle)
                    .create();
            mTutorialLayout.addTutorial(tutorialDisplayData);
        }
    }

    @Override
    public void buildTutorials() {
        // The layout is reused across runs, so a rebuild starts from an empty list instead of
        // adding to what the previous run left.
        mTutorialLayout.clearTutorials();

        // This is the toolbar height in pixels, read at build time; it is 0 if the toolbar has not
        // been laid out yet.
        float cornerRadius = mToolbar.getHeight();

        // Modes are checked in this order and only the first match builds. A mode matching none of
        // them, including any search mode, adds nothing, so the run finds no tutorials.
        if (isConversationListMode()) {
            buildInboxTutorials(cornerRadius);
        } else if (isConversationViewMode()) {
            buildEmailViewTutorials(cornerRadius);
        } else if (isCalendarViewMode()) {
            buildCalendarTutorials(cornerRadius);
        }
    }
}
