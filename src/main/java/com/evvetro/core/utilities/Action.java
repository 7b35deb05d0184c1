/*
 * Describes one action entry: its label, an icon given as a resource id, a bitmap or a drawable,
 * some state flags, and layout options held as a set of Param flags. The fluent setters return the
 * same instance, so calls can be chained after construction. getDrawable turns whichever icon was
 * stored into a Drawable for display, and dims resource icons when the action is disabled. Every
 * instance takes a distinct id from a counter shared by all constructors.
 */
package com.evvetro.core.utilities;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.view.View;

public class Action {

    public static final int
            ICON_BITMAP = -1,
            ICON_NONE = 0,
            ALPHA_DISABLED = 100;

    /**
     * Shared by all instances and incremented in each constructor, so ids run 0, 1, 2 in creation
     * order.
     */
    private static int counter = 0;

    private Drawable drawable;
    private Bitmap bmp;

    public Enum<?> tag;

    public String text;
    public int icon;
    public boolean nonPressable = false;
    public boolean disabled = false;
    public boolean pressed = false;

    public View customControl = null;
    public boolean customControlFill = false;

    public boolean priority = true;

    public int id;

    /**
     * Built from null, so it has no flag table and has() answers false. The bitmap and drawable
     * constructors keep this initial list, and newRow() then builds the table lazily.
     */
    private ParameterList<Param> mParams = new ParameterList<Param>(null);

    public Action(Enum<?> tg, String t, int resId) {
        this.text = t;
        this.icon = resId;
        this.mParams = new ParameterList<Param>(new Param[]{});
        this.id = counter++;
        this.tag = tg;
    }

    public Action(Enum<?> tg, String t, int resId, Param... ps) {
        this.text = t;
        this.icon = resId;
        this.mParams = new ParameterList<Param>(ps);
        this.id = counter++;
        this.tag = tg;
    }

    /**
     * Bitmap and drawable icons set icon to ICON_BITMAP, which tells getDrawable to use the stored
     * object instead of a resource id.
     */
    public Action(Enum<?> tg, String t, Bitmap bmp) {
        this.text = t;
        this.icon = ICON_BITMAP;
        this.bmp = bmp;
        this.id = counter++;
        this.tag = tg;
    }

    public Action(Enum<?> tg, String t, Drawable draw) {
        this.text = t;
        this.icon = ICON_BITMAP;
        this.drawable = draw;
        this.id = counter++;
        this.tag = tg;
    }

    public Action setNonPressable() {
        this.nonPressable = true;
        return this;
    }

    public Action setPriority(boolean b) {
        this.priority = b;
        return this;
    }

    public Action setDisabled() {
        this.disabled = true;
        return this;
    }

    public Action setEnabled(boolean b) {
        this.disabled = !b;
        return this;
    }

    public Action setPressed(boolean b) {
        this.pressed = b;
        return this;
    }

    public Action newRow() {
        this.mParams.set(Param.NEW_ROW, true);
        return this;
    }

    /**
     * A custom view also makes the action non-pressable. The fill flag is only stored here.
     */
    public Action customControl(View customView, boolean fill) {
        this.customControl = customView;
        this.customControlFill = fill;
        this.nonPressable = true;
        return this;
    }

    /**
     * Returns null for ICON_NONE. A stored bitmap is wrapped in a new BitmapDrawable on each call;
     * otherwise the stored drawable is returned as it is. Neither of these two paths looks at the
     * disabled flag.
     */
    public Drawable getDrawable(Context mCX) {
        Drawable d = null;

        if (icon == ICON_BITMAP) {
            if (bmp != null) {
                d = new BitmapDrawable(mCX.getResources(), bmp);
            } else {
                d = drawable;
            }
        } else if (icon != ICON_NONE) {
            if (disabled) {
                d = Tools.getMutableDrawable(mCX, icon);
                // An ALPHA_DISABLED of 100 on the 0 to 255 alpha scale leaves the icon at roughly
                // 39% opacity. The alpha goes onto the fresh copy from Tools.getMutableDrawable.
                d.setAlpha(ALPHA_DISABLED);
            } else {
                d = mCX.getResources().getDrawable(icon);
            }
        }

        return d;
    }

    /**
     * Text shows when SHOW_TEXT is set or when there is no icon, since 0 is ICON_NONE.
     */
    public boolean isShowingText() {
        return mParams.has(Param.SHOW_TEXT) || icon == 0;
    }

    public boolean isOverflow() {
        return mParams.has(Param.OVERFLOW);
    }

    public boolean isBoundLeft() {
        return mParams.has(Param.BIND_LEFT);
    }

    public boolean isBoundRight() {
        return mParams.has(Param.BIND_RIGHT);
    }

    public boolean isNewRow() {
        return mParams.has(Param.NEW_ROW);
    }

    public enum Param {
        SHOW_TEXT, OVERFLOW, BIND_LEFT, BIND_RIGHT, NEW_ROW
    }

}
