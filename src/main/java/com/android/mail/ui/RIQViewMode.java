/*
 * Extends the view modes with five more, numbered 50 to 54, and gives each a display name, enter
 * methods and mode tests. Modes below 50 are handled by ViewMode for display names. getPageName
 * also maps the base numbers 0 to 5 to page names.
 */
package com.android.mail.ui;

public class RIQViewMode extends ViewMode {
    // Names of the added modes, which start at 50.
    private static final String[] MODE_NAMES = {"CalvoVik", "Folder Nav",
        "No E-Mail Account", "Configuring E-Mail Account", "Calendar"};

    @Override
    public String toString() {
        // Names are looked up at index mode minus 50, so mode 52 prints "[mode=No E-Mail
        // Account]"; only modes 50 through 54 have entries.
        if(getMode() < 50) {
            return super.toString();
        }

        return "[mode=" + MODE_NAMES[getMode() - 50] + "]";
    }

    public String getPageName() {
        // Any mode not listed in the switch gets "mode_without_page_name" from the default branch.
        String pageName = "unknown";

        switch (getMode()) {
            case 0:
                pageName = "unknown";
                break;
            case 5:
                pageName = "waiting_for_account_initialization";
                break;
            case 2:
                pageName = "email_conversation_list";
                break;
            case 3:
                pageName = "search_result_list";
                break;
            case 1:
                pageName = "conversation";
                break;
            case 4:
                pageName = "search_results_conversation";
                break;
            case 54:
                pageName =  "calendar";
                break;
            case 51:
                pageName = "email_folder_list";
                break;
            case 53:
                pageName = "configuring_email_account";
                break;
            case 52:
                pageName = "no_email_account";
                break;
            case 50:
                pageName = "calvovik";
                break;
            default:
                pageName = "mode_without_page_name";
                break;
        }

        return pageName;
    }


    @Override
    public String getModeString() {
        // Uses the same index as toString, but without the brackets.
        if(getMode() < 50) {
            return super.getModeString();
        }

        return MODE_NAMES[getMode() - 50];
    }

    public void enterCalvoVikMode() {
        // The numbers used by the enter methods must match the static tests below and the order of
        // MODE_NAMES.
        setModeInternal(50);
    }

    public boolean isCalvoVikMode() {
        return isCalvoVikMode(getMode());
    }

    public boolean isFolderNavMode() {
        return isFolderNavMode(getMode());
    }

    public void enterNoEmailAccountMode() {
        setModeInternal(52);
    }

    public boolean isNoEmailAccountMode() {
        return isNoEmailAccountMode(getMode());
    }

    public void enterConfiguringEmailAccountMode() {
        setModeInternal(53);
    }

    public boolean isConfiguringEmailAccountMode() {
    	return isConfiguringEmailAccountMode(getMode());
    }

    public void enterCalendarMode() {
        setModeInternal(54);
    }

    public boolean isCalendarMode() {
        return isCalendarMode(getMode());
    }


    /**
     * The static tests check any mode number, not only the current mode.
     */
    public static boolean isCalendarMode(final int mode) {
        return mode == 54;
    }

    public static boolean isConfiguringEmailAccountMode(final int mode) { return mode == 53; }

    public static boolean isFolderNavMode(final int mode) { return mode == 51; }

    public static boolean isNoEmailAccountMode(final int mode) {return mode == 52; }

    public static boolean isCalvoVikMode(final int mode) { return mode == 50; }

}
