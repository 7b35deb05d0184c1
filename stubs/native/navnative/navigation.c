/* Stand-in for the native chart engine libnavnative.so: route navigation and trip figures
 * (galberio.navigationfeatures.NavigationData, NavTripInfo) and the ski router
 * (galberio.navinterface.NavRouter), which has no trail data to route on. */
#include "engine.h"

#include <math.h>
#include <stdlib.h>
#include <time.h>

#define METRES_PER_NM 1852.27

/* ---- NavigationData ---- */

typedef struct {
    int n, target, active_leg, proximity_secs, status;
    float *x, *y;
    float vmg, xtd, dist, dist_last, course, steer, time, time_last;
} navdata;

enum { WP_ACTIVE, WP_PROXIMITY, WP_OVERSHOT, END_OF_ROUTE };

JNIEXPORT void JNICALL Java_galberio_navigationfeatures_NavigationData_initNavigationData(JNIEnv *env, jobject self, jint secs) {
    navdata *d = peer_new(env, self, sizeof(navdata));
    d->proximity_secs = secs;
}

JNIEXPORT void JNICALL Java_galberio_navigationfeatures_NavigationData_free(JNIEnv *env, jobject self) {
    navdata *d = peer_get(env, self);
    if (d) {
        free(d->x);
        free(d->y);
    }
    peer_free(env, self);
}

JNIEXPORT void JNICALL Java_galberio_navigationfeatures_NavigationData_setRoutePoints(JNIEnv *env, jobject self, jobject points) {
    navdata *d = peer_get(env, self);
    if (!d)
        return;
    d->n = vector_size(env, points);
    d->x = realloc(d->x, (d->n + 1) * sizeof(float));
    d->y = realloc(d->y, (d->n + 1) * sizeof(float));
    for (int i = 0; i < d->n; i++) {
        jobject p = vector_get(env, points, i);
        geo_point_get(env, p, &d->x[i], &d->y[i]);
        (*env)->DeleteLocalRef(env, p);
    }
    d->target = 0;
}

JNIEXPORT void JNICALL Java_galberio_navigationfeatures_NavigationData_setTargetWPIndex(JNIEnv *env, jobject self, jint index, jboolean active) {
    navdata *d = peer_get(env, self);
    if (d && index >= 0 && index < d->n) {
        d->target = index;
        d->active_leg = active;
        d->status = WP_ACTIVE;
    }
}

JNIEXPORT jint JNICALL Java_galberio_navigationfeatures_NavigationData_getTargetWPIndex(JNIEnv *env, jobject self) {
    navdata *d = peer_get(env, self);
    return d ? d->target : 0;
}

/* The nearest waypoint among those before the target (mode 0), from the target on (1) or all (2). */
JNIEXPORT jboolean JNICALL Java_galberio_navigationfeatures_NavigationData_setNearestTargetWP(JNIEnv *env, jobject self,
        jobject ship, jfloat maxDistance, jfloat maxTime, jint mode) {
    (void) maxDistance; (void) maxTime;
    navdata *d = peer_get(env, self);
    float sx, sy;
    if (!d || d->n == 0 || !geo_point_get(env, ship, &sx, &sy))
        return JNI_FALSE;
    int from = mode == 1 ? d->target : 0, to = mode == 0 ? d->target : d->n - 1, best = -1;
    double bestDist = 0;
    for (int i = from; i <= to; i++) {
        double dist = mm_distance_nm(sx, sy, d->x[i], d->y[i]);
        if (best < 0 || dist < bestDist) {
            best = i;
            bestDist = dist;
        }
    }
    if (best < 0)
        return JNI_FALSE;
    d->target = best;
    d->active_leg = best > 0;
    d->status = WP_ACTIVE;
    return JNI_TRUE;
}

static double angle_diff(double a, double b) {
    double d = fmod(a - b, 360.0);
    if (d > 180.0) d -= 360.0;
    if (d < -180.0) d += 360.0;
    return d;
}

/* Figures of the ship (sog in m/s, cog in degrees) against the target waypoint; a waypoint
 * reached (within the proximity time) or passed moves the target on to the next one. */
JNIEXPORT jboolean JNICALL Java_galberio_navigationfeatures_NavigationData_updateRouteNavigationData(JNIEnv *env, jobject self,
        jobject ship, jfloat sog, jfloat cog) {
    navdata *d = peer_get(env, self);
    float sx, sy;
    if (!d || d->n == 0 || !geo_point_get(env, ship, &sx, &sy))
        return JNI_FALSE;
    int t = d->target;
    d->dist = (float) mm_distance_nm(sx, sy, d->x[t], d->y[t]);
    d->course = (float) mm_bearing_deg(sx, sy, d->x[t], d->y[t]);
    d->steer = (float) angle_diff(d->course, cog);
    d->vmg = sog * (float) cos(d->steer * M_PI / 180.0);
    d->xtd = 0;
    int overshot = 0;
    if (t > 0 && d->active_leg) {
        double leg = mm_bearing_deg(d->x[t - 1], d->y[t - 1], d->x[t], d->y[t]);
        double from = mm_distance_nm(d->x[t - 1], d->y[t - 1], sx, sy) / 60.0 * M_PI / 180.0;
        double side = angle_diff(mm_bearing_deg(d->x[t - 1], d->y[t - 1], sx, sy), leg) * M_PI / 180.0;
        d->xtd = (float) (asin(sin(from) * sin(side)) * 180.0 / M_PI * 60.0);
        overshot = fabs(angle_diff(mm_bearing_deg(d->x[t], d->y[t], sx, sy), leg)) < 90.0;
    }
    d->dist_last = d->dist;
    for (int i = t; i < d->n - 1; i++)
        d->dist_last += (float) mm_distance_nm(d->x[i], d->y[i], d->x[i + 1], d->y[i + 1]);
    d->time = sog > 0 ? (float) (d->dist * METRES_PER_NM / sog) : 0;
    d->time_last = sog > 0 ? (float) (d->dist_last * METRES_PER_NM / sog) : 0;
    int reached = sog > 0 && d->time <= d->proximity_secs;
    if (t == d->n - 1 && (reached || overshot))
        d->status = END_OF_ROUTE;
    else if (overshot || reached) {
        d->status = overshot ? WP_OVERSHOT : WP_PROXIMITY;
        d->target = t + 1;
        d->active_leg = 1;
    } else
        d->status = WP_ACTIVE;
    return JNI_TRUE;
}

#define NAVDATA_GETTER(type, name, expr) \
    JNIEXPORT type JNICALL Java_galberio_navigationfeatures_NavigationData_##name(JNIEnv *env, jobject self) { \
        navdata *d = peer_get(env, self); return d ? (expr) : 0; }

NAVDATA_GETTER(jfloat, getVMG, d->vmg)
NAVDATA_GETTER(jfloat, getXTDVlaue, d->xtd)
NAVDATA_GETTER(jfloat, getShip2ActiveWpDistance, d->dist)
NAVDATA_GETTER(jfloat, getShip2LastWpDistance, d->dist_last)
NAVDATA_GETTER(jfloat, getShip2ActiveWpCourse, d->course)
NAVDATA_GETTER(jfloat, getHeadToSteerAngle, d->steer)
NAVDATA_GETTER(jint, getTargetStatus, d->status)
NAVDATA_GETTER(jboolean, getActiveLegStatus, (jboolean) d->active_leg)
NAVDATA_GETTER(jfloat, getShip2ActiveWpTimeInsecs, d->time)
NAVDATA_GETTER(jfloat, getShip2LastWpTimeInsecs, d->time_last)

/* ---- NavTripInfo: speeds (m/s) below the minimum are not counted ---- */

typedef struct {
    float min_speed, total, partial, max, average;
    jlong records, elapsed_ms, last_ms;
} trip;

static jlong now_ms(void) {
    struct timespec ts;
    clock_gettime(CLOCK_MONOTONIC, &ts);
    return (jlong) ts.tv_sec * 1000 + ts.tv_nsec / 1000000;
}

JNIEXPORT void JNICALL Java_galberio_navigationfeatures_NavTripInfo_initNavTripInfo(JNIEnv *env, jobject self, jfloat minSpeed) {
    trip *t = peer_new(env, self, sizeof(trip));
    t->min_speed = minSpeed;
}

JNIEXPORT void JNICALL Java_galberio_navigationfeatures_NavTripInfo_free(JNIEnv *env, jobject self) {
    peer_free(env, self);
}

JNIEXPORT jint JNICALL Java_galberio_navigationfeatures_NavTripInfo_updateTrip(JNIEnv *env, jobject self, jfloat speed) {
    trip *t = peer_get(env, self);
    if (!t)
        return -1;
    jlong now = now_ms();
    if (t->last_ms > 0) {
        float nm = (float) (speed * (now - t->last_ms) / 1000.0 / METRES_PER_NM);
        t->elapsed_ms += now - t->last_ms;
        t->total += nm;
        t->partial += nm;
    }
    t->last_ms = now;
    if (speed < t->min_speed)
        return (jint) t->records;
    t->average = (t->average * t->records + speed) / (t->records + 1);
    t->records++;
    if (speed > t->max)
        t->max = speed;
    return (jint) t->records;
}

JNIEXPORT void JNICALL Java_galberio_navigationfeatures_NavTripInfo_resetTrip(JNIEnv *env, jobject self) {
    trip *t = peer_get(env, self);
    if (t) {
        t->partial = 0;
        t->last_ms = 0;
    }
}

JNIEXPORT void JNICALL Java_galberio_navigationfeatures_NavTripInfo_initTripdata(JNIEnv *env, jobject self, jfloat total,
        jfloat partial, jfloat max, jfloat average, jlong records, jlong elapsed) {
    trip *t = peer_get(env, self);
    if (t) {
        t->total = total;
        t->partial = partial;
        t->max = max;
        t->average = average;
        t->records = records;
        t->elapsed_ms = elapsed;
    }
}

#define TRIP_GETTER(type, name, field) \
    JNIEXPORT type JNICALL Java_galberio_navigationfeatures_NavTripInfo_##name(JNIEnv *env, jobject self) { \
        trip *t = peer_get(env, self); return t ? t->field : 0; }

TRIP_GETTER(jfloat, getTotalDistance, total)
TRIP_GETTER(jlong, getTotalElapsedTime, elapsed_ms)
TRIP_GETTER(jfloat, getPartialTripDistance, partial)
TRIP_GETTER(jfloat, getMaxSpeed, max)
TRIP_GETTER(jfloat, getAverageSpeed, average)
TRIP_GETTER(jlong, getNoOfRecords, records)

/* ---- NavRouter: keeps its data path, difficulty and end points; without trail data it computes
 * no route ---- */

typedef struct { char *path; int difficulty, has_origin, has_destination; float origin[2], destination[2]; } router;

JNIEXPORT void JNICALL Java_galberio_navinterface_NavRouter_init(JNIEnv *env, jobject self, jstring path) {
    (void) path;
    peer_new(env, self, sizeof(router));
}

JNIEXPORT void JNICALL Java_galberio_navinterface_NavRouter_free(JNIEnv *env, jobject self) {
    router *r = peer_get(env, self);
    if (r)
        free(r->path);
    peer_free(env, self);
}

JNIEXPORT void JNICALL Java_galberio_navinterface_NavRouter_loadData(JNIEnv *env, jobject self, jstring path) {
    router *r = peer_get(env, self);
    if (r) {
        free(r->path);
        r->path = dup_string(env, path);
    }
}

JNIEXPORT jboolean JNICALL Java_galberio_navinterface_NavRouter_unloadData(JNIEnv *env, jobject self) {
    router *r = peer_get(env, self);
    if (!r || !r->path)
        return JNI_FALSE;
    free(r->path);
    r->path = NULL;
    return JNI_TRUE;
}

JNIEXPORT jboolean JNICALL Java_galberio_navinterface_NavRouter_SetDifficultyLevel(JNIEnv *env, jobject self, jint level) {
    router *r = peer_get(env, self);
    if (!r || level < 0 || level > 2)
        return JNI_FALSE;
    r->difficulty = level;
    return JNI_TRUE;
}

JNIEXPORT jobject JNICALL Java_galberio_navinterface_NavRouter_getExtents(JNIEnv *env, jobject self) {
    (void) env; (void) self;
    return NULL;
}

JNIEXPORT jboolean JNICALL Java_galberio_navinterface_NavRouter_getNearestPoints(JNIEnv *env, jobject self, jobject points) {
    (void) env; (void) self; (void) points;
    return JNI_FALSE;
}

JNIEXPORT jboolean JNICALL Java_galberio_navinterface_NavRouter_setOrigin(JNIEnv *env, jobject self, jobject point) {
    router *r = peer_get(env, self);
    return r && (r->has_origin = geo_point_get(env, point, &r->origin[0], &r->origin[1]));
}

JNIEXPORT jboolean JNICALL Java_galberio_navinterface_NavRouter_setDestination(JNIEnv *env, jobject self, jobject point) {
    router *r = peer_get(env, self);
    return r && (r->has_destination = geo_point_get(env, point, &r->destination[0], &r->destination[1]));
}

JNIEXPORT jboolean JNICALL Java_galberio_navinterface_NavRouter_isReady(JNIEnv *env, jobject self) {
    router *r = peer_get(env, self);
    return r && r->path && r->has_origin && r->has_destination;
}

JNIEXPORT jboolean JNICALL Java_galberio_navinterface_NavRouter_clearRoute(JNIEnv *env, jobject self) {
    router *r = peer_get(env, self);
    if (!r)
        return JNI_FALSE;
    r->has_origin = r->has_destination = 0;
    return JNI_TRUE;
}

JNIEXPORT jboolean JNICALL Java_galberio_navinterface_NavRouter_calculateRoute(JNIEnv *env, jobject self, jobject route) {
    (void) self;
    vector_clear(env, route);
    return JNI_FALSE;
}
