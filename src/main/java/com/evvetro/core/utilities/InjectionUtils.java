/*
 * Uses reflection on annotated fields to fill them from a view hierarchy or a Bundle, and to write
 * them back into a Bundle. injectViews resolves each @InjectView or @InjectButton field to a view
 * id and assigns the found view; for buttons it also registers the holder as the click listener.
 * injectStateVars and injectExtraVars copy Bundle values into @InjectState or @InjectExtra fields.
 * saveInjectedVars builds the Bundle that injectStateVars later reads, so the two must agree on
 * key names and on the JSON and enum encodings.
 */
package com.evvetro.core.utilities;

import android.app.Activity;
import android.os.Bundle;
import android.os.Parcelable;
import android.util.SparseArray;
import android.view.View;

import com.google.gson.Gson;
import com.evvetro.core.internal.CoreActivity;
import com.evvetro.core.internal.CoreDialog;
import com.evvetro.core.network.NetworkRequest;
import com.evvetro.core.network.NetworkWorker;
import com.evvetro.core.widgets.CoreAdapter;

import java.io.Serializable;
import java.lang.annotation.Annotation;
import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;
import java.lang.reflect.Field;
import java.lang.reflect.ParameterizedType;
import java.util.ArrayList;
import java.util.List;

/**
 * InjectionUtils is a way to reduce boilerplate developer code by injecting views, listeners, and variables. Instead of worrying about
 * finding views by id, setting listeners to them, saving of restoring activity state just annotate any variable with @InjectView,
 * @InjectButton, @InjectState or @InjectExtra. Buttons injected with @InjectButton get the holder object as their OnClickListener.
 */
public class InjectionUtils {

    /**
     * Enables injection of resources. Only works with Activities.
     */
    public static void injectViews(Activity activity) {
        // Searches from the window's decor view, so the views must already be in the hierarchy, as
        // after setContentView. Otherwise the fields are set to null.
        injectViews(activity, activity.getWindow().getDecorView());
    }

    public static void injectViews(Object varHolder, View view) {
        // Collects the fields of the holder's class and its parents, stopping before the base
        // class picked by getSuperClass. Subclass fields are injected, but the base class's own
        // fields are not.
        List<Field> fields = getFieldsUpTo(varHolder.getClass(), getSuperClass(varHolder));

        for (int i = 0; i < fields.size(); i++) {
            Field f = fields.get(i);
            InjectView inject = f.getAnnotation(InjectView.class);
            InjectButton injectBtn = f.getAnnotation(InjectButton.class);
            // A field carrying both annotations is treated as a button, because the @InjectButton
            // id wins below.
            boolean hasInjection = inject != null || injectBtn != null;
            boolean isBtnInjection = injectBtn != null;

            if (hasInjection) {
                String name = f.getName();
                f.setAccessible(true);

                int resId = isBtnInjection ? injectBtn.value() : inject.value();
                // An id of 0 means none was given, so the field name is looked up as an id
                // resource in the context's package; for example, field 'title' matches the id
                // resource named title.
                if (resId == 0) {
                    resId = view.getContext().getResources().getIdentifier(name, "id", view.getContext().getPackageName());
                }
                // getIdentifier also returns 0 when no such resource exists, so reaching this
                // point means neither source supplied an id.
                if (resId == 0) {
                    throw new IllegalArgumentException("Unable to find a match resource ID to inject for view '" + name + "'");
                }

                try {
                    // findViewById returns null for an id absent from this hierarchy. The field is
                    // then set to null, and for a button the listener call below fails and is
                    // wrapped.
                    View foundView = view.findViewById(resId);
                    f.set(varHolder, foundView);

                    if (injectBtn != null) {
                        // The holder must implement View.OnClickListener; otherwise the cast fails
                        // and surfaces as the RuntimeException below.
                        foundView.setOnClickListener((View.OnClickListener) varHolder);
                    }

                } catch (Exception e) {
                    // Any reflection, cast or lookup failure is rethrown unchecked with the field
                    // name, so one bad field stops injection of the fields after it.
                    throw new RuntimeException("Failure to set injected view '" + name + "'", e);
                }
            }
        }
    }

    /**
     * Restores fields annotated with @InjectState from a saved instance state bundle.
     */
    public static void injectStateVars(Object varHolder, Bundle bundle) {
        injectBundleVars(varHolder, bundle, InjectState.class);
    }

    /**
     * Restores fields annotated with @InjectExtra from an incoming intent/args bundle.
     */
    public static void injectExtraVars(Object varHolder, Bundle bundle) {
        injectBundleVars(varHolder, bundle, InjectExtra.class);
    }

    private static void injectBundleVars(Object varHolder, Bundle bundle, Class<? extends Annotation> annotationType) {
        // A null bundle, as on a first creation with no saved state, leaves every field untouched.
        if (bundle != null) {

            // Only fields declared on the holder's own class are read, not inherited ones, unlike
            // injectViews.
            Field[] fields = varHolder.getClass().getDeclaredFields();
            for (int i = 0; i < fields.length; i++) {
                Field f = fields[i];
                Annotation anno = f.getAnnotation(annotationType);

                if (anno != null) {
                    String nameParam = "";

                    if (anno instanceof InjectState) {
                        nameParam = ((InjectState) anno).value();
                    } else if (anno instanceof InjectExtra) {
                        nameParam = ((InjectExtra) anno).value();
                    }

                    // An empty annotation value makes the field name the bundle key.
                    String name = "".equals(nameParam) ? f.getName() : nameParam;

                    // A key missing from the bundle leaves its field at its current value.
                    if (bundle.containsKey(name)) {
                        Object o = bundle.get(name);
                        try {
                            f.setAccessible(true);
                            // JSON objects arrive as strings and enums as Integer ordinals,
                            // matching what saveInjectedVars writes. Any other value must already
                            // fit the field's type, or f.set throws and the error is wrapped
                            // below.
                            if (NetworkRequest.JSONSerializable.class.isAssignableFrom(f.getType())) {
                                // check for JSONSerializable and inject new pojo from Json
                                f.set(varHolder, new Gson().fromJson((String) o, f.getType()));
                            } else if (Enum.class.isAssignableFrom(f.getType())) {
                                // check if enum and transform ordinals into enum constants
                                Enum<?>[] values = (Enum[]) f.getType().getEnumConstants();
                                // The stored Integer indexes the constants in declaration order,
                                // so 2 restores the third constant. Reordering the enum between
                                // save and restore yields a different constant.
                                f.set(varHolder, values[(Integer) o]);
                            } else {
                                f.set(varHolder, o);
                            }
                        } catch (Exception ex) {
                            throw new RuntimeException("Failure to inject variable '" + name + "'", ex);
                        }
                    }
                }
            }
        }
    }

    public static Bundle saveInjectedVars(Object varHolder) {
        Bundle state = new Bundle();

        Field[] fields = varHolder.getClass().getDeclaredFields();
        for (int i = 0; i < fields.length; i++) {
            InjectState stateAnno = fields[i].getAnnotation(InjectState.class);

            if (stateAnno != null) {
                Field f = fields[i];
                String name = !"".equals(stateAnno.value()) ? stateAnno.value() : f.getName();

                Object o;
                f.setAccessible(true);
                try {
                    o = f.get(varHolder);
                } catch (Exception e) {
                    throw new RuntimeException("Failure to save state variable '" + name + "'", e);
                }

                if (o != null) {
                    // The checks run in order, and the first match wins. JSON objects and enums
                    // are tested before Parcelable and Serializable, which they may also be. They
                    // are therefore stored as a JSON string and an int ordinal, which
                    // injectBundleVars knows how to decode.
                    if (o instanceof NetworkRequest.JSONSerializable) {
                        // check if JSON serializable
                        state.putString(name, new Gson().toJson(o, o.getClass()));
                    } else if (o instanceof Enum) {
                        // check if enum
                        state.putInt(name, ((Enum<?>) o).ordinal());
                    } else if (o instanceof Boolean) {
                        state.putBoolean(name, (boolean) o);
                    } else if (o instanceof Byte) {
                        state.putByte(name, (byte) o);
                    } else if (o instanceof Character) {
                        state.putChar(name, (char) o);
                    } else if (o instanceof Short) {
                        state.putShort(name, (short) o);
                    } else if (o instanceof Integer) {
                        state.putInt(name, (int) o);
                    } else if (o instanceof Long) {
                        state.putLong(name, (long) o);
                    } else if (o instanceof Float) {
                        state.putFloat(name, (float) o);
                    } else if (o instanceof Double) {
                        state.putDouble(name, (double) o);
                    } else if (o instanceof boolean[]) {
                        state.putBooleanArray(name, (boolean[]) o);
                    } else if (o instanceof byte[]) {
                        state.putByteArray(name, (byte[]) o);
                    } else if (o instanceof char[]) {
                        state.putCharArray(name, (char[]) o);
                    } else if (o instanceof short[]) {
                        state.putShortArray(name, (short[]) o);
                    } else if (o instanceof int[]) {
                        state.putIntArray(name, (int[]) o);
                    } else if (o instanceof long[]) {
                        state.putLongArray(name, (long[]) o);
                    } else if (o instanceof float[]) {
                        state.putFloatArray(name, (float[]) o);
                    } else if (o instanceof double[]) {
                        state.putDoubleArray(name, (double[]) o);
                    } else if (o instanceof String) {
                        // String is tested before CharSequence, so plain strings go through
                        // putString.
                        state.putString(name, (String) o);
                    } else if (o instanceof String[]) {
                        state.putStringArray(name, (String[]) o);
                    } else if (o instanceof ArrayList) {
                        // The element type comes from the field's declared generic type, so the
                        // field must be declared with a concrete argument such as
                        // ArrayList<String>. A raw ArrayList field fails this cast.
                        ParameterizedType listType = (ParameterizedType) f.getGenericType();
                        Class<?> listClass = (Class<?>) listType.getActualTypeArguments()[0];

                        try {
                            if (String.class.equals(listClass)) {
                                //noinspection unchecked
                                state.putStringArrayList(name, (ArrayList<String>) o);
                            } else if (CharSequence.class.equals(listClass)) {
                                //noinspection unchecked
                                state.putCharSequenceArrayList(name, (ArrayList<CharSequence>) o);
                            } else if (Integer.class.equals(listClass)) {
                                //noinspection unchecked
                                state.putIntegerArrayList(name, (ArrayList<Integer>) o);
                            } else if (Parcelable.class.isAssignableFrom(listClass)) {
                                //noinspection unchecked
                                state.putParcelableArrayList(name, (ArrayList<? extends Parcelable>) o);
                            }
                        } catch (Exception ex) {
                            throw new RuntimeException("ArrayList can only be saved in state if of type String, Integer, CharSequence, or Parcelable.", ex);
                        }
                    } else if (o instanceof SparseArray) {
                        try {
                            //noinspection unchecked
                            state.putSparseParcelableArray(name, (SparseArray<? extends Parcelable>) o);
                        } catch (Exception ex) {
                            throw new RuntimeException("SparseArray can only be saved in state if of type Parcelable.", ex);
                        }
                    } else if (o instanceof CharSequence) {
                        state.putCharSequence(name, (CharSequence) o);
                    } else if (o instanceof CharSequence[]) {
                        state.putCharSequenceArray(name, (CharSequence[]) o);
                    } else if (o instanceof Parcelable) {
                        state.putParcelable(name, (Parcelable) o);
                    } else if (o instanceof Parcelable[]) {
                        state.putParcelableArray(name, (Parcelable[]) o);
                    } else if (o instanceof Bundle) {
                        state.putBundle(name, (Bundle) o);
                    } else if (o instanceof Serializable) {
                        state.putSerializable(name, (Serializable) o);
                    } else {
                        // Any remaining type cannot be placed into a Bundle, so saving stops here
                        // instead of dropping the value.
                        throw new RuntimeException("Variables saved in state must be of a type that can be placed into a Bundle object.");
                    }
                }
            }
        }

        return state;
    }

    /**
     * Retrieves all declared fields inside of the subClass and its super classes, stopping before the super parent
     * class.
     */
    public static List<Field> getFieldsUpTo(Class<?> subClass, Class<?> superParentClass) {
        // The subclass's own fields come first, followed by those of each ancestor in turn.
        Field[] fields = subClass.getDeclaredFields();
        List<Field> currentClassFields = new ArrayList<>(fields.length);

        for (int i = 0; i < fields.length; i++) {
            currentClassFields.add(fields[i]);
        }

        Class<?> parentClass = subClass.getSuperclass();
        // Recursion stops before the first ancestor equal to superParentClass, which is left out.
        // When that class is null or never met, it continues up through java.lang.Object. For
        // example, for MyActivity extends BaseActivity extends CoreActivity with CoreActivity as
        // the limit, the fields of MyActivity and then BaseActivity are returned.
        if (parentClass != null && (superParentClass == null || !parentClass.equals(superParentClass))) {
            List<Field> parentClassFields = getFieldsUpTo(parentClass, superParentClass);
            currentClassFields.addAll(parentClassFields);
        }

        return currentClassFields;
    }

    private static Class<?> getSuperClass(Object obj) {
        // The checks run in order, and the first match wins. An object of none of these types gets
        // null, so getFieldsUpTo walks all of its ancestors.
        return obj instanceof CoreActivity ? CoreActivity.class :
                obj instanceof CoreDialog ? CoreDialog.class :
                        obj instanceof NetworkWorker ? NetworkWorker.class :
                                obj instanceof CoreAdapter.ViewHolder ? CoreAdapter.ViewHolder.class :
                                        obj instanceof View ? View.class :
                                                null;
    }

    /**
     * Inject a view by its id (optional). If no id is supplied it will try finding the view by its matching variable name.
     */
    @Target({ElementType.FIELD})
    @Retention(RetentionPolicy.RUNTIME)
    public @interface InjectView {
        // 0 means no id was given, so the field name is looked up as the id.
        int value() default 0;
    }

    /**
     * All injected buttons are assumed to have an OnClickListener implemented and will throw an error if not implemented. Works the same as
     * injected views.
     */
    @Target({ElementType.FIELD})
    @Retention(RetentionPolicy.RUNTIME)
    public @interface InjectButton {
        // As with InjectView, 0 selects lookup by the field name.
        int value() default 0;
    }

    /**
     * Marks a field that saveInjectedVars writes and injectStateVars restores. value() overrides
     * the bundle key, and the empty default uses the field name.
     */
    @Target({ElementType.FIELD})
    @Retention(RetentionPolicy.RUNTIME)
    public @interface InjectState {
        String value() default "";
    }

    /**
     * Marks a field filled only by injectExtraVars; saveInjectedVars does not write it. An empty
     * value() makes the field name the key.
     */
    @Target({ElementType.FIELD})
    @Retention(RetentionPolicy.RUNTIME)
    public @interface InjectExtra {
        String value() default "";
    }

}
