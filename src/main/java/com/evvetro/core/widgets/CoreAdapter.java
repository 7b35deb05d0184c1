/*
 * Base list adapter that turns a list of models into rows, making one view holder per inflated row
 * and reusing it through the row view's tag when the list recycles a row. The concrete adapter's
 * generic arguments pick the holder class and model class by reflection, so a subclass must extend
 * CoreAdapter directly with concrete types. getView asks the holder and then the subclass to fill
 * the row, with validations switched off on the owning activity for the whole binding.
 */
package com.evvetro.core.widgets;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;

import com.evvetro.core.internal.CoreActivity;
import com.evvetro.core.utilities.InjectionUtils;

import java.lang.reflect.ParameterizedType;
import java.util.ArrayList;
import java.util.List;

public abstract class CoreAdapter<T extends CoreAdapter.ViewHolder, M> extends BaseAdapter {

    protected List<M> items;
    private int resLayoutId;
    private CoreActivity cx;

    public CoreAdapter(CoreActivity cx, int resLayoutId) {
        this.cx = cx;
        this.resLayoutId = resLayoutId;
        this.items = new ArrayList<>();
    }

    public Context getContext() {
        return cx;
    }

    @Override
    public int getCount() {
        return items == null ? 0 : items.size();
    }

    @Override
    public M getItem(int position) {
        // Out-of-range positions, negative or past the end, yield null rather than throwing.
        return position < items.size() && position >= 0 ? items.get(position) : null;
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    protected int getLayoutId(int position) {
        return resLayoutId;
    }

    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {

        final T holder;
        if (convertView != null) {
            // A recycled row already carries the holder that the inflate branch below stored in
            // its tag.
            holder = (T) convertView.getTag();
        } else {
            convertView = LayoutInflater.from(cx).inflate(getLayoutId(position), parent, false);
            try {
                // The holder class needs an accessible no-argument constructor; any reflection
                // failure is rethrown as an unchecked RuntimeException.
                holder = (T) getViewHolderClass(position).newInstance();
            } catch (Exception e) {
                throw new RuntimeException(e);
            }
            holder.setVariables(convertView);
            convertView.setTag(holder);
        }

        M item = null;
        // Update data independent of recycled views.
        if (items != null && position < items.size()) {
            item = items.get(position);
        }
        // Both row callbacks run between this call and the matching one below, so the activity
        // sees validations disabled for the whole binding.
        cx.setValidationsDisabled(true);

        holder.onUpdateRow(this, position, convertView, item);
        onUpdateRow(position, convertView, holder, item);

        cx.setValidationsDisabled(false);

        return convertView;
    }

    protected Class<?> getModelClass(int position) {
        return (Class<?>) ((ParameterizedType) getClass().getGenericSuperclass())
                .getActualTypeArguments()[1];
    }

    protected Class<? extends ViewHolder> getViewHolderClass(int position) {
        // Reads type argument 0 of the direct superclass declaration; the cast fails if that
        // superclass is not written with type arguments.
        return (Class<? extends ViewHolder>) ((ParameterizedType) getClass().getGenericSuperclass())
                .getActualTypeArguments()[0];
    }

    public abstract void onUpdateRow(int position, View v, T holder, M model);

    public void update(List<M> items) {
        // The given list is kept as is rather than copied; passing null makes getCount return 0.
        this.items = items;
        notifyDataSetChanged();
    }

    public static abstract class ViewHolder {

        public void onUpdateRow(CoreAdapter<?, ?> adapter, int position, View v, Object model) {
        }

        public void setVariables(View v) {
            InjectionUtils.injectViews(this, v);
        }

    }

}
