package io.eltavan.native_lib;

import a.a.b.v;

import android.content.Context;

import d.a.b.a_2;

import e.c_2;
import e.e.b.m;
import e.e.b.o;
import e.g_2;
import e.h.h;

public final class Native {
    public static Context context;
    public static final h[] propertyDelegates;
    public static final Native INSTANCE;
    public static final c_2 nativeUtilLazy;

    static {
        m nativeUtilInstanceProperty = new m(o.a(Native.class), "nativeUtilInstance", "getNativeUtilInstance()Lio/eltavan/native_lib/NativeUtil;");
        o.a.a(nativeUtilInstanceProperty);
        propertyDelegates = new h[] {
                nativeUtilInstanceProperty
        };
        INSTANCE = new Native();
        // The library loads during class initialization, so it is in place before any NativeUtil
        // constructor runs its native init.
        System.loadLibrary("native_functions");
        // NativeUtil is created lazily on first access
        nativeUtilLazy = v.a(a_2.b);
    }

    public final NativeUtil getNativeUtilInstance() {
        c_2 lazy = nativeUtilLazy;
        h propertyDelegate = propertyDelegates[0];
        return (NativeUtil) ((g_2) lazy).a();
    }

    public final void setContext(Context context) {
        // Null is rejected before the static field is written, so an earlier context stays in
        // place.
        if (context == null) {
            e.e.b.g_2.a("context");
            throw null;
        }
        Native.context = context;
    }
}
