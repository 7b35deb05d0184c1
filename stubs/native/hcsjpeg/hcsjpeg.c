/* Stand-in for the engine's JPEG helper library libhcsjpeg.so: the Java side declares no native
 * method of its own for it, it is only loaded beside libnavnative.so. */
#include <jni.h>

JNIEXPORT jint JNICALL JNI_OnLoad(JavaVM *vm, void *reserved) {
    (void) vm; (void) reserved;
    return JNI_VERSION_1_6;
}
