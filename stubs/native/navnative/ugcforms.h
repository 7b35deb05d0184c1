/* Stand-in for the native chart engine libnavnative.so: the forms of the UGC categories (ugcforms.c). */
#ifndef UGCFORMS_H
#define UGCFORMS_H

#include "engine.h"

/* Tags of the fields every category has: the object's name and a text about it. */
#define UGC_NAME_TAG 1
#define UGC_TEXT_TAG 98

/* The name of a category; NULL for one the engine does not know. */
const char *ugc_category_name(jint category);
/* A filled form (org.json.JSONObject) from its JSON; NULL when there is none. */
jobject ugc_form_parse(JNIEnv *env, const char *json);
/* The trimmed value of the form's field with that tag; NULL when the form has none. */
jstring ugc_form_value(JNIEnv *env, jobject form, jint tag);
/* The same as a malloc'd C string, "" when there is none, '|' (which separates the engine's
 * details) made '/'. */
char *ugc_form_text(JNIEnv *env, jobject form, jint tag);
/* The fields (Container[]) of the category's form, with their values from form (may be NULL). */
jobjectArray ugc_form(JNIEnv *env, jint category, jobject form);

#endif
