/* Stand-in for the native chart engine libnavnative.so: the small chart data set of chartset.c
 * (named chart objects, tide and current stations, regions) and what is worked out from it. */
#ifndef CHARTSET_H
#define CHARTSET_H

#include "engine.h"

/* A harmonic constituent: speed in degrees per hour, amplitude (m or knots), phase in degrees. */
typedef struct { double speed, amplitude, phase; } constituent;

typedef struct {
    const char *name, *url;
    int category_id;
    double lat, lon;
    const char *details;          /* name|value pairs of the details screen; NULL for a station */
    double level;                 /* station: mean level (m) or, for a current, its flood direction */
    const constituent *harmonics; /* station: its constituents, ended by a zero speed */
} chart_object;

/* A found object and its distance (nautical miles) from the point searched around. */
typedef struct { const chart_object *object; int x, y; float distance; } chart_hit;

#define CAT_MARINA  0x102
#define CAT_TIDE    0x103
#define CAT_CURRENT 0x104

const char *chart_category_name(int category_id);
const chart_object *chart_by_url(const char *url);
/* The object at its distance from (x, y). */
void chart_hit_of(const chart_object *o, int x, int y, chart_hit *hit);
/* The objects named with text (any case, part of the name) in category (either "" or one of the
 * names of the category) within radius map units of (x, y), nearest first; at most max. */
int chart_find(const char *text, const char *category, int x, int y, int radius, chart_hit *hits, int max);
/* name:::MD:::x:::y:::category id:::category:::url, as the engine's search and quick info give. */
void chart_record(const chart_hit *hit, char *rec, size_t size);
/* The details of an object (url), or NULL when the url is none of the data set's. */
jstring chart_details(JNIEnv *env, jstring url);
/* The station's height (m) or signed current speed (knots, flood positive) at a time (ms). */
double chart_station_value(const chart_object *station, double ms);
/* The centre of the map area the engine was given (selectMap). */
void chart_map_centre(JNIEnv *env, int *x, int *y);

/* Regions of the products: their codes and rectangles in map units. */
int region_count(void);
const char *region_code(int i);
void region_rect(int i, int *west, int *south, int *east, int *north);

#endif
