/* Stand-in for the native chart engine libnavnative.so: the forms of the user generated content
 * (UGC) categories (the fields as it.brinotor.quickInfo.ugc.Container takes them: name, value,
 * kind, tag) and what it reads back from a filled form ({"<tag>": {"value": ...}, "id": category,
 * "category": kind within it}). */
#include "ugcforms.h"

#include <stdio.h>
#include <stdlib.h>
#include <string.h>

/* The marine categories (UgcConstants' *_CI indices). */
static const char *const CATEGORIES[] = {
    "Generic info", "Seabed", "Rock, wreck or obstruction", "Buoy", "Beacon or sign", "Light",
    "Shop or repairs", "Port or marina", "Anchorage or mooring",
};

/* Fields by category (-1: every category); tags 0 (phone), 143 (a depth) and 84 (its unit) are
 * those the form shows with their own inputs, 98 a text of four lines. */
static const struct { jint category, tag; const char *name; } FIELDS[] = {
    {-1, UGC_NAME_TAG, "Name"}, {-1, UGC_TEXT_TAG, "Description"},
    {2, 143, "Depth"}, {2, 84, "Depth unit"}, {6, 0, "Phone"}, {7, 0, "Phone"},
};

const char *ugc_category_name(jint category) {
    return category >= 0 && category < (jint) (sizeof CATEGORIES / sizeof *CATEGORIES) ? CATEGORIES[category] : NULL;
}

jobject ugc_form_parse(JNIEnv *env, const char *json) {
    jstring s = (*env)->NewStringUTF(env, json ? json : "");
    jobject form = new_object(env, "org/json/JSONObject", "(Ljava/lang/String;)V", s);
    if ((*env)->ExceptionCheck(env)) {
        (*env)->ExceptionClear(env);
        form = NULL;
    }
    (*env)->DeleteLocalRef(env, s);
    return form;
}

jstring ugc_form_value(JNIEnv *env, jobject form, jint tag) {
    char key[16];
    snprintf(key, sizeof key, "%d", tag);
    jobject field = form ? json_get(env, form, "optJSONObject", "Lorg/json/JSONObject;", key) : NULL;
    if (!field)
        return NULL;
    jstring v = json_get(env, field, "optString", "Ljava/lang/String;", "value");
    (*env)->DeleteLocalRef(env, field);
    jclass sc = (*env)->GetObjectClass(env, v);
    jstring t = (*env)->CallObjectMethod(env, v, (*env)->GetMethodID(env, sc, "trim", "()Ljava/lang/String;"));
    (*env)->DeleteLocalRef(env, sc);
    (*env)->DeleteLocalRef(env, v);
    return t;
}

char *ugc_form_text(JNIEnv *env, jobject form, jint tag) {
    jstring v = ugc_form_value(env, form, tag);
    char *text = v ? dup_string(env, v) : strdup("");
    (*env)->DeleteLocalRef(env, v);
    for (char *c = text; *c; c++)
        if (*c == '|')
            *c = '/';
    return text;
}

jobjectArray ugc_form(JNIEnv *env, jint category, jobject form) {
    jclass cc = (*env)->FindClass(env, "it/brinotor/quickInfo/ugc/Container");
    jmethodID init = (*env)->GetMethodID(env, cc, "<init>", "(Ljava/lang/String;Ljava/lang/String;II)V");
    int n = 0, count = sizeof FIELDS / sizeof *FIELDS;
    for (int i = 0; i < count; i++)
        n += FIELDS[i].category < 0 || FIELDS[i].category == category;
    jobjectArray ret = (*env)->NewObjectArray(env, n, cc, NULL);
    for (int i = 0, j = 0; i < count; i++) {
        if (FIELDS[i].category >= 0 && FIELDS[i].category != category)
            continue;
        jstring name = (*env)->NewStringUTF(env, FIELDS[i].name);
        jstring value = ugc_form_value(env, form, FIELDS[i].tag);
        jobject c = (*env)->NewObject(env, cc, init, name, value, 0, FIELDS[i].tag);
        (*env)->SetObjectArrayElement(env, ret, j++, c);
        (*env)->DeleteLocalRef(env, c);
        (*env)->DeleteLocalRef(env, value);
        (*env)->DeleteLocalRef(env, name);
    }
    (*env)->DeleteLocalRef(env, cc);
    return ret;
}
