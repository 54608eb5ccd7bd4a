/*
 * Reads Android system properties by reflection on android.os.SystemProperties and uses the board
 * and brand values to choose decoder hints. Each property is looked up at most once per name on
 * success or failure, because getSystemProperty stores its answer in the shared static cache.
 * getHwDecoder answers OMX for one board or for the Google brand. getBoardDecoder answers true for
 * one board. Both return null rather than a negative answer when nothing matches.
 */
package app.decoder;

import java.lang.reflect.Method;
import java.util.HashMap;
import java.util.Locale;

import org.videolan.libvlc.util.HWDecoderUtil;

public class HwDecoderDetector {

    public static final String TAG = "b";
    public static final HashMap<String, String> cache = new HashMap<String, String>();

    public static HWDecoderUtil.Decoder getHwDecoder() {
        final String board = getSystemProperty("ro.product.board");
        // The board is upper-cased with Locale.ROOT, so "universal8895" matches the same as
        // "UNIVERSAL8895".
        if (board != null && "UNIVERSAL8895".equals(board.toUpperCase(Locale.ROOT))) {
            return HWDecoderUtil.Decoder.OMX;
        }

        final String brand = getSystemProperty("ro.product.brand");
        if (brand != null && "GOOGLE".equalsIgnoreCase(brand)) {
            return HWDecoderUtil.Decoder.OMX;
        }

        return null;
    }

    public static Boolean getBoardDecoder() {
        final String board = getSystemProperty("ro.product.board");
        if (board != null && "MSM8960".equals(board.toUpperCase())) {
            return true;
        }

        // Returns null rather than false, so callers must handle a null Boolean.
        return null;
    }


    public static String getSystemProperty(final String propName) {
        String result = cache.get(propName);
        if (result == null) {
            // Default used when the reflective call throws; it is cached like a real value, so the
            // failed lookup is not retried.
            result = "none";
            try {
                final ClassLoader cl = ClassLoader.getSystemClassLoader();
                final Class clazz = cl.loadClass("android.os.SystemProperties");
                final Method method = clazz.getMethod("get", new Class[] { String.class, String.class });
                // The second argument is the fallback that SystemProperties.get returns when the
                // property is unset.
                final Object value = method.invoke(clazz, new Object[] { propName, "none" });
                result = (String) value;
            } catch (final Exception e) {
                // Property not readable; keep the default
            }

            cache.put(propName, result);
        }

        return result;
    }

}
