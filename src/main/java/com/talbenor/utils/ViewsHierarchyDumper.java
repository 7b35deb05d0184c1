/*
 * Writes an indented outline of the whole view tree that contains a given view, one line per view.
 * dump first climbs from the view to its topmost parent. If that parent is a ViewRootImpl, it uses
 * the view the ViewRootImpl holds instead. It then walks the tree depth-first with an explicit
 * stack of StackElement entries, each carrying a node and its depth. Each visited View is handed
 * to a ViewInfoDumper; the default one writes the class simple name, indented two spaces per
 * level.
 */
package com.talbenor.utils;

import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;

import java.io.IOException;
import java.io.Writer;
import java.lang.reflect.Method;
import java.util.Locale;
import java.util.Stack;

public class ViewsHierarchyDumper {

    /**
     * Uses the indent-and-simple-name format of DefaultInfoDumper.
     */
    public static void dump(View view, Writer writer) throws IOException {
        dump(view, writer, new DefaultInfoDumper());
    }

    public static void dump(View view, Writer writer,
            ViewInfoDumper dumper) throws IOException {
        ViewParent parent = null;
        // A view that is itself a ViewParent starts the climb from itself, so a parentless
        // ViewGroup becomes the root; a plain View with no parent leaves parent null and nothing
        // is written.
        if(view instanceof ViewParent) {
            parent = (ViewParent) view;
        } else {
            parent = view.getParent();
        }

        //walk up the parents until the root node is reached.
        if(parent != null) {
            // parentprev trails one step behind, so it ends on the last non-null parent, the
            // topmost one.
            ViewParent parentprev = parent;
            while((parent = parent.getParent()) != null) {
                parentprev = parent;
            }
            
            //Use the view held by ViewRootImpl instead of the ViewRootImpl itself
            try {
		// ViewRootImpl is found by name through reflection, and its getView result replaces the
		// root; on any failure the stack trace is printed and the walk starts from the root as
		// found, which is written only if it is a View.
		Class<?> viewRootImplCls = Class.forName("android.view.ViewRootImpl");
		Boolean isViewRoot = viewRootImplCls.isInstance(parentprev);
		if (isViewRoot) {
		    Method getView = viewRootImplCls.getMethod("getView");
		    parentprev = (ViewParent) getView.invoke(parentprev);
		}

	    } catch (Exception e) {
		e.printStackTrace();
	    }
            
            Stack<StackElement> stack = new Stack<StackElement>();
            stack.push(new StackElement(parentprev, 0));
            while(!stack.isEmpty()) {
                // Preorder: a node is written when popped, and only then are its children pushed.
                StackElement stackElem = stack.pop();

                if(stackElem.v instanceof View) {
                    dumper.dump(stackElem.level, (View )stackElem.v, writer);
                }

                if(stackElem.v instanceof ViewGroup) {
                    ViewGroup vg = (ViewGroup)stackElem.v;
                    int childCount = vg.getChildCount();
                    int childLevel = stackElem.level + 1;
                    // Children are pushed last to first so they pop in index order; children A, B,
                    // C are pushed C, B, A, so A and its whole subtree are written before B.
                    for(int ii = childCount-1; ii >= 0; ii--) {
                        View chv = vg.getChildAt(ii);
                        stack.push(new StackElement(chv, childLevel));
                    }
                }
            }
        }
    }

    /**
     * Called once per visited View; level is 0 for the root and one more per nesting step.
     */
    public static interface ViewInfoDumper {
        void dump(int level, View v, Writer w) throws IOException;
    }

    private static class DefaultInfoDumper implements ViewInfoDumper {
        public void dump(int level, View v, Writer w) throws IOException {
            // Two spaces per level, so level 2 gives four spaces before the name.
            for(int ii = 0; ii < level; ii++) {
                w.write("  ");
            }
            String strout = String.format(Locale.getDefault(),"%s\n", v.getClass().getSimpleName());
            w.write(strout);
        }
    }

    /**
     * v is an Object because the root may be a ViewParent that is not a View.
     */
    private static class StackElement {
        // View or ViewParent
        Object v;
        int level;

        public StackElement(Object v, int level) {
            this.v = v;
            this.level = level;
        }
    }
}
