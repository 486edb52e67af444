// Stand-in for AOSP frameworks/opt/bitmap (com.android.bitmap.util.Trace), served by no registry:
// hands trace sections on to android.os.Trace.
package com.android.bitmap.util;

public class Trace {
    public static void beginSection(String tag) {
        android.os.Trace.beginSection(tag);
    }

    public static void endSection() {
        android.os.Trace.endSection();
    }
}
