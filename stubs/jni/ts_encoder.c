/* Stand-in for the native TS encoder library (libts_encoder.so) that JavaMultiPlay loads before multi_play.
 * JavaMultiPlay calls no method of it, so it only reports the JNI version it needs. */
#include <jni.h>

JNIEXPORT jint JNICALL JNI_OnLoad(JavaVM *vm, void *reserved)
{
    return JNI_VERSION_1_6;
}
