/* Stand-in for the native chart engine libnavnative.so: what it reads from chart data, of which it
 * has none. it.brinotor.nativelib.NavFeatureInfo (chart objects: no peer is valid),
 * SearchModule (searches complete with no result), NavStation, Current and Tide (stations keep
 * their description but have no prediction data) and NativeUtils (no image decoder, no tile
 * paths). GribData's reader is in grib.c. */
#include "engine.h"
#include "images.h"

#include <float.h>
#include <limits.h>
#include <stdlib.h>

/* ---- NavFeatureInfo: the error values its documentation gives for a peer it cannot read ---- */

#define FEATURE(name) Java_it_brinotor_nativelib_NavFeatureInfo_##name

JNIEXPORT jobject JNICALL FEATURE(createFullObject)(JNIEnv *env, jclass cls, jlong peer) { (void) env; (void) cls; (void) peer; return NULL; }
JNIEXPORT void JNICALL FEATURE(deleteNavFeatureInfoPeer)(JNIEnv *env, jclass cls, jlong peer) { (void) env; (void) cls; (void) peer; }
JNIEXPORT jlong JNICALL FEATURE(getPeerFromUrl)(JNIEnv *env, jclass cls, jstring url) { (void) env; (void) cls; (void) url; return 0; }
JNIEXPORT jstring JNICALL FEATURE(getCategory__J)(JNIEnv *env, jclass cls, jlong peer) { (void) env; (void) cls; (void) peer; return NULL; }
JNIEXPORT jint JNICALL FEATURE(getCategoryID__J)(JNIEnv *env, jclass cls, jlong peer) { (void) env; (void) cls; (void) peer; return INT_MIN; }
JNIEXPORT jfloat JNICALL FEATURE(getDistance__J)(JNIEnv *env, jclass cls, jlong peer) { (void) env; (void) cls; (void) peer; return -FLT_MAX; }
JNIEXPORT jobject JNICALL FEATURE(getIcon__J)(JNIEnv *env, jclass cls, jlong peer) { (void) env; (void) cls; (void) peer; return NULL; }
JNIEXPORT jstring JNICALL FEATURE(getName__J)(JNIEnv *env, jclass cls, jlong peer) { (void) env; (void) cls; (void) peer; return NULL; }
JNIEXPORT jint JNICALL FEATURE(getPositionX__J)(JNIEnv *env, jclass cls, jlong peer) { (void) env; (void) cls; (void) peer; return INT_MIN; }
JNIEXPORT jint JNICALL FEATURE(getPositionY__J)(JNIEnv *env, jclass cls, jlong peer) { (void) env; (void) cls; (void) peer; return INT_MIN; }
JNIEXPORT jint JNICALL FEATURE(getUgcStatus__J)(JNIEnv *env, jclass cls, jlong peer) { (void) env; (void) cls; (void) peer; return INT_MIN; }
JNIEXPORT jstring JNICALL FEATURE(getUrl__J)(JNIEnv *env, jclass cls, jlong peer) { (void) env; (void) cls; (void) peer; return NULL; }
JNIEXPORT jboolean JNICALL FEATURE(hasMoreDetails__J)(JNIEnv *env, jclass cls, jlong peer) { (void) env; (void) cls; (void) peer; return JNI_FALSE; }

JNIEXPORT jstring JNICALL FEATURE(getUrl__)(JNIEnv *env, jobject self) { (void) env; (void) self; return NULL; }
JNIEXPORT jint JNICALL FEATURE(getCategoryID__)(JNIEnv *env, jobject self) { (void) env; (void) self; return -1; }
JNIEXPORT jstring JNICALL FEATURE(getCategory__)(JNIEnv *env, jobject self) { (void) env; (void) self; return NULL; }
JNIEXPORT jstring JNICALL FEATURE(getName__)(JNIEnv *env, jobject self) { (void) env; (void) self; return NULL; }
JNIEXPORT jobject JNICALL FEATURE(getIcon__)(JNIEnv *env, jobject self) { (void) env; (void) self; return NULL; }
JNIEXPORT jfloat JNICALL FEATURE(getDistance__)(JNIEnv *env, jobject self) { (void) env; (void) self; return -FLT_MAX; }
JNIEXPORT jint JNICALL FEATURE(getPositionX__)(JNIEnv *env, jobject self) { (void) env; (void) self; return INT_MIN; }
JNIEXPORT jint JNICALL FEATURE(getPositionY__)(JNIEnv *env, jobject self) { (void) env; (void) self; return INT_MIN; }
JNIEXPORT jint JNICALL FEATURE(getUgcStatus__)(JNIEnv *env, jobject self) { (void) env; (void) self; return INT_MIN; }
JNIEXPORT jboolean JNICALL FEATURE(hasMoreDetails__)(JNIEnv *env, jobject self) { (void) env; (void) self; return JNI_FALSE; }
JNIEXPORT void JNICALL FEATURE(free)(JNIEnv *env, jobject self) { peer_set(env, self, NULL); }

/* ---- SearchModule: one listener; a search reports Starting, then Completed with no result ---- */

#define SEARCH(name) Java_it_brinotor_nativelib_SearchModule_##name

typedef struct { jobject listener; int subset, type, running; } search_module;

static void report(JNIEnv *env, jobject listener, const char *status) {
    jclass sc = (*env)->FindClass(env, "it/brinotor/nativelib/SearchModule$SearchStatus");
    jobject st = (*env)->GetStaticObjectField(env, sc, (*env)->GetStaticFieldID(env, sc, status,
                                                     "Lit/brinotor/nativelib/SearchModule$SearchStatus;"));
    jclass lc = (*env)->GetObjectClass(env, listener);
    jmethodID m = (*env)->GetMethodID(env, lc, "onSearchResults", "(Lit/brinotor/nativelib/SearchModule$SearchStatus;[J)V");
    jlongArray peers = (*env)->NewLongArray(env, 0);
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

JNIEXPORT void JNICALL SEARCH(search)(JNIEnv *env, jobject self, jstring text, jstring category, jint x, jint y, jint radius) {
    (void) x; (void) y; (void) radius;
    search_module *s = peer_get(env, self);
    kv_put(env, "search:text", text);
    kv_put(env, "search:category", category);
    if (!s || !s->listener)
        return;
    jobject listener = (*env)->NewLocalRef(env, s->listener);
    report(env, listener, "Starting");
    if (!(*env)->ExceptionCheck(env))
        report(env, listener, s->running ? "Completed" : "Error");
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

/* ---- stations: the peer is the description; there is no harmonic data to predict from ---- */

JNIEXPORT void JNICALL Java_it_brinotor_nativelib_NavStation_free(JNIEnv *env, jobject self) {
    peer_free(env, self);
}

static jboolean station_create(JNIEnv *env, jobject self, jstring tcs) {
    if (!tcs || (*env)->GetStringLength(env, tcs) == 0)
        return JNI_FALSE;
    peer_set(env, self, dup_string(env, tcs));
    return JNI_TRUE;
}

/* Events grouped by kind, each group empty. */
static jobjectArray no_events(JNIEnv *env, const char *sample, const char *sampleArray, int kinds) {
    jclass ac = (*env)->FindClass(env, sampleArray);
    jobjectArray ret = (*env)->NewObjectArray(env, kinds, ac, NULL);
    for (int i = 0; i < kinds; i++) {
        jobject e = empty_array(env, sample);
        (*env)->SetObjectArrayElement(env, ret, i, e);
        (*env)->DeleteLocalRef(env, e);
    }
    (*env)->DeleteLocalRef(env, ac);
    return ret;
}

#define CURRENT_SAMPLE "it/brinotor/nativelib/Current$CurrentSample"
#define TIDE_SAMPLE "it/brinotor/nativelib/Tide$TideSample"

JNIEXPORT jboolean JNICALL Java_it_brinotor_nativelib_Current_create(JNIEnv *env, jobject self, jstring tcs) {
    return station_create(env, self, tcs);
}

JNIEXPORT jobjectArray JNICALL Java_it_brinotor_nativelib_Current_getDailyEvents(JNIEnv *env, jobject self, jobject calendar) {
    (void) self; (void) calendar;
    return no_events(env, CURRENT_SAMPLE, "[L" CURRENT_SAMPLE ";", 3);
}

JNIEXPORT jobjectArray JNICALL Java_it_brinotor_nativelib_Current_getDailyPrediction(JNIEnv *env, jobject self, jobject calendar) {
    (void) env; (void) self; (void) calendar;
    return NULL;
}

JNIEXPORT jobjectArray JNICALL Java_it_brinotor_nativelib_Current_getWeekCurrentPrediction(JNIEnv *env, jobject self, jobject calendar) {
    (void) self; (void) calendar;
    return empty_array(env, CURRENT_SAMPLE);
}

JNIEXPORT jboolean JNICALL Java_it_brinotor_nativelib_Tide_create(JNIEnv *env, jobject self, jstring tcs) {
    return station_create(env, self, tcs);
}

JNIEXPORT jobjectArray JNICALL Java_it_brinotor_nativelib_Tide_getDailyEvents(JNIEnv *env, jobject self, jobject calendar) {
    (void) self; (void) calendar;
    return no_events(env, TIDE_SAMPLE, "[L" TIDE_SAMPLE ";", 2);
}

JNIEXPORT jobjectArray JNICALL Java_it_brinotor_nativelib_Tide_getDailyPrediction(JNIEnv *env, jobject self, jobject calendar) {
    (void) env; (void) self; (void) calendar;
    return NULL;
}

JNIEXPORT jfloatArray JNICALL Java_it_brinotor_nativelib_Tide_getWeekTidePrediction(JNIEnv *env, jobject self, jobject calendar) {
    (void) self; (void) calendar;
    return (*env)->NewFloatArray(env, 0);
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
