/* Stand-in for the native chart engine libnavnative.so: the in-app products module
 * (it.brinotor.navinapp.InAppProductsManager). The product list, resources and purchases come from
 * the shop server in the engine; the stand-in has none, so it holds no product, nothing is ever
 * bought, and every request the manager sends is answered, after it has returned, with an error
 * update (errorUpdate) as an unreachable server would be. */
#include "engine.h"

#define INAPP(name) Java_it_brinotor_navinapp_InAppProductsManager_##name
#define ANSWER_AFTER_MS 100

static jobject manager;

/* The manager registers its listener under the id after the native call returned. */
static jint answer_with_error(JNIEnv *env) {
    jint id = next_request_id();
    call_ii(env, manager, "errorUpdate", id, CODE_CONNECTION_PROBLEM, ANSWER_AFTER_MS);
    return id;
}

JNIEXPORT void JNICALL INAPP(init)(JNIEnv *env, jobject self, jobject mgr) {
    (void) self;
    if (manager)
        (*env)->DeleteGlobalRef(env, manager);
    manager = mgr ? (*env)->NewGlobalRef(env, mgr) : NULL;
}

JNIEXPORT jint JNICALL INAPP(configure)(JNIEnv *env, jobject self, jstring name, jstring version, jstring language, jstring appToken,
        jstring userToken, jstring downloadPath, jstring cachePath, jstring server, jint platform, jobject unmanagedRegions) {
    (void) self; (void) name; (void) version; (void) appToken; (void) downloadPath; (void) server; (void) platform; (void) unmanagedRegions;
    kv_put(env, "products:language", language);
    kv_put(env, "products:userToken", userToken);
    kv_put(env, "products:cache", cachePath);
    return CODE_OK;
}

JNIEXPORT jboolean JNICALL INAPP(setUserToken)(JNIEnv *env, jobject self, jstring token) {
    (void) self;
    kv_put(env, "products:userToken", token);
    return JNI_TRUE;
}

/* With a vector the cached products are asked for: there are none. Without, the list is asked of
 * the server. */
JNIEXPORT jint JNICALL INAPP(getProducts)(JNIEnv *env, jobject self, jobject out, jint language, jboolean refresh) {
    (void) self; (void) language; (void) refresh;
    return out ? next_request_id() : answer_with_error(env);
}

JNIEXPORT jboolean JNICALL INAPP(getProductDetails)(JNIEnv *env, jobject self, jstring storeId, jobject product) {
    (void) env; (void) self; (void) storeId; (void) product;
    return JNI_FALSE;
}

JNIEXPORT jint JNICALL INAPP(getProductResources)(JNIEnv *env, jobject self, jstring storeId, jobject urls) {
    (void) self; (void) storeId; (void) urls;
    return answer_with_error(env);
}

JNIEXPORT jint JNICALL INAPP(purchaseProduct)(JNIEnv *env, jobject self, jstring storeId, jstring receipt, jstring transaction) {
    (void) self; (void) storeId; (void) receipt; (void) transaction;
    return answer_with_error(env);
}

JNIEXPORT jint JNICALL INAPP(fakePurchaseProduct)(JNIEnv *env, jobject self, jstring storeId, jstring transaction) {
    (void) self; (void) storeId; (void) transaction;
    return answer_with_error(env);
}

JNIEXPORT jint JNICALL INAPP(deleteProductPurchase)(JNIEnv *env, jobject self, jstring storeId) {
    (void) self; (void) storeId;
    return answer_with_error(env);
}
