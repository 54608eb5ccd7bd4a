/*
 * Holds stateless static helpers that join strings, numbers and objects with StringBuilder,
 * StringBuffer or the + operator, and a few that pass the result on to AppSettings.log, Log.w, a
 * Record delivery callback or a dialog builder. Methods that take a StringBuilder or StringBuffer
 * append to the caller's own instance, so the caller sees the change and any returned string
 * includes what the builder already held. Null strings and objects become "null" through append
 * and concatenation rather than being rejected, except where a method dereferences an argument.
 */
package app.util;

import android.content.DialogInterface;
import android.net.Uri;
import android.os.Bundle;
import android.os.IBinder;
import android.os.Parcel;
import android.os.RemoteException;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.exoplayer2.util.Log;
import com.google.android.gms.dynamic.IObjectWrapper;
import com.google.android.gms.internal.ads.zzazh;

import media.source.stream.delivery.DeliveryCallback;
import media.source.stream.record.Key;
import media.source.stream.record.Record;

import app.enigma2.AppSettings;
import app.enigma2.Enigma2Client;

import java.util.HashMap;
import java.util.UUID;

public class MessageUtils {

    /**
     * The binder is read into a local before the parcel is recycled, because a recycled parcel
     * must not be read again; callers must not touch the reply after this call.
     */
    public static IObjectWrapper readObjectWrapper(Parcel reply) {
        final IBinder binder = reply.readStrongBinder();
        reply.recycle();

        return IObjectWrapper.Stub.asInterface(binder);
    }

    /**
     * Turns a checked ClassNotFoundException into a NoClassDefFoundError with the original as its
     * cause; initCause returns Throwable, hence the return type.
     */
    public static Throwable wrapClassNotFound(ClassNotFoundException e) {
        return new NoClassDefFoundError().initCause(e);
    }

    /**
     * Shifts f by f2, scales by f3, then shifts by f4; for example f=5, f2=2, f3=10, f4=1 gives
     * (5-2)*10+1 = 31.
     */
    public static float scaleOffset(float f, float f2, float f3, float f4) {
        return (f - f2) * f3 + f4;
    }

    public static StringBuilder startBuilderFive(String str, String str2, String str3, String str4, String str5) {
        return new StringBuilder().append(str).append(str2).append(str3).append(str4).append(str5);
    }

    public static void appendFourStrings(StringBuilder sb, String str, String str2, String str3, String str4) {
        sb.append(str);
        sb.append(str2);
        sb.append(str3);
        sb.append(str4);
    }

    public static StringBuilder startBuilderPair(String str, String str2) {
        return new StringBuilder().append(str).append(str2);
    }

    /**
     * String.valueOf turns null into "null", so a null str counts as 4; "abc" with i=2 gives 5.
     */
    public static int lengthOffset(String str, int i) {
        return String.valueOf(str).length() + i;
    }

    public static StringBuilder startBuilderWithInt(String str, int i, String str2) {
        return new StringBuilder().append(str).append(i).append(str2);
    }

    /**
     * The first key pairs with the leading int i, each later key with the int just before it; ints
     * are boxed, and if two keys are equal the later put wins, e.g. str equal to str3 leaves i3.
     */
    public static void putFourEntries(int i, HashMap hashMap, String str, int i2, String str2, int i3, String str3, int i4, String str4) {
        hashMap.put(str, i);
        hashMap.put(str2, i2);
        hashMap.put(str3, i3);
        hashMap.put(str4, i4);
    }

    /**
     * The key is put before build so the delivered record carries the entry.
     */
    public static void buildAndDeliver(Record.Builder builder, Key key, String str, DeliveryCallback callback) {
        builder.put(key, str);
        callback.deliver(builder.build());
    }

    /**
     * The joined text and the three flags go to AppSettings.log unchanged.
     */
    public static void reportText(String str, String str2, boolean z, boolean z2, boolean z3) {
        final StringBuilder sb = startBuilderPair(str, str2);
        AppSettings.log(sb.toString(), z, z2, z3);
    }

    /**
     * The message is str followed by i; str2 is the tag.
     */
    public static void warnWithValue(String str, int i, String str2) {
        Log.w(str2, str + i);
    }

    public static String concatWithLong(String str, long j, String str2) {
        return str + j + str2;
    }

    /**
     * The first int only sets the builder's initial capacity and never appears in the text; (16,
     * "a", 1, "b", 2) gives "a1b2", and a negative capacity throws NegativeArraySizeException.
     */
    public static String concatMixedValues(int i, String str, int i2, String str2, int i3) {
        return new StringBuilder(i)
            .append(str)
            .append(i2)
            .append(str2)
            .append(i3)
            .toString();
    }

    public static String concatWithFragment(String str, Fragment fragment, String str2) {
        return str + fragment + str2;
    }

    public static StringBuilder startBuilderTriple(String str, String str2, String str3) {
        return new StringBuilder().append(str).append(str2).append(str3);
    }

    public static void appendThreeStrings(StringBuilder sb, String str, String str2, String str3) {
        sb.append(str);
        sb.append(str2);
        sb.append(str3);
    }

    public static String concatWithUri(String str, Uri uri) {
        return str + uri;
    }

    public static String concatStrings(String prefix, String suffix) {
        return prefix + suffix;
    }

    public static String concatThree(String first, String second, String third) {
        return first + second + third;
    }

    public static String concatFour(String first, String second, String third, String fourth) {
        return first + second + third + fourth;
    }

    public static String concatFive(String first, String second, String third, String fourth, String fifth) {
        return first + second + third + fourth + fifth;
    }

    /**
     * Only the encoded str is added; the result includes whatever the builder already held, and
     * the builder keeps the addition.
     */
    public static String appendEncoded(String str, StringBuilder builder) {
        builder.append(Enigma2Client.urlEncode(str));
        return builder.toString();
    }

    /**
     * The int is appended before logging, so the logged text ends with it.
     */
    public static void appendIntAndReport(StringBuilder sb, int i, boolean z, boolean z2, boolean z3) {
        sb.append(i);
        AppSettings.log(sb.toString(), z, z2, z3);
    }

    public static String concatWithInt(String s, int i) {
        return s + i;
    }

    public static Bundle makeStringBundle(String str, String str2) {
        final Bundle bundle = new Bundle();
        bundle.putString(str, str2);
        return bundle;
    }

    public static StringBuilder startBuilderWithInts(String str, int i, String str2, int i2, String str3) {
        return new StringBuilder().append(str).append(i).append(str2).append(i2).append(str3);
    }

    /**
     * Each part is printed through its toString, so a null adapter or layout manager shows as
     * "null", while a null recyclerView throws.
     */
    public static String appendExceptionLabel(RecyclerView recyclerView, StringBuilder sb) {
        // The same label RecyclerView puts in its own exception messages
        sb.append(" ").append(recyclerView).append(", adapter:").append(recyclerView.getAdapter())
                .append(", layout:").append(recyclerView.getLayoutManager()).append(", context:").append(recyclerView.getContext());
        return sb.toString();
    }

    public static StringBuilder startBuilder(String str) {
        return new StringBuilder().append(str);
    }

    /**
     * As above, i only sizes the builder; (8, "x", 3) gives "x3".
     */
    public static String concatWithInts(int i, String str, int i2) {
        return new StringBuilder(i).append(str).append(i2).toString();
    }

    public static StringBuffer startBuffer(String str) {
        return new StringBuffer().append(str);
    }

    public static String concatBuffered(String str, String str2) {
        return new StringBuffer().append(str).append(str2).toString();
    }

    public static void appendAndReport(StringBuilder sb, String str, boolean z, boolean z2, boolean z3) {
        sb.append(str);
        AppSettings.log(sb.toString(), z, z2, z3);
    }

    /**
     * i sets capacity only; a negative value throws before anything is appended.
     */
    public static String concatThreeStrings(int i, String str, String str2, String str3) {
        return new StringBuilder(i)
            .append(str)
            .append(str2)
            .append(str3)
            .toString();
    }

    /**
     * Title, message and button label are resource ids; create runs last so the dialog carries all
     * three, and it is returned without being shown.
     */
    public static AlertDialog buildConfirmDialog(AlertDialog.Builder builder, int i, int i2, int i3,
            DialogInterface.OnClickListener onClickListener) {
        builder.setTitle(i);
        builder.setMessage(i2);
        builder.setPositiveButton(i3, onClickListener);
        return builder.create();
    }

    /**
     * A null exception message is appended as "null" before logging; a null exception throws.
     */
    public static void appendExceptionAndReport(Exception exception, StringBuilder sb, boolean z, boolean z2, boolean z3) {
        sb.append(exception.getMessage());
        AppSettings.log(sb.toString(), z, z2, z3);
    }

    /**
     * str3 is the tag; the message is str followed by str2.
     */
    public static void logWarningPair(String str, String str2, String str3) {
        Log.w(str3, str + str2);
    }

    /**
     * The appended UUID is random, in its 36-character form, so repeated calls give different
     * results.
     */
    public static String appendRandomUuid(StringBuilder sb) {
        sb.append(UUID.randomUUID().toString());
        return sb.toString();
    }

    public static String appendBoth(StringBuffer buffer, String first, String second) {
        buffer.append(first);
        buffer.append(second);
        return buffer.toString();
    }

    public static String appendIntString(StringBuilder sb, int i, String str) {
        sb.append(i);
        sb.append(str);
        return sb.toString();
    }

    public static String appendTwoStrings(StringBuilder sb, String first, String second) {
        sb.append(first);
        sb.append(second);
        return sb.toString();
    }

    /**
     * Passes the message and throwable to zzazh.zzc, then returns a new message-less
     * RemoteException instead of throwing it, so the caller must throw it.
     */
    public static RemoteException logAndCreateRemoteException(String str, Throwable th) {
        zzazh.zzc(str, th);
        return new RemoteException();
    }
}
