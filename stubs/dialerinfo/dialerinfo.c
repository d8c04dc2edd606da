/* Stand-in for the maker's native library "dialerinfo" (not available).
   getVersion() returns the app's version; isValidSigning() keeps the
   signature check in force and always answers 0 (not valid). */
#include <jni.h>

JNIEXPORT jstring JNICALL
Java_com_elvalio_itelmobiledialer_signalling_SIPProvider_getVersion(JNIEnv *env, jclass cls) {
    return (*env)->NewStringUTF(env, "1.0.0");
}

JNIEXPORT jint JNICALL
Java_com_elvalio_itelmobiledialer_signalling_SIPProvider_isValidSigning(JNIEnv *env, jobject self, jobject context) {
    return 0;
}
