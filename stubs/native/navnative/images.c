/* Stand-in for the native chart engine libnavnative.so: its image decoding, for the panoramic
 * photos it installs (NavManager.DrawPanPho, PanPhoInfos) and the images NativeUtils is handed.
 * The platform decodes them (android.graphics.BitmapFactory, called through JNI). */
#include "images.h"

#include <stdio.h>
#include <stdlib.h>
#include <string.h>

/* The bytes of the file at path, as a Java byte[] (NULL when it cannot be read). */
static jbyteArray read_file(JNIEnv *env, jstring path) {
    char *p = dup_string(env, path);
    FILE *f = p ? fopen(p, "rb") : NULL;
    free(p);
    if (!f)
        return NULL;
    fseek(f, 0, SEEK_END);
    long size = ftell(f);
    rewind(f);
    jbyteArray ret = size > 0 ? (*env)->NewByteArray(env, (jsize) size) : NULL;
    jbyte *b = ret ? (*env)->GetByteArrayElements(env, ret, NULL) : NULL;
    if (b) {
        size_t n = fread(b, 1, (size_t) size, f);
        (*env)->ReleaseByteArrayElements(env, ret, b, 0);
        if (n != (size_t) size) {
            (*env)->DeleteLocalRef(env, ret);
            ret = NULL;
        }
    }
    fclose(f);
    return ret;
}

/* BitmapFactory.decodeByteArray of the file's bytes (decodeFile throws on this host when it closes
 * the file: Robolectric's FileDescriptor interceptor is refused java.io); NULL when it cannot be
 * decoded. */
static jobject decode_file(JNIEnv *env, jstring path, jboolean bounds_only, jint sample, jint *w, jint *h) {
    jbyteArray bytes = read_file(env, path);
    if (!bytes)
        return NULL;
    jclass oc = (*env)->FindClass(env, "android/graphics/BitmapFactory$Options");
    jobject opts = (*env)->NewObject(env, oc, (*env)->GetMethodID(env, oc, "<init>", "()V"));
    (*env)->SetBooleanField(env, opts, (*env)->GetFieldID(env, oc, "inJustDecodeBounds", "Z"), bounds_only);
    (*env)->SetIntField(env, opts, (*env)->GetFieldID(env, oc, "inSampleSize", "I"), sample);
    jclass fc = (*env)->FindClass(env, "android/graphics/BitmapFactory");
    jobject bitmap = (*env)->CallStaticObjectMethod(env, fc, (*env)->GetStaticMethodID(env, fc, "decodeByteArray",
            "([BIILandroid/graphics/BitmapFactory$Options;)Landroid/graphics/Bitmap;"), bytes, 0,
            (*env)->GetArrayLength(env, bytes), opts);
    if ((*env)->ExceptionCheck(env)) {
        (*env)->ExceptionClear(env);
        bitmap = NULL;
    }
    *w = (*env)->GetIntField(env, opts, (*env)->GetFieldID(env, oc, "outWidth", "I"));
    *h = (*env)->GetIntField(env, opts, (*env)->GetFieldID(env, oc, "outHeight", "I"));
    (*env)->DeleteLocalRef(env, fc);
    (*env)->DeleteLocalRef(env, opts);
    (*env)->DeleteLocalRef(env, oc);
    (*env)->DeleteLocalRef(env, bytes);
    return bitmap;
}

int image_size(JNIEnv *env, jstring path, jint *w, jint *h) {
    *w = *h = 0;
    if (path)
        decode_file(env, path, JNI_TRUE, 1, w, h);
    return *w > 0 && *h > 0;
}

jobject image_decode(JNIEnv *env, jstring path, jint max_w, jint max_h) {
    jint w, h, sample = 1;
    if (!image_size(env, path, &w, &h))
        return NULL;
    while ((max_w > 0 && w / sample > max_w) || (max_h > 0 && h / sample > max_h))
        sample *= 2;
    return decode_file(env, path, JNI_FALSE, sample, &w, &h);
}

jintArray image_ints(JNIEnv *env, jint a, jint b) {
    jint v[2] = {a, b};
    jintArray ret = (*env)->NewIntArray(env, 2);
    (*env)->SetIntArrayRegion(env, ret, 0, 2, v);
    return ret;
}

/* A photo is installed under its file name without the folder and the ".g1" suffix. */
static const char *photo_key(char *buf, size_t size, const char *path) {
    const char *name = strrchr(path, '/') ? strrchr(path, '/') + 1 : path;
    size_t n = strlen(name);
    if (n > 3 && strcmp(name + n - 3, ".g1") == 0)
        n -= 3;
    snprintf(buf, size, "panPhoto:%.*s", (int) n, name);
    return buf;
}

void panphoto_install(JNIEnv *env, jstring path) {
    char k[1024], *p = dup_string(env, path);
    if (p)
        kv_put(env, photo_key(k, sizeof k, p), path);
    free(p);
}

jstring panphoto_path(JNIEnv *env, jstring photo) {
    char k[1024], *p = dup_string(env, photo);
    jstring path = p ? kv_get(env, photo_key(k, sizeof k, p)) : NULL;
    free(p);
    return path ? path : (*env)->NewLocalRef(env, photo);
}

/* ---- NativeUtils (called from chartdata.c) ---- */

/* The image at path fitted within maxWidth x maxHeight (halving its size), as 4 bytes a pixel
 * (cyan, magenta, yellow, black: the inks that leave its red, green and blue), its width and height
 * written into size; NULL when it cannot be decoded. */
jbyteArray image_cmyk(JNIEnv *env, jstring path, jintArray size, jint max_w, jint max_h) {
    jobject bitmap = image_decode(env, path, max_w, max_h);
    if (!bitmap)
        return NULL;
    jclass bc = (*env)->GetObjectClass(env, bitmap);
    jint w = (*env)->CallIntMethod(env, bitmap, (*env)->GetMethodID(env, bc, "getWidth", "()I"));
    jint h = (*env)->CallIntMethod(env, bitmap, (*env)->GetMethodID(env, bc, "getHeight", "()I"));
    jintArray pixels = (*env)->NewIntArray(env, w * h);
    (*env)->CallVoidMethod(env, bitmap, (*env)->GetMethodID(env, bc, "getPixels", "([IIIIIII)V"), pixels, 0, w, 0, 0, w, h);
    (*env)->CallVoidMethod(env, bitmap, (*env)->GetMethodID(env, bc, "recycle", "()V"));
    jint *argb = (*env)->GetIntArrayElements(env, pixels, NULL);
    jbyteArray ret = (*env)->NewByteArray(env, w * h * 4);
    jbyte *cmyk = (*env)->GetByteArrayElements(env, ret, NULL);
    for (jint i = 0; i < w * h; i++) {
        cmyk[i * 4] = (jbyte) (255 - ((argb[i] >> 16) & 0xFF));
        cmyk[i * 4 + 1] = (jbyte) (255 - ((argb[i] >> 8) & 0xFF));
        cmyk[i * 4 + 2] = (jbyte) (255 - (argb[i] & 0xFF));
        cmyk[i * 4 + 3] = 0;
    }
    (*env)->ReleaseByteArrayElements(env, ret, cmyk, 0);
    (*env)->ReleaseIntArrayElements(env, pixels, argb, JNI_ABORT);
    if (size && (*env)->GetArrayLength(env, size) >= 2) {
        jint wh[2] = {w, h};
        (*env)->SetIntArrayRegion(env, size, 0, 2, wh);
    }
    (*env)->DeleteLocalRef(env, pixels);
    (*env)->DeleteLocalRef(env, bc);
    (*env)->DeleteLocalRef(env, bitmap);
    return ret;
}
