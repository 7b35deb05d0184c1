/*
 * Adapter for lists whose rows have different layouts, where each row's kind is a constant of an
 * enum given as the subclass's type argument. Each enum constant carries runtime annotations
 * naming its layout, model class and holder class, and the overridden lookups read them by
 * reflection for the row at hand. The enum also fixes the number of view types and each row's type
 * through its ordinal, so recycled rows are matched to the right layout. Subclasses bind rows
 * through the type-aware onUpdateRow.
 */
package com.evvetro.core.widgets;

import android.view.View;

import com.evvetro.core.internal.CoreActivity;

import java.lang.annotation.Annotation;
import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.lang.reflect.ParameterizedType;

public abstract class CoreMultiAdapter<E extends Enum<?>>
        extends CoreAdapter<CoreMultiAdapter.MultiViewHolder, CoreMultiAdapter.MultiItem<E>> {

    private Class<? extends Enum<?>> eClz;

    public CoreMultiAdapter(CoreActivity activity) {
        // The layout id 0 is not read, because getLayoutId is overridden to take the layout from
        // the row's enum constant.
        super(activity, 0);
        eClz = (Class<? extends Enum<?>>) ((ParameterizedType) getClass().getGenericSuperclass())
                .getActualTypeArguments()[0];
    }

    @Override
    public int getViewTypeCount() {
        return eClz.getEnumConstants().length;
    }

    @Override
    public int getItemViewType(int position) {
        // Ordinals run from 0 to count minus one, the range BaseAdapter expects; with constants
        // HEADER and ROW, a ROW item gives type 1 of 2.
        return ((Enum<?>) getItem(position).getViewType()).ordinal();
    }

    @Override
    protected int getLayoutId(int position) {
        E type = getItem(position).getViewType();
        Integer layoutID = getAnnotation(type, LayoutID.class);
        // A constant without @LayoutID gives 0.
        return layoutID != null ? layoutID : 0;
    }

    @Override
    protected Class<?> getModelClass(int position) {
        return getAnnotation(getItem(position).getViewType(), Model.class);
    }

    @Override
    protected Class<? extends CoreAdapter.ViewHolder> getViewHolderClass(int position) {
        return getAnnotation(getItem(position).getViewType(), ViewHolder.class);
    }

    private static <R> R getAnnotation(Enum<?> type, Class<? extends Annotation> c) {
        try {
            // Each enum constant is a public static field named after the constant, and that field
            // is where the annotations sit.
            Field field = type.getClass().getField(type.name());
            Annotation annotation = field.getAnnotation(c);
            R result = null;
            if (annotation != null) {
                // value() is called reflectively so one helper serves all three annotation types;
                // a missing annotation leaves the result null.
                Method m = annotation.getClass().getMethod("value");
                result = (R) m.invoke(annotation);
            }

            return result;
        } catch (Exception ex) {
            throw new RuntimeException("Failed to find annotation " + c.getSimpleName(), ex);
        }
    }

    @Override
    public final void onUpdateRow(int position, View v, MultiViewHolder holder, MultiItem<E> model) {
        E type = model.getViewType();
        onUpdateRow(type, position, v, holder, model);
    }

    public abstract void onUpdateRow(E type, int position, View convertView, MultiViewHolder holder,
                                     MultiItem<E> model);

    public static class MultiViewHolder extends CoreAdapter.ViewHolder {
    }

    public static class MultiItem<E> {

        public E type;

        public MultiItem(E type) {
            this.type = type;
        }

        public E getViewType() {
            return type;
        }
    }

    @Retention(RetentionPolicy.RUNTIME)
    @Target(ElementType.FIELD)
    public @interface LayoutID {
        public int value();
    }

    @Retention(RetentionPolicy.RUNTIME)
    @Target(ElementType.FIELD)
    public @interface Model {
        public Class<? extends MultiItem<?>> value();
    }

    @Retention(RetentionPolicy.RUNTIME)
    @Target(ElementType.FIELD)
    public @interface ViewHolder {
        public Class<? extends MultiViewHolder> value();
    }

}
