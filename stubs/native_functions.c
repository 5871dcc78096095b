/* Stand-in for the native library native_functions, whose source the project lacks.
   init does nothing; util answers an empty byte array in place of the hidden sku id
   prefix, so the donation sku filter keeps every sku. */
#include <jni.h>

JNIEXPORT void JNICALL Java_io_eltavan_native_1lib_NativeUtil_init(JNIEnv *env, jobject self) {
}

JNIEXPORT jobject JNICALL Java_io_eltavan_native_1lib_NativeUtil_util(JNIEnv *env, jobject self, jint index, jobjectArray args) {
    return (*env)->NewByteArray(env, 0);
}
