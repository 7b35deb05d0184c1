/* Stand-in for the native chart engine libnavnative.so: helpers shared by the JNI files of this
 * folder (kept values, native peers of the Java wrappers, geodesy, Java objects and callbacks). */
#ifndef ENGINE_H
#define ENGINE_H

#include <jni.h>
#include <stddef.h>

/* Codes of galberio.navnetwork.NavNetworkCodes.DWNLMGR_STATUS_CODE / DWNLMGR_REQUEST_STATUS. */
#define CODE_OK                 0
#define CODE_NOTHING_TO_DO      16
#define CODE_CONNECTION_PROBLEM 18
#define REQ_NOTHING_TO_DOWNLOAD 5

extern JavaVM *engine_vm;

/* Store of the values the engine is told, by name; values are Java objects (NULL removes). */
void kv_put(JNIEnv *env, const char *key, jobject value);
jobject kv_get(JNIEnv *env, const char *key);
void kv_put_int(JNIEnv *env, const char *key, jint value);
jint kv_get_int(JNIEnv *env, const char *key, jint def);
/* Writes prefix + the Java string into buf (the key of a value kept per name). */
const char *kv_key(JNIEnv *env, char *buf, size_t size, const char *prefix, jstring name);

/* The native object behind a galberio.NativeObject (its mPeer field). */
void *peer_get(JNIEnv *env, jobject obj);
void peer_set(JNIEnv *env, jobject obj, void *p);
void *peer_new(JNIEnv *env, jobject obj, size_t size);
void peer_free(JNIEnv *env, jobject obj);

/* Java objects. */
jobject new_object(JNIEnv *env, const char *cls, const char *sig, ...);
jobject new_vector(JNIEnv *env);
void vector_add(JNIEnv *env, jobject vector, jobject item);
void vector_clear(JNIEnv *env, jobject vector);
jint vector_size(JNIEnv *env, jobject vector);
jobject vector_get(JNIEnv *env, jobject vector, jint i);
jobject new_nav_context(JNIEnv *env, void *peer);
jobject empty_array(JNIEnv *env, const char *cls);
/* Copies a Java string into a malloc'd C string (NULL for null). */
char *dup_string(JNIEnv *env, jstring s);
/* obj.name(key) of an org.json object, the method returning the type ret (a JNI type signature). */
jobject json_get(JNIEnv *env, jobject obj, const char *name, const char *ret, const char *key);

/* Calls obj.name(int, int) on obj; later_ms > 0 does it from a thread of its own after that
 * many milliseconds, as the engine's network answers arrive after the request returned. */
void call_ii(JNIEnv *env, jobject obj, const char *name, jint a, jint b, int later_ms);
jint next_request_id(void);

/* Map coordinates are spherical Mercator metres; distances are nautical miles (minutes of arc). */
void mm_to_latlon(double x, double y, double *lat, double *lon);
void latlon_to_mm(double lat, double lon, double *x, double *y);
double mm_distance_nm(double x1, double y1, double x2, double y2);
double mm_bearing_deg(double x1, double y1, double x2, double y2);

/* galberio.NavGeoPoint coordinates (a null point gives 0 and returns 0). */
int geo_point_get(JNIEnv *env, jobject point, float *x, float *y);

#endif
