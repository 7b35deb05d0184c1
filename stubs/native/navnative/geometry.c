/* Stand-in for the native chart engine libnavnative.so: the geometry objects galberio.NavGeoPoint,
 * galberio.navinterface.NavGeoRect, galberio.navigationfeatures.NavGreatCircle and NavAutoZoom,
 * and galberio.test.TestUtils. Points are map coordinates (Mercator metres). */
#include "engine.h"

#include <math.h>
#include <stdint.h>
#include <stdlib.h>

/* ---- NavGeoPoint: peer is float[2] {x, y} ---- */

static jlong new_point_handle(float x, float y) {
    float *p = malloc(2 * sizeof(float));
    p[0] = x;
    p[1] = y;
    return (jlong) (intptr_t) p;
}

JNIEXPORT void JNICALL Java_galberio_NavGeoPoint_init(JNIEnv *env, jobject self, jfloat x, jfloat y) {
    float *p = peer_new(env, self, 2 * sizeof(float));
    p[0] = x;
    p[1] = y;
}

JNIEXPORT void JNICALL Java_galberio_NavGeoPoint_free(JNIEnv *env, jobject self) {
    peer_free(env, self);
}

JNIEXPORT jfloat JNICALL Java_galberio_NavGeoPoint_getX(JNIEnv *env, jobject self) {
    float x, y;
    geo_point_get(env, self, &x, &y);
    return x;
}

JNIEXPORT jfloat JNICALL Java_galberio_NavGeoPoint_getY(JNIEnv *env, jobject self) {
    float x, y;
    geo_point_get(env, self, &x, &y);
    return y;
}

JNIEXPORT void JNICALL Java_galberio_NavGeoPoint_setCoords(JNIEnv *env, jobject self, jfloat x, jfloat y) {
    float *p = peer_get(env, self);
    if (p) {
        p[0] = x;
        p[1] = y;
    }
}

JNIEXPORT jfloat JNICALL Java_galberio_NavGeoPoint_distanceTo(JNIEnv *env, jobject self, jobject other) {
    float x1, y1, x2, y2;
    geo_point_get(env, self, &x1, &y1);
    geo_point_get(env, other, &x2, &y2);
    return (jfloat) mm_distance_nm(x1, y1, x2, y2);
}

/* ---- NavGeoRect: peer is float[4] {left, right, lower, upper} ---- */

static jboolean rect_set_points(JNIEnv *env, float *r, jobject lowerLeft, jobject upperRight) {
    if (!lowerLeft || !upperRight)
        return JNI_FALSE;
    geo_point_get(env, lowerLeft, &r[0], &r[2]);
    geo_point_get(env, upperRight, &r[1], &r[3]);
    return JNI_TRUE;
}

JNIEXPORT void JNICALL Java_galberio_navinterface_NavGeoRect_init(JNIEnv *env, jobject self, jobject bottomleft, jobject topright) {
    rect_set_points(env, peer_new(env, self, 4 * sizeof(float)), bottomleft, topright);
}

JNIEXPORT void JNICALL Java_galberio_navinterface_NavGeoRect_free(JNIEnv *env, jobject self) {
    peer_free(env, self);
}

static float rect_side(JNIEnv *env, jobject self, int i) {
    float *r = peer_get(env, self);
    return r ? r[i] : 0;
}

JNIEXPORT jfloat JNICALL Java_galberio_navinterface_NavGeoRect_getLeft(JNIEnv *env, jobject self) { return rect_side(env, self, 0); }
JNIEXPORT jfloat JNICALL Java_galberio_navinterface_NavGeoRect_getRight(JNIEnv *env, jobject self) { return rect_side(env, self, 1); }
JNIEXPORT jfloat JNICALL Java_galberio_navinterface_NavGeoRect_getLower(JNIEnv *env, jobject self) { return rect_side(env, self, 2); }
JNIEXPORT jfloat JNICALL Java_galberio_navinterface_NavGeoRect_getUpper(JNIEnv *env, jobject self) { return rect_side(env, self, 3); }

JNIEXPORT jboolean JNICALL Java_galberio_navinterface_NavGeoRect_set__Lgalberio_NavGeoPoint_2Lgalberio_NavGeoPoint_2(
        JNIEnv *env, jobject self, jobject lowerLeft, jobject upperRight) {
    float *r = peer_get(env, self);
    return r ? rect_set_points(env, r, lowerLeft, upperRight) : JNI_FALSE;
}

JNIEXPORT jboolean JNICALL Java_galberio_navinterface_NavGeoRect_set__FFFF(
        JNIEnv *env, jobject self, jfloat left, jfloat right, jfloat lower, jfloat upper) {
    float *r = peer_get(env, self);
    if (!r)
        return JNI_FALSE;
    r[0] = left;
    r[1] = right;
    r[2] = lower;
    r[3] = upper;
    return JNI_TRUE;
}

/* Corners are handed out as new points that the NavGeoPoint(long) wrapper takes over. */
JNIEXPORT jlong JNICALL Java_galberio_navinterface_NavGeoRect_getLowerLeftHandle(JNIEnv *env, jobject self) {
    return new_point_handle(rect_side(env, self, 0), rect_side(env, self, 2));
}

JNIEXPORT jlong JNICALL Java_galberio_navinterface_NavGeoRect_getUpperRightHandle(JNIEnv *env, jobject self) {
    return new_point_handle(rect_side(env, self, 1), rect_side(env, self, 3));
}

/* ---- NavGreatCircle: peer is the longitude step; it holds no end points, so no points ---- */

JNIEXPORT void JNICALL Java_galberio_navigationfeatures_NavGreatCircle_initGreateCircle(JNIEnv *env, jobject self) {
    peer_new(env, self, sizeof(int));
}

JNIEXPORT void JNICALL Java_galberio_navigationfeatures_NavGreatCircle_free(JNIEnv *env, jobject self) {
    peer_free(env, self);
}

JNIEXPORT jboolean JNICALL Java_galberio_navigationfeatures_NavGreatCircle_setLongitudeStep(JNIEnv *env, jobject self, jint step) {
    int *p = peer_get(env, self);
    if (!p || step <= 0)
        return JNI_FALSE;
    *p = step;
    return JNI_TRUE;
}

JNIEXPORT jlongArray JNICALL Java_galberio_navigationfeatures_NavGreatCircle_getGreatCirclePoints(JNIEnv *env, jobject self) {
    (void) self;
    return (*env)->NewLongArray(env, 0);
}

/* ---- NavAutoZoom: the scale (metres per pixel) that fits two points in the bounds ---- */

typedef struct { int width, height; float scale, range; } autozoom;

JNIEXPORT void JNICALL Java_galberio_navigationfeatures_NavAutoZoom_initAutoZoom(JNIEnv *env, jobject self) {
    peer_new(env, self, sizeof(autozoom));
}

JNIEXPORT void JNICALL Java_galberio_navigationfeatures_NavAutoZoom_free(JNIEnv *env, jobject self) {
    peer_free(env, self);
}

JNIEXPORT void JNICALL Java_galberio_navigationfeatures_NavAutoZoom_setAutoZoomBounds(JNIEnv *env, jobject self, jint min, jint max) {
    autozoom *z = peer_get(env, self);
    if (z) {
        z->width = min;
        z->height = max;
    }
}

JNIEXPORT jfloat JNICALL Java_galberio_navigationfeatures_NavAutoZoom_getBrinotorRange(JNIEnv *env, jobject self) {
    autozoom *z = peer_get(env, self);
    return z ? z->range : 0;
}

JNIEXPORT jfloat JNICALL Java_galberio_navigationfeatures_NavAutoZoom_getZoomScale(JNIEnv *env, jobject self) {
    autozoom *z = peer_get(env, self);
    return z ? z->scale : 0;
}

JNIEXPORT jboolean JNICALL Java_galberio_navigationfeatures_NavAutoZoom_findBestZoomScaleWithPoints(JNIEnv *env, jobject self,
        jobject first, jint fx, jint fy, jobject second, jint sx, jint sy) {
    (void) fx; (void) fy; (void) sx; (void) sy;
    autozoom *z = peer_get(env, self);
    float x1, y1, x2, y2;
    if (!z || z->width <= 0 || z->height <= 0 || !geo_point_get(env, first, &x1, &y1) || !geo_point_get(env, second, &x2, &y2))
        return JNI_FALSE;
    float sw = fabsf(x2 - x1) / z->width, sh = fabsf(y2 - y1) / z->height;
    z->scale = sw > sh ? sw : sh;
    z->range = (float) mm_distance_nm(x1, y1, x2, y2);
    return JNI_TRUE;
}

/* ---- TestUtils ---- */

JNIEXPORT void JNICALL Java_galberio_test_TestUtils_createOneThousandNavGeoPoint(JNIEnv *env, jclass cls) {
    (void) cls;
    for (int i = 0; i < 1000; i++) {
        jobject p = new_object(env, "galberio/NavGeoPoint", "(FF)V", (jfloat) i, (jfloat) i);
        (*env)->DeleteLocalRef(env, p);
    }
}
