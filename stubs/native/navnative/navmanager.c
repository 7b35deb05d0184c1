/* Stand-in for the native chart engine libnavnative.so: it.brinotor.nativelib.NavManager. Drawing
 * fills the map buffer with a plain sea colour; searches, quick info and details answer from the
 * small chart data set of chartset.c and the user generated content (UGC) of the tiles it was
 * handed; panoramic photos are decoded in images.c; the settings, language, charts, date and map
 * area it is given are kept. */
#include "chartset.h"
#include "images.h"
#include "ugcforms.h"

#include <limits.h>
#include <pthread.h>
#include <stdio.h>
#include <stdlib.h>
#include <string.h>

#define CLASS(name) Java_it_brinotor_nativelib_NavManager_##name

/* The sea, #A8CCE8, as blue, green, red, alpha: copyPixelsFromBuffer takes the bytes as they are,
 * and this host's graphics (Robolectric's native Skia) keep an ARGB_8888 pixel in that order. */
static const unsigned char SEA[4] = {0xE8, 0xCC, 0xA8, 0xFF};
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

/* ---- UGC objects: those of the tiles the app hands over (updateUgcTile), by url ---- */

/* category: that of the object's form (its "id"); data: the form; text: its text field. */
typedef struct ugc_object {
    char *url, *name, *user, *updated, *data, *text; jint x, y, category; jboolean deleted, edited; struct ugc_object *next;
} ugc_object;
static ugc_object *ugc_objects;
static pthread_mutex_t ugc_lock = PTHREAD_MUTEX_INITIALIZER;

static jmethodID json_method(JNIEnv *env, jobject o, const char *name, const char *sig) {
    jclass c = (*env)->GetObjectClass(env, o);
    jmethodID m = (*env)->GetMethodID(env, c, name, sig);
    (*env)->DeleteLocalRef(env, c);
    return m;
}

/* A field of an org.json.JSONObject ("" or 0 when absent). */
static char *json_string(JNIEnv *env, jobject o, const char *key) {
    jstring v = json_get(env, o, "optString", "Ljava/lang/String;", key);
    char *s = dup_string(env, v);
    (*env)->DeleteLocalRef(env, v);
    return s ? s : strdup("");
}

static jint json_int(JNIEnv *env, jobject o, const char *key, jint def) {
    jstring k = (*env)->NewStringUTF(env, key);
    jint v = (*env)->CallIntMethod(env, o, json_method(env, o, "optInt", "(Ljava/lang/String;I)I"), k, def);
    (*env)->DeleteLocalRef(env, k);
    return v;
}

static jboolean json_bool(JNIEnv *env, jobject o, const char *key) {
    jstring k = (*env)->NewStringUTF(env, key);
    jboolean v = (*env)->CallBooleanMethod(env, o, json_method(env, o, "optBoolean", "(Ljava/lang/String;)Z"), k);
    (*env)->DeleteLocalRef(env, k);
    return v;
}

/* Call with ugc_lock held. */
static ugc_object *ugc_find(const char *url) {
    for (ugc_object *u = ugc_objects; u; u = u->next)
        if (strcmp(u->url, url) == 0)
            return u;
    return NULL;
}

/* Keeps an object of a tile ({url, name, x, y, user, updated_at, deleted, data: its form}),
 * replacing what an earlier tile said of it. A form that changed marks it edited. Its name is the
 * one the server gives, else the one its form was filled with, else that of its category, else its
 * url. */
static void ugc_keep(JNIEnv *env, jobject o) {
    char *url = json_string(env, o, "url");
    if (!*url) {
        free(url);
        return;
    }
    jobject form = json_get(env, o, "optJSONObject", "Lorg/json/JSONObject;", "data");
    jstring json = form ? (*env)->CallObjectMethod(env, form, json_method(env, form, "toString", "()Ljava/lang/String;")) : NULL;
    char *data = json ? dup_string(env, json) : strdup("{}");
    jint category = form ? json_int(env, form, "id", -1) : -1;
    char *name = json_string(env, o, "name"), *typed = ugc_form_text(env, form, UGC_NAME_TAG);
    char *text = ugc_form_text(env, form, UGC_TEXT_TAG);
    char *user = json_string(env, o, "user"), *updated = json_string(env, o, "updated_at");
    jint x = json_int(env, o, "x", 0), y = json_int(env, o, "y", 0);
    jboolean deleted = json_bool(env, o, "deleted");
    (*env)->DeleteLocalRef(env, json);
    (*env)->DeleteLocalRef(env, form);
    pthread_mutex_lock(&ugc_lock);
    ugc_object *u = ugc_find(url);
    if (u) {
        free(url);
        u->edited |= strcmp(u->data, data) != 0;
        free(u->name);
        free(u->user);
        free(u->updated);
        free(u->data);
        free(u->text);
    } else {
        u = calloc(1, sizeof *u);
        u->url = url;
        u->next = ugc_objects;
        ugc_objects = u;
    }
    if (!*name) {
        free(name);
        name = strdup(*typed ? typed : ugc_category_name(category) ? ugc_category_name(category) : u->url);
    }
    free(typed);
    u->name = name;
    u->user = user;
    u->updated = updated;
    u->data = data;
    u->text = text;
    u->category = category;
    u->x = x;
    u->y = y;
    u->deleted = deleted;
    pthread_mutex_unlock(&ugc_lock);
}

/* What the engine says of a kept UGC object: its details (name|value pairs ended by END: its text,
 * who added it and when) or its meta info (a user added it; it was changed since; it is deleted; it
 * can be changed, when the engine knows its kind's form). NULL details for any other url, whose
 * meta info is that of a chart object nobody changed. */
static jstring ugc_describe(JNIEnv *env, jstring url, int meta) {
    char *key = dup_string(env, url);
    jstring ret = NULL;
    pthread_mutex_lock(&ugc_lock);
    ugc_object *u = key ? ugc_find(key) : NULL;
    if (u) {
        char buf[1024];
        if (meta)
            snprintf(buf, sizeof buf, "{\"isEditable\":%s,\"isAdded\":true,\"isEdited\":%s,\"isDeleted\":%s}",
                     ugc_category_name(u->category) ? "true" : "false", u->edited ? "true" : "false", u->deleted ? "true" : "false");
        else
            snprintf(buf, sizeof buf, "%s%.600s%sUSERNAME|%s|DATE|%s|END", *u->text ? "I|" : "", u->text, *u->text ? "|" : "", u->user, u->updated);
        ret = (*env)->NewStringUTF(env, buf);
    } else if (meta && key)
        ret = (*env)->NewStringUTF(env, "{\"isEditable\":false,\"isAdded\":false,\"isEdited\":false,\"isDeleted\":false}");
    pthread_mutex_unlock(&ugc_lock);
    free(key);
    return ret;
}

/* ---- quick info: the chart objects and UGC objects of the tapped area ---- */

static void append(char **out, size_t *len, const char *rec) {
    size_t n = strlen(rec);
    *out = realloc(*out, *len + n + 2);
    memcpy(*out + *len, rec, n);
    strcpy(*out + *len + n, "|");
    *len += n + 1;
}

/* Chart objects are drawn, and so found by a tap, from a scale of 500 m a pixel in (a tap's area
 * is 40 pixels). */
#define CHART_OBJECTS_RADIUS 20000

/* Records name:::MD:::x:::y:::category id:::category:::url, each ended by '|', of the UGC objects
 * within radius of the point while UGC is shown, then of the chart objects there, nearest first.
 * When the nearest chart object is a tide or current station, the tap is on it: the answer is
 * that station alone, @TIDE@url:::x:::y| or @CURRENT@url:::x:::y|, which opens its screen. */
JNIEXPORT jstring JNICALL CLASS(quickInfo)(JNIEnv *env, jobject self, jint minX, jint minY, jint maxX, jint maxY, jint x, jint y, jint radius) {
    (void) self; (void) minX; (void) minY; (void) maxX; (void) maxY;
    chart_hit hits[16];
    int n_hits = radius <= CHART_OBJECTS_RADIUS ? chart_find("", "", x, y, radius, hits, 16) : 0;
    size_t len = 0;
    char *out = calloc(1, 1), rec[1024];
    if (n_hits && (hits[0].object->category_id == CAT_TIDE || hits[0].object->category_id == CAT_CURRENT)) {
        snprintf(rec, sizeof rec, "@%s@%s:::%d:::%d", hits[0].object->category_id == CAT_TIDE ? "TIDE" : "CURRENT",
                 hits[0].object->url, hits[0].x, hits[0].y);
        append(&out, &len, rec);
        n_hits = 0;
    } else if (kv_get_int(env, "ugc:active", 0)) {
        pthread_mutex_lock(&ugc_lock);
        for (ugc_object *u = ugc_objects; u; u = u->next)
            if (abs(u->x - x) <= radius && abs(u->y - y) <= radius) {
                int n = snprintf(rec, sizeof rec, "%s:::MD:::%d:::%d:::-1:::UGC:::%s", u->name, u->x, u->y, u->url);
                if (n > 0 && n < (int) sizeof rec)
                    append(&out, &len, rec);
            }
        pthread_mutex_unlock(&ugc_lock);
    }
    for (int i = 0; i < n_hits; i++) {
        chart_record(&hits[i], rec, sizeof rec);
        append(&out, &len, rec);
    }
    jstring ret = (*env)->NewStringUTF(env, out);
    free(out);
    return ret;
}

JNIEXPORT jstring JNICALL CLASS(quickInfoforliftandtrails)(JNIEnv *env, jobject self, jint type, jint x, jint y) {
    (void) self; (void) type; (void) x; (void) y;
    return (*env)->NewStringUTF(env, "");
}

JNIEXPORT jstring JNICALL CLASS(getPointsForTrailOrLift)(JNIEnv *env, jobject self, jstring obj, jint cat, jint type, jint id) {
    (void) env; (void) self; (void) obj; (void) cat; (void) type; (void) id;
    return NULL;
}

/* The details of a UGC object or of a chart object of the data set. */
JNIEXPORT jstring JNICALL CLASS(getDetailedInfoForUrl)(JNIEnv *env, jobject self, jstring url, jstring href, jint x, jint y, jboolean ugc) {
    (void) self; (void) href; (void) x; (void) y; (void) ugc;
    jstring ret = ugc_describe(env, url, 0);
    return ret ? ret : chart_details(env, url);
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

/* The photo (installed or at a path), decoded by the platform. */
JNIEXPORT jobject JNICALL CLASS(DrawPanPho)(JNIEnv *env, jclass cls, jstring path) {
    (void) cls;
    return image_decode(env, panphoto_path(env, path), 0, 0);
}

/* Width and height of the photo. */
JNIEXPORT jintArray JNICALL CLASS(PanPhoInfos)(JNIEnv *env, jclass cls, jstring path) {
    (void) cls;
    jint w, h;
    return image_size(env, panphoto_path(env, path), &w, &h) ? image_ints(env, w, h) : NULL;
}

JNIEXPORT void JNICALL CLASS(installPanPho)(JNIEnv *env, jclass cls, jstring path) {
    (void) cls;
    panphoto_install(env, path);
}

/* ---- searches of the chart data set: the text and category asked for are kept, the results are
 * read by index afterwards ---- */

static chart_hit found[64];
static int found_count;

static jint search_for(JNIEnv *env, jstring text, jstring category, int x, int y, int radius) {
    kv_put(env, "search:text", text);
    if (category)
        kv_put(env, "search:category", category);
    char *t = dup_string(env, text), *c = dup_string(env, category);
    found_count = chart_find(t, c, x, y, radius, found, 64);
    free(t);
    free(c);
    return found_count;
}

/* Around the middle of the map area (selectMap) when no point is given. */
static jint search_around_map(JNIEnv *env, jstring text, jstring category, int radius) {
    int x, y;
    chart_map_centre(env, &x, &y);
    return search_for(env, text, category, x, y, radius);
}

JNIEXPORT jint JNICALL CLASS(search)(JNIEnv *env, jobject self, jstring text, jint type) {
    (void) self; (void) type;
    return search_around_map(env, text, NULL, INT_MAX);
}

JNIEXPORT jint JNICALL CLASS(searchInCategoryAt)(JNIEnv *env, jobject self, jstring key, jstring cat, jint radius, jint x, jint y, jboolean b) {
    (void) self; (void) b;
    return search_for(env, key, cat, x, y, radius);
}

JNIEXPORT jint JNICALL CLASS(searchInCategoryFrom)(JNIEnv *env, jobject self, jstring key, jstring cat, jint radius, jboolean b) {
    (void) self; (void) b;
    return search_around_map(env, key, cat, radius);
}

JNIEXPORT jint JNICALL CLASS(searchInCategoryByName)(JNIEnv *env, jobject self, jstring key, jstring cat, jint radius, jstring name) {
    (void) self; (void) key;
    return search_around_map(env, name, cat, radius);
}

JNIEXPORT jstring JNICALL CLASS(getSearchNameAtIndex)(JNIEnv *env, jobject self, jint index) {
    (void) self;
    char rec[512];
    if (index < 0 || index >= found_count)
        return NULL;
    chart_record(&found[index], rec, sizeof rec);
    return (*env)->NewStringUTF(env, rec);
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

/* path: the file a UGC tile of the server was saved to, a JSON list of objects. */
JNIEXPORT void JNICALL CLASS(updateUgcTile)(JNIEnv *env, jobject self, jstring path) {
    (void) self;
    kv_put(env, "ugc:tile", path);
    char *p = dup_string(env, path);
    FILE *f = p ? fopen(p, "rb") : NULL;
    free(p);
    if (!f)
        return;
    fseek(f, 0, SEEK_END);
    long size = ftell(f);
    rewind(f);
    char *text = malloc(size > 0 ? size + 1 : 1);
    text[size > 0 ? fread(text, 1, size, f) : 0] = 0;
    fclose(f);
    jstring s = (*env)->NewStringUTF(env, text);
    free(text);
    jobject list = new_object(env, "org/json/JSONArray", "(Ljava/lang/String;)V", s);
    if ((*env)->ExceptionCheck(env)) {
        (*env)->ExceptionClear(env);
        list = NULL;
    }
    jint n = list ? (*env)->CallIntMethod(env, list, json_method(env, list, "length", "()I")) : 0;
    for (jint i = 0; i < n; i++) {
        jobject o = (*env)->CallObjectMethod(env, list, json_method(env, list, "optJSONObject", "(I)Lorg/json/JSONObject;"), i);
        if (o)
            ugc_keep(env, o);
        (*env)->DeleteLocalRef(env, o);
    }
    (*env)->DeleteLocalRef(env, list);
    (*env)->DeleteLocalRef(env, s);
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

/* The category of a kept object (the "id" of its form); -1 for any other url. */
JNIEXPORT jint JNICALL CLASS(ugcGetCategoryIdForURL)(JNIEnv *env, jclass cls, jstring url) {
    (void) cls;
    char *key = dup_string(env, url);
    pthread_mutex_lock(&ugc_lock);
    ugc_object *u = key ? ugc_find(key) : NULL;
    jint category = u ? u->category : -1;
    pthread_mutex_unlock(&ugc_lock);
    free(key);
    return category;
}

JNIEXPORT jstring JNICALL CLASS(ugcGetMetainfoForURL)(JNIEnv *env, jclass cls, jstring href) {
    (void) cls;
    return ugc_describe(env, href, 1);
}

JNIEXPORT jstring JNICALL CLASS(ugcGetEmptyInfos)(JNIEnv *env, jclass cls, jint cat, jint id) {
    (void) env; (void) cls; (void) cat; (void) id;
    return NULL;
}

JNIEXPORT jstring JNICALL CLASS(ugcGetInfosForURL)(JNIEnv *env, jclass cls, jstring url) {
    (void) env; (void) cls; (void) url;
    return NULL;
}

/* The form fields (quickInfo.ugc.Container) of a new object of the category, empty. */
JNIEXPORT jobjectArray JNICALL CLASS(ugcGetEmptyInfos2)(JNIEnv *env, jclass cls, jint cat, jint id) {
    (void) cls; (void) id;
    return ugc_form(env, cat, NULL);
}

/* The form fields of a kept object, filled as its form was; none for any other url. */
JNIEXPORT jobjectArray JNICALL CLASS(ugcGetInfosForURL2)(JNIEnv *env, jclass cls, jstring url) {
    (void) cls;
    char *key = dup_string(env, url), *data = NULL;
    jint category = -1;
    pthread_mutex_lock(&ugc_lock);
    ugc_object *u = key ? ugc_find(key) : NULL;
    if (u) {
        data = strdup(u->data);
        category = u->category;
    }
    pthread_mutex_unlock(&ugc_lock);
    free(key);
    if (!data)
        return empty_array(env, "java/lang/Object");
    jobject form = ugc_form_parse(env, data);
    free(data);
    return ugc_form(env, category, form);
}
