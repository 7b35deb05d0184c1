/* Stand-in for the native chart engine libnavnative.so: it.brinotor.nativelib.GribData.loadFromFile,
 * the wind grid reader. It reads a file of GRIB2 messages (WMO FM 92 edition 2), as the forecast's
 * grib filter sends them (the server stand-in's GfsFilter writes the same): regular
 * latitude/longitude grids (template 3.0), the 10 m u and v of wind (discipline 0, category 2,
 * parameters 2 and 3, template 4.0), simple packing (template 5.0), no bitmap. udata/vdata come
 * with row 0 the southernmost and column 0 the westernmost, latitude_start/longitude_start at that
 * corner (longitudes 0..360 as in the file), steps in degrees. A file it cannot read gives null. */
#include "engine.h"

#include <stdint.h>
#include <stdio.h>
#include <stdlib.h>
#include <string.h>

typedef struct {
    long ni, nj;
    double la1, lo1, la2, lo2, di, dj;
    int scan;
    float *values;
} grib_grid;

static unsigned long be(const unsigned char *p, int n) {
    unsigned long v = 0;
    while (n-- > 0)
        v = v << 8 | *p++;
    return v;
}

/* GRIB2 signed numbers: sign bit, then magnitude. */
static long sbe(const unsigned char *p, int n) {
    unsigned long v = be(p, n), sign = 1UL << (8 * n - 1);
    return v & sign ? -(long) (v & ~sign) : (long) v;
}

/* Unpacks Y = (R + X * 2^E) / 10^D of n values of nbits each; 0 when the data are too short. */
static int unpack(const unsigned char *s5, const unsigned char *data, unsigned long size, float *out, long n) {
    float r;
    uint32_t rb = (uint32_t) be(s5 + 11, 4);
    memcpy(&r, &rb, 4);
    long e = sbe(s5 + 15, 2), d = sbe(s5 + 17, 2);
    int bits = s5[19];
    double two_e = 1, ten_d = 1;
    if ((unsigned long) n * bits > size * 8 || bits > 32)
        return 0;
    for (long k = e < 0 ? -e : e; k > 0; k--)
        two_e *= e < 0 ? 0.5 : 2;
    for (long k = d < 0 ? -d : d; k > 0; k--)
        ten_d *= d < 0 ? 0.1 : 10;
    for (long i = 0, at = 0; i < n; i++) {
        unsigned long x = 0;
        for (int b = 0; b < bits; b++, at++)
            x = x << 1 | ((data[at / 8] >> (7 - at % 8)) & 1);
        out[i] = (float) ((r + x * two_e) / ten_d);
    }
    return 1;
}

/* Reads the messages of buf into u and v (their values malloc'd); 0 on anything it cannot read. */
static int read_messages(const unsigned char *buf, unsigned long len, grib_grid *u, grib_grid *v) {
    unsigned long at = 0;
    while (at + 16 <= len && memcmp(buf + at, "GRIB", 4) == 0) {
        unsigned long total = be(buf + at + 8, 8), p = at + 16;
        if (buf[at + 7] != 2 || total < 20 || total > len - at)
            return 0;
        int discipline = buf[at + 6], category = -1, number = -1;
        grib_grid g = {0};
        const unsigned char *s5 = NULL;
        while (p + 4 <= at + total && memcmp(buf + p, "7777", 4) != 0) {
            const unsigned char *s = buf + p;
            unsigned long slen = be(s, 4);
            if (slen < 5 || p + slen > at + total)
                return 0;
            switch (s[4]) {
            case 3:
                if (slen < 72 || be(s + 12, 2) != 0)
                    return 0;
                g.ni = (long) be(s + 30, 4);
                g.nj = (long) be(s + 34, 4);
                g.la1 = sbe(s + 46, 4) / 1e6;
                g.lo1 = sbe(s + 50, 4) / 1e6;
                g.la2 = sbe(s + 55, 4) / 1e6;
                g.lo2 = sbe(s + 59, 4) / 1e6;
                g.di = be(s + 63, 4) / 1e6;
                g.dj = be(s + 67, 4) / 1e6;
                g.scan = s[71];
                break;
            case 4:
                if (slen < 11 || be(s + 7, 2) != 0)
                    return 0;
                category = s[9];
                number = s[10];
                break;
            case 5:
                if (slen < 21 || be(s + 9, 2) != 0 || (long) be(s + 5, 4) != g.ni * g.nj)
                    return 0;
                s5 = s;
                break;
            case 6:
                if (slen < 6 || s[5] != 255)
                    return 0;
                break;
            case 7: {
                grib_grid *dst = discipline == 0 && category == 2 && number == 2 ? u
                               : discipline == 0 && category == 2 && number == 3 ? v : NULL;
                if (dst == NULL)
                    break;
                if (s5 == NULL || g.ni <= 0 || g.nj <= 0 || (g.scan & 0xA0) != 0 || dst->values != NULL)
                    return 0;
                *dst = g;
                dst->values = malloc(sizeof(float) * g.ni * g.nj);
                if (dst->values == NULL || !unpack(s5, s + 5, slen - 5, dst->values, g.ni * g.nj))
                    return 0;
                break;
            }
            }
            p += slen;
        }
        at += total;
    }
    return u->values != NULL && v->values != NULL && u->ni == v->ni && u->nj == v->nj;
}

/* A float[nj][ni] of the grid's values, row 0 the southernmost. */
static jobjectArray rows_south_first(JNIEnv *env, const grib_grid *g) {
    jobjectArray rows = (*env)->NewObjectArray(env, (jsize) g->nj, (*env)->FindClass(env, "[F"), NULL);
    for (long r = 0; r < g->nj; r++) {
        /* scanning mode bit 2 (0x40): points run south to north; else north to south */
        long j = g->scan & 0x40 ? r : g->nj - 1 - r;
        jfloatArray row = (*env)->NewFloatArray(env, (jsize) g->ni);
        (*env)->SetFloatArrayRegion(env, row, 0, (jsize) g->ni, g->values + j * g->ni);
        (*env)->SetObjectArrayElement(env, rows, (jsize) r, row);
        (*env)->DeleteLocalRef(env, row);
    }
    return rows;
}

static void set_float(JNIEnv *env, jobject o, jclass cls, const char *name, double value) {
    (*env)->SetFloatField(env, o, (*env)->GetFieldID(env, cls, name, "F"), (jfloat) value);
}

JNIEXPORT jobject JNICALL Java_it_brinotor_nativelib_GribData_loadFromFile(JNIEnv *env, jclass cls, jstring name) {
    char *path = dup_string(env, name);
    FILE *f = path ? fopen(path, "rb") : NULL;
    free(path);
    if (f == NULL)
        return NULL;
    unsigned char *buf = NULL;
    long len = fseek(f, 0, SEEK_END) == 0 ? ftell(f) : -1;
    if (len > 0 && fseek(f, 0, SEEK_SET) == 0 && (buf = malloc((size_t) len)) != NULL
            && fread(buf, 1, (size_t) len, f) != (size_t) len) {
        free(buf);
        buf = NULL;
    }
    fclose(f);
    grib_grid u = {0}, v = {0};
    jobject data = NULL;
    if (buf != NULL && read_messages(buf, (unsigned long) len, &u, &v)) {
        data = (*env)->NewObject(env, cls, (*env)->GetMethodID(env, cls, "<init>", "()V"));
        int north_first = !(u.scan & 0x40);
        (*env)->SetObjectField(env, data, (*env)->GetFieldID(env, cls, "udata", "[[F"), rows_south_first(env, &u));
        (*env)->SetObjectField(env, data, (*env)->GetFieldID(env, cls, "vdata", "[[F"), rows_south_first(env, &v));
        set_float(env, data, cls, "latitude_start", north_first ? u.la2 : u.la1);
        set_float(env, data, cls, "latitude_end", north_first ? u.la1 : u.la2);
        set_float(env, data, cls, "longitude_start", u.lo1);
        set_float(env, data, cls, "longitude_end", u.lo2);
        set_float(env, data, cls, "sample_step_x", u.di);
        set_float(env, data, cls, "sample_step_y", u.dj);
    }
    free(u.values);
    free(v.values);
    free(buf);
    return data;
}
