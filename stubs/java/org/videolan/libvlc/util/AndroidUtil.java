// Stand-in for libVLC's AndroidUtil (org.videolan.libvlc.util): turns a media location such as
// "fd://12" into a Uri.
package org.videolan.libvlc.util;

import android.net.Uri;

public class AndroidUtil {
    public static Uri LocationToUri(String location) {
        // A location with no scheme is accepted here, while libVLC throws
        // IllegalArgumentException.
        return Uri.parse(location);
    }
}
