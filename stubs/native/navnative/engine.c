/* Stand-in for the native chart engine libnavnative.so: library entry point and the helpers shared
 * by the JNI files of this folder (see engine.h). */
#include "engine.h"

#include <math.h>
#include <pthread.h>
#include <stdarg.h>
#include <stdint.h>
#include <stdio.h>
#include <stdlib.h>
#include <string.h>
#include <unistd.h>

JavaVM *engine_vm;

JNIEXPORT jint JNICALL JNI_OnLoad(JavaVM *vm, void *reserved) {
    (void) reserved;
    engine_vm = vm;
    return JNI_VERSION_1_6;
}

/* ---- kept values ---- */

typedef struct kv_entry { char *key; jobject value; struct kv_entry *next; } kv_entry;
static kv_entry *kv_head;
static pthread_mutex_t kv_lock = PTHREAD_MUTEX_INITIALIZER;

void kv_put(JNIEnv *env, const char *key, jobject value) {
    pthread_mutex_lock(&kv_lock);
    kv_entry **e = &kv_head;
    while (*e && strcmp((*e)->key, key) != 0)
        e = &(*e)->next;
    if (*e) {
        kv_entry *old = *e;
        *e = old->next;
        (*env)->DeleteGlobalRef(env, old->value);
        free(old->key);
        free(old);
    }
    if (value) {
        kv_entry *n = malloc(sizeof *n);
        n->key = strdup(key);
        n->value = (*env)->NewGlobalRef(env, value);
        n->next = kv_head;
        kv_head = n;
    }
    pthread_mutex_unlock(&kv_lock);
}

jobject kv_get(JNIEnv *env, const char *key) {
    jobject ret = NULL;
    pthread_mutex_lock(&kv_lock);
    for (kv_entry *e = kv_head; e; e = e->next)
        if (strcmp(e->key, key) == 0) {
            ret = (*env)->NewLocalRef(env, e->value);
            break;
        }
    pthread_mutex_unlock(&kv_lock);
    return ret;
}

void kv_put_int(JNIEnv *env, const char *key, jint value) {
    jobject boxed = new_object(env, "java/lang/Integer", "(I)V", value);
    kv_put(env, key, boxed);
    (*env)->DeleteLocalRef(env, boxed);
}

jint kv_get_int(JNIEnv *env, const char *key, jint def) {
    jobject boxed = kv_get(env, key);
    if (!boxed)
        return def;
    jclass c = (*env)->GetObjectClass(env, boxed);
    jint v = (*env)->CallIntMethod(env, boxed, (*env)->GetMethodID(env, c, "intValue", "()I"));
    (*env)->DeleteLocalRef(env, c);
    (*env)->DeleteLocalRef(env, boxed);
    return v;
}

const char *kv_key(JNIEnv *env, char *buf, size_t size, const char *prefix, jstring name) {
    const char *s = name ? (*env)->GetStringUTFChars(env, name, NULL) : NULL;
    snprintf(buf, size, "%s%s", prefix, s ? s : "");
    if (s)
        (*env)->ReleaseStringUTFChars(env, name, s);
    return buf;
}

/* ---- native peers ---- */

static jfieldID peer_field(JNIEnv *env) {
    static jfieldID fid;
    if (!fid) {
        jclass c = (*env)->FindClass(env, "galberio/NativeObject");
        fid = (*env)->GetFieldID(env, c, "mPeer", "J");
        (*env)->DeleteLocalRef(env, c);
    }
    return fid;
}

void *peer_get(JNIEnv *env, jobject obj) {
    return obj ? (void *) (intptr_t) (*env)->GetLongField(env, obj, peer_field(env)) : NULL;
}

void peer_set(JNIEnv *env, jobject obj, void *p) {
    (*env)->SetLongField(env, obj, peer_field(env), (jlong) (intptr_t) p);
}

void *peer_new(JNIEnv *env, jobject obj, size_t size) {
    void *p = calloc(1, size);
    peer_set(env, obj, p);
    return p;
}

void peer_free(JNIEnv *env, jobject obj) {
    free(peer_get(env, obj));
    peer_set(env, obj, NULL);
}

/* ---- Java objects ---- */

jobject new_object(JNIEnv *env, const char *cls, const char *sig, ...) {
    jclass c = (*env)->FindClass(env, cls);
    if (!c)
        return NULL;
    va_list ap;
    va_start(ap, sig);
    jobject o = (*env)->NewObjectV(env, c, (*env)->GetMethodID(env, c, "<init>", sig), ap);
    va_end(ap);
    (*env)->DeleteLocalRef(env, c);
    return o;
}

jobject new_vector(JNIEnv *env) {
    return new_object(env, "java/util/Vector", "()V");
}

static jmethodID vector_method(JNIEnv *env, const char *name, const char *sig) {
    jclass c = (*env)->FindClass(env, "java/util/Vector");
    jmethodID m = (*env)->GetMethodID(env, c, name, sig);
    (*env)->DeleteLocalRef(env, c);
    return m;
}

void vector_add(JNIEnv *env, jobject vector, jobject item) {
    (*env)->CallBooleanMethod(env, vector, vector_method(env, "add", "(Ljava/lang/Object;)Z"), item);
    (*env)->ExceptionCheck(env);
}

void vector_clear(JNIEnv *env, jobject vector) {
    if (vector)
        (*env)->CallVoidMethod(env, vector, vector_method(env, "removeAllElements", "()V"));
}

jint vector_size(JNIEnv *env, jobject vector) {
    jint n = vector ? (*env)->CallIntMethod(env, vector, vector_method(env, "size", "()I")) : 0;
    return (*env)->ExceptionCheck(env) ? 0 : n;
}

jobject vector_get(JNIEnv *env, jobject vector, jint i) {
    jobject o = (*env)->CallObjectMethod(env, vector, vector_method(env, "get", "(I)Ljava/lang/Object;"), i);
    (*env)->ExceptionCheck(env);
    return o;
}

jobject new_nav_context(JNIEnv *env, void *peer) {
    jobject ctx = new_object(env, "galberio/navinterface/NavContext", "()V");
    if (ctx)
        peer_set(env, ctx, peer);
    return ctx;
}

jobject empty_array(JNIEnv *env, const char *cls) {
    jclass c = (*env)->FindClass(env, cls);
    jobjectArray a = (*env)->NewObjectArray(env, 0, c, NULL);
    (*env)->DeleteLocalRef(env, c);
    return a;
}

char *dup_string(JNIEnv *env, jstring s) {
    if (!s)
        return NULL;
    const char *c = (*env)->GetStringUTFChars(env, s, NULL);
    char *ret = strdup(c);
    (*env)->ReleaseStringUTFChars(env, s, c);
    return ret;
}

jobject json_get(JNIEnv *env, jobject obj, const char *name, const char *ret, const char *key) {
    char sig[96];
    snprintf(sig, sizeof sig, "(Ljava/lang/String;)%s", ret);
    jclass c = (*env)->GetObjectClass(env, obj);
    jstring k = (*env)->NewStringUTF(env, key);
    jobject v = (*env)->CallObjectMethod(env, obj, (*env)->GetMethodID(env, c, name, sig), k);
    (*env)->DeleteLocalRef(env, k);
    (*env)->DeleteLocalRef(env, c);
    return v;
}

/* ---- callbacks ---- */

typedef struct { jobject obj; jmethodID mid; jint a, b; int later_ms; } call;

static void *call_thread(void *arg) {
    call *c = arg;
    JNIEnv *env;
    usleep(c->later_ms * 1000);
    if ((*engine_vm)->AttachCurrentThreadAsDaemon(engine_vm, (void **) &env, NULL) == JNI_OK) {
        (*env)->CallVoidMethod(env, c->obj, c->mid, c->a, c->b);
        if ((*env)->ExceptionCheck(env))
            (*env)->ExceptionDescribe(env);
        (*env)->DeleteGlobalRef(env, c->obj);
        (*engine_vm)->DetachCurrentThread(engine_vm);
    }
    free(c);
    return NULL;
}

void call_ii(JNIEnv *env, jobject obj, const char *name, jint a, jint b, int later_ms) {
    if (!obj)
        return;
    jclass cls = (*env)->GetObjectClass(env, obj);
    jmethodID mid = (*env)->GetMethodID(env, cls, name, "(II)V");
    (*env)->DeleteLocalRef(env, cls);
    if (later_ms <= 0) {
        (*env)->CallVoidMethod(env, obj, mid, a, b);
        return;
    }
    call *c = malloc(sizeof *c);
    c->obj = (*env)->NewGlobalRef(env, obj);
    c->mid = mid;
    c->a = a;
    c->b = b;
    c->later_ms = later_ms;
    pthread_t t;
    pthread_create(&t, NULL, call_thread, c);
    pthread_detach(t);
}

jint next_request_id(void) {
    static jint id;
    return __sync_add_and_fetch(&id, 1);
}

/* ---- geodesy ---- */

#define EARTH_RADIUS 6378137.0
#define DEG (M_PI / 180.0)

void mm_to_latlon(double x, double y, double *lat, double *lon) {
    *lon = x / EARTH_RADIUS / DEG;
    *lat = (2.0 * atan(exp(y / EARTH_RADIUS)) - M_PI / 2.0) / DEG;
}

void latlon_to_mm(double lat, double lon, double *x, double *y) {
    *x = EARTH_RADIUS * lon * DEG;
    *y = EARTH_RADIUS * log(tan(M_PI / 4.0 + lat * DEG / 2.0));
}

double mm_distance_nm(double x1, double y1, double x2, double y2) {
    double la1, lo1, la2, lo2;
    mm_to_latlon(x1, y1, &la1, &lo1);
    mm_to_latlon(x2, y2, &la2, &lo2);
    double s1 = sin((la2 - la1) * DEG / 2.0), s2 = sin((lo2 - lo1) * DEG / 2.0);
    double h = s1 * s1 + cos(la1 * DEG) * cos(la2 * DEG) * s2 * s2;
    return 2.0 * asin(sqrt(h < 1.0 ? h : 1.0)) / DEG * 60.0;
}

double mm_bearing_deg(double x1, double y1, double x2, double y2) {
    double la1, lo1, la2, lo2;
    mm_to_latlon(x1, y1, &la1, &lo1);
    mm_to_latlon(x2, y2, &la2, &lo2);
    double dl = (lo2 - lo1) * DEG;
    double b = atan2(sin(dl) * cos(la2 * DEG),
                     cos(la1 * DEG) * sin(la2 * DEG) - sin(la1 * DEG) * cos(la2 * DEG) * cos(dl)) / DEG;
    return b < 0 ? b + 360.0 : b;
}

int geo_point_get(JNIEnv *env, jobject point, float *x, float *y) {
    float *p = peer_get(env, point);
    *x = p ? p[0] : 0;
    *y = p ? p[1] : 0;
    return p != NULL;
}
