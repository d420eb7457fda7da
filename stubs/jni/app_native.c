/*
 * Stand-in for the app's native library, which App's static block loads. It
 * implements only the native method that Java calls: App.m1 hands back the
 * map it is given, as the configuration map that App passes to AppBootstrap.
 */
#include <jni.h>

JNIEXPORT jobject JNICALL Java_com_garratia_control_App_m1(JNIEnv *env, jobject self, jobject map) {
    return map;
}
