/* Stand-in for the native chart engine libnavnative.so: recorded tracks (galberio.navtrack.Track).
 * The points are kept in memory and stored as text in the track file, one point per line
 * ("x y z time depth speed bearing gpsError flags elapsedSeconds"), with the segments in the file
 * "seg" + name beside it ("firstPoint elapsedMs" per line). A segment ends where the tracking was
 * paused: the time between two points differs by more than a second from their elapsed seconds. */
#include "engine.h"

#include <stdio.h>
#include <stdlib.h>
#include <string.h>

typedef struct {
    jint x, y, z, depth, gps_error;
    jlong time, elapsed;
    jdouble speed, bearing;
    jshort flags;
} tpoint;

typedef struct {
    char *filename;
    int n, cap;
    tpoint *pts;
} track;

static int starts_segment(const track *t, int i) {
    if (i == 0)
        return 1;
    jlong wall = (t->pts[i].time - t->pts[i - 1].time) / 1000, run = t->pts[i].elapsed - t->pts[i - 1].elapsed;
    return llabs(wall - run) > 1;
}

static int segment_end(const track *t, int start) {
    int end = start + 1;
    while (end < t->n && !starts_segment(t, end))
        end++;
    return end;
}

static void add_point(track *t, const tpoint *p) {
    if (t->n == t->cap) {
        t->cap = t->cap ? 2 * t->cap : 64;
        t->pts = realloc(t->pts, t->cap * sizeof(tpoint));
    }
    t->pts[t->n++] = *p;
}

static int load(track *t) {
    FILE *f = fopen(t->filename, "r");
    if (!f)
        return 0;
    tpoint p;
    int flags;
    t->n = 0;
    while (fscanf(f, "%d %d %d %lld %d %lf %lf %d %d %lld", &p.x, &p.y, &p.z, (long long *) &p.time, &p.depth,
                  &p.speed, &p.bearing, &p.gps_error, &flags, (long long *) &p.elapsed) == 10) {
        p.flags = (jshort) flags;
        add_point(t, &p);
    }
    fclose(f);
    return 1;
}

static char *seg_filename(const char *filename) {
    const char *slash = strrchr(filename, '/');
    size_t dir = slash ? (size_t) (slash - filename + 1) : 0;
    char *s = malloc(strlen(filename) + 4);
    memcpy(s, filename, dir);
    strcpy(s + dir, "seg");
    strcat(s, filename + dir);
    return s;
}

static int save(const track *t) {
    FILE *f = fopen(t->filename, "w");
    if (!f)
        return 0;
    for (int i = 0; i < t->n; i++) {
        const tpoint *p = &t->pts[i];
        fprintf(f, "%d %d %d %lld %d %.17g %.17g %d %d %lld\n", p->x, p->y, p->z, (long long) p->time, p->depth,
                p->speed, p->bearing, p->gps_error, p->flags, (long long) p->elapsed);
    }
    int ok = fclose(f) == 0;
    char *name = seg_filename(t->filename);
    FILE *s = fopen(name, "w");
    free(name);
    if (!s)
        return 0;
    for (int i = 0; i < t->n; i = segment_end(t, i))
        fprintf(s, "%d %lld\n", i, (long long) (t->pts[segment_end(t, i) - 1].time - t->pts[i].time));
    return (fclose(s) == 0) && ok;
}

/* ---- Java TrackPoint fields ---- */

static const struct { const char *cls, *name, *sig; size_t off; } fields[] = {
    {"galberio/navtrack/Point3D", "x", "I", offsetof(tpoint, x)},
    {"galberio/navtrack/Point3D", "y", "I", offsetof(tpoint, y)},
    {"galberio/navtrack/Point3D", "z", "I", offsetof(tpoint, z)},
    {"galberio/navtrack/TrackPoint", "time", "J", offsetof(tpoint, time)},
    {"galberio/navtrack/TrackPoint", "speed", "D", offsetof(tpoint, speed)},
    {"galberio/navtrack/TrackPoint", "bearing", "D", offsetof(tpoint, bearing)},
    {"galberio/navtrack/TrackPoint", "gpsError", "I", offsetof(tpoint, gps_error)},
    {"galberio/navtrack/TrackPoint", "depth", "I", offsetof(tpoint, depth)},
    {"galberio/navtrack/TrackPoint", "ValidationFlags", "S", offsetof(tpoint, flags)},
    {"galberio/navtrack/TrackPoint", "elapsedSeconds", "J", offsetof(tpoint, elapsed)},
};

static jfieldID field_id(JNIEnv *env, int i) {
    jclass c = (*env)->FindClass(env, fields[i].cls);
    jfieldID id = (*env)->GetFieldID(env, c, fields[i].name, fields[i].sig);
    (*env)->DeleteLocalRef(env, c);
    return id;
}

/* Reads the first count fields: 3 for a Point3D, all of them for a TrackPoint. */
static void read_point(JNIEnv *env, jobject o, tpoint *p, int count) {
    for (int i = 0; i < count; i++) {
        char *at = (char *) p + fields[i].off;
        switch (fields[i].sig[0]) {
            case 'I': *(jint *) at = (*env)->GetIntField(env, o, field_id(env, i)); break;
            case 'J': *(jlong *) at = (*env)->GetLongField(env, o, field_id(env, i)); break;
            case 'D': *(jdouble *) at = (*env)->GetDoubleField(env, o, field_id(env, i)); break;
            case 'S': *(jshort *) at = (*env)->GetShortField(env, o, field_id(env, i)); break;
        }
    }
}

static void write_point(JNIEnv *env, jobject o, const tpoint *p) {
    for (int i = 0; i < (int) (sizeof fields / sizeof fields[0]); i++) {
        const char *at = (const char *) p + fields[i].off;
        switch (fields[i].sig[0]) {
            case 'I': (*env)->SetIntField(env, o, field_id(env, i), *(const jint *) at); break;
            case 'J': (*env)->SetLongField(env, o, field_id(env, i), *(const jlong *) at); break;
            case 'D': (*env)->SetDoubleField(env, o, field_id(env, i), *(const jdouble *) at); break;
            case 'S': (*env)->SetShortField(env, o, field_id(env, i), *(const jshort *) at); break;
        }
    }
}

static jobject new_track_point(JNIEnv *env, const tpoint *p) {
    return new_object(env, "galberio/navtrack/TrackPoint", "(IIIJIDDISJ)V", p->x, p->y, p->z, p->time, p->depth,
                      p->speed, p->bearing, p->gps_error, (jint) p->flags, p->elapsed);
}

/* ---- natives ---- */

JNIEXPORT jboolean JNICALL Java_galberio_navtrack_Track_create(JNIEnv *env, jobject self, jstring filename, jint maxLines, jboolean fromFile) {
    (void) maxLines;
    track *t = peer_new(env, self, sizeof(track));
    t->filename = dup_string(env, filename);
    if (!t->filename || (fromFile && !load(t))) {
        free(t->filename);
        peer_free(env, self);
        return JNI_FALSE;
    }
    return JNI_TRUE;
}

JNIEXPORT void JNICALL Java_galberio_navtrack_Track_free(JNIEnv *env, jobject self) {
    track *t = peer_get(env, self);
    if (t) {
        free(t->filename);
        free(t->pts);
    }
    peer_free(env, self);
}

JNIEXPORT void JNICALL Java_galberio_navtrack_Track_loadTrackDataNative(JNIEnv *env, jobject self, jobject out) {
    track *t = peer_get(env, self), *o = peer_get(env, out);
    if (t && o && t != o) {
        o->n = 0;
        for (int i = 0; i < t->n; i++)
            add_point(o, &t->pts[i]);
    }
}

JNIEXPORT jboolean JNICALL Java_galberio_navtrack_Track_insertPoint(JNIEnv *env, jobject self, jobject point, jboolean store) {
    track *t = peer_get(env, self);
    if (!t || !point)
        return JNI_FALSE;
    tpoint p;
    read_point(env, point, &p, sizeof fields / sizeof fields[0]);
    add_point(t, &p);
    return store ? (jboolean) save(t) : JNI_TRUE;
}

JNIEXPORT jboolean JNICALL Java_galberio_navtrack_Track_saveTrack(JNIEnv *env, jobject self) {
    track *t = peer_get(env, self);
    return t ? (jboolean) save(t) : JNI_FALSE;
}

JNIEXPORT jboolean JNICALL Java_galberio_navtrack_Track_saveTrackAs(JNIEnv *env, jobject self, jstring name) {
    track *t = peer_get(env, self);
    if (!t || !name)
        return JNI_FALSE;
    free(t->filename);
    t->filename = dup_string(env, name);
    return (jboolean) save(t);
}

JNIEXPORT void JNICALL Java_galberio_navtrack_Track_refreshData(JNIEnv *env, jobject self) {
    track *t = peer_get(env, self);
    if (t)
        load(t);
}

JNIEXPORT jint JNICALL Java_galberio_navtrack_Track_getSegmentCount(JNIEnv *env, jobject self) {
    track *t = peer_get(env, self);
    int count = 0;
    for (int i = 0; t && i < t->n; i = segment_end(t, i))
        count++;
    return count;
}

JNIEXPORT jint JNICALL Java_galberio_navtrack_Track_getValidPointCount(JNIEnv *env, jobject self) {
    track *t = peer_get(env, self);
    return t ? t->n : 0;
}

JNIEXPORT jint JNICALL Java_galberio_navtrack_Track_getPointCount(JNIEnv *env, jobject self) {
    track *t = peer_get(env, self);
    return t ? t->n : 0;
}

/* Milliseconds recorded: the time spanned by each segment, pauses excluded. */
JNIEXPORT jlong JNICALL Java_galberio_navtrack_Track_getElapsedTime(JNIEnv *env, jobject self) {
    track *t = peer_get(env, self);
    jlong ms = 0;
    for (int i = 0; t && i < t->n; i = segment_end(t, i))
        ms += t->pts[segment_end(t, i) - 1].time - t->pts[i].time;
    return ms;
}

JNIEXPORT jstring JNICALL Java_galberio_navtrack_Track_getFilename(JNIEnv *env, jobject self) {
    track *t = peer_get(env, self);
    return t ? (*env)->NewStringUTF(env, t->filename) : NULL;
}

JNIEXPORT void JNICALL Java_galberio_navtrack_Track_clear(JNIEnv *env, jobject self) {
    track *t = peer_get(env, self);
    if (t)
        t->n = 0;
}

JNIEXPORT void JNICALL Java_galberio_navtrack_Track_retrieveTrack(JNIEnv *env, jobject self, jobject segments) {
    track *t = peer_get(env, self);
    if (!t || !segments)
        return;
    jclass sc = (*env)->FindClass(env, "galberio/navtrack/TrackSegment");
    jfieldID points = (*env)->GetFieldID(env, sc, "points", "Ljava/util/Vector;");
    jfieldID elapsed = (*env)->GetFieldID(env, sc, "elapsedTime", "J");
    jclass pc = (*env)->FindClass(env, "galberio/navtrack/TrackPoint");
    jfieldID afterPause = (*env)->GetFieldID(env, pc, "afterPause", "Z");
    for (int i = 0; i < t->n; i = segment_end(t, i)) {
        int end = segment_end(t, i);
        jobject seg = new_object(env, "galberio/navtrack/TrackSegment", "()V");
        jobject v = (*env)->GetObjectField(env, seg, points);
        for (int j = i; j < end; j++) {
            jobject p = new_track_point(env, &t->pts[j]);
            (*env)->SetBooleanField(env, p, afterPause, j == i && i > 0);
            vector_add(env, v, p);
            (*env)->DeleteLocalRef(env, p);
        }
        (*env)->SetLongField(env, seg, elapsed, t->pts[end - 1].time - t->pts[i].time);
        vector_add(env, segments, seg);
        (*env)->DeleteLocalRef(env, v);
        (*env)->DeleteLocalRef(env, seg);
    }
    (*env)->DeleteLocalRef(env, sc);
    (*env)->DeleteLocalRef(env, pc);
}

/* Per segment, the runs of consecutive points drawn inside the rectangle: each point inside it
 * together with its neighbours, so that lines leaving the rectangle are drawn too. */
JNIEXPORT void JNICALL Java_galberio_navtrack_Track_getPointsInsideRect(JNIEnv *env, jobject self, jobject corner1, jobject corner2,
        jlong maxDuration, jobject out) {
    (void) maxDuration;
    track *t = peer_get(env, self);
    if (!t || !corner1 || !corner2 || !out)
        return;
    tpoint a, b;
    read_point(env, corner1, &a, 3);
    read_point(env, corner2, &b, 3);
    jint minx = a.x < b.x ? a.x : b.x, maxx = a.x < b.x ? b.x : a.x, miny = a.y < b.y ? a.y : b.y, maxy = a.y < b.y ? b.y : a.y;
#define INSIDE(k) (t->pts[k].x >= minx && t->pts[k].x <= maxx && t->pts[k].y >= miny && t->pts[k].y <= maxy)
    for (int i = 0; i < t->n; i = segment_end(t, i)) {
        int end = segment_end(t, i);
        jobject seg = new_vector(env), line = NULL;
        for (int j = i; j < end; j++) {
            if (INSIDE(j) || (j > i && INSIDE(j - 1)) || (j + 1 < end && INSIDE(j + 1))) {
                if (!line)
                    line = new_vector(env);
                jobject p = new_object(env, "galberio/navtrack/Point3D", "(III)V", t->pts[j].x, t->pts[j].y, t->pts[j].z);
                vector_add(env, line, p);
                (*env)->DeleteLocalRef(env, p);
            } else if (line) {
                vector_add(env, seg, line);
                (*env)->DeleteLocalRef(env, line);
                line = NULL;
            }
        }
        if (line) {
            vector_add(env, seg, line);
            (*env)->DeleteLocalRef(env, line);
        }
        vector_add(env, out, seg);
        (*env)->DeleteLocalRef(env, seg);
    }
#undef INSIDE
}

JNIEXPORT void JNICALL Java_galberio_navtrack_Track_getFirstAndLast(JNIEnv *env, jobject self, jobject first, jobject last) {
    track *t = peer_get(env, self);
    if (!t || t->n == 0)
        return;
    if (first)
        write_point(env, first, &t->pts[0]);
    if (last)
        write_point(env, last, &t->pts[t->n - 1]);
}
