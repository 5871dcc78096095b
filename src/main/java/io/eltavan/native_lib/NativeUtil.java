/*
 * Stores a Context and then calls native init from the constructor; util is a native call taking
 * an index and arguments.
 */
package io.eltavan.native_lib;

import android.content.Context;
import android.support.annotation.Keep;

public class NativeUtil {
    public Context context;

    public NativeUtil(Context context) {
        this.context = context;

        init();
    }

    public final native void init();

    public native Object util(int index, Object... args);

    @Keep
    public Context getContext() {
        return context;
    }
}
