/*
 * Holds one process-wide Context and a lazily built NativeUtil. Loading the class loads the native
 * library. setContext must run before the first getNativeUtilInstance call, because the lazy
 * factory reads context only once, at that first access.
 */
package io.eltavan.native_lib;

import kotlin.LazyKt;

import android.content.Context;

import kotlin.jvm.internal.Intrinsics;

import kotlin.Lazy;
import kotlin.jvm.internal.PropertyReference1Impl;
import kotlin.jvm.internal.Reflection;
import kotlin.reflect.KProperty;

public final class Native {
    public static Context context;
    public static final KProperty[] propertyDelegates;
    public static final Native INSTANCE;
    public static final Lazy<NativeUtil> nativeUtilLazy;

    static {
        PropertyReference1Impl nativeUtilInstanceProperty = new PropertyReference1Impl(Reflection.getOrCreateKotlinClass(Native.class), "nativeUtilInstance", "getNativeUtilInstance()Lio/eltavan/native_lib/NativeUtil;");
        Reflection.property1(nativeUtilInstanceProperty);
        propertyDelegates = new KProperty[] {
                nativeUtilInstanceProperty
        };
        INSTANCE = new Native();
        // Runs once when the class loads, so the native init called from the NativeUtil
        // constructor finds its library already loaded.
        System.loadLibrary("native_functions");
        // NativeUtil is created lazily on first access
        nativeUtilLazy = LazyKt.lazy(() -> new NativeUtil(context));
    }

    public final NativeUtil getNativeUtilInstance() {
        return nativeUtilLazy.getValue();
    }

    public final void setContext(Context context) {
        // Intrinsics throws on a null argument, so a null context is rejected here and never
        // stored.
        if (context == null) {
            Intrinsics.checkNotNullParameter(context, "context");
            throw null;
        }
        Native.context = context;
    }
}
