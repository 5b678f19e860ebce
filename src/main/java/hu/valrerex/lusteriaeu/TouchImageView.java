package hu.valrerex.lusteriaeu;

import android.content.Context;
import android.graphics.Matrix;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.widget.ImageView;

/**
 * An image view with pinch zoom (1x up to the max zoom) and panning while zoomed in. At 1x the image
 * is fitted inside the view and centred.
 */
public class TouchImageView extends ImageView {

	public interface OnScaleListener {
		/** Called after each zoom change; scale is relative to the fitted image (1.0 = unzoomed). */
		void onEvent(float scale);
	}

	private ScaleGestureDetector detector;
	private OnScaleListener scaleListener;
	private float maxZoom = 3f;
	private float zoom = 1f;
	// the image's top-left corner in the view
	private float transX, transY;
	private float lastX, lastY;

	public TouchImageView(Context context) {
		super(context);
		init(context);
	}

	public TouchImageView(Context context, AttributeSet attrs) {
		super(context, attrs);
		init(context);
	}

	private void init(Context context) {
		setScaleType(ScaleType.MATRIX);
		detector = new ScaleGestureDetector(context, new ScaleGestureDetector.SimpleOnScaleGestureListener() {
			@Override
			public boolean onScale(ScaleGestureDetector d) {
				zoomBy(d.getScaleFactor(), d.getFocusX(), d.getFocusY());
				return true;
			}
		});
	}

	public void setMaxZoom(float max) {
		maxZoom = max;
	}

	public void setOnScaleListener(OnScaleListener listener) {
		scaleListener = listener;
	}

	@Override
	public void setImageDrawable(Drawable drawable) {
		super.setImageDrawable(drawable);
		// a new image starts unzoomed
		if (zoom != 1f) {
			zoom = 1f;
			notifyScale();
		}
		applyMatrix();
	}

	@Override
	protected void onSizeChanged(int w, int h, int oldw, int oldh) {
		super.onSizeChanged(w, h, oldw, oldh);
		applyMatrix();
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		detector.onTouchEvent(event);
		switch (event.getActionMasked()) {
		case MotionEvent.ACTION_DOWN:
			lastX = event.getX();
			lastY = event.getY();
			break;
		case MotionEvent.ACTION_MOVE:
			// one finger pans while zoomed in
			if (event.getPointerCount() == 1 && !detector.isInProgress() && zoom > 1f) {
				transX += event.getX() - lastX;
				transY += event.getY() - lastY;
				applyMatrix();
			}
			lastX = event.getX();
			lastY = event.getY();
			break;
		case MotionEvent.ACTION_POINTER_UP:
			// panning goes on from a finger that stays down
			int keep = event.getActionIndex() == 0 ? 1 : 0;
			lastX = event.getX(keep);
			lastY = event.getY(keep);
			break;
		}
		// a zoomed image, or a pinch, keeps the touches from the parent (the pager)
		if ((zoom > 1f || event.getPointerCount() > 1) && getParent() != null) {
			getParent().requestDisallowInterceptTouchEvent(true);
		}
		return true;
	}

	// Zooms by factor around the focus point, keeping the zoom between 1 and the max.
	private void zoomBy(float factor, float focusX, float focusY) {
		float newZoom = Math.max(1f, Math.min(maxZoom, zoom * factor));
		if (newZoom == zoom) {
			return;
		}
		float f = newZoom / zoom;
		transX = focusX - (focusX - transX) * f;
		transY = focusY - (focusY - transY) * f;
		zoom = newZoom;
		applyMatrix();
		notifyScale();
	}

	private void notifyScale() {
		if (scaleListener != null) {
			scaleListener.onEvent(zoom);
		}
	}

	// Puts the image at the current zoom: centred along a side where it is smaller than the view,
	// and kept covering the view along a side where it is larger.
	private void applyMatrix() {
		Drawable d = getDrawable();
		int vw = getWidth();
		int vh = getHeight();
		if (d == null || vw == 0 || vh == 0 || d.getIntrinsicWidth() <= 0 || d.getIntrinsicHeight() <= 0) {
			return;
		}
		float s = Math.min((float) vw / d.getIntrinsicWidth(), (float) vh / d.getIntrinsicHeight()) * zoom;
		transX = clamp(transX, vw, d.getIntrinsicWidth() * s);
		transY = clamp(transY, vh, d.getIntrinsicHeight() * s);
		Matrix m = new Matrix();
		m.setScale(s, s);
		m.postTranslate(transX, transY);
		setImageMatrix(m);
	}

	private static float clamp(float trans, float viewSize, float imageSize) {
		if (imageSize <= viewSize) {
			return (viewSize - imageSize) / 2;
		}
		return Math.max(viewSize - imageSize, Math.min(0f, trans));
	}
}
