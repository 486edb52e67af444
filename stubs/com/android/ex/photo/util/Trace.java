// Stand-in for AOSP frameworks/ex photoviewer (com.android.ex.photo.util.Trace), served by no
// registry: hands trace sections on to android.os.Trace.
package com.android.ex.photo.util;

public class Trace {
    public static void beginSection(String tag) {
        android.os.Trace.beginSection(tag);
    }

    public static void endSection() {
        android.os.Trace.endSection();
    }
}
