/* Stand-in for the native chart engine libnavnative.so: its image decoding (images.c). */
#ifndef IMAGES_H
#define IMAGES_H

#include "engine.h"

/* Width and height of the image at path; 0 when it cannot be read. */
int image_size(JNIEnv *env, jstring path, jint *w, jint *h);
/* The android.graphics.Bitmap of the image at path, halved until it fits within max_w x max_h
 * (0: no limit); NULL when it cannot be decoded. */
jobject image_decode(JNIEnv *env, jstring path, jint max_w, jint max_h);
jbyteArray image_cmyk(JNIEnv *env, jstring path, jintArray size, jint max_w, jint max_h);
jintArray image_ints(JNIEnv *env, jint a, jint b);

/* Panoramic photos: installed by their file's path; found by that path or by the photo's name
 * (the file name without folder and ".g1"). */
void panphoto_install(JNIEnv *env, jstring path);
jstring panphoto_path(JNIEnv *env, jstring photo);

#endif
