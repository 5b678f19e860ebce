/*
 * A small stand-in for the sliding-up panel layout, written from MainActivity's calls (the served
 * 1.0.1 has no setFixedFullSize). Two children: the content, then the panel. State changes happen
 * at once, without animation.
 */
package com.sothree.slidinguppanel;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;

public class SlidingUpPanelLayout extends ViewGroup {

	public interface PanelSlideListener {
		void onPanelSlide(View panel, float slideOffset);
		void onPanelCollapsed(View panel);
		void onPanelExpanded(View panel);
		void onPanelAnchored(View panel);
	}

	private PanelSlideListener listener;
	private final Paint fadePaint = new Paint();
	private int fadeColor;
	private boolean expanded;
	private boolean slidingEnabled = true;
	private int fixedSize;
	// how much of the panel shows: 0 hidden, 1 fully open
	private float slideOffset;
	private int touchSlop;
	private float downY;
	private boolean tracking, dragging;

	public SlidingUpPanelLayout(Context context) {
		this(context, null);
	}

	public SlidingUpPanelLayout(Context context, AttributeSet attrs) {
		super(context, attrs);
		touchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
		setWillNotDraw(false);
	}

	public void setCoveredFadeColor(int color) {
		fadeColor = color;
		invalidate();
	}

	public void setPanelSlideListener(PanelSlideListener l) {
		listener = l;
	}

	/** The expanded panel's height in px. */
	public void setFixedFullSize(int size) {
		fixedSize = size;
		requestLayout();
	}

	public boolean isExpanded() {
		return expanded;
	}

	public void setSlidingEnabled(boolean enabled) {
		slidingEnabled = enabled;
		if (!enabled && expanded) {
			collapsePane();
		}
	}

	public void expandPane() {
		if (!slidingEnabled) {
			return;
		}
		View panel = getChildAt(1);
		expanded = true;
		slideOffset = 1f;
		panel.setVisibility(VISIBLE);
		placePanel();
		requestLayout();
		invalidate();
		if (listener != null) {
			listener.onPanelExpanded(panel);
		}
	}

	public void collapsePane() {
		View panel = getChildAt(1);
		expanded = false;
		slideOffset = 0f;
		panel.setVisibility(INVISIBLE);
		placePanel();
		invalidate();
		if (listener != null) {
			listener.onPanelCollapsed(panel);
		}
	}

	@Override
	protected void onFinishInflate() {
		super.onFinishInflate();
		// starts collapsed
		getChildAt(1).setVisibility(INVISIBLE);
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		int w = MeasureSpec.getSize(widthMeasureSpec);
		int h = MeasureSpec.getSize(heightMeasureSpec);
		setMeasuredDimension(w, h);
		getChildAt(0).measure(MeasureSpec.makeMeasureSpec(w, MeasureSpec.EXACTLY), MeasureSpec.makeMeasureSpec(h, MeasureSpec.EXACTLY));
		measurePanel(w, h);
	}

	// The panel is the fixed size when set, otherwise what its layout height asks for.
	private void measurePanel(int w, int h) {
		View panel = getChildAt(1);
		int heightSpec = fixedSize > 0 ? MeasureSpec.makeMeasureSpec(fixedSize, MeasureSpec.EXACTLY)
				: getChildMeasureSpec(MeasureSpec.makeMeasureSpec(h, MeasureSpec.EXACTLY), 0, panel.getLayoutParams().height);
		panel.measure(MeasureSpec.makeMeasureSpec(w, MeasureSpec.EXACTLY), heightSpec);
	}

	@Override
	protected void onLayout(boolean changed, int l, int t, int r, int b) {
		getChildAt(0).layout(0, 0, r - l, b - t);
		placePanel();
	}

	// Lays the panel out at the bottom, showing slideOffset of its height (below the bottom when 0).
	private void placePanel() {
		View panel = getChildAt(1);
		measurePanel(getWidth(), getHeight());
		int ph = panel.getMeasuredHeight();
		int top = getHeight() - Math.round(ph * slideOffset);
		panel.layout(0, top, getWidth(), top + ph);
	}

	@Override
	protected boolean drawChild(Canvas canvas, View child, long drawingTime) {
		boolean result = super.drawChild(canvas, child, drawingTime);
		// the fade colour covers the content above the panel
		if (child == getChildAt(0) && slideOffset > 0f && Color.alpha(fadeColor) > 0) {
			int alpha = (int) (Color.alpha(fadeColor) * slideOffset);
			fadePaint.setColor((alpha << 24) | (fadeColor & 0x00FFFFFF));
			canvas.drawRect(0, 0, getWidth(), getChildAt(1).getTop(), fadePaint);
		}
		return result;
	}

	@Override
	public boolean onInterceptTouchEvent(MotionEvent ev) {
		return trackDrag(ev);
	}

	@Override
	public boolean onTouchEvent(MotionEvent ev) {
		boolean handled = trackDrag(ev);
		return handled || tracking;
	}

	// A drag down from inside the expanded panel, past the touch slop, slides it down; letting go
	// below the top collapses it.
	private boolean trackDrag(MotionEvent ev) {
		View panel = getChildAt(1);
		switch (ev.getActionMasked()) {
		case MotionEvent.ACTION_DOWN:
			downY = ev.getY();
			dragging = false;
			tracking = expanded && slidingEnabled && downY >= panel.getTop();
			break;
		case MotionEvent.ACTION_MOVE:
			float dy = ev.getY() - downY;
			if (tracking && !dragging && dy > touchSlop) {
				dragging = true;
			}
			if (dragging) {
				slideOffset = Math.max(0f, Math.min(1f, 1f - dy / panel.getHeight()));
				placePanel();
				invalidate();
				if (listener != null) {
					listener.onPanelSlide(panel, slideOffset);
				}
			}
			break;
		case MotionEvent.ACTION_UP:
		case MotionEvent.ACTION_CANCEL:
			boolean wasDragging = dragging;
			tracking = false;
			dragging = false;
			if (wasDragging) {
				if (slideOffset < 1f) {
					collapsePane();
				} else {
					placePanel();
				}
			}
			return wasDragging;
		}
		return dragging;
	}
}
