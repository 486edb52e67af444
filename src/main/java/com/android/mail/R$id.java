package com.android.mail;

/** View ids the mail code reads through com.android.mail; the numbers are pinned in public.xml. */
public final class R$id {
    public static final int checkbox = 0x7f0b0000;
    public static final int folder_name = 0x7f0b0001;
    public static final int attachment_tile_close_button = 0x7f0b0002;
}
