/* Stand-in for the native chart engine libnavnative.so: its network modules, which have no chart
 * server to talk to (galberio.navinterface.NavTile and galberio.navnetwork.NavTileManager,
 * NavRegionsFilter, NavBasemapsDownloader, NavRemoteConfigurationManager, NavNetworkLogger,
 * NavUGCManager, NavFileUploaderManager). They keep their configuration and the regions they are
 * given; the region filter answers from the region table of chartset.c; no tile, basemap,
 * region, update or upload is ever there to fetch, and the requests the Java side waits on are
 * answered as such. */
#include "chartset.h"

#include <stdio.h>
#include <stdlib.h>
#include <string.h>
#include <sys/stat.h>

/* A module whose peer holds the Java object (or listener) it reports to. */
typedef struct { jobject target; } module;

static void module_init(JNIEnv *env, jobject self, jobject target) {
    module *m = peer_new(env, self, sizeof(module));
    if (target)
        m->target = (*env)->NewGlobalRef(env, target);
}

static void module_free(JNIEnv *env, jobject self) {
    module *m = peer_get(env, self);
    if (m && m->target)
        (*env)->DeleteGlobalRef(env, m->target);
    peer_free(env, self);
}

static jobject module_target(JNIEnv *env, jobject self) {
    module *m = peer_get(env, self);
    return m ? m->target : NULL;
}

/* ---- NavTile ---- */

JNIEXPORT void JNICALL Java_galberio_navinterface_NavTile_create(JNIEnv *env, jobject self, jint width, jint height) {
    jint *size = peer_new(env, self, 2 * sizeof(jint));
    size[0] = width;
    size[1] = height;
}

JNIEXPORT void JNICALL Java_galberio_navinterface_NavTile_free(JNIEnv *env, jobject self) {
    peer_free(env, self);
}

JNIEXPORT jboolean JNICALL Java_galberio_navinterface_NavTile_uninstall(JNIEnv *env, jobject self, jobject context, jstring type,
        jobject downLeft, jobject upRight) {
    (void) env; (void) self; (void) context; (void) type; (void) downLeft; (void) upRight;
    return JNI_FALSE;
}

JNIEXPORT void JNICALL Java_galberio_navinterface_NavTile_setFlushCoverageDB(JNIEnv *env, jclass cls, jboolean flush) {
    (void) cls;
    kv_put_int(env, "tiles:flushCoverage", flush);
}

JNIEXPORT jboolean JNICALL Java_galberio_navinterface_NavTile_flushCoverageDB(JNIEnv *env, jclass cls, jstring type) {
    (void) env; (void) cls; (void) type;
    return JNI_TRUE;
}

JNIEXPORT jint JNICALL Java_galberio_navinterface_NavTile_coverage(JNIEnv *env, jobject self, jobject downLeft, jobject upRight, jobject areas) {
    (void) self; (void) downLeft; (void) upRight;
    vector_clear(env, areas);
    return 0;
}

/* ---- NavTileManager: reports to the listener given to init ---- */

#define TILES(name) Java_galberio_navnetwork_NavTileManager_##name

JNIEXPORT void JNICALL TILES(init)(JNIEnv *env, jobject self, jobject listener, jobject context, jint width, jint height) {
    (void) context; (void) width; (void) height;
    module_init(env, self, listener);
}

JNIEXPORT void JNICALL TILES(free)(JNIEnv *env, jobject self) {
    module_free(env, self);
}

JNIEXPORT jint JNICALL TILES(configure)(JNIEnv *env, jobject self, jstring appName, jstring appVersion, jstring language,
        jstring destPath, jobjectArray servers, jintArray regions, jint userType, jboolean byRegion, jstring embedded) {
    (void) self; (void) appName; (void) appVersion; (void) servers; (void) regions; (void) byRegion; (void) embedded;
    kv_put(env, "tiles:language", language);
    kv_put(env, "tiles:path", destPath);
    kv_put_int(env, "tiles:userMode", userType);
    return CODE_OK;
}

JNIEXPORT void JNICALL TILES(setUserMode)(JNIEnv *env, jobject self, jint mode) {
    (void) self;
    kv_put_int(env, "tiles:userMode", mode);
}

JNIEXPORT void JNICALL TILES(suspend)(JNIEnv *env, jobject self) { (void) self; kv_put_int(env, "tiles:suspended", 1); }
JNIEXPORT void JNICALL TILES(resume)(JNIEnv *env, jobject self) { (void) self; kv_put_int(env, "tiles:suspended", 0); }
JNIEXPORT void JNICALL TILES(shutdown)(JNIEnv *env, jobject self) { (void) self; kv_put_int(env, "tiles:suspended", 1); }

/* No request is ever left running, so there is nothing to abort. */
JNIEXPORT void JNICALL TILES(nativeAbortRequest)(JNIEnv *env, jobject self, jint id) { (void) env; (void) self; (void) id; }
JNIEXPORT void JNICALL TILES(nativeAbortAllRequests)(JNIEnv *env, jobject self) { (void) env; (void) self; }

JNIEXPORT jint JNICALL TILES(requestAreaTiles)(JNIEnv *env, jobject self, jstring type, jobject bottomLeft, jobject topRight,
        jboolean onlyMissing, jboolean keepExpired, jboolean keepRepository) {
    (void) env; (void) self; (void) type; (void) bottomLeft; (void) topRight; (void) onlyMissing; (void) keepExpired; (void) keepRepository;
    return CODE_NOTHING_TO_DO;
}

/* The update check answers at once: no update, nothing to download. */
JNIEXPORT jint JNICALL TILES(checkUpdates)(JNIEnv *env, jobject self, jobject center, jint type) {
    (void) center; (void) type;
    jint id = next_request_id();
    jobject listener = module_target(env, self);
    if (listener) {
        jclass c = (*env)->GetObjectClass(env, listener);
        (*env)->CallVoidMethod(env, listener, (*env)->GetMethodID(env, c, "onUpdatesInfoReceived", "(JJ)V"), (jlong) 0, (jlong) 0);
        (*env)->DeleteLocalRef(env, c);
    }
    return id;
}

JNIEXPORT void JNICALL TILES(coverage)(JNIEnv *env, jobject self, jstring type, jobject bottomLeft, jobject topRight, jobject rects) {
    (void) self; (void) type; (void) bottomLeft; (void) topRight;
    vector_clear(env, rects);
}

JNIEXPORT jint JNICALL TILES(nUpdate)(JNIEnv *env, jobject self, jboolean addAlways) {
    (void) env; (void) self; (void) addAlways;
    return -CODE_NOTHING_TO_DO;
}

JNIEXPORT jboolean JNICALL TILES(uninstallTiles)(JNIEnv *env, jobject self, jstring type, jobject bottomLeft, jobject topRight) {
    (void) env; (void) self; (void) type; (void) bottomLeft; (void) topRight;
    return JNI_FALSE;
}

JNIEXPORT jboolean JNICALL TILES(unloadTiles)(JNIEnv *env, jobject self, jstring type, jobject bottomLeft, jobject topRight) {
    (void) env; (void) self; (void) type; (void) bottomLeft; (void) topRight;
    return JNI_FALSE;
}

JNIEXPORT jboolean JNICALL TILES(loadTiles)(JNIEnv *env, jobject self, jobject bottomLeft, jobject topRight, jboolean blocking) {
    (void) env; (void) self; (void) bottomLeft; (void) topRight; (void) blocking;
    return JNI_FALSE;
}

/* ---- NavRegionsFilter: the region codes of each subset; the rectangles of the region table ---- */

#define REGIONS(name) Java_galberio_navnetwork_NavRegionsFilter_##name

static const char *region_key(JNIEnv *env, char *buf, size_t size, jint subset, jstring code) {
    char prefix[32];
    snprintf(prefix, sizeof prefix, "region:%d:", subset);
    return kv_key(env, buf, size, prefix, code);
}

/* No region download ever runs, so the filter is never reported to and nothing is kept of it. */
JNIEXPORT void JNICALL REGIONS(init)(JNIEnv *env, jobject self, jobject filter, jobject context) {
    (void) env; (void) self; (void) filter; (void) context;
}

JNIEXPORT jint JNICALL REGIONS(Configure)(JNIEnv *env, jobject self, jstring bundleName, jstring bundleVersion, jstring language,
        jstring destinationPath, jstring appToken, jint appGroup, jstring server) {
    (void) self; (void) bundleName; (void) bundleVersion; (void) appGroup; (void) server;
    kv_put(env, "regions:language", language);
    kv_put(env, "regions:path", destinationPath);
    kv_put(env, "regions:token", appToken);
    return CODE_OK;
}

JNIEXPORT jboolean JNICALL REGIONS(addRegion)(JNIEnv *env, jobject self, jstring code, jint subset) {
    (void) self;
    char k[256];
    if (!code)
        return JNI_FALSE;
    kv_put(env, region_key(env, k, sizeof k, subset, code), code);
    return JNI_TRUE;
}

JNIEXPORT jboolean JNICALL REGIONS(removeRegion)(JNIEnv *env, jobject self, jstring code, jint subset) {
    (void) self;
    char k[256];
    jobject was = kv_get(env, region_key(env, k, sizeof k, subset, code));
    kv_put(env, k, NULL);
    return was != NULL;
}

JNIEXPORT jboolean JNICALL REGIONS(isSet)(JNIEnv *env, jobject self, jint subset, jstring code) {
    (void) self;
    char k[256];
    return kv_get(env, region_key(env, k, sizeof k, subset, code)) != NULL;
}

JNIEXPORT jboolean JNICALL REGIONS(setAppToken)(JNIEnv *env, jobject self, jstring token) {
    (void) self;
    kv_put(env, "regions:token", token);
    return JNI_TRUE;
}

JNIEXPORT void JNICALL REGIONS(setUserMode)(JNIEnv *env, jobject self, jint mode) {
    (void) self;
    kv_put_int(env, "regions:userMode", mode);
}

/* There is no region server: no download is started. */
JNIEXPORT jboolean JNICALL REGIONS(downloadRegions)(JNIEnv *env, jobject self) {
    (void) env; (void) self;
    return JNI_FALSE;
}

/* kRegionAll (1) holds every region of the table; another subset those added to it. */
static int region_in(JNIEnv *env, int i, jint subset) {
    char k[256];
    jstring code = (*env)->NewStringUTF(env, region_code(i));
    jobject was = subset == 1 ? NULL : kv_get(env, region_key(env, k, sizeof k, subset, code));
    (*env)->DeleteLocalRef(env, code);
    (*env)->DeleteLocalRef(env, was);
    return subset == 1 || was != NULL;
}

static int region_of(JNIEnv *env, jstring code) {
    const char *c = code ? (*env)->GetStringUTFChars(env, code, NULL) : NULL;
    int found = -1;
    for (int i = 0; c && i < region_count(); i++)
        if (strcmp(region_code(i), c) == 0)
            found = i;
    if (c)
        (*env)->ReleaseStringUTFChars(env, code, c);
    return found;
}

/* The x, y fields of it.brinotor.utils.MercatorPoint, or the corners of a MercatorRect. */
static void point_get(JNIEnv *env, jobject p, int *x, int *y) {
    jclass c = (*env)->GetObjectClass(env, p);
    *x = (*env)->GetIntField(env, p, (*env)->GetFieldID(env, c, "x", "I"));
    *y = (*env)->GetIntField(env, p, (*env)->GetFieldID(env, c, "y", "I"));
    (*env)->DeleteLocalRef(env, c);
}

static void rect_get(JNIEnv *env, jobject rect, int *west, int *south, int *east, int *north) {
    jclass c = (*env)->GetObjectClass(env, rect);
    const char *sig = "Lit/brinotor/utils/MercatorPoint;";
    jobject ll = (*env)->GetObjectField(env, rect, (*env)->GetFieldID(env, c, "ll", sig));
    jobject ur = (*env)->GetObjectField(env, rect, (*env)->GetFieldID(env, c, "ur", sig));
    point_get(env, ll, west, south);
    point_get(env, ur, east, north);
    (*env)->DeleteLocalRef(env, ll);
    (*env)->DeleteLocalRef(env, ur);
    (*env)->DeleteLocalRef(env, c);
}

/* The regions of the subset meeting the rectangle (a point is a rectangle of no size). */
static jobject regions_meeting(JNIEnv *env, jint subset, int west, int south, int east, int north) {
    jobject list = new_vector(env);
    for (int i = 0; i < region_count(); i++) {
        int w, s, e, n;
        region_rect(i, &w, &s, &e, &n);
        if (w <= east && west <= e && s <= north && south <= n && region_in(env, i, subset)) {
            jstring code = (*env)->NewStringUTF(env, region_code(i));
            vector_add(env, list, code);
            (*env)->DeleteLocalRef(env, code);
        }
    }
    return list;
}

JNIEXPORT jobject JNICALL REGIONS(getCenterForRegion)(JNIEnv *env, jobject self, jstring code) {
    (void) self;
    int i = region_of(env, code), w = 0, s = 0, e = 0, n = 0;
    if (i >= 0)
        region_rect(i, &w, &s, &e, &n);
    return new_object(env, "it/brinotor/utils/MercatorPoint", "(II)V", (w + e) / 2, (s + n) / 2);
}

JNIEXPORT jobject JNICALL REGIONS(getRegionListForRect)(JNIEnv *env, jobject self, jobject rect, jint subset) {
    (void) self;
    int w, s, e, n;
    rect_get(env, rect, &w, &s, &e, &n);
    return regions_meeting(env, subset, w, s, e, n);
}

JNIEXPORT jobject JNICALL REGIONS(getRegionListForPoint)(JNIEnv *env, jobject self, jobject point, jint subset) {
    (void) self;
    int x, y;
    point_get(env, point, &x, &y);
    return regions_meeting(env, subset, x, y, x, y);
}

JNIEXPORT jboolean JNICALL REGIONS(checkRectWithSet)(JNIEnv *env, jobject self, jobject rect, jint subset) {
    jobject list = REGIONS(getRegionListForRect)(env, self, rect, subset);
    jboolean any = vector_size(env, list) > 0;
    (*env)->DeleteLocalRef(env, list);
    return any;
}

JNIEXPORT jboolean JNICALL REGIONS(doesRegionContainPoint)(JNIEnv *env, jobject self, jstring code, jobject point) {
    (void) self;
    int i = region_of(env, code), x, y, w, s, e, n;
    if (i < 0 || !point)
        return JNI_FALSE;
    point_get(env, point, &x, &y);
    region_rect(i, &w, &s, &e, &n);
    return w <= x && x <= e && s <= y && y <= n;
}

/* ---- NavBasemapsDownloader: reports to the downloader object given to init ---- */

#define BASEMAPS(name) Java_galberio_navnetwork_NavBasemapsDownloader_##name

JNIEXPORT void JNICALL BASEMAPS(init)(JNIEnv *env, jobject self, jobject ref, jobject context) {
    (void) context;
    module_init(env, self, ref);
}

JNIEXPORT void JNICALL BASEMAPS(free)(JNIEnv *env, jobject self) {
    module_free(env, self);
}

JNIEXPORT jint JNICALL BASEMAPS(Configure)(JNIEnv *env, jobject self, jstring bundleName, jstring bundleVersion, jstring token,
        jstring server, jstring destFolder, jint appGroup, jobjectArray regions) {
    (void) self; (void) bundleName; (void) bundleVersion; (void) server; (void) appGroup; (void) regions;
    kv_put(env, "basemaps:token", token);
    kv_put(env, "basemaps:path", destFolder);
    return CODE_OK;
}

JNIEXPORT void JNICALL BASEMAPS(setUserMode)(JNIEnv *env, jobject self, jint mode) {
    (void) self;
    kv_put_int(env, "basemaps:userMode", mode);
}

/* The regions are kept; with no basemap server there is nothing to download, which is reported. */
JNIEXPORT jboolean JNICALL BASEMAPS(downloadBasemapsForRegions)(JNIEnv *env, jobject self, jobjectArray regions) {
    kv_put(env, "basemaps:regions", regions);
    call_ii(env, module_target(env, self), "basemapsModuleDidReceiveStatusUpdateWithReqID", next_request_id(),
            REQ_NOTHING_TO_DOWNLOAD, 0);
    return JNI_TRUE;
}

/* ---- NavRemoteConfigurationManager, NavNetworkLogger, NavFileUploaderManager, NavUGCManager ---- */

JNIEXPORT jint JNICALL Java_galberio_navnetwork_NavRemoteConfigurationManager_init(JNIEnv *env, jobject self, jstring server,
        jstring appName, jstring token, jstring version, jstring language, jstring osVersion) {
    (void) server; (void) appName; (void) token; (void) version; (void) language; (void) osVersion;
    if (!peer_get(env, self))
        module_init(env, self, NULL);
    return CODE_OK;
}

JNIEXPORT void JNICALL Java_galberio_navnetwork_NavRemoteConfigurationManager_free(JNIEnv *env, jobject self) {
    module_free(env, self);
}

/* Logged events are counted until sent; there is no log server to send them to. */
static jboolean log_event(JNIEnv *env) {
    kv_put_int(env, "logger:events", kv_get_int(env, "logger:events", 0) + 1);
    return JNI_TRUE;
}

JNIEXPORT jint JNICALL Java_galberio_navnetwork_NavNetworkLogger_init(JNIEnv *env, jobject self, jstring cachePath, jstring version,
        jstring token, jstring server, jboolean test) {
    (void) version; (void) token; (void) server; (void) test;
    module_init(env, self, NULL);
    kv_put(env, "logger:cache", cachePath);
    return CODE_OK;
}

JNIEXPORT void JNICALL Java_galberio_navnetwork_NavNetworkLogger_free(JNIEnv *env, jobject self) { module_free(env, self); }
JNIEXPORT jboolean JNICALL Java_galberio_navnetwork_NavNetworkLogger_LogOpenedInAppProduct(JNIEnv *env, jobject self, jstring id) {
    (void) self; (void) id; return log_event(env); }
JNIEXPORT jboolean JNICALL Java_galberio_navnetwork_NavNetworkLogger_LogOpenedTideEvent(JNIEnv *env, jobject self, jstring name, jobject pos) {
    (void) self; (void) name; (void) pos; return log_event(env); }
JNIEXPORT jboolean JNICALL Java_galberio_navnetwork_NavNetworkLogger_LogOpenedCurrentEvent(JNIEnv *env, jobject self, jstring name, jobject pos) {
    (void) self; (void) name; (void) pos; return log_event(env); }
JNIEXPORT jboolean JNICALL Java_galberio_navnetwork_NavNetworkLogger_SendLogs(JNIEnv *env, jobject self) {
    (void) env; (void) self; return JNI_FALSE; }

JNIEXPORT void JNICALL Java_galberio_navnetwork_NavFileUploaderManager_free(JNIEnv *env, jobject self) {
    peer_free(env, self);
}

/* No upload server: the request fails at once (status 3) with a connection problem. */
JNIEXPORT void JNICALL Java_galberio_navnetwork_NavFileUploaderManager_RequestFileToUpload(JNIEnv *env, jobject self,
        jstring server, jstring url, jstring path) {
    (void) server; (void) url; (void) path;
    jclass c = (*env)->GetObjectClass(env, self);
    (*env)->CallVoidMethod(env, self, (*env)->GetMethodID(env, c, "FileUploadDidFinish", "(III)V"), next_request_id(), 3,
                           CODE_CONNECTION_PROBLEM);
    (*env)->DeleteLocalRef(env, c);
}

#define UGC(name) Java_galberio_navnetwork_NavUGCManager_##name

static jobject ugc_error(JNIEnv *env, const char *name) {
    jclass c = (*env)->FindClass(env, "galberio/navnetwork/NavUGCManager$UgcErrorCode");
    jobject e = (*env)->GetStaticObjectField(env, c, (*env)->GetStaticFieldID(env, c, name, "Lgalberio/navnetwork/NavUGCManager$UgcErrorCode;"));
    (*env)->DeleteLocalRef(env, c);
    return e;
}

/* The enums are looked up by name when needed. */
JNIEXPORT void JNICALL UGC(initNativeEnums)(JNIEnv *env, jclass cls) { (void) env; (void) cls; }
JNIEXPORT void JNICALL UGC(init)(JNIEnv *env, jobject self) { module_init(env, self, NULL); }
JNIEXPORT void JNICALL UGC(free)(JNIEnv *env, jobject self) { module_free(env, self); }

JNIEXPORT jobject JNICALL UGC(initUGCManager)(JNIEnv *env, jobject self, jstring map, jstring folder, jstring server) {
    (void) self; (void) server;
    struct stat st;
    char *dir = dup_string(env, folder);
    int ok = dir && stat(dir, &st) == 0 && S_ISDIR(st.st_mode);
    free(dir);
    if (!ok)
        return ugc_error(env, "UGC_FOLDERS_PATH_ERROR");
    kv_put(env, "ugc:map", map);
    kv_put(env, "ugc:folder", folder);
    return ugc_error(env, "UGC_NO_ERROR");
}

/* There is no UGC server: every server operation fails. */
JNIEXPORT jboolean JNICALL UGC(uploadUGCData)(JNIEnv *env, jobject self) { (void) env; (void) self; return JNI_FALSE; }
JNIEXPORT jboolean JNICALL UGC(addObject)(JNIEnv *env, jobject self, jobject pos, jint cat, jint sub, jobject attrs, jobject slaves, jobject affected) {
    (void) env; (void) self; (void) pos; (void) cat; (void) sub; (void) attrs; (void) slaves; (void) affected; return JNI_FALSE; }
JNIEXPORT jboolean JNICALL UGC(deleteObject)(JNIEnv *env, jobject self, jstring url) { (void) env; (void) self; (void) url; return JNI_FALSE; }
JNIEXPORT jboolean JNICALL UGC(undeleteObject)(JNIEnv *env, jobject self, jstring url) { (void) env; (void) self; (void) url; return JNI_FALSE; }
JNIEXPORT jobject JNICALL UGC(getUGCLastModificationDate)(JNIEnv *env, jobject self, jstring url) { (void) env; (void) self; (void) url; return NULL; }
JNIEXPORT jboolean JNICALL UGC(MoveObject)(JNIEnv *env, jobject self, jstring url, jint x, jint y) { (void) env; (void) self; (void) url; (void) x; (void) y; return JNI_FALSE; }
JNIEXPORT jboolean JNICALL UGC(editObject)(JNIEnv *env, jobject self, jstring url, jobject attrs, jobject slaves, jobject affected) {
    (void) env; (void) self; (void) url; (void) attrs; (void) slaves; (void) affected; return JNI_FALSE; }
JNIEXPORT jboolean JNICALL UGC(downLoadUGCTiles)(JNIEnv *env, jobject self, jobject topLeft, jobject bottomRight) {
    (void) env; (void) self; (void) topLeft; (void) bottomRight; return JNI_FALSE; }
JNIEXPORT jboolean JNICALL UGC(ugcReportAbuse)(JNIEnv *env, jobject self, jstring url) { (void) env; (void) self; (void) url; return JNI_FALSE; }
/* Nothing runs, so cancelling and shutting down always succeed. */
JNIEXPORT jboolean JNICALL UGC(cancelAllOperations)(JNIEnv *env, jobject self) { (void) env; (void) self; return JNI_TRUE; }
JNIEXPORT jboolean JNICALL UGC(cancelUGCDownload)(JNIEnv *env, jobject self) { (void) env; (void) self; return JNI_TRUE; }
JNIEXPORT jboolean JNICALL UGC(shutDownUGCManager)(JNIEnv *env, jobject self) { (void) env; (void) self; return JNI_TRUE; }
