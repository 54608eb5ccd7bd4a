package app.billing;

import android.content.Context;

import d.e.b.b.k1.c_2.c_3;

public class ContextKeyPair implements c_3 {
    public final Context context;
    public final String key;

    public ContextKeyPair(Context context, String key) {
        this.context = context;
        this.key = key;
    }
}
