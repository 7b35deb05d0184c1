/* Stand-in for the native chart engine libnavnative.so: what it reads from chart data, here the
 * small data set of chartset.c. it.brinotor.nativelib.NavFeatureInfo (peers of its objects),
 * SearchModule (searches by name and category around a point, nearest first), NavStation,
 * Current and Tide (predictions summed from a station's harmonic constants) and NativeUtils
 * (images decoded in images.c, no tile paths). GribData's reader is in grib.c. */
#include "chartset.h"
#include "images.h"

#include <float.h>
#include <math.h>
#include <limits.h>
#include <stdint.h>
#include <stdlib.h>

/* ---- NavFeatureInfo: a peer is a chart_hit of the data set (chartset.c), found by a search or
 * by its url; the error values its documentation gives for a null peer ---- */

#define FEATURE(name) Java_it_brinotor_nativelib_NavFeatureInfo_##name
#define HIT(peer) ((const chart_hit *) (intptr_t) (peer))

/* A peer of its own for each result: the app keeps them in its lists and never deletes them. */
static jlong new_hit(const chart_hit *h) {
    chart_hit *p = malloc(sizeof *p);
    *p = *h;
    return (jlong) (intptr_t) p;
}

static jstring hit_string(JNIEnv *env, jlong peer, int url) {
    return peer ? (*env)->NewStringUTF(env, url ? HIT(peer)->object->url : HIT(peer)->object->name) : NULL;
}

JNIEXPORT jobject JNICALL FEATURE(createFullObject)(JNIEnv *env, jclass cls, jlong peer) {
    (void) cls;
    jobject o = peer ? new_object(env, "it/brinotor/nativelib/NavFeatureInfo", "()V") : NULL;
    if (o)
        peer_set(env, o, (void *) (intptr_t) new_hit(HIT(peer)));
    return o;
}

JNIEXPORT void JNICALL FEATURE(deleteNavFeatureInfoPeer)(JNIEnv *env, jclass cls, jlong peer) { (void) env; (void) cls; free((void *) (intptr_t) peer); }

/* The object of the url, at its distance from the middle of the map. */
JNIEXPORT jlong JNICALL FEATURE(getPeerFromUrl)(JNIEnv *env, jclass cls, jstring url) {
    (void) cls;
    char *u = dup_string(env, url);
    const chart_object *o = chart_by_url(u);
    free(u);
    chart_hit h;
    int x, y;
    chart_map_centre(env, &x, &y);
    if (!o)
        return 0;
    chart_hit_of(o, x, y, &h);
    return new_hit(&h);
}

JNIEXPORT jstring JNICALL FEATURE(getCategory__J)(JNIEnv *env, jclass cls, jlong peer) {
    (void) cls; return peer ? (*env)->NewStringUTF(env, chart_category_name(HIT(peer)->object->category_id)) : NULL; }
JNIEXPORT jint JNICALL FEATURE(getCategoryID__J)(JNIEnv *env, jclass cls, jlong peer) { (void) env; (void) cls; return peer ? HIT(peer)->object->category_id : INT_MIN; }
JNIEXPORT jfloat JNICALL FEATURE(getDistance__J)(JNIEnv *env, jclass cls, jlong peer) { (void) env; (void) cls; return peer ? HIT(peer)->distance : -FLT_MAX; }
/* The engine draws no icons: the app takes them from the category. */
JNIEXPORT jobject JNICALL FEATURE(getIcon__J)(JNIEnv *env, jclass cls, jlong peer) { (void) env; (void) cls; (void) peer; return NULL; }
JNIEXPORT jstring JNICALL FEATURE(getName__J)(JNIEnv *env, jclass cls, jlong peer) { (void) cls; return hit_string(env, peer, 0); }
JNIEXPORT jint JNICALL FEATURE(getPositionX__J)(JNIEnv *env, jclass cls, jlong peer) { (void) env; (void) cls; return peer ? HIT(peer)->x : INT_MIN; }
JNIEXPORT jint JNICALL FEATURE(getPositionY__J)(JNIEnv *env, jclass cls, jlong peer) { (void) env; (void) cls; return peer ? HIT(peer)->y : INT_MIN; }
/* 0: a plain chart object. */
JNIEXPORT jint JNICALL FEATURE(getUgcStatus__J)(JNIEnv *env, jclass cls, jlong peer) { (void) env; (void) cls; return peer ? 0 : INT_MIN; }
JNIEXPORT jstring JNICALL FEATURE(getUrl__J)(JNIEnv *env, jclass cls, jlong peer) { (void) cls; return hit_string(env, peer, 1); }
JNIEXPORT jboolean JNICALL FEATURE(hasMoreDetails__J)(JNIEnv *env, jclass cls, jlong peer) { (void) env; (void) cls; return peer != 0; }

#define SELF (jlong) (intptr_t) peer_get(env, self)

JNIEXPORT jstring JNICALL FEATURE(getUrl__)(JNIEnv *env, jobject self) { return FEATURE(getUrl__J)(env, NULL, SELF); }
JNIEXPORT jint JNICALL FEATURE(getCategoryID__)(JNIEnv *env, jobject self) { return peer_get(env, self) ? FEATURE(getCategoryID__J)(env, NULL, SELF) : -1; }
JNIEXPORT jstring JNICALL FEATURE(getCategory__)(JNIEnv *env, jobject self) { return FEATURE(getCategory__J)(env, NULL, SELF); }
JNIEXPORT jstring JNICALL FEATURE(getName__)(JNIEnv *env, jobject self) { return FEATURE(getName__J)(env, NULL, SELF); }
JNIEXPORT jobject JNICALL FEATURE(getIcon__)(JNIEnv *env, jobject self) { return FEATURE(getIcon__J)(env, NULL, SELF); }
JNIEXPORT jfloat JNICALL FEATURE(getDistance__)(JNIEnv *env, jobject self) { return FEATURE(getDistance__J)(env, NULL, SELF); }
JNIEXPORT jint JNICALL FEATURE(getPositionX__)(JNIEnv *env, jobject self) { return FEATURE(getPositionX__J)(env, NULL, SELF); }
JNIEXPORT jint JNICALL FEATURE(getPositionY__)(JNIEnv *env, jobject self) { return FEATURE(getPositionY__J)(env, NULL, SELF); }
JNIEXPORT jint JNICALL FEATURE(getUgcStatus__)(JNIEnv *env, jobject self) { return FEATURE(getUgcStatus__J)(env, NULL, SELF); }
JNIEXPORT jboolean JNICALL FEATURE(hasMoreDetails__)(JNIEnv *env, jobject self) { return FEATURE(hasMoreDetails__J)(env, NULL, SELF); }
JNIEXPORT void JNICALL FEATURE(free)(JNIEnv *env, jobject self) { peer_free(env, self); }

/* ---- SearchModule: one listener; a search reports Starting, then Completed with the peers of
 * what it found (MaxResultsReached when there was more) ---- */

#define SEARCH(name) Java_it_brinotor_nativelib_SearchModule_##name

typedef struct { jobject listener; int subset, type, running; } search_module;

static void report(JNIEnv *env, jobject listener, const char *status, const jlong *found, int n) {
    jclass sc = (*env)->FindClass(env, "it/brinotor/nativelib/SearchModule$SearchStatus");
    jobject st = (*env)->GetStaticObjectField(env, sc, (*env)->GetStaticFieldID(env, sc, status,
                                                     "Lit/brinotor/nativelib/SearchModule$SearchStatus;"));
    jclass lc = (*env)->GetObjectClass(env, listener);
    jmethodID m = (*env)->GetMethodID(env, lc, "onSearchResults", "(Lit/brinotor/nativelib/SearchModule$SearchStatus;[J)V");
    jlongArray peers = (*env)->NewLongArray(env, n);
    (*env)->SetLongArrayRegion(env, peers, 0, n, found);
    (*env)->CallVoidMethod(env, listener, m, st, peers);
    (*env)->DeleteLocalRef(env, peers);
    (*env)->DeleteLocalRef(env, lc);
    (*env)->DeleteLocalRef(env, st);
    (*env)->DeleteLocalRef(env, sc);
}

JNIEXPORT void JNICALL SEARCH(init)(JNIEnv *env, jobject self, jobject context) {
    (void) context;
    peer_new(env, self, sizeof(search_module));
}

JNIEXPORT void JNICALL SEARCH(deregisterListener)(JNIEnv *env, jobject self) {
    search_module *s = peer_get(env, self);
    if (s && s->listener) {
        (*env)->DeleteGlobalRef(env, s->listener);
        s->listener = NULL;
    }
}

JNIEXPORT void JNICALL SEARCH(free)(JNIEnv *env, jobject self) {
    SEARCH(deregisterListener)(env, self);
    peer_free(env, self);
}

JNIEXPORT void JNICALL SEARCH(registerListener)(JNIEnv *env, jobject self, jobject listener) {
    search_module *s = peer_get(env, self);
    if (!s || !listener || s->listener) {
        jclass e = (*env)->FindClass(env, "it/brinotor/nativelib/SearchModule$SearchRegisterListenerException");
        (*env)->ThrowNew(env, e, !listener ? "No listener" : "A listener is already registered");
        return;
    }
    s->listener = (*env)->NewGlobalRef(env, listener);
}

JNIEXPORT void JNICALL SEARCH(setRegionFilterSubSet)(JNIEnv *env, jobject self, jint subset) {
    search_module *s = peer_get(env, self);
    if (s)
        s->subset = subset;
}

JNIEXPORT void JNICALL SEARCH(setTypeOfSearch)(JNIEnv *env, jobject self, jint type) {
    search_module *s = peer_get(env, self);
    if (s)
        s->type = type;
}

#define MAX_RESULTS 50

JNIEXPORT void JNICALL SEARCH(search)(JNIEnv *env, jobject self, jstring text, jstring category, jint x, jint y, jint radius) {
    search_module *s = peer_get(env, self);
    kv_put(env, "search:text", text);
    kv_put(env, "search:category", category);
    if (!s || !s->listener)
        return;
    jobject listener = (*env)->NewLocalRef(env, s->listener);
    report(env, listener, "Starting", NULL, 0);
    if (!(*env)->ExceptionCheck(env)) {
        chart_hit hits[MAX_RESULTS];
        jlong peers[MAX_RESULTS];
        char *t = dup_string(env, text), *c = dup_string(env, category);
        int n = s->running ? chart_find(t, c, x, y, radius, hits, MAX_RESULTS) : 0;
        free(t);
        free(c);
        for (int i = 0; i < n; i++)
            peers[i] = new_hit(&hits[i]);
        report(env, listener, !s->running ? "Error" : n == MAX_RESULTS ? "MaxResultsReached" : "Completed", peers, n);
    }
    (*env)->DeleteLocalRef(env, listener);
}

JNIEXPORT void JNICALL SEARCH(start)(JNIEnv *env, jobject self) {
    search_module *s = peer_get(env, self);
    if (s)
        s->running = 1;
}

JNIEXPORT void JNICALL SEARCH(resume)(JNIEnv *env, jobject self) {
    SEARCH(start)(env, self);
}

JNIEXPORT void JNICALL SEARCH(suspend)(JNIEnv *env, jobject self) {
    search_module *s = peer_get(env, self);
    if (s)
        s->running = 0;
}

/* Searches complete within search(), so none is ever left to abort. */
JNIEXPORT void JNICALL SEARCH(abortSearches)(JNIEnv *env, jobject self) {
    (void) env; (void) self;
}

/* ---- stations: the peer holds the station of the data set that the description (its url)
 * names; predictions sum the cosines of its constituents, a sample every 3 minutes ---- */

#define CURRENT_SAMPLE "it/brinotor/nativelib/Current$CurrentSample"
#define TIDE_SAMPLE "it/brinotor/nativelib/Tide$TideSample"
#define STEP_MS 180000.0
#define DAY_SAMPLES 480
#define WEEK_SAMPLES 3360

JNIEXPORT void JNICALL Java_it_brinotor_nativelib_NavStation_free(JNIEnv *env, jobject self) {
    peer_free(env, self);
}

static jboolean station_create(JNIEnv *env, jobject self, jstring tcs, int category) {
    char *u = dup_string(env, tcs);
    const chart_object *o = chart_by_url(u);
    free(u);
    if (!o || o->category_id != category)
        return JNI_FALSE;
    *(const chart_object **) peer_new(env, self, sizeof o) = o;
    return JNI_TRUE;
}

static const chart_object *station(JNIEnv *env, jobject self) {
    const chart_object **p = peer_get(env, self);
    return p ? *p : NULL;
}

/* The calendar's time in ms, or the midnight of its day in its time zone. */
static double calendar_ms(JNIEnv *env, jobject calendar, int midnight) {
    jclass c = (*env)->FindClass(env, "java/util/Calendar");
    jmethodID get = (*env)->GetMethodID(env, c, "get", "(I)I");
    double ms = (double) (*env)->CallLongMethod(env, calendar, (*env)->GetMethodID(env, c, "getTimeInMillis", "()J"));
    if (midnight) /* Calendar.HOUR_OF_DAY, MINUTE, SECOND, MILLISECOND */
        ms -= (((*env)->CallIntMethod(env, calendar, get, 11) * 60.0 + (*env)->CallIntMethod(env, calendar, get, 12)) * 60.0
               + (*env)->CallIntMethod(env, calendar, get, 13)) * 1000.0 + (*env)->CallIntMethod(env, calendar, get, 14);
    (*env)->DeleteLocalRef(env, c);
    return ms;
}

/* A tide height, or a current's speed (ebb negative) and the direction it sets to, at a time
 * given as minutes. */
static jobject sample(JNIEnv *env, const chart_object *st, double v, jlong minutes) {
    if (st->category_id == CAT_TIDE)
        return new_object(env, TIDE_SAMPLE, "(FJ)V", (jfloat) v, minutes);
    return new_object(env, CURRENT_SAMPLE, "(DDJ)V", v, fmod(st->level + (v < 0 ? 180 : 0), 360), minutes);
}

/* count samples from the time from (ms), each timed in minutes after it. */
static jobjectArray samples(JNIEnv *env, jobject self, double from, int count) {
    const chart_object *st = station(env, self);
    if (!st)
        return NULL;
    jclass c = (*env)->FindClass(env, st->category_id == CAT_TIDE ? TIDE_SAMPLE : CURRENT_SAMPLE);
    jobjectArray a = (*env)->NewObjectArray(env, count, c, NULL);
    for (int i = 0; i < count; i++) {
        jobject o = sample(env, st, chart_station_value(st, from + i * STEP_MS), (jlong) i * 3);
        (*env)->SetObjectArrayElement(env, a, i, o);
        (*env)->DeleteLocalRef(env, o);
    }
    (*env)->DeleteLocalRef(env, c);
    return a;
}

/* The events of the calendar's day, timed in minutes after its midnight, grouped by kind: a
 * tide's lows and highs; a current's floods (strongest flood), ebbs (strongest ebb) and slacks. */
static jobjectArray events(JNIEnv *env, jobject self, jobject calendar, int kinds) {
    const chart_object *st = station(env, self);
    int tide = kinds == 2;
    jclass ac = (*env)->FindClass(env, tide ? "[L" TIDE_SAMPLE ";" : "[L" CURRENT_SAMPLE ";");
    jclass c = (*env)->FindClass(env, tide ? TIDE_SAMPLE : CURRENT_SAMPLE);
    jobjectArray ret = (*env)->NewObjectArray(env, kinds, ac, NULL);
    double day = calendar_ms(env, calendar, 1), v[1442];
    for (int m = 0; st && m < 1442; m++)
        v[m] = chart_station_value(st, day + (m - 1) * 60000.0);
    for (int k = 0; k < kinds; k++) {
        jobject found[48];
        int n = 0, low = tide ? k == 0 : k == 1;
        for (int m = 1; st && m <= 1440 && n < 48; m++) {
            int high = v[m] > v[m - 1] && v[m] >= v[m + 1], lowest = v[m] < v[m - 1] && v[m] <= v[m + 1];
            int is = k == 2 ? (v[m] <= 0) != (v[m + 1] <= 0)
                   : low ? lowest && (tide || v[m] < 0) : high && (tide || v[m] > 0);
            if (is)
                found[n++] = sample(env, st, v[m], m - 1);
        }
        jobjectArray a = (*env)->NewObjectArray(env, n, c, NULL);
        for (int i = 0; i < n; i++) {
            (*env)->SetObjectArrayElement(env, a, i, found[i]);
            (*env)->DeleteLocalRef(env, found[i]);
        }
        (*env)->SetObjectArrayElement(env, ret, k, a);
        (*env)->DeleteLocalRef(env, a);
    }
    (*env)->DeleteLocalRef(env, c);
    (*env)->DeleteLocalRef(env, ac);
    return ret;
}

JNIEXPORT jboolean JNICALL Java_it_brinotor_nativelib_Current_create(JNIEnv *env, jobject self, jstring tcs) {
    return station_create(env, self, tcs, CAT_CURRENT);
}

JNIEXPORT jobjectArray JNICALL Java_it_brinotor_nativelib_Current_getDailyEvents(JNIEnv *env, jobject self, jobject calendar) {
    return events(env, self, calendar, 3);
}

JNIEXPORT jobjectArray JNICALL Java_it_brinotor_nativelib_Current_getDailyPrediction(JNIEnv *env, jobject self, jobject calendar) {
    return samples(env, self, calendar_ms(env, calendar, 1), DAY_SAMPLES);
}

JNIEXPORT jobjectArray JNICALL Java_it_brinotor_nativelib_Current_getWeekCurrentPrediction(JNIEnv *env, jobject self, jobject calendar) {
    return samples(env, self, calendar_ms(env, calendar, 0), WEEK_SAMPLES);
}

JNIEXPORT jboolean JNICALL Java_it_brinotor_nativelib_Tide_create(JNIEnv *env, jobject self, jstring tcs) {
    return station_create(env, self, tcs, CAT_TIDE);
}

JNIEXPORT jobjectArray JNICALL Java_it_brinotor_nativelib_Tide_getDailyEvents(JNIEnv *env, jobject self, jobject calendar) {
    return events(env, self, calendar, 2);
}

JNIEXPORT jobjectArray JNICALL Java_it_brinotor_nativelib_Tide_getDailyPrediction(JNIEnv *env, jobject self, jobject calendar) {
    return samples(env, self, calendar_ms(env, calendar, 1), DAY_SAMPLES);
}

JNIEXPORT jfloatArray JNICALL Java_it_brinotor_nativelib_Tide_getWeekTidePrediction(JNIEnv *env, jobject self, jobject calendar) {
    const chart_object *st = station(env, self);
    double from = calendar_ms(env, calendar, 0);
    jfloat h[WEEK_SAMPLES];
    for (int i = 0; st && i < WEEK_SAMPLES; i++)
        h[i] = (jfloat) chart_station_value(st, from + i * STEP_MS);
    jfloatArray a = (*env)->NewFloatArray(env, st ? WEEK_SAMPLES : 0);
    (*env)->SetFloatArrayRegion(env, a, 0, st ? WEEK_SAMPLES : 0, h);
    return a;
}

/* ---- NativeUtils ---- */

JNIEXPORT jbyteArray JNICALL Java_it_brinotor_nativelib_NativeUtils_getRawData(JNIEnv *env, jclass cls, jstring path, jintArray size,
        jint maxWidth, jint maxHeight) {
    (void) cls;
    return image_cmyk(env, path, size, maxWidth, maxHeight);
}

JNIEXPORT jintArray JNICALL Java_it_brinotor_nativelib_NativeUtils_getJpegInfo(JNIEnv *env, jclass cls, jstring path) {
    (void) cls;
    jint w, h;
    return image_size(env, path, &w, &h) ? image_ints(env, w, h) : NULL;
}

JNIEXPORT jstring JNICALL Java_it_brinotor_nativelib_NativeUtils_getTileDownloadPath(JNIEnv *env, jclass cls, jstring name, jstring token) {
    (void) env; (void) cls; (void) name; (void) token;
    return NULL;
}
