/*
 * Drives the compose screen's chrome (action bar, send item, footer toolbar, keyboard and focus)
 * from the activity's ComposeViewMode, and swaps sub-screen fragments into the R.id.fragment
 * container. Each load method first switches the mode, which calls back onViewModeChanged to
 * restyle the screen, and then replaces the fragment with a back-stack entry. Back presses and
 * activity results move the mode back to compose or to the shortcut list and pop that stack. The
 * controller listens to the mode from construction until onDestroy, and to keyboard events only
 * between onStart and onStop.
 */
package com.android.mail.compose;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;

import androidx.appcompat.app.ActionBar;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;

import com.calvovik.android.R;
import com.calvovik.android.crm.prefs.RIQDefaultSharedPreferences;
import com.calvovik.android.data.providers.EmailTemplates;
import com.calvovik.android.tutorial.TutorialManager;
import com.calvovik.android.tutorial.TutorialManagerHost;
import com.calvovik.android.ui.KeyboardEventHandler;
import com.calvovik.android.ui.SupportFragmentUtil;
import com.calvovik.dto.client.EmailTemplateDTO;

import java.util.Calendar;

/**
 * A controller to help {@link RIQComposeActivity} manage different view mode
 * states of compose email.
 * 
 */
public class ComposeActivityController implements KeyboardEventHandler.Listener, ComposeViewMode.ModeChangeListener
{
    /**
     * Reports keyboard show and hide events to this controller; it is registered in onStart and
     * unregistered in onStop.
     */
    private KeyboardEventHandler mKeyboardEventHandler;
    private RIQComposeActivity mActivity;
    private FragmentManager mFragmentManager;
    private ComposeViewMode mViewMode;
    /**
     * Runs the delayed keyboard runnable; it is taken from the decor view so posts go through the
     * view's message queue.
     */
    private Handler mActivityMainHandler;
    /**
     * The last posted keyboard runnable, kept so a later mode change can cancel it before posting
     * a new one.
     */
    private Runnable mKeyboardHandlerRunnable;
    /**
     * The same activity, viewed as the source of the TutorialManager, which may be null.
     */
    private TutorialManagerHost mTutorialManagerHost;

    /**
     * @param activity Activity that will use this controller. Must not be null.
     */
    public ComposeActivityController(RIQComposeActivity activity)
    {
        mActivity = activity;
        // View.getHandler returns null until the view is attached to a window, so the fallback
        // Handler binds to the looper of the thread running this constructor.
        mActivityMainHandler = mActivity.getWindow().getDecorView().getHandler();
        if (mActivityMainHandler == null)
        {
            mActivityMainHandler = new Handler();
        }
        mFragmentManager = mActivity.getSupportFragmentManager();
        mViewMode = activity.getViewMode();
        // Paired with removeListener in onDestroy, so the shared mode object stops calling into
        // this controller once the activity is gone.
        mViewMode.addListener(this);
        mKeyboardEventHandler = new KeyboardEventHandler(mActivity, this);

        mTutorialManagerHost = activity;
    }

    public void onRestoreInstanceState(Bundle savedState)
    {
        mViewMode.handleRestore(savedState);
    }

    public void onSaveInstanceState(Bundle outState)
    {
        mViewMode.handleSaveInstanceState(outState);
    }

    public void onResume()
    {
        // Reapplies the toolbar and footer for the current mode, for example after a restore, but
        // leaves keyboard and focus alone.
        int mode = mViewMode.getMode();
        handleToolbar(mode);
        handleComposeFooterToolbarByViewMode(mode);
    }

    public void onPause()
    {
    }

    public void onStart()
    {
        mKeyboardEventHandler.registerKeyboardEvent();
    }

    public void onStop()
    {
        mKeyboardEventHandler.unregisterKeyboardEvent();
    }

    public void onDestroy()
    {
        mViewMode.removeListener(this);
    }

    public boolean onCreateOptionsMenu(Menu menu)
    {
        MenuItem sendMenuItem = menu.findItem(R.id.send);
        // Returning false in unknown mode means the menu is not shown at all.
        if (mViewMode.isUnknownMode())
        {
            return false;
        }
        else if (mViewMode.isComposeMode() || mViewMode.isInsertMenuMode())
        {
            if (sendMenuItem != null)
            {
                sendMenuItem.setVisible(true);
                // The activity's send-later flag swaps the icon and title; the item still maps to
                // R.id.send either way.
                if (mActivity.mSendLater)
                {
                    sendMenuItem.setIcon(R.drawable.ic_send_clock_24_white);
                    sendMenuItem.setTitle(R.string.compose_email_smart_send_send_later_title);
                }
                else
                {
                    sendMenuItem.setIcon(R.drawable.ic_send_24_white);
                    sendMenuItem.setTitle(R.string.send);
                }
            }
            return true;
        }
        // Every other mode, such as the shortcut list, editor, location or smart tools screens,
        // keeps the menu but hides Send.
        if (sendMenuItem != null)
        {
            sendMenuItem.setVisible(false);
        }
        return true;
    }

    public boolean onPrepareOptionsMenu(Menu menu)
    {
        return false;
    }

    /**
     * Handle the result from the activity that we started.
     * 
     * @param requestCode Request Code. see
     *            {@link RIQComposeActivity#onActivityResult(int, int, Intent)}
     * @param resultCode Result code. see
     *            {@link RIQComposeActivity#onActivityResult(int, int, Intent)}
     * @param data Intent containing data.
     */
    public void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        // Only the attachment and template modes hand off to another activity, and any result,
        // including a cancel, returns to compose because resultCode is not checked.
        if (mViewMode.isInsertAttachmentMode() || mViewMode.isSalesforceTemplateMode())
        {
            mViewMode.enterComposeMode();
        }
    }

    /**
     * If none of the handlers in the {@link ComposeActivityController} handle
     * the back press, calling this method will make the activity call
     * {@link FragmentActivity#onBackPressed()} internally.
     * 
     * @return True if the activity should not call
     *         {@link FragmentActivity#onBackPressed()}.
     */
    public boolean onBackPressed()
    {
        // False tells the activity to do its default back handling, for example closing the
        // compose screen.
        if (mViewMode.isUnknownMode() || mViewMode.isComposeMode())
        {
            return false;
        }
        else
        {
            // Give this specific fragment a chance to handle the event, since
            // it may be an editor that
            // prompts the user if they would like to save the changes they made
            // before leaving.
            if (mViewMode.isInsertMenuMode())
            {
                // The insert menu only changes the mode, so the fragment back stack is left
                // untouched.
                mViewMode.enterComposeMode();
            }
            else if (mViewMode.isInsertTextShortcutEditorMode()
                    && mActivity.handleUserChangesInEmailTemplateEditorFragment())
            {
                // The editor consumed the press, for example to ask about unsaved changes, so the
                // mode and back stack stay as they are.
                return true;
            }
            else
            {
                // The mode is still the old one after this call, so the check below sees where the
                // user came from: the editor goes back to the shortcut list, and any other
                // fragment mode goes back to compose.
                popFragmentBackStack();
                // Since all fragments besides the fragment for the insert text
                // shortcut list are for modal
                // operations, we can ensure that if the current fragment is the
                // shortcut message editor, the
                // fragment we're going back to must involve the insert text
                // shortcut list fragment.
                if (mViewMode.isInsertTextShortcutEditorMode())
                {
                    mViewMode.enterInsertTextShortcutListMode();
                }
                else
                {
                    mViewMode.enterComposeMode();
                }
            }
            return true;
        }
    }

    @Override
    public void onKeyboardDidShow(int height)
    {
        // Do nothing
    }

    @Override
    public void onKeyboardDidHide()
    {
        // The manager may be null; then no tutorial is started.
        TutorialManager tutorialManager = mTutorialManagerHost.getTutorialManager();
        // Tutorials start only once the keyboard hides in compose mode and they have not run yet;
        // handleKeyboardAndFocusByViewMode dismisses the keyboard in that case instead of showing
        // it.
        if (mViewMode.isComposeMode() && tutorialManager != null &&
                !tutorialManager.wereTutorialsShown())
        {
            tutorialManager.setShouldStartTutorial(true);
            tutorialManager.startTutorials();
        }
    }

    /**
     * Exit the current fragment mode and enter targeted mode.
     */
    public void exitFragmentModeAndEnterNewMode(int composeMode)
    {
        // The mode is set before the pop, so listeners restyle the screen for the target mode; the
        // pop is skipped when the stack is empty.
        mViewMode.enterMode(composeMode);
        popFragmentBackStack();
    }

    public void loadInsertTextShortcutListFragment()
    {
        // Changing the mode first lets onViewModeChanged update the toolbar, footer and keyboard
        // before the fragment swap.
        mViewMode.enterInsertTextShortcutListMode();
        // A fragment already held under the tag is reused with its state; the autocomplete
        // preference is read only when a new instance is created.
        EmailTemplateListFragment emailTemplateListFragment = (EmailTemplateListFragment)mFragmentManager
                .findFragmentByTag("compose_activity.insert_text_shortcut_list_fragment");
        if (emailTemplateListFragment == null)
        {
            boolean shortcutAutocompleteEnabled = RIQDefaultSharedPreferences.getInstance(mActivity).getShortcutAutocompleteEnabled();
            emailTemplateListFragment = EmailTemplateListFragment.newInstance(shortcutAutocompleteEnabled);
        }
        replaceFragment(emailTemplateListFragment,
                "compose_activity.insert_text_shortcut_list_fragment",
                true);
    }

    public void loadInsertTextShortcutEditorFragment(EmailTemplateDTO emailTemplate)
    {
        mViewMode.enterInsertTextShortcutEditorMode();

        // A null template leaves all three values null, which opens the editor for a new shortcut.
        String templateId = null;
        String shortcut = null;
        String body = null;
        if (emailTemplate != null)
        {
            templateId = emailTemplate.getTemplateId();
            shortcut = EmailTemplates.getShortcutFromTemplate(emailTemplate);
            body = emailTemplate.getBody();
        }

        // An editor already held under the tag is reused as is, so emailTemplate only feeds a
        // newly created instance.
        EmailTemplateEditorFragment emailTemplateEditorFragment = getEmailTemplateEditorFragment();
        if (emailTemplateEditorFragment == null)
        {
            emailTemplateEditorFragment = EmailTemplateEditorFragment.newInstance(templateId,
                    shortcut,
                    body);
        }
        replaceFragment(emailTemplateEditorFragment,
                "compose_activity.insert_text_shortcut_editor_fragment",
                true);
    }

    public EmailTemplateEditorFragment getEmailTemplateEditorFragment()
    {
        // Null when no editor fragment is held under this tag.
        return (EmailTemplateEditorFragment)mFragmentManager.findFragmentByTag("compose_activity.insert_text_shortcut_editor_fragment");
    }

    public void loadInsertLocationFragment()
    {
        mViewMode.enterInsertLocationMode();
        // Reuses an existing fragment by tag, otherwise creates one.
        InsertLocationFragment insertLocationFragment = (InsertLocationFragment)mFragmentManager.findFragmentByTag("compose_activity.insert_location_fragment");
        if (insertLocationFragment == null)
            insertLocationFragment = InsertLocationFragment.newInstance();
        replaceFragment(insertLocationFragment, "compose_activity.insert_location_fragment", true);
    }

    public void loadSmartToolsFragment(Calendar dateStart, Calendar dateEnd,
            boolean showInternalTracking)
    {
        // The date range and tracking flag only reach a newly created fragment; an existing one
        // under the tag is reused unchanged.
        mViewMode.enterSmartToolsMode();
        ComposeSmartToolsFragment fragment = (ComposeSmartToolsFragment)mFragmentManager
                .findFragmentByTag("compose_activity.smart_tools_fragment");
        if (fragment == null)
        {
            fragment = ComposeSmartToolsFragment.newInstance(dateStart, dateEnd,
                    showInternalTracking);
        }
        // Smart tools is added to the back stack, so back handling for it pops its own entry.
        replaceFragment(fragment, "compose_activity.smart_tools_fragment", true);
    }

    private void replaceFragment(Fragment fragment, String tag, boolean addToBackStack)
    {
        // Every sub-screen shares the R.id.fragment container, so each load replaces whichever
        // fragment is shown there.
        SupportFragmentUtil.replaceFragment(mFragmentManager, R.id.fragment, fragment, tag,
                true, addToBackStack);
    }

    private void popFragmentBackStack()
    {
        // The guard skips the pop when nothing is on the stack; FragmentManager.popBackStack is
        // asynchronous, so the pop happens on a later main-thread pass.
        if (mFragmentManager.getBackStackEntryCount() > 0)
        {
            mFragmentManager.popBackStack();
        }
    }

    private void handleComposeFooterToolbarByViewMode(int mode)
    {
        if (ComposeViewMode.isComposeMode(mode))
        {
            mActivity.showComposeViewFooterToolbar();
        }
        else
        {
            mActivity.hideComposeViewFooterToolbar();
        }
    }

    @Override
    public void onViewModeChanged(int newMode)
    {
        // Forces onCreateOptionsMenu to run again, so the Send item's visibility follows the new
        // mode.
        mActivity.invalidateOptionsMenu();
        handleToolbar(newMode);
        handleComposeFooterToolbarByViewMode(newMode);
        handleKeyboardAndFocusByViewMode(newMode);
    }

    public void handleKeyboardAndFocusByViewMode(int newMode)
    {
        // Only compose mode may show the keyboard; every other mode, including the insert menu,
        // dismisses it and clears focus.
        if (ComposeViewMode.isComposeMode(newMode))
        {
            // Only show the keyboard if the tutorials have been shown. Otherwise don't,
            // because we want them to see them first.
            TutorialManager tutorialManager = mTutorialManagerHost.getTutorialManager();
            if (tutorialManager != null)
            {
                // With tutorials still pending, the keyboard is dismissed instead of shown, so the
                // hide path in onKeyboardDidHide can start them.
                if (!tutorialManager.wereTutorialsShown())
                {
                    if (mKeyboardEventHandler != null)
                    {
                        // Cancels a runnable still waiting from an earlier mode change, so only
                        // the latest one runs.
                        mActivityMainHandler.removeCallbacks(mKeyboardHandlerRunnable);
                    }
                    mKeyboardHandlerRunnable = new Runnable()
                    {
                        @Override
                        public void run()
                        {
                            mActivity.showComposeViewFooterToolbar();
                            mActivity.dismissKeyboardAndClearFocus();
                        }
                    };
                    // Runs 100 ms later; it shows the footer toolbar again and dismisses the
                    // keyboard.
                    mActivityMainHandler.postDelayed(mKeyboardHandlerRunnable, 100);
                }
                else
                {
                    // Tutorials were already shown, or there is no manager, so typing can start
                    // right away.
                    mActivity.showKeyboardAndRequestFocus();
                }
            }
        }
        else
        {
            mActivity.dismissKeyboardAndClearFocus();
        }
    }

    /**
     * Update the action bar display options and show(hide) the
     * {@link RIQComposeActivity#mFromSpinner} according to the given mode.
     */
    private void handleToolbar(int mode)
    {
        // Compose and insert-menu modes share one toolbar: the custom view with the from spinner
        // is shown, the title is hidden, and the up indicator becomes a close icon.
        if (ComposeViewMode.isComposeMode(mode) || ComposeViewMode.isInsertMenuMode(mode))
        {
            setActionBarDisplayOptions(ActionBar.DISPLAY_SHOW_CUSTOM,
                    ActionBar.DISPLAY_SHOW_TITLE | ActionBar.DISPLAY_SHOW_CUSTOM, true);
            if (mActivity.mFromSpinner != null)
            {
                // Enable the from spinner
                mActivity.mFromSpinner.setEnabled(true);
                mActivity.mFromSpinner.setVisibility(View.VISIBLE);
            }
        }
        else
        {
            // Other modes show the title, hide the custom view, and restore the default up
            // indicator.
            setActionBarDisplayOptions(ActionBar.DISPLAY_SHOW_TITLE, ActionBar.DISPLAY_SHOW_TITLE
                    | ActionBar.DISPLAY_SHOW_CUSTOM, false);
            if (mActivity.mFromSpinner != null)
            {
                // hide the from spinner
                mActivity.mFromSpinner.setVisibility(View.GONE);
            }
        }
    }

    private void setActionBarDisplayOptions(int setMask, int maskBits, boolean upAsClose)
    {
        ActionBar actionBar = mActivity.getSupportActionBar();
        if (actionBar != null)
        {
            actionBar.setDisplayOptions(setMask, maskBits);
            // Passing 0 to setHomeAsUpIndicator restores the theme's default up indicator.
            int resId = upAsClose ? R.drawable.ic_close_24_white : 0;
            actionBar.setHomeAsUpIndicator(resId);
        }
    }
}
