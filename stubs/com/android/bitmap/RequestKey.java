// Stand-in for AOSP frameworks/opt/bitmap (com.android.bitmap), served by no registry: the key of
// a bitmap request, which opens the encoded image to decode.
package com.android.bitmap;

import java.io.IOException;
import java.io.InputStream;

public interface RequestKey {
    /** The encoded image, or null when there is none. */
    InputStream createInputStream() throws IOException;

    /** Opens the image as a file descriptor; unused by this stand-in's decoder. */
    interface FileDescriptorFactory {
        android.os.ParcelFileDescriptor createFileDescriptor();
    }
}
