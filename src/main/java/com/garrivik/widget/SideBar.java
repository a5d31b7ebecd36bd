/*
 * Draws 27 index letters evenly down the view's height and turns touches into letter picks.
 * onTouchEvent maps the y coordinate to a letter slot, and selectLetter shows that letter and asks
 * the list's adapter for the first row of its section. Lifting or cancelling the touch hides the
 * letter view again. Both the ListView and the TextView are optional; each is used only once it
 * has been set.
 */
package com.garrivik.widget;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.widget.HeaderViewListAdapter;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.SectionIndexer;
import android.widget.TextView;

/**
 * A vertical index bar of "#" and A to Z. Touching a letter shows it in the TextView given by
 * setTextView and moves the ListView given by setListView to the row its adapter's
 * SectionIndexer.getPositionForSection(letter) names (-1: no such row, the list stays).
 */
public class SideBar extends View {

	/**
	 * The array order fixes each letter's slot: slot 0 is '#', and slot k is the k-th letter of
	 * the alphabet.
	 */
	private static final char[] LETTERS = { '#', 'A', 'B', 'C', 'D', 'E', 'F', 'G', 'H', 'I',
			'J', 'K', 'L', 'M', 'N', 'O', 'P', 'Q', 'R', 'S', 'T', 'U', 'V', 'W', 'X', 'Y', 'Z' };

	private ListView listView;
	private TextView textView;
	private Paint paint = new Paint();
	private float textSize;

	public SideBar(Context context) {
		super(context);
		init(context);
	}

	public SideBar(Context context, AttributeSet attrs) {
		super(context, attrs);
		init(context);
	}

	public SideBar(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		init(context);
	}

	private void init(Context context) {
		// This is 12 sp in pixels, so the letters follow the user's font scale; the wanted size
		// below is derived from it.
		textSize = 12 * context.getResources().getDisplayMetrics().scaledDensity;
		paint.setAntiAlias(true);
		paint.setColor(Color.parseColor("#666666"));
		paint.setTextSize(textSize);
		paint.setTextAlign(Paint.Align.CENTER);
	}

	public void setListView(ListView listView) {
		this.listView = listView;
	}

	public void setTextView(TextView textView) {
		this.textView = textView;
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		// The view wants two letters of width and 1.5 letters of height per slot. For example, a
		// textSize of 24 px gives 48 px by 972 px plus padding, and resolveSize lets the parent's
		// spec cap or override those values.
		int wantWidth = (int) (textSize * 2) + getPaddingLeft() + getPaddingRight();
		int wantHeight = (int) (textSize * 1.5f * LETTERS.length) + getPaddingTop()
				+ getPaddingBottom();
		setMeasuredDimension(resolveSize(wantWidth, widthMeasureSpec),
				resolveSize(wantHeight, heightMeasureSpec));
	}

	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		float itemHeight = getItemHeight();
		float x = getWidth() / 2f;
		for (int i = 0; i < LETTERS.length; i++) {
			// The baseline sits at the middle of the slot plus a third of the text size, which
			// moves the glyph down to look centred. For example, with a slot height of 30 and a
			// textSize of 24, slot 0's baseline is at 15 + 8 = 23 below the top padding.
			float y = getPaddingTop() + itemHeight * i + itemHeight / 2 + textSize / 3;
			canvas.drawText(String.valueOf(LETTERS[i]), x, y, paint);
		}
	}

	private float getItemHeight() {
		// The slots split the height inside the padding, and drawing and touch mapping both use
		// this same slot height.
		return (getHeight() - getPaddingTop() - getPaddingBottom()) / (float) LETTERS.length;
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		int action = event.getAction();
		// An up or cancel event ends the gesture; the list stays where the last pick put it.
		if (action == MotionEvent.ACTION_UP || action == MotionEvent.ACTION_CANCEL) {
			setPressed(false);
			if (textView != null) {
				textView.setVisibility(View.INVISIBLE);
			}
			return true;
		}
		setPressed(true);
		float itemHeight = getItemHeight();
		// Every other action picks the letter under the finger. For example, a slot height of 30
		// and y of 100 with no padding gives index 3, which is 'C'. Touches above or below the bar
		// are clamped to '#' or 'Z', and a zero height picks '#'.
		int index = itemHeight > 0 ? (int) ((event.getY() - getPaddingTop()) / itemHeight) : 0;
		index = Math.max(0, Math.min(LETTERS.length - 1, index));
		selectLetter(LETTERS[index]);
		return true;
	}

	/** Shows the letter and jumps the list to its first row. */
	private void selectLetter(char letter) {
		if (textView != null) {
			textView.setText(String.valueOf(letter));
			textView.setVisibility(View.VISIBLE);
		}
		if (listView == null) {
			return;
		}
		ListAdapter adapter = listView.getAdapter();
		if (adapter instanceof HeaderViewListAdapter) {
			// ListView wraps its adapter in this class when it has header or footer views, so the
			// indexer is looked for in the wrapped adapter.
			adapter = ((HeaderViewListAdapter) adapter).getWrappedAdapter();
		}
		if (adapter instanceof SectionIndexer) {
			// The char is widened to its int code, so 'A' is passed as 65; the indexer must number
			// its sections by these codes.
			int position = ((SectionIndexer) adapter).getPositionForSection(letter);
			if (position != -1) {
				listView.setSelection(position);
			}
		}
	}
}
