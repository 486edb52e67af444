/*
 * A plain list of Item values, or other objects, naming what a fetch should download.
 */
package com.android.emailcommon.mail;

import java.util.ArrayList;

/** What parts of messages a fetch is to download. */
public class FetchProfile extends ArrayList<Object> {
    public enum Item {
        FLAGS, ENVELOPE, STRUCTURE, BODY_SANE, BODY
    }
}
