/*
 * Adds up to three tutorials on the compose screen, each highlighting a registered view, on top of
 * the shared lifecycle in TutorialManager. The constructor sets the cling shape once for all of
 * them. startTutorials raises the post delay to 300 ms. registerTutorial turns automatic start off
 * on every registration. As a result, the tutorials begin only when the host calls
 * setShouldStartTutorial(true) and then startTutorials, after onViewReady has marked every view
 * ready; the posted run then calls buildTutorials, which adds one TutorialDisplayData per key
 * whose view is still on screen.
 */
package com.calvovik.android.tutorial;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;

import androidx.appcompat.widget.Toolbar;
import androidx.core.content.ContextCompat;

import com.calvovik.android.R;
import com.calvovik.android.ui.cling.ClingViewTarget;
import com.calvovik.android.ui.cling.TutorialDisplayData;
import com.calvovik.android.ui.cling.TutorialObserverViewController;

public class ComposeActivityTutorialManager extends TutorialManager {

    public ComposeActivityTutorialManager(Activity activity, Toolbar toolbar, ViewGroup tutorialParentView) {
        super(activity, toolbar, tutorialParentView);
        mTutorialLayout.setClingShape(2);
    }

    @Override
    public void startTutorials() {
        // This is set before the super call because the base method reads mTimeDelay when it posts
        // the runnable; the base default is 100 ms.
        mTimeDelay = 300;
        super.startTutorials();
    }

    @Override
    public void registerTutorial(String tutorialKey, View observerView) {
        // This is cleared on every registration, so the onViewReady path that calls startTutorials
        // posts nothing. The tutorials wait until the host turns starting back on and calls
        // startTutorials itself.
        mShouldStartTutorial = false;
        super.registerTutorial(tutorialKey, observerView);
    }

    @Override
    public void buildTutorials() {
        // Smart contents tutorial
        TutorialObserverViewController tutorialObserverViewController = mKeyToObserverViewControllerMap.get(
                "compose_email_insert");
        // A key that was never set up, was already shown or is skipped has no controller, and a
        // hidden or scrolled-off view fails the screen check. Either way only this tutorial is
        // left out and the other two blocks still run.
        if (tutorialObserverViewController != null && isViewVisibleOnScreen(tutorialObserverViewController.getObserverView())) {
            float offsetX = mResources.getDimension(R.dimen.tutorial_compose_smart_contents_offset_x);
            float offsetY = mResources.getDimension(R.dimen.tutorial_compose_smart_contents_offset_y);

            // Offset and margin come from dimension resources, so their pixel values follow the
            // device density; the stroke color is set on each target, not on the layout.
            ClingViewTarget clingViewTarget = new ClingViewTarget
                    .Builder(mTutorialParentView, tutorialObserverViewController.getObserverView())
                    .setOffset(offsetX, offsetY)
                    .setMargin(mResources.getDimension(R.dimen.tutorial_compose_smart_contents_margin))
                    .setStrokeColor(ContextCompat.getColor(mActivity, R.color.color_primary))
                    .create();

            TutorialDisplayData tutorialDisplayData = new TutorialDisplayData.Builder(
                    tutorialObserverViewController.getTutorialKey(), clingViewTarget)
                    .setTutorialContentResId(R.string.tutorial_content_compose_email_smart_contents)
                    .setTutorialContentPosition(1)
                    .setCornerRadius(mResources.getDimension(R.dimen.tutorial_compose_corner_radius))
                    .create();
            // Tutorials reach the layout in the order of these three blocks: insert, smart tools,
            // then the third key.
            mTutorialLayout.addTutorial(tutorialDisplayData);
        }

        // Smart send tutorial
        tutorialObserverViewController = mKeyToObserverViewControllerMap.get(
                "compose_email_smart_tools");
        // Same skip rule as the first block.
        if (tutorialObserverViewController != null && isViewVisibleOnScreen(tutorialObserverViewController.getObserverView())) {
            float offsetX = mResources.getDimension(R.dimen.tutorial_compose_smart_send_offset_x);
            // getDimensionPixelOffset truncates to whole pixels, so a resolved 12.7 px becomes 12,
            // unlike the float getDimension offsets used for the other two targets.
            float offsetY = mResources.getDimensionPixelOffset(R.dimen.tutorial_compose_smart_send_offset_y);

            ClingViewTarget clingViewTarget = new ClingViewTarget
                    .Builder(mTutorialParentView, tutorialObserverViewController.getObserverView())
                    .setOffset(offsetX, offsetY)
                    .setMargin(mResources.getDimension(R.dimen.tutorial_compose_smart_send_margin))
                    .setStrokeColor(ContextCompat.getColor(mActivity, R.color.color_primary))
                    .create();

            TutorialDisplayData tutorialDisplayData = new TutorialDisplayData.Builder(
                    tutorialObserverViewController.getTutorialKey(), clingViewTarget)
                    .setTutorialContentResId(R.string.tutorial_content_compose_email_smart_send)
                    .setTutorialContentPosition(1)
                    .setCornerRadius(mResources.getDimension(R.dimen.tutorial_compose_corner_radius))
                    .create();
            mTutorialLayout.addTutorial(tutorialDisplayData);
        }

        // Salesforce data tutorial
        tutorialObserverViewController = mKeyToObserverViewControllerMap.get(
                "compose_email_salesforce_data");
        // Same skip rule as the first block.
        if (tutorialObserverViewController != null && isViewVisibleOnScreen(tutorialObserverViewController.getObserverView())) {
            float offsetX = mResources.getDimension(R.dimen.tutorial_compose_salesforce_data_offset_x);
            float offsetY = mResources.getDimension(R.dimen.tutorial_compose_salesforce_data_offset_y);

            ClingViewTarget clingViewTarget = new ClingViewTarget
                    .Builder(mTutorialParentView, tutorialObserverViewController.getObserverView())
                    .setOffset(offsetX, offsetY)
                    .setMargin(mResources.getDimension(R.dimen.tutorial_compose_salesforce_data_margin))
                    .setStrokeColor(ContextCompat.getColor(mActivity, R.color.color_primary))
                    .create();

            TutorialDisplayData tutorialDisplayData = new TutorialDisplayData.Builder(
                    tutorialObserverViewController.getTutorialKey(), clingViewTarget)
                    .setTutorialContentResId(R.string.tutorial_content_compose_email_salesforce_data)
                    .setTutorialContentPosition(1)
                    .setCornerRadius(mResources.getDimension(R.dimen.tutorial_compose_corner_radius))
                    .create();
            mTutorialLayout.addTutorial(tutorialDisplayData);
        }
    }
}
