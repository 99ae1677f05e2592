/*
 * Extends ListView with a pull-to-refresh header and a load-more footer, both driven from its own
 * onTouchEvent. Move events track the finger's raw Y: at the top of the list they grow the
 * header's height, damped by OFFSET_RADIO, and at the end they accumulate a footer pull distance;
 * crossing a threshold flips the header or footer between normal and ready. On release a ready
 * header starts a refresh and a ready footer starts a load, each reporting to the
 * IXListViewListener. The refreshing and loadingMore flags block further triggers until
 * stopRefresh or stopLoadMore clears them.
 */
package com.galrovan.androidapp.ui.view.xlistview;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.galrovan.androidapp.R;

/**
 * 下拉刷新、上拉加载更多的 ListView.
 * <ul>
 * <li>The header is list position 0. Pulling it down past its full height and letting go calls
 * {@link IXListViewListener#onRefresh()} (while refresh is enabled, the default).</li>
 * <li>The footer shows only after {@code setPullLoadEnable(true)}; a tap on it, or pulling up at
 * the end of the list past a threshold, calls {@link IXListViewListener#onLoadMore()}.</li>
 * <li>{@link #stopRefresh()} / {@link #stopLoadMore()} end those states.</li>
 * <li>The list listens to its own scrolling; a listener given to setOnScrollListener still gets
 * every event.</li>
 * </ul>
 */
public class XListView extends ListView implements AbsListView.OnScrollListener {

	/**
	 * Called from touch and click handling on the UI thread; the flags stay set until the
	 * implementer calls stopRefresh or stopLoadMore.
	 */
	public interface IXListViewListener {
		void onRefresh();

		void onLoadMore();
	}

	/**
	 * Drag damping: an 18 px finger move changes the header height or footer pull by 10 px.
	 */
	private static final float OFFSET_RADIO = 1.8f;
	/**
	 * Shared by header and footer: NORMAL shows the pull hint, READY the release hint, and LOADING
	 * the progress bar.
	 */
	private static final int STATE_NORMAL = 0;
	private static final int STATE_READY = 1;
	private static final int STATE_LOADING = 2;

	private IXListViewListener listener;
	/**
	 * setOnScrollListener is overridden to store the listener here, while the list itself stays
	 * registered as the real listener.
	 */
	private OnScrollListener clientScrollListener;

	private LinearLayout headerContainer;
	private TextView headerHint;
	private TextView headerTime;
	private ProgressBar headerProgress;
	/**
	 * Full header height in pixels. It is also the header's ready threshold and, halved, the
	 * footer's.
	 */
	private int headerHeight;
	private int headerState = STATE_NORMAL;
	private boolean enablePullRefresh = true;
	private boolean refreshing = false;

	private View footerContent;
	private TextView footerHint;
	private ProgressBar footerProgress;
	/**
	 * Accumulated upward drag past the end of the list, in damped pixels; reset to 0 on every
	 * release.
	 */
	private int footerPull;
	private int footerState = STATE_NORMAL;
	private boolean enablePullLoad = false;
	private boolean loadingMore = false;

	/**
	 * -1 means no tracked position; the next event's raw Y becomes the baseline.
	 */
	private float lastY = -1;

	public XListView(Context context) {
		super(context);
		init(context);
	}

	public XListView(Context context, AttributeSet attrs) {
		super(context, attrs);
		init(context);
	}

	public XListView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		init(context);
	}

	private void init(Context context) {
		// super is needed because this class's own setOnScrollListener only stores a client
		// listener.
		super.setOnScrollListener(this);
		LayoutInflater inflater = LayoutInflater.from(context);
		float density = context.getResources().getDisplayMetrics().density;
		// 60dp in pixels, e.g. density 2.0 gives 120 px.
		headerHeight = (int) (60 * density);

		View header = inflater.inflate(R.layout.xlistview_header, this, false);
		headerContainer = (LinearLayout) header.findViewById(R.id.xlistview_header_container);
		headerHint = (TextView) header.findViewById(R.id.xlistview_header_hint_textview);
		headerTime = (TextView) header.findViewById(R.id.xlistview_header_time);
		headerProgress = (ProgressBar) header.findViewById(R.id.xlistview_header_progressbar);
		// Added as not selectable, so the header row never acts as a list item.
		addHeaderView(header, null, false);

		View footer = inflater.inflate(R.layout.xlistview_footer, this, false);
		footerContent = footer.findViewById(R.id.xlistview_footer_content);
		footerHint = (TextView) footer.findViewById(R.id.xlistview_footer_hint_textview);
		footerProgress = (ProgressBar) footer.findViewById(R.id.xlistview_footer_progressbar);
		footerContent.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				startLoadMore();
			}
		});
		addFooterView(footer, null, false);
		// Only the inner content is hidden; the footer row stays in the list, empty, until
		// setPullLoadEnable(true).
		footerContent.setVisibility(View.GONE);
	}

	public void setXListViewListener(IXListViewListener l) {
		listener = l;
	}

	public void setPullRefreshEnable(boolean enable) {
		enablePullRefresh = enable;
		if (!enable) {
			// Collapses the header if it was pulled open.
			setHeaderVisibleHeight(0);
		}
	}

	public void setPullLoadEnable(boolean enable) {
		enablePullLoad = enable;
		if (enable) {
			footerContent.setVisibility(View.VISIBLE);
			setFooterState(STATE_NORMAL);
		} else {
			footerContent.setVisibility(View.GONE);
			// Drops a running load so that re-enabling starts from a clear state.
			loadingMore = false;
		}
	}

	public void stopRefresh() {
		if (refreshing) {
			refreshing = false;
		}
		setHeaderState(STATE_NORMAL);
		setHeaderVisibleHeight(0);
	}

	public void stopLoadMore() {
		if (loadingMore) {
			loadingMore = false;
		}
		setFooterState(STATE_NORMAL);
	}

	/** 设置刷新时间, e.g. "刚刚" */
	public void setRefreshTime(String time) {
		headerTime.setText(time);
	}

	@Override
	public void setOnScrollListener(OnScrollListener l) {
		// Stores only; scroll events still arrive at onScroll below and are forwarded from there.
		clientScrollListener = l;
	}

	@Override
	public void onScrollStateChanged(AbsListView view, int scrollState) {
		if (clientScrollListener != null) {
			clientScrollListener.onScrollStateChanged(view, scrollState);
		}
	}

	@Override
	public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
		if (clientScrollListener != null) {
			clientScrollListener.onScroll(view, firstVisibleItem, visibleItemCount, totalItemCount);
		}
	}

	@Override
	public boolean onTouchEvent(MotionEvent ev) {
		// If no DOWN event set the baseline, the first event seen does, which gives a zero delta.
		if (lastY == -1) {
			lastY = ev.getRawY();
		}
		switch (ev.getAction()) {
		case MotionEvent.ACTION_DOWN:
			lastY = ev.getRawY();
			break;
		case MotionEvent.ACTION_MOVE:
			// Raw screen Y is used so that the delta does not shift while the list moves under the
			// finger as the header resizes.
			float deltaY = ev.getRawY() - lastY;
			lastY = ev.getRawY();
			// Pulling down applies only at the top, and only while the header is already open or
			// the finger moves down; otherwise the list scrolls normally.
			if (enablePullRefresh && !refreshing && getFirstVisiblePosition() == 0
					&& (headerVisibleHeight() > 0 || deltaY > 0)) {
				// E.g. a header at 50 px with the finger 36 px lower: 50 + 36 / 1.8 = 70 px. Past
				// 120 px (60dp at density 2) the state becomes READY.
				setHeaderVisibleHeight((int) (headerVisibleHeight() + deltaY / OFFSET_RADIO));
				setHeaderState(headerVisibleHeight() > headerHeight ? STATE_READY : STATE_NORMAL);
				// Keeps the header pinned at the top and consumes the event, so the list does not
				// scroll at the same time.
				setSelection(0);
				return true;
			}
			// Pulling up counts only when the last visible position is the final row; getCount
			// includes the header and footer rows.
			if (enablePullLoad && !loadingMore && getLastVisiblePosition() == getCount() - 1
					&& (footerPull > 0 || deltaY < 0)) {
				// deltaY is negative when moving up, so subtracting it grows the pull, which never
				// drops below 0. The event still reaches the list below.
				footerPull = Math.max(0, (int) (footerPull - deltaY / OFFSET_RADIO));
				// The threshold is half the header height, e.g. 60 px at density 2.
				setFooterState(footerPull > headerHeight / 2 ? STATE_READY : STATE_NORMAL);
			}
			break;
		default:
			// UP, CANCEL and every other action end the gesture and reset the baseline.
			lastY = -1;
			// A ready header starts a refresh; otherwise it collapses unless a refresh is running,
			// during which it stays open at full height.
			if (headerState == STATE_READY && enablePullRefresh && !refreshing) {
				startRefresh();
			} else if (!refreshing) {
				setHeaderVisibleHeight(0);
			}
			if (footerState == STATE_READY && enablePullLoad && !loadingMore) {
				startLoadMore();
			}
			footerPull = 0;
			break;
		}
		// DOWN events, moves that were not consumed and the release still reach ListView for
		// scrolling and clicks.
		return super.onTouchEvent(ev);
	}

	private void startRefresh() {
		// The callback comes last, so a stopRefresh called inside onRefresh leaves the header
		// collapsed.
		refreshing = true;
		setHeaderState(STATE_LOADING);
		setHeaderVisibleHeight(headerHeight);
		if (listener != null) {
			listener.onRefresh();
		}
	}

	private void startLoadMore() {
		// Guards both the tap and the release path, so repeated taps during a load fire onLoadMore
		// only once.
		if (!enablePullLoad || loadingMore) {
			return;
		}
		loadingMore = true;
		setFooterState(STATE_LOADING);
		if (listener != null) {
			listener.onLoadMore();
		}
	}

	private int headerVisibleHeight() {
		return headerContainer.getLayoutParams().height;
	}

	private void setHeaderVisibleHeight(int height) {
		ViewGroup.LayoutParams lp = headerContainer.getLayoutParams();
		// Negative heights clamp to 0, and the layout is updated only when the height actually
		// changes.
		int h = Math.max(0, height);
		if (lp.height != h) {
			lp.height = h;
			headerContainer.setLayoutParams(lp);
		}
	}

	private void setHeaderState(int state) {
		// The early return stops the hint and progress bar from being reset on every move event.
		if (state == headerState) {
			return;
		}
		headerState = state;
		headerProgress.setVisibility(state == STATE_LOADING ? View.VISIBLE : View.GONE);
		if (state == STATE_READY) {
			headerHint.setText("松开刷新数据");
		} else if (state == STATE_LOADING) {
			headerHint.setText("正在加载...");
		} else {
			headerHint.setText("下拉刷新");
		}
	}

	private void setFooterState(int state) {
		// Unlike the header, the footer state is always applied, so stopLoadMore and
		// setPullLoadEnable reset the hint even when the state is unchanged.
		footerState = state;
		footerProgress.setVisibility(state == STATE_LOADING ? View.VISIBLE : View.GONE);
		if (state == STATE_READY) {
			footerHint.setText("松开载入更多");
		} else if (state == STATE_LOADING) {
			footerHint.setText("正在加载...");
		} else {
			footerHint.setText("查看更多");
		}
	}
}
