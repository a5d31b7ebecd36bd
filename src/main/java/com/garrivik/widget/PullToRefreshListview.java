/*
 * Adds pull-to-refresh to a ListView through a small state machine. While a finger drags down from
 * the top, the state moves from DONE to PULL_TO_REFRESH or RELEASE_TO_REFRESH. It moves to
 * REFRESHING on a release past the threshold or on clickRefresh(), and back to DONE on a short
 * pull or on onRefreshComplete(). onTouchEvent drives these changes, and showState() redraws the
 * header for the current state. The owner's listener runs on entering REFRESHING, and touches
 * cannot leave that state; only onRefreshComplete() ends it.
 */
package com.garrivik.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.widget.AbsListView;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.garrivik.medicalcircle.ys.R;

/**
 * A ListView with its own pull-to-refresh header (pull_to_refresh_header) as row 0, so the first
 * data row is at position 1. Pulling the list down from its top past the header height and letting
 * go, or clickRefresh(), shows "refreshing" and calls OnRefreshListener.onRefresh(); the owner
 * ends it with onRefreshComplete(). An owner that sets its own OnScrollListener forwards
 * onScroll/onScrollStateChanged here.
 */
public class PullToRefreshListview extends ListView implements AbsListView.OnScrollListener {

	/**
	 * These are the header states; showState() maps each one to what the header shows.
	 */
	private static final int DONE = 0;
	private static final int PULL_TO_REFRESH = 1;
	private static final int RELEASE_TO_REFRESH = 2;
	private static final int REFRESHING = 3;

	/** Pulled distance is divided by this, so the header follows the finger at a slower pace. */
	private static final int RATIO = 2;

	private View headerView;
	private View headerContent;
	private ProgressBar headerProgress;
	private TextView headerText;
	private TextView headerUpdated;
	/**
	 * This is the threshold in pixels, 60 dp times the density; at density 2 it is 120 px.
	 */
	private int headerHeight;

	private int state = DONE;
	/**
	 * recording is true while a drag that began at the list's top is tracked; startY is the y
	 * coordinate where that drag began.
	 */
	private boolean recording;
	private int startY;

	private OnRefreshListener onRefreshListener;

	public PullToRefreshListview(Context context) {
		super(context);
		init(context);
	}

	public PullToRefreshListview(Context context, AttributeSet attrs) {
		super(context, attrs);
		init(context);
	}

	public PullToRefreshListview(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		init(context);
	}

	private void init(Context context) {
		headerView = LayoutInflater.from(context).inflate(R.layout.pull_to_refresh_header, this,
				false);
		headerContent = headerView.findViewById(R.id.pull_to_refresh_content);
		headerProgress = (ProgressBar) headerView.findViewById(R.id.pull_to_refresh_progress);
		headerText = (TextView) headerView.findViewById(R.id.pull_to_refresh_text);
		headerUpdated = (TextView) headerView.findViewById(R.id.pull_to_refresh_updated_at);
		headerHeight = (int) (60 * context.getResources().getDisplayMetrics().density);
		// The header is added as non-selectable and without data. It becomes row 0, so the
		// adapter's rows shift down by one.
		addHeaderView(headerView, null, false);
		super.setOnScrollListener(this);
		// The list starts in DONE, so the header content stays hidden until a pull.
		showState();
	}

	public void setOnRefreshListener(OnRefreshListener onRefreshListener) {
		this.onRefreshListener = onRefreshListener;
	}

	/** Shows "refreshing" at the top and calls onRefresh(), as a pull would. */
	public void clickRefresh() {
		state = REFRESHING;
		showState();
		// Scrolls to the header row so the refreshing text is in view.
		setSelection(0);
		onRefresh();
	}

	private void onRefresh() {
		if (onRefreshListener != null) {
			onRefreshListener.onRefresh();
		}
	}

	/** Ends the refresh and shows lastUpdated (e.g. "最近更新: time") under the header text. */
	public void onRefreshComplete(CharSequence lastUpdated) {
		if (lastUpdated != null) {
			headerUpdated.setText(lastUpdated);
			headerUpdated.setVisibility(View.VISIBLE);
		} else {
			headerUpdated.setVisibility(View.GONE);
		}
		// A null value hides the updated line so no stale text remains.
		onRefreshComplete();
	}

	/** Ends the refresh and hides the header. */
	public void onRefreshComplete() {
		state = DONE;
		showState();
	}

	@Override
	public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount,
			int totalItemCount) {
	}

	@Override
	public void onScrollStateChanged(AbsListView view, int scrollState) {
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		switch (event.getAction()) {
		case MotionEvent.ACTION_DOWN:
			// Only a press that lands while the list is at its top starts tracking.
			if (isAtTop() && !recording) {
				recording = true;
				startY = (int) event.getY();
			}
			break;
		case MotionEvent.ACTION_MOVE:
			int y = (int) event.getY();
			// A drag that began lower starts tracking once the list reaches its top. It takes this
			// point as the start, so the pull is measured from here.
			if (!recording && isAtTop()) {
				recording = true;
				startY = y;
			}
			if (recording && state != REFRESHING) {
				// Example with headerHeight 120: a finger 300 px below startY gives pulled 150,
				// which is at least 120. That arms RELEASE_TO_REFRESH and sets a top padding of
				// 30. A finger 200 px below gives pulled 100, PULL_TO_REFRESH and padding 0.
				int pulled = (y - startY) / RATIO;
				if (pulled > 0) {
					state = pulled >= headerHeight ? RELEASE_TO_REFRESH : PULL_TO_REFRESH;
					showState();
					headerContent.setPadding(0, Math.max(0, pulled - headerHeight), 0, 0);
				} else if (state != DONE) {
					// Dragging back to or above the start resets the header once; after that the
					// state is already DONE.
					state = DONE;
					showState();
				}
			}
			break;
		case MotionEvent.ACTION_UP:
		case MotionEvent.ACTION_CANCEL:
			// ACTION_CANCEL never starts a refresh; an armed pull is simply dropped.
			if (state == RELEASE_TO_REFRESH && event.getAction() == MotionEvent.ACTION_UP) {
				state = REFRESHING;
				showState();
				onRefresh();
			} else if (state == PULL_TO_REFRESH || state == RELEASE_TO_REFRESH) {
				state = DONE;
				showState();
			}
			recording = false;
			break;
		}
		// Every event still reaches ListView, so normal scrolling and item taps keep working
		// alongside the pull.
		return super.onTouchEvent(event);
	}

	private boolean isAtTop() {
		if (getFirstVisiblePosition() != 0) {
			return false;
		}
		View first = getChildAt(0);
		// The list is at its top when row 0 is first and its top edge is not above the top
		// padding. A list with no child views also counts as at its top.
		return first == null || first.getTop() >= getPaddingTop();
	}

	private void showState() {
		switch (state) {
		case DONE:
			headerContent.setVisibility(View.GONE);
			// Clears any overshoot padding so the next pull starts from zero.
			headerContent.setPadding(0, 0, 0, 0);
			headerProgress.setVisibility(View.GONE);
			break;
		case PULL_TO_REFRESH:
			headerContent.setVisibility(View.VISIBLE);
			headerProgress.setVisibility(View.GONE);
			headerText.setText(R.string.pull_to_refresh_pull_label);
			break;
		case RELEASE_TO_REFRESH:
			headerContent.setVisibility(View.VISIBLE);
			headerProgress.setVisibility(View.GONE);
			headerText.setText(R.string.pull_to_refresh_release_label);
			break;
		case REFRESHING:
			headerContent.setVisibility(View.VISIBLE);
			// Entering REFRESHING drops the overshoot padding left over from the pull.
			headerContent.setPadding(0, 0, 0, 0);
			headerProgress.setVisibility(View.VISIBLE);
			headerText.setText(R.string.pull_to_refresh_refreshing_label);
			break;
		}
	}

	public interface OnRefreshListener {
		public void onRefresh();
	}
}
