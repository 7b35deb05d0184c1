/*
 * Helpers that read a screen the way a user sees it and act on it in tests. Recursive walkers go
 * depth-first through a view tree and collect visible texts, matching views or map pin titles into
 * a list or set the caller supplies; the overloads that return a list just wrap them with a fresh
 * one. The list helpers inflate each adapter row to read or click it by its text. Results are
 * passed between activities as the system would, whether the activity that started the finished
 * one is a plain activity or the child of an ActivityGroup.
 */
package it.brinotor.newsstand;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.ActivityGroup;
import android.app.ActivityThread;
import android.app.ListActivity;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.evvetro.core.internal.CoreListActivity;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;
import java.util.Set;

import it.brinotor.AppHost;
import it.brinotor.Steps;
import it.brinotor.newsstand.store.NearbyArticlesMapActivity;

/** What the news stand tests read and tap on the screens, as a user would. */
final class Screens {

	private Screens() {
	}

	/** The visible texts, in layout order. */
	static void texts(View v, List<String> out) {
		// Visibility is checked on each TextView alone, not on its ancestors; Button and EditText
		// extend TextView, so their texts are collected too.
		if (v instanceof TextView && v.getVisibility() == View.VISIBLE)
			out.add(((TextView) v).getText().toString());
		// The parent is added before its children, which are visited in index order, so the output
		// follows a pre-order walk of the tree.
		if (v instanceof ViewGroup)
			for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++)
				texts(((ViewGroup) v).getChildAt(i), out);
	}

	static List<String> texts(Activity a) {
		List<String> out = new ArrayList<>();
		// Starting at the decor view also takes in whatever the window draws around the content
		// layout.
		texts(a.getWindow().getDecorView(), out);
		return out;
	}

	/**
	 * Collects every view that is an instance of cls, subclasses included, in the same pre-order
	 * as texts.
	 */
	static <T extends View> void all(View v, Class<T> cls, List<View> out) {
		if (cls.isInstance(v))
			out.add(v);
		if (v instanceof ViewGroup)
			for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++)
				all(((ViewGroup) v).getChildAt(i), cls, out);
	}

	static List<String> texts(View v) {
		List<String> out = new ArrayList<>();
		texts(v, out);
		return out;
	}

	/** Clicks the visible view showing this text. */
	static void clickText(View v, String text) {
		// A null lookup fails the test, naming the missing text, before any click is attempted.
		View found = Steps.text(v, text);
		if (found == null)
			fail("no " + text);
		found.performClick();
	}

	static ListView list(Activity a) {
		// Any activity that is not a ListActivity is cast to CoreListActivity, so any other kind
		// throws ClassCastException.
		return a instanceof ListActivity ? ((ListActivity) a).getListView() : ((CoreListActivity) a).getListView();
	}

	/** The first line of text of each row of the list, as the user reads them. */
	static List<String> rows(Activity a) {
		ListView list = list(a);
		ListAdapter adapter = list.getAdapter();
		List<String> out = new ArrayList<>();
		// Each row is built fresh by getView with no convertView, so its texts come from the
		// adapter's binding, whether or not the row is on screen.
		for (int i = 0; i < adapter.getCount(); i++) {
			// Skipping these positions keeps the output to data rows only.
			if (adapter.getItemViewType(i) < 0) // header or footer
				continue;
			List<String> t = new ArrayList<>();
			texts(adapter.getView(i, null, list), t);
			// A row with no visible text still adds an empty string, so there is one entry per
			// data row.
			out.add(t.isEmpty() ? "" : t.get(0));
		}
		return out;
	}

	static void clickRow(Activity a, String text) {
		ListView list = list(a);
		ListAdapter adapter = list.getAdapter();
		// Unlike rows, headers and footers are not skipped here, so i is the adapter position that
		// performItemClick expects. Any visible text of the row can match, and the first matching
		// row wins.
		for (int i = 0; i < adapter.getCount(); i++) {
			View row = adapter.getView(i, null, list);
			List<String> t = new ArrayList<>();
			texts(row, t);
			if (t.contains(text)) {
				list.performItemClick(row, i, adapter.getItemId(i));
				return;
			}
		}
		// The failure message lists the rows' first-line texts, so a misspelled label can be seen
		// at once.
		fail("no row " + text + " in " + rows(a));
	}

	/**
	 * Hands the finished activity's result to the activity that started it, as the system does.
	 * Robolectric records no target for a start from a child of an ActivityGroup, so there the
	 * result goes through the group to the child by its embedded id, as on a device.
	 */
	static void back(Activity finished, Activity starter) throws Exception {
		// getParent is non-null only for an activity embedded in a group.
		Activity group = starter.getParent();
		if (group == null) {
			// The finished activity's own start intent tells the shadow which request this result
			// answers.
			shadowOf(starter).receiveResult(finished.getIntent(), shadowOf(finished).getResultCode(), shadowOf(finished).getResultIntent());
			return;
		}
		// The request code is read from Robolectric's instrumentation shadow through reflection,
		// because the group path needs it but has no public accessor.
		Object instrumentation = Shadow.extract(((ActivityThread) RuntimeEnvironment.getActivityThread()).getInstrumentation());
		Object target = ReflectionHelpers.callInstanceMethod(instrumentation, "getTargetAndRequestCodeForIntent", ClassParameter.from(Intent.class, finished.getIntent()));
		int requestCode = ReflectionHelpers.getField(target, "requestCode");
		// The six-argument dispatchActivityResult is not public API, so it is found by name and
		// parameter count among Activity's declared methods. It is then made accessible and
		// invoked on the group with the child's embedded id.
		for (Method m : Activity.class.getDeclaredMethods())
			if (m.getName().equals("dispatchActivityResult") && m.getParameterCount() == 6) {
				m.setAccessible(true);
				m.invoke(group, ReflectionHelpers.getField(starter, "mEmbeddedID"), requestCode, shadowOf(finished).getResultCode(), shadowOf(finished).getResultIntent(), null, "result");
			}
	}

	/** The activity a tabbed screen shows, once the background work has answered. */
	static Activity current(Activity group) throws Exception {
		// The wait comes first. The child that is current after it is returned, and a group that
		// is not an ActivityGroup throws ClassCastException.
		AppHost.idleFor(1500);
		return ((ActivityGroup) group).getLocalActivityManager().getCurrentActivity();
	}

	/** The titles of the article pins on the map. */
	static void pins(View v, Set<String> out) {
		// A view counts as a pin only by the type of its tag; visibility is not checked, and the
		// set keeps one entry per title.
		if (v.getTag() instanceof NearbyArticlesMapActivity.MetaInfoForArticle)
			out.add(((NearbyArticlesMapActivity.MetaInfoForArticle) v.getTag()).title);
		if (v instanceof ViewGroup)
			for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++)
				pins(((ViewGroup) v).getChildAt(i), out);
	}

	/** AppHost.follow, keeping the controller to pause and resume the screen as the system does. */
	static <T extends Activity> ActivityController<T> followController(Class<T> cls) throws Exception {
		Intent next = AppHost.waitForStartedActivity(RuntimeEnvironment.getApplication());
		// Comparing class names makes a start of the wrong screen fail and show both names.
		assertEquals(cls.getName(), next.getComponent().getClassName());
		// setup() takes the activity through create, start, post-create, resume and visible. The
		// controller is returned so the test can pause and resume it later.
		return Robolectric.buildActivity(cls, next).setup();
	}
}
