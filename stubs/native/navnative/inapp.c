/* Stand-in for the native chart engine libnavnative.so: the in-app products module
 * (it.brinotor.navinapp.InAppProductsManager). The product list comes from the shop server the
 * manager is configured with: GET <server>/in_app_purchases with the app token, user token and
 * language (the request the Java side declares as BrinotorRequestType.PRODUCTS), answered as a
 * ProductsList (in_app_products of in_app_product). Each product becomes an InAppBillingProduct
 * whose m* fields are filled by name; the last list is kept in the cache folder and handed back
 * for cached requests. Purchases are registered by the engine with the shop server, which the
 * stand-in cannot do: nothing is ever bought (a product stays locked while it needs another), and
 * resource, purchase and purchase-deletion requests are answered, after they returned, with an
 * error update (errorUpdate) as an unreachable server would be. */
#define _GNU_SOURCE
#include "engine.h"

#include <netdb.h>
#include <pthread.h>
#include <stdio.h>
#include <stdlib.h>
#include <string.h>
#include <sys/socket.h>
#include <sys/stat.h>
#include <sys/time.h>
#include <unistd.h>

#define INAPP(name) Java_it_brinotor_navinapp_InAppProductsManager_##name
#define ANSWER_AFTER_MS 100

static jobject manager;
/* Classes found from the manager's own class loader, for the threads the answers come from. */
static jclass product_class, json_class;

/* The manager registers its listener under the id after the native call returned. */
static jint answer_with_error(JNIEnv *env) {
    jint id = next_request_id();
    call_ii(env, manager, "errorUpdate", id, CODE_CONNECTION_PROBLEM, ANSWER_AFTER_MS);
    return id;
}

/* ---- the shop server ---- */

/* GET of an http:// address; returns the body of a 200 answer (malloc'd, 0-terminated) or NULL. */
static char *http_get(const char *url) {
    if (strncmp(url, "http://", 7) != 0)
        return NULL;
    const char *host = url + 7, *path = strchr(host, '/');
    size_t host_len = path ? (size_t) (path - host) : strlen(host);
    char name[256], port[16] = "80";
    if (host_len >= sizeof name)
        return NULL;
    memcpy(name, host, host_len);
    name[host_len] = 0;
    char *colon = strrchr(name, ':'), *bracket = strrchr(name, ']');
    if (colon && (!bracket || colon > bracket)) {
        snprintf(port, sizeof port, "%s", colon + 1);
        *colon = 0;
    }
    char *h = name;
    if (h[0] == '[') {
        h++;
        h[strlen(h) - 1] = 0;
    }
    struct addrinfo hints = {0}, *res;
    hints.ai_socktype = SOCK_STREAM;
    if (getaddrinfo(h, port, &hints, &res) != 0)
        return NULL;
    int fd = socket(res->ai_family, res->ai_socktype, res->ai_protocol);
    struct timeval timeout = {10, 0};
    if (fd >= 0)
        setsockopt(fd, SOL_SOCKET, SO_RCVTIMEO, &timeout, sizeof timeout);
    if (fd < 0 || connect(fd, res->ai_addr, res->ai_addrlen) != 0) {
        if (fd >= 0)
            close(fd);
        freeaddrinfo(res);
        return NULL;
    }
    freeaddrinfo(res);
    char *request = malloc(strlen(url) + 512);
    int n = sprintf(request, "GET %s HTTP/1.0\r\nHost: %.*s\r\nConnection: close\r\n\r\n", path ? path : "/", (int) host_len, host);
    ssize_t sent = write(fd, request, n);
    free(request);
    size_t size = 0, cap = 8192;
    char *buf = malloc(cap + 1);
    ssize_t got;
    char *body = NULL;
    long length = -1;
    /* read until the server closes, or until the Content-Length it gave has come */
    while (sent == n && (got = read(fd, buf + size, cap - size)) > 0) {
        size += got;
        buf[size] = 0;
        if (!body && (body = strstr(buf, "\r\n\r\n"))) {
            char *cl = strcasestr(buf, "\r\nContent-Length:");
            if (cl && cl < body)
                length = atol(cl + 17);
        }
        if (body && length >= 0 && size >= (size_t) (body + 4 - buf + length))
            break;
        if (size == cap) {
            long at = body ? body - buf : -1;
            buf = realloc(buf, (cap *= 2) + 1);
            if (at >= 0)
                body = buf + at;
        }
    }
    close(fd);
    buf[size] = 0;
    if (strncmp(buf, "HTTP/1.", 7) != 0 || strncmp(buf + 8, " 200", 4) != 0 || !body) {
        free(buf);
        return NULL;
    }
    memmove(buf, body + 4, size - (body + 4 - buf) + 1);
    return buf;
}

/* Appends s to the query, %-encoding what is not unreserved. */
static void url_encode(char *out, const char *s) {
    out += strlen(out);
    for (; *s; s++) {
        unsigned char c = *s;
        if ((c >= 'a' && c <= 'z') || (c >= 'A' && c <= 'Z') || (c >= '0' && c <= '9') || strchr("-._~", c))
            *out++ = c;
        else
            out += sprintf(out, "%%%02X", c);
    }
    *out = 0;
}

static char *kv_string(JNIEnv *env, const char *key) {
    jobject s = kv_get(env, key);
    char *ret = dup_string(env, s);
    if (s)
        (*env)->DeleteLocalRef(env, s);
    return ret ? ret : strdup("");
}

/* The file the last list is kept in, in the cache folder (NULL before the module is configured). */
static char *cache_file(JNIEnv *env) {
    char *dir = kv_string(env, "products:cache");
    if (!dir[0]) {
        free(dir);
        return NULL;
    }
    mkdir(dir, 0755);
    char *path = malloc(strlen(dir) + 16);
    sprintf(path, "%s/products.json", dir);
    free(dir);
    return path;
}

static char *read_file(const char *path) {
    FILE *f = path ? fopen(path, "rb") : NULL;
    if (!f)
        return NULL;
    fseek(f, 0, SEEK_END);
    long size = ftell(f);
    fseek(f, 0, SEEK_SET);
    char *buf = malloc(size + 1);
    buf[fread(buf, 1, size, f)] = 0;
    fclose(f);
    return buf;
}

/* ---- products ---- */

/* array.name(i) of an org.json array. */
static jobject json_at(JNIEnv *env, jobject array, const char *name, const char *ret, jint i) {
    char sig[96];
    snprintf(sig, sizeof sig, "(I)%s", ret);
    jclass c = (*env)->GetObjectClass(env, array);
    jobject v = (*env)->CallObjectMethod(env, array, (*env)->GetMethodID(env, c, name, sig), i);
    (*env)->DeleteLocalRef(env, c);
    return v;
}

/* json.optInt(key), or json.length() with no key. */
static jint json_int(JNIEnv *env, jobject json, const char *key) {
    jclass c = (*env)->GetObjectClass(env, json);
    jint v;
    if (key) {
        jstring k = (*env)->NewStringUTF(env, key);
        v = (*env)->CallIntMethod(env, json, (*env)->GetMethodID(env, c, "optInt", "(Ljava/lang/String;)I"), k);
        (*env)->DeleteLocalRef(env, k);
    } else {
        v = (*env)->CallIntMethod(env, json, (*env)->GetMethodID(env, c, "length", "()I"));
    }
    (*env)->DeleteLocalRef(env, c);
    return v;
}

#define JSON_ARRAY "Lorg/json/JSONArray;"
#define JSON_OBJECT "Lorg/json/JSONObject;"
#define STRING "Ljava/lang/String;"

/* Adds the strings of the JSON array json[key] to the Vector in the product's field; returns their count. */
static jint fill_vector(JNIEnv *env, jobject product, const char *field, jobject json, const char *key) {
    jobject array = json_get(env, json, "optJSONArray", JSON_ARRAY, key);
    if (!array)
        return 0;
    jobject vector = (*env)->GetObjectField(env, product, (*env)->GetFieldID(env, product_class, field, "Ljava/util/Vector;"));
    jint n = json_int(env, array, NULL);
    for (jint i = 0; i < n; i++) {
        jobject s = json_at(env, array, "optString", STRING, i);
        vector_add(env, vector, s);
        (*env)->DeleteLocalRef(env, s);
    }
    (*env)->DeleteLocalRef(env, vector);
    (*env)->DeleteLocalRef(env, array);
    return n;
}

static const char *const STRING_FIELDS[][2] = {
    {"mStore_ID", "store_id"}, {"mProduct_Name", "product_name"}, {"mRegion_Code", "region_code"},
    {"mIcon_Url", "icon_url"}, {"mDescription", "description"}, {"mVideo_Url", "video_url"},
};

static jobject new_product(JNIEnv *env, jobject json) {
    jobject p = (*env)->NewObject(env, product_class, (*env)->GetMethodID(env, product_class, "<init>", "()V"));
    for (size_t i = 0; i < sizeof STRING_FIELDS / sizeof STRING_FIELDS[0]; i++) {
        jobject s = json_get(env, json, "optString", STRING, STRING_FIELDS[i][1]);
        (*env)->SetObjectField(env, p, (*env)->GetFieldID(env, product_class, STRING_FIELDS[i][0], STRING), s);
        (*env)->DeleteLocalRef(env, s);
    }
    (*env)->SetIntField(env, p, (*env)->GetFieldID(env, product_class, "mInApp_Product_Type", "I"), json_int(env, json, "inapp_product_type"));
    (*env)->SetIntField(env, p, (*env)->GetFieldID(env, product_class, "mPriority", "I"), json_int(env, json, "priority"));
    (*env)->SetIntField(env, p, (*env)->GetFieldID(env, product_class, "mBrinotor_Product_Id", "I"), json_int(env, json, "brinotor_product_id"));
    fill_vector(env, p, "mScreenshot_Urls_Vector", json, "screenshot_urls");
    jint needs = fill_vector(env, p, "mNeeds_Product_Vector", json, "needs_products");
    /* Every listed product is for sale; none is bought, so one needing another stays locked. */
    (*env)->SetBooleanField(env, p, (*env)->GetFieldID(env, product_class, "mIs_Purchasable", "Z"), JNI_TRUE);
    (*env)->SetBooleanField(env, p, (*env)->GetFieldID(env, product_class, "mLocked", "Z"), needs > 0);
    return p;
}

/* The products of a ProductsList answer, added to out; returns 0 if the text is no such answer. */
static int add_products(JNIEnv *env, const char *text, jobject out) {
    (*env)->PushLocalFrame(env, 64);
    jsize len = (jsize) strlen(text);
    jbyteArray bytes = (*env)->NewByteArray(env, len);
    (*env)->SetByteArrayRegion(env, bytes, 0, len, (const jbyte *) text);
    jobject s = new_object(env, "java/lang/String", "([BLjava/lang/String;)V", bytes, (*env)->NewStringUTF(env, "UTF-8"));
    jobject root = s ? (*env)->NewObject(env, json_class, (*env)->GetMethodID(env, json_class, "<init>", "(Ljava/lang/String;)V"), s) : NULL;
    if ((*env)->ExceptionCheck(env) || !root) {
        (*env)->ExceptionClear(env);
        (*env)->PopLocalFrame(env, NULL);
        return 0;
    }
    jobject list = json_get(env, root, "optJSONArray", JSON_ARRAY, "in_app_products");
    jint n = list ? json_int(env, list, NULL) : 0;
    for (jint i = 0; i < n; i++) {
        (*env)->PushLocalFrame(env, 32);
        jobject wrapper = json_at(env, list, "optJSONObject", JSON_OBJECT, i);
        jobject json = wrapper ? json_get(env, wrapper, "optJSONObject", JSON_OBJECT, "in_app_product") : NULL;
        if (json)
            vector_add(env, out, new_product(env, json));
        (*env)->PopLocalFrame(env, NULL);
    }
    int ok = !(*env)->ExceptionCheck(env);
    (*env)->ExceptionClear(env);
    (*env)->PopLocalFrame(env, NULL);
    return ok;
}

typedef struct { jint id; char *url, *cache; } products_request;

/* Asks the shop server for the list and hands it to handleProductsList, or reports the failure. */
static void *products_thread(void *arg) {
    products_request *r = arg;
    JNIEnv *env;
    usleep(ANSWER_AFTER_MS * 1000);
    if ((*engine_vm)->AttachCurrentThreadAsDaemon(engine_vm, (void **) &env, NULL) == JNI_OK) {
        char *body = http_get(r->url);
        jobject products = new_vector(env);
        if (body && add_products(env, body, products)) {
            char *cached = read_file(r->cache);
            jboolean modified = !cached || strcmp(cached, body) != 0;
            free(cached);
            FILE *f = r->cache ? fopen(r->cache, "wb") : NULL;
            if (f) {
                fputs(body, f);
                fclose(f);
            }
            jclass c = (*env)->GetObjectClass(env, manager);
            (*env)->CallVoidMethod(env, manager, (*env)->GetMethodID(env, c, "handleProductsList", "(IZLjava/util/Vector;)V"), r->id, modified, products);
            (*env)->DeleteLocalRef(env, c);
        } else {
            call_ii(env, manager, "errorUpdate", r->id, CODE_CONNECTION_PROBLEM, 0);
        }
        if ((*env)->ExceptionCheck(env))
            (*env)->ExceptionDescribe(env);
        free(body);
        (*engine_vm)->DetachCurrentThread(engine_vm);
    }
    free(r->url);
    free(r->cache);
    free(r);
    return NULL;
}

JNIEXPORT void JNICALL INAPP(init)(JNIEnv *env, jobject self, jobject mgr) {
    (void) self;
    if (manager)
        (*env)->DeleteGlobalRef(env, manager);
    manager = mgr ? (*env)->NewGlobalRef(env, mgr) : NULL;
    if (!product_class) {
        jclass c = (*env)->FindClass(env, "it/brinotor/navinapp/InAppBillingProduct");
        product_class = (*env)->NewGlobalRef(env, c);
        (*env)->DeleteLocalRef(env, c);
        c = (*env)->FindClass(env, "org/json/JSONObject");
        json_class = (*env)->NewGlobalRef(env, c);
        (*env)->DeleteLocalRef(env, c);
    }
}

JNIEXPORT jint JNICALL INAPP(configure)(JNIEnv *env, jobject self, jstring name, jstring version, jstring language, jstring appToken,
        jstring userToken, jstring downloadPath, jstring cachePath, jstring server, jint platform, jobject unmanagedRegions) {
    (void) self; (void) name; (void) version; (void) downloadPath; (void) platform; (void) unmanagedRegions;
    kv_put(env, "products:server", server);
    kv_put(env, "products:appToken", appToken);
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

/* With a vector the cached products are asked for: those of the last list, at once. Without, the
 * list is asked of the shop server and handed over later. */
JNIEXPORT jint JNICALL INAPP(getProducts)(JNIEnv *env, jobject self, jobject out, jint language, jboolean refresh) {
    (void) self; (void) refresh;
    jint id = next_request_id();
    char *cache = cache_file(env);
    if (out) {
        char *cached = read_file(cache);
        if (cached)
            add_products(env, cached, out);
        free(cached);
        free(cache);
        return id;
    }
    char *server = kv_string(env, "products:server"), *token = kv_string(env, "products:appToken"), *user = kv_string(env, "products:userToken");
    char *url = malloc(strlen(server) + 3 * (strlen(token) + strlen(user)) + 128);
    sprintf(url, "%s%sin_app_purchases?api_version=2&client_type=mobile&lang=%d&usertoken=", server,
            server[0] && server[strlen(server) - 1] == '/' ? "" : "/", (int) language);
    url_encode(url, user);
    strcat(url, "&token=");
    url_encode(url, token);
    free(server);
    free(token);
    free(user);
    products_request *r = malloc(sizeof *r);
    r->id = id;
    r->url = url;
    r->cache = cache;
    pthread_t t;
    pthread_create(&t, NULL, products_thread, r);
    pthread_detach(t);
    return id;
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
