/* Stand-in for the native chart engine libnavnative.so: it.brinotor.nativelib.NavManager. There is
 * no chart data: drawing fills the map buffer with a plain sea colour, searches and quick info find
 * nothing, and the settings, language, charts, date and map area it is given are kept. */
#include "engine.h"

#include <stdio.h>
#include <string.h>

#define CLASS(name) Java_it_brinotor_nativelib_NavManager_##name

static const unsigned char SEA[4] = {0xA8, 0xCC, 0xE8, 0xFF}; /* R, G, B, A of an ARGB_8888 bitmap */
static int draw_context, search_context;
static jobject draw_context_ref, search_context_ref;

static void keep_string(JNIEnv *env, const char *key, jstring value) {
    kv_put(env, key, value);
}

static void keep_ints(JNIEnv *env, const char *key, const jint *values, int n) {
    jintArray a = (*env)->NewIntArray(env, n);
    (*env)->SetIntArrayRegion(env, a, 0, n, values);
    kv_put(env, key, a);
    (*env)->DeleteLocalRef(env, a);
}

/* ---- drawing ---- */

static jint fill_map(JNIEnv *env, jobject buffer, jint stage, jboolean transparent) {
    unsigned char *p = buffer ? (*env)->GetDirectBufferAddress(env, buffer) : NULL;
    jlong size = buffer ? (*env)->GetDirectBufferCapacity(env, buffer) : -1;
    if (!p || size < 0)
        return -1;
    if (stage != 0) /* points and tide stages: nothing to add over the areas */
        return 0;
    if (transparent)
        memset(p, 0, (size_t) size);
    else
        for (jlong i = 0; i + 4 <= size; i += 4)
            memcpy(p + i, SEA, 4);
    return 0;
}

JNIEXPORT jint JNICALL CLASS(NewDraw)(JNIEnv *env, jobject self, jobject buffer, jint stage, jboolean transparent, jboolean ugc) {
    (void) self; (void) ugc;
    return fill_map(env, buffer, stage, transparent);
}

JNIEXPORT jint JNICALL CLASS(NewDraw2)(JNIEnv *env, jobject self, jobject buffer, jint stage, jboolean transparent, jboolean ugc) {
    (void) self; (void) ugc;
    return fill_map(env, buffer, stage, transparent);
}

JNIEXPORT jint JNICALL CLASS(draw)(JNIEnv *env, jobject self, jobject buffer, jboolean transparent, jboolean ugc) {
    (void) self; (void) ugc;
    return fill_map(env, buffer, 0, transparent);
}

/* Drawing is done within the draw calls, so there is never a drawing to stop. */
JNIEXPORT void JNICALL CLASS(stopDrawing)(JNIEnv *env, jclass cls) {
    (void) env; (void) cls;
}

JNIEXPORT jint JNICALL CLASS(initNav)(JNIEnv *env, jobject self, jint width, jint height, jobject buffer, jobjectArray keys,
        jstring rootPaths, jstring rootName, jint maxPanPhotosMb, jint scaleFactor, jboolean rightJustified) {
    (void) self; (void) buffer; (void) keys; (void) maxPanPhotosMb; (void) rightJustified;
    jint size[3] = {width, height, scaleFactor};
    keep_ints(env, "nav:size", size, 3);
    keep_string(env, "nav:rootPath", rootPaths);
    keep_string(env, "nav:rootName", rootName);
    return 0;
}

JNIEXPORT jint JNICALL CLASS(selectMap)(JNIEnv *env, jobject self, jint west, jint south, jint east, jint north) {
    (void) self;
    jint area[4] = {west, south, east, north};
    keep_ints(env, "nav:area", area, 4);
    return 0;
}

JNIEXPORT void JNICALL CLASS(SetDateTime)(JNIEnv *env, jobject self, jint year, jint month, jint day, jint hour, jint minute,
        jint second, jint ms) {
    (void) self;
    jint when[7] = {year, month, day, hour, minute, second, ms};
    keep_ints(env, "nav:dateTime", when, 7);
}

JNIEXPORT void JNICALL CLASS(setLanguage)(JNIEnv *env, jobject self, jstring lang) {
    (void) self;
    keep_string(env, "nav:language", lang);
}

JNIEXPORT void JNICALL CLASS(setRegionFilterSubSet)(JNIEnv *env, jobject self, jint subset) {
    (void) self;
    kv_put_int(env, "nav:regionSubset", subset);
}

JNIEXPORT jboolean JNICALL CLASS(setParameterValueForKey)(JNIEnv *env, jobject self, jobject value, jstring key) {
    (void) self;
    char k[256];
    if (!key)
        return JNI_FALSE;
    kv_put(env, kv_key(env, k, sizeof k, "param:", key), value);
    return JNI_TRUE;
}

JNIEXPORT jobject JNICALL CLASS(getParameterValueForKey)(JNIEnv *env, jobject self, jstring key) {
    (void) self;
    char k[256];
    return key ? kv_get(env, kv_key(env, k, sizeof k, "param:", key)) : NULL;
}

static jobject context(JNIEnv *env, jobject *ref, void *peer) {
    if (!*ref) {
        jobject ctx = new_nav_context(env, peer);
        *ref = (*env)->NewGlobalRef(env, ctx);
        (*env)->DeleteLocalRef(env, ctx);
    }
    return (*env)->NewLocalRef(env, *ref);
}

JNIEXPORT jobject JNICALL CLASS(getDrawNavContext)(JNIEnv *env, jobject self) {
    (void) self;
    return context(env, &draw_context_ref, &draw_context);
}

JNIEXPORT jobject JNICALL CLASS(getSearchNavContext)(JNIEnv *env, jobject self) {
    (void) self;
    return context(env, &search_context_ref, &search_context);
}

JNIEXPORT jstring JNICALL CLASS(getGeoCoreVersion)(JNIEnv *env, jclass cls) {
    (void) cls;
    return (*env)->NewStringUTF(env, "stand-in");
}

/* ---- charts: ids handed out for the chart files added, for drawing and for search ---- */

static jint add_chart(JNIEnv *env, const char *prefix, jstring name) {
    char k[64];
    jint id = next_request_id();
    snprintf(k, sizeof k, "%s%d", prefix, id);
    kv_put(env, k, name);
    return id;
}

static jboolean remove_chart(JNIEnv *env, const char *prefix, jint id) {
    char k[64];
    snprintf(k, sizeof k, "%s%d", prefix, id);
    jobject name = kv_get(env, k);
    kv_put(env, k, NULL);
    return name != NULL;
}

JNIEXPORT jint JNICALL CLASS(addChart)(JNIEnv *env, jobject self, jstring name) { (void) self; return add_chart(env, "chart:", name); }
JNIEXPORT jint JNICALL CLASS(addChartToSearch)(JNIEnv *env, jobject self, jstring name) { (void) self; return add_chart(env, "searchChart:", name); }
JNIEXPORT jboolean JNICALL CLASS(removeChart)(JNIEnv *env, jobject self, jint id) { (void) self; return remove_chart(env, "chart:", id); }
JNIEXPORT jboolean JNICALL CLASS(removeChartFromSearch)(JNIEnv *env, jobject self, jint id) { (void) self; return remove_chart(env, "searchChart:", id); }

/* ---- coordinates ---- */

JNIEXPORT jintArray JNICALL CLASS(latLongToMm)(JNIEnv *env, jclass cls, jdouble lat, jdouble lon) {
    (void) cls;
    double x, y;
    latlon_to_mm(lat, lon, &x, &y);
    jint mm[2] = {(jint) x, (jint) y};
    jintArray a = (*env)->NewIntArray(env, 2);
    (*env)->SetIntArrayRegion(env, a, 0, 2, mm);
    return a;
}

JNIEXPORT jdoubleArray JNICALL CLASS(mMtoLatLong)(JNIEnv *env, jclass cls, jint x, jint y) {
    (void) cls;
    jdouble ll[2];
    mm_to_latlon(x, y, &ll[0], &ll[1]);
    jdoubleArray a = (*env)->NewDoubleArray(env, 2);
    (*env)->SetDoubleArrayRegion(env, a, 0, 2, ll);
    return a;
}

JNIEXPORT jfloat JNICALL CLASS(getDistance)(JNIEnv *env, jclass cls, jint x1, jint y1, jint x2, jint y2) {
    (void) env; (void) cls;
    return (jfloat) mm_distance_nm(x1, y1, x2, y2);
}

JNIEXPORT jfloat JNICALL CLASS(getBearing)(JNIEnv *env, jclass cls, jint x1, jint y1, jint x2, jint y2) {
    (void) env; (void) cls;
    return (jfloat) mm_bearing_deg(x1, y1, x2, y2);
}

/* ---- chart data: there is none, so lookups find nothing ---- */

JNIEXPORT jstring JNICALL CLASS(quickInfo)(JNIEnv *env, jobject self, jint minX, jint minY, jint maxX, jint maxY, jint x, jint y, jint radius) {
    (void) self; (void) minX; (void) minY; (void) maxX; (void) maxY; (void) x; (void) y; (void) radius;
    return (*env)->NewStringUTF(env, "");
}

JNIEXPORT jstring JNICALL CLASS(quickInfoforliftandtrails)(JNIEnv *env, jobject self, jint type, jint x, jint y) {
    (void) self; (void) type; (void) x; (void) y;
    return (*env)->NewStringUTF(env, "");
}

JNIEXPORT jstring JNICALL CLASS(getPointsForTrailOrLift)(JNIEnv *env, jobject self, jstring obj, jint cat, jint type, jint id) {
    (void) env; (void) self; (void) obj; (void) cat; (void) type; (void) id;
    return NULL;
}

JNIEXPORT jstring JNICALL CLASS(getDetailedInfoForUrl)(JNIEnv *env, jobject self, jstring url, jstring href, jint x, jint y, jboolean ugc) {
    (void) env; (void) self; (void) url; (void) href; (void) x; (void) y; (void) ugc;
    return NULL;
}

JNIEXPORT jobject JNICALL CLASS(getIconForItem)(JNIEnv *env, jobject self, jint oid) {
    (void) env; (void) self; (void) oid;
    return NULL;
}

JNIEXPORT jint JNICALL CLASS(getTrailDifficulty)(JNIEnv *env, jclass cls, jstring href) {
    (void) env; (void) cls; (void) href;
    return -1;
}

JNIEXPORT jfloatArray JNICALL CLASS(getContoursDepthArrayWithDepthUnit)(JNIEnv *env, jobject self, jint units) {
    (void) self; (void) units;
    return (*env)->NewFloatArray(env, 0);
}

JNIEXPORT jfloatArray JNICALL CLASS(getSafetyDepthArrayWithDepthUnit)(JNIEnv *env, jobject self, jint units) {
    (void) self; (void) units;
    return (*env)->NewFloatArray(env, 0);
}

/* The category list is sent out by the engine as it finds categories in the charts: none. */
JNIEXPORT void JNICALL CLASS(getCategoriesList)(JNIEnv *env, jobject self) {
    (void) env; (void) self;
}

JNIEXPORT jobject JNICALL CLASS(DrawPanPho)(JNIEnv *env, jclass cls, jstring path) {
    (void) env; (void) cls; (void) path;
    return NULL;
}

JNIEXPORT jintArray JNICALL CLASS(PanPhoInfos)(JNIEnv *env, jclass cls, jstring path) {
    (void) env; (void) cls; (void) path;
    return NULL;
}

JNIEXPORT void JNICALL CLASS(installPanPho)(JNIEnv *env, jclass cls, jstring path) {
    (void) cls;
    char k[1024];
    kv_put(env, kv_key(env, k, sizeof k, "panPhoto:", path), path);
}

/* ---- searches: the text and category asked for are kept; nothing is found ---- */

static jint search_for(JNIEnv *env, jstring text, jstring category) {
    kv_put(env, "search:text", text);
    if (category)
        kv_put(env, "search:category", category);
    return 0;
}

JNIEXPORT jint JNICALL CLASS(search)(JNIEnv *env, jobject self, jstring text, jint type) {
    (void) self; (void) type;
    return search_for(env, text, NULL);
}

JNIEXPORT jint JNICALL CLASS(searchInCategoryAt)(JNIEnv *env, jobject self, jstring key, jstring cat, jint entries, jint x, jint y, jboolean b) {
    (void) self; (void) entries; (void) x; (void) y; (void) b;
    return search_for(env, key, cat);
}

JNIEXPORT jint JNICALL CLASS(searchInCategoryFrom)(JNIEnv *env, jobject self, jstring key, jstring cat, jint entries, jboolean b) {
    (void) self; (void) entries; (void) b;
    return search_for(env, key, cat);
}

JNIEXPORT jint JNICALL CLASS(searchInCategoryByName)(JNIEnv *env, jobject self, jstring key, jstring cat, jint entries, jstring name) {
    (void) self; (void) entries; (void) key;
    return search_for(env, name, cat);
}

JNIEXPORT jstring JNICALL CLASS(getSearchNameAtIndex)(JNIEnv *env, jobject self, jint index) {
    (void) env; (void) self; (void) index;
    return NULL;
}

JNIEXPORT jstring JNICALL CLASS(getCategory)(JNIEnv *env, jobject self) {
    (void) self;
    jstring cat = kv_get(env, "search:category");
    return cat ? cat : (*env)->NewStringUTF(env, "");
}

/* ---- user generated content: the edits are kept per object url ---- */

static void keep_ugc(JNIEnv *env, const char *what, jstring url, jstring data) {
    char k[1024];
    kv_put(env, kv_key(env, k, sizeof k, what, url), data);
}

JNIEXPORT void JNICALL CLASS(activateUGC)(JNIEnv *env, jobject self, jboolean on) {
    (void) self;
    kv_put_int(env, "ugc:active", on);
}

JNIEXPORT void JNICALL CLASS(updateUgcTile)(JNIEnv *env, jobject self, jstring path) {
    (void) self;
    kv_put(env, "ugc:tile", path);
}

JNIEXPORT void JNICALL CLASS(addUGCitem)(JNIEnv *env, jobject self, jstring text, jstring cat) {
    (void) self;
    keep_ugc(env, "ugc:item:", text, cat);
}

JNIEXPORT void JNICALL CLASS(ugcMove)(JNIEnv *env, jclass cls, jint cat, jint id, jstring url, jstring data) {
    (void) cls; (void) cat; (void) id;
    keep_ugc(env, "ugc:move:", url, data);
}

JNIEXPORT void JNICALL CLASS(ugcDelete)(JNIEnv *env, jclass cls, jstring url, jstring data) {
    (void) cls;
    keep_ugc(env, "ugc:delete:", url, data);
}

JNIEXPORT void JNICALL CLASS(ugcUndelete)(JNIEnv *env, jclass cls, jstring url, jstring data) {
    (void) cls;
    keep_ugc(env, "ugc:delete:", url, NULL);
    keep_ugc(env, "ugc:undelete:", url, data);
}

JNIEXPORT void JNICALL CLASS(ugcUpdateInfos)(JNIEnv *env, jclass cls, jstring url, jint cat, jint sel, jstring md, jstring data) {
    (void) cls; (void) cat; (void) sel; (void) md;
    keep_ugc(env, "ugc:update:", url, data);
}

JNIEXPORT void JNICALL CLASS(ugcReportAbuse)(JNIEnv *env, jclass cls, jstring url, jstring info) {
    (void) cls;
    keep_ugc(env, "ugc:abuse:", url, info);
}

/* 0: a plain chart object (UGCPROFILEPOIMODE_NONE). */
JNIEXPORT jint JNICALL CLASS(ugcStatus)(JNIEnv *env, jobject self, jstring url) {
    (void) env; (void) self; (void) url;
    return 0;
}

JNIEXPORT jint JNICALL CLASS(ugcGetCategoryIdForURL)(JNIEnv *env, jclass cls, jstring url) {
    (void) env; (void) cls; (void) url;
    return -1;
}

JNIEXPORT jstring JNICALL CLASS(ugcGetMetainfoForURL)(JNIEnv *env, jclass cls, jstring href) {
    (void) env; (void) cls; (void) href;
    return NULL;
}

JNIEXPORT jstring JNICALL CLASS(ugcGetEmptyInfos)(JNIEnv *env, jclass cls, jint cat, jint id) {
    (void) env; (void) cls; (void) cat; (void) id;
    return NULL;
}

JNIEXPORT jstring JNICALL CLASS(ugcGetInfosForURL)(JNIEnv *env, jclass cls, jstring url) {
    (void) env; (void) cls; (void) url;
    return NULL;
}

/* The form fields (quickInfo.ugc.Container) of an object: the stand-in knows no field. */
JNIEXPORT jobjectArray JNICALL CLASS(ugcGetEmptyInfos2)(JNIEnv *env, jclass cls, jint cat, jint id) {
    (void) cls; (void) cat; (void) id;
    return empty_array(env, "java/lang/Object");
}

JNIEXPORT jobjectArray JNICALL CLASS(ugcGetInfosForURL2)(JNIEnv *env, jclass cls, jstring url) {
    (void) cls; (void) url;
    return empty_array(env, "java/lang/Object");
}
