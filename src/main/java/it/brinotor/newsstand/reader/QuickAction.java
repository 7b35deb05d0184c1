/*
 * Builds the popup's views in code: a row of two equal-width size buttons, then a list of fonts
 * from FontListAdapter, in a popup 220 dp wide. Each size button adds its step to the static font
 * size kept by NewsreaderActivity. It then resizes the TextViews already in the reader's article
 * column directly, so open text changes without reloading the article. Create one per anchor and
 * call show() to open it.
 */
package it.brinotor.newsstand.reader;

import android.content.Context;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.ColorDrawable;
import android.util.TypedValue;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.TextView;

/**
 * The reader's text popup, dropped below its anchor: a smaller and a larger "A" change the font
 * size by NewsreaderActivity.INCR within MIN_FONT_SIZE..MAX_FONT_SIZE, and the FontListAdapter list
 * below them picks the typeface. The anchor must sit in a NewsreaderActivity.
 */
public class QuickAction {

	private static final int WIDTH_DIP = 220;

	private final View mAnchor;
	private final PopupWindow mWindow;

	public QuickAction(View anchor) {
		mAnchor = anchor;
		Context context = anchor.getContext();
		float density = context.getResources().getDisplayMetrics().density;

		LinearLayout content = new LinearLayout(context);
		content.setOrientation(LinearLayout.VERTICAL);
		content.setBackgroundColor(Color.WHITE);

		LinearLayout sizeRow = new LinearLayout(context);
		sizeRow.setOrientation(LinearLayout.HORIZONTAL);
		LinearLayout.LayoutParams buttonParams = new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f);
		// The smaller label (14 dp) subtracts INCR and the larger (22 dp) adds it; both share one
		// weight-1 LayoutParams, so they split the row evenly.
		sizeRow.addView(sizeButton(context, 14, -NewsreaderActivity.INCR), buttonParams);
		sizeRow.addView(sizeButton(context, 22, NewsreaderActivity.INCR), buttonParams);
		content.addView(sizeRow, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));

		ListView fonts = new ListView(context);
		fonts.setAdapter(new FontListAdapter(context));
		fonts.setCacheColorHint(Color.WHITE);
		content.addView(fonts, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));

		// 220 dp in pixels, e.g. 330 px at density 1.5; the last argument makes the popup
		// focusable, so its buttons and list take input.
		mWindow = new PopupWindow(content, (int) (WIDTH_DIP * density), ViewGroup.LayoutParams.WRAP_CONTENT, true);
		// A background lets a touch outside the popup close it.
		mWindow.setBackgroundDrawable(new ColorDrawable(Color.WHITE));
		mWindow.setOutsideTouchable(true);
	}

	public void show() {
		mWindow.showAsDropDown(mAnchor);
	}

	private Button sizeButton(Context context, int labelSizeDip, final float step) {
		Button button = new Button(context);
		button.setText("A");
		button.setTypeface(Typeface.DEFAULT_BOLD);
		button.setTextSize(TypedValue.COMPLEX_UNIT_DIP, labelSizeDip);
		button.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				changeFontSize(step);
			}
		});
		return button;
	}

	/**
	 * Sizes every text row of the article as NewsreaderActivity.load() does: titles (tag 0) 10 px
	 * above the body size.
	 */
	private void changeFontSize(float step) {
		// A step that would leave MIN_FONT_SIZE..MAX_FONT_SIZE is dropped whole: the size is never
		// clamped to a bound but stays where it was.
		float size = NewsreaderActivity.getFontSize() + step;
		if (size < NewsreaderActivity.MIN_FONT_SIZE || size > NewsreaderActivity.MAX_FONT_SIZE)
			return;
		NewsreaderActivity.setFontSize(size);
		// Casts the anchor's context, so an anchor in any other activity throws ClassCastException
		// here.
		LinearLayout rows = ((NewsreaderActivity) mAnchor.getContext()).getScrollView();
		for (int i = 0; i < rows.getChildCount(); i++) {
			View child = rows.getChildAt(i);
			// Only tagged TextViews that are not Buttons (Button extends TextView) count as
			// article rows; their Integer tag is the row type.
			if ((child instanceof TextView) && !(child instanceof Button) && (child.getTag() instanceof Integer)) {
				// Sizes are in pixels: at size 18 a title row (tag 0) becomes 28 px and every
				// other row 18 px.
				int type = (Integer) child.getTag();
				((TextView) child).setTextSize(TypedValue.COMPLEX_UNIT_PX, type == 0 ? size + 10 : size);
			}
		}
	}
}
