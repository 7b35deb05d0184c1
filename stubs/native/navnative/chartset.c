/* Stand-in for the chart data of the native chart engine libnavnative.so: a small data set of its
 * own in place of the charts. Named chart objects in the area the map opens on (the western
 * Mediterranean; a data buoy near its middle, and south-east Sardinia): marinas, a tide and
 * a current station with their harmonic constants, a panoramic photo (named as the server holds
 * it) and a buoy, each with its category, position and the details its screen reads; and the
 * regions of the products (stubs/server/data/products.json) and the US government charts' region
 * (USHMP_001) with their rectangles. The searches,
 * quick info, station predictions and region filter of the other files answer from it. */
#include "chartset.h"

#include <math.h>
#include <stdio.h>
#include <stdlib.h>
#include <string.h>
#include <unistd.h>

/* Constituent speeds, degrees per hour. */
#define M2 28.9841042
#define S2 30.0
#define N2 28.4397295
#define K1 15.0410686
#define O1 13.9430356

static const constituent CAGLIARI_TIDE[] = {
    {M2, 0.10, 228}, {S2, 0.04, 252}, {N2, 0.02, 220}, {K1, 0.04, 195}, {O1, 0.02, 95}, {0, 0, 0}};
static const constituent CAVOLI_CURRENT[] = {
    {M2, 0.90, 240}, {S2, 0.30, 262}, {K1, 0.15, 205}, {O1, 0.08, 100}, {0, 0, 0}};

#define CAT_BUOY  0x10
#define CAT_PANPHOTO 0x10F

static const struct { int id; const char *names; } CATEGORIES[] = {
    {CAT_MARINA, "Marina"}, {CAT_TIDE, "Tide|Marea|Mar\xc3\xa9" "e"}, {CAT_CURRENT, "Current|Corrente"},
    {CAT_BUOY, "Buoy"}, {CAT_PANPHOTO, "Panoramic photo"}};

static const chart_object OBJECTS[] = {
    {"Marina del Sole", "chart/marina/1", CAT_MARINA, 39.2110, 9.1030,
     "DI|Marina in the port of Cagliari, 400 berths, open all year.|MAXL|60 m|FUEL|Diesel;Petrol|I|VHF channel 74|END", 0, NULL},
    {"Marina di Capitana", "chart/marina/2", CAT_MARINA, 39.2072, 9.3030,
     "DI|Marina on the coast east of Cagliari, 450 berths.|MAXL|24 m|FUEL|Diesel|END", 0, NULL},
    {"Marina di Villasimius", "chart/marina/3", CAT_MARINA, 39.1250, 9.5140,
     "DI|Marina by Capo Carbonara, 800 berths.|MAXL|40 m|FUEL|Diesel;Petrol|END", 0, NULL},
    {"Porto di Cagliari", "chart/tide/1", CAT_TIDE, 39.2060, 9.1100,
     "DI|Tide station: heights worked out from its harmonic constants.|END", 0.30, CAGLIARI_TIDE},
    {"Passo dei Cavoli", "chart/current/1", CAT_CURRENT, 39.0930, 9.5330,
     "DI|Current station: tidal stream setting 060\xc2\xb0 on the flood.|END", 60, CAVOLI_CURRENT},
    {"Capo Carbonara panorama", "chart/panphoto/1", CAT_PANPHOTO, 39.1000, 9.5160, "PANPHOTO|pp0001", 0, NULL},
    {"ODAS buoy Tirreno", "chart/buoy/1", CAT_BUOY, 39.3100, 11.2296,
     "DI|Yellow special purpose buoy of an ocean data station.|I|Light Fl(5)Y 20s|END", 0, NULL},
};
#define OBJECT_COUNT ((int) (sizeof OBJECTS / sizeof OBJECTS[0]))

/* west, south, east, north in degrees */
static const struct { const char *code; double w, s, e, n; } REGIONS[] = {
    {"EUMED_001", -6.0, 30.0, 36.5, 46.0},
    {"EUNOR_001", -4.0, 50.5, 13.0, 62.0},
    {"EUBAL_001", 9.0, 53.0, 31.0, 66.0},
    {"EUATL_001", -18.0, 35.0, -1.0, 60.0},
    {"USHMP_001", -125.0, 24.0, -66.0, 49.0},
};

const char *chart_category_name(int category_id) {
    static char name[32];
    for (size_t i = 0; i < sizeof CATEGORIES / sizeof CATEGORIES[0]; i++)
        if (CATEGORIES[i].id == category_id) {
            snprintf(name, sizeof name, "%.*s", (int) strcspn(CATEGORIES[i].names, "|"), CATEGORIES[i].names);
            return name;
        }
    return "";
}

static int category_matches(int category_id, const char *category) {
    if (!category || !*category)
        return 1;
    for (size_t i = 0; i < sizeof CATEGORIES / sizeof CATEGORIES[0]; i++)
        if (CATEGORIES[i].id == category_id)
            for (const char *n = CATEGORIES[i].names; *n; n += strcspn(n, "|"), n += *n == '|') {
                size_t len = strcspn(n, "|");
                if (len == strlen(category) && strncasecmp(n, category, len) == 0)
                    return 1;
            }
    return 0;
}

static int name_contains(const char *name, const char *text) {
    if (!text)
        return 1;
    for (size_t len = strlen(text); *name; name++)
        if (strncasecmp(name, text, len) == 0)
            return 1;
    return !*text;
}

const chart_object *chart_by_url(const char *url) {
    for (int i = 0; url && i < OBJECT_COUNT; i++)
        if (strcmp(OBJECTS[i].url, url) == 0)
            return &OBJECTS[i];
    return NULL;
}

void chart_hit_of(const chart_object *o, int x, int y, chart_hit *h) {
    double ox, oy;
    latlon_to_mm(o->lat, o->lon, &ox, &oy);
    h->object = o;
    h->x = (int) ox;
    h->y = (int) oy;
    h->distance = (float) mm_distance_nm(x, y, ox, oy);
}

int chart_find(const char *text, const char *category, int x, int y, int radius, chart_hit *hits, int max) {
    int n = 0;
    for (int i = 0; i < OBJECT_COUNT; i++) {
        chart_hit h;
        chart_hit_of(&OBJECTS[i], x, y, &h);
        double dx = h.x - x, dy = h.y - y;
        if (!name_contains(h.object->name, text) || !category_matches(h.object->category_id, category)
                || dx * dx + dy * dy > (double) radius * radius)
            continue;
        int at = n < max ? n++ : max;
        while (at > 0 && hits[at - 1].distance > h.distance) {
            if (at < max)
                hits[at] = hits[at - 1];
            at--;
        }
        if (at < max)
            hits[at] = h;
    }
    return n;
}

void chart_record(const chart_hit *hit, char *rec, size_t size) {
    snprintf(rec, size, "%s:::MD:::%d:::%d:::%d:::%s:::%s", hit->object->name, hit->x, hit->y,
             hit->object->category_id, chart_category_name(hit->object->category_id), hit->object->url);
}

/* A panoramic photo's details name the photo, whether it is installed where the app stores it
 * (<storage>/Brinotor/<name>.g1, fetched from the server) and that file. */
jstring chart_details(JNIEnv *env, jstring url) {
    char *u = dup_string(env, url);
    const chart_object *o = chart_by_url(u);
    free(u);
    if (!o)
        return NULL;
    if (strncmp(o->details, "PANPHOTO|", 9) != 0)
        return (*env)->NewStringUTF(env, o->details);
    jstring root = kv_get(env, "nav:rootPath");
    char *r = dup_string(env, root), path[1024], buf[1200];
    snprintf(path, sizeof path, "%s/Brinotor/%s.g1", r ? r : "", o->details + 9);
    free(r);
    (*env)->DeleteLocalRef(env, root);
    snprintf(buf, sizeof buf, "%s|%s|%s", o->details, access(path, R_OK) == 0 ? "YES" : "NO", path);
    return (*env)->NewStringUTF(env, buf);
}

/* The sum of the constituents' cosines at hours since 2000-01-01 00:00 UTC. */
double chart_station_value(const chart_object *station, double ms) {
    double hours = ms / 3600000.0 - 262968.0, v = station->category_id == CAT_TIDE ? station->level : 0;
    for (const constituent *c = station->harmonics; c && c->speed > 0; c++)
        v += c->amplitude * cos(fmod(c->speed * hours - c->phase, 360.0) * M_PI / 180.0);
    return v;
}

void chart_map_centre(JNIEnv *env, int *x, int *y) {
    jintArray area = kv_get(env, "nav:area");
    jint a[4] = {0, 0, 0, 0};
    if (area)
        (*env)->GetIntArrayRegion(env, area, 0, 4, a);
    (*env)->DeleteLocalRef(env, area);
    *x = (int) (((jlong) a[0] + a[2]) / 2);
    *y = (int) (((jlong) a[1] + a[3]) / 2);
}

int region_count(void) {
    return (int) (sizeof REGIONS / sizeof REGIONS[0]);
}

const char *region_code(int i) {
    return REGIONS[i].code;
}

void region_rect(int i, int *west, int *south, int *east, int *north) {
    double x, y;
    latlon_to_mm(REGIONS[i].s, REGIONS[i].w, &x, &y);
    *west = (int) x;
    *south = (int) y;
    latlon_to_mm(REGIONS[i].n, REGIONS[i].e, &x, &y);
    *east = (int) x;
    *north = (int) y;
}
