/*
 * Loads the intent's picture no larger than the screen, turns it, and passes it with the requested
 * ratio to CropView, which owns the crop rectangle. The activity itself only wires the two ratio
 * items and the Save and Cancel buttons to that view. CropView keeps the rectangle in the turned
 * picture's pixels and rebuilds a fit-centre matrix before each draw and each touch. Touches are
 * mapped back through the inverse of that matrix, so the rectangle never depends on the view's
 * size. setImage must run before the view is drawn or touched with a picture; until then both
 * handlers return at once.
 */
package com.pellevan.XnExpressBase;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.RectF;
import android.os.Bundle;
import android.util.AttributeSet;
import android.util.DisplayMetrics;
import android.view.MotionEvent;
import android.view.View;

/**
 * Crop screen: shows the intent's picture turned by the "rotation" extra, with a rectangle that
 * is moved by dragging inside it and resized by dragging a corner. Save returns the rectangle as
 * 0..1 fractions of the picture as shown, in the extra "data".
 */
public class CropImage extends Activity {
	private CropView mCropView;
	private RatioItemView mRatioFree;
	private RatioItemView mRatioFixed;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.crop);

		Intent intent = getIntent();
		int aspectX = intent.getIntExtra("aspectX", 0);
		int aspectY = intent.getIntExtra("aspectY", 0);
		// The ratio is width over height. It is 0, meaning free, unless both extras are positive;
		// for example aspectX 4 and aspectY 3 give 1.333.
		final float ratio = aspectX > 0 && aspectY > 0 ? (float) aspectX / aspectY : 0;

		DisplayMetrics metrics = getResources().getDisplayMetrics();
		// The screen's pixel size bounds the decode, so a large picture is shrunk, with its
		// proportions kept, before it is shown.
		Bitmap bitmap = ImageTools.loadBitmap(this, intent.getData(), metrics.widthPixels, metrics.heightPixels);
		int rotation = intent.getIntExtra("rotation", 0);
		if (bitmap != null && rotation != 0) {
			Matrix matrix = new Matrix();
			matrix.postRotate(rotation);
			// A turn by 90 or 270 swaps the sides, so an 80 x 60 picture becomes 60 x 80. The crop
			// fractions later refer to this turned picture.
			bitmap = Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(), matrix, true);
		}
		// A failed load or decode ends the screen here, before any view is given a null picture.
		if (bitmap == null) {
			Helper.showMessage(this, "Problem to load image file!");
			finish();
			return;
		}

		mCropView = (CropView) findViewById(R.id.cropView);
		mCropView.setImage(bitmap, ratio);

		mRatioFree = (RatioItemView) findViewById(R.id.ratioFree);
		// Each item holds the ratio it stands for. The fixed item starts selected, to match the
		// ratio setImage just applied; when the extras give no ratio it holds 0 too.
		mRatioFree.setRatio(0);
		mRatioFixed = (RatioItemView) findViewById(R.id.ratioFixed);
		mRatioFixed.setRatio(ratio);
		mRatioFixed.setSelected(true);
		mRatioFree.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				selectRatio(mRatioFree, 0);
			}
		});
		mRatioFixed.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				selectRatio(mRatioFixed, ratio);
			}
		});

		findViewById(R.id.cropSave).setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				// The extra is the RectF from getCropFraction, which the caller reads back with
				// getParcelableExtra.
				setResult(RESULT_OK, new Intent().putExtra("data", mCropView.getCropFraction()));
				finish();
			}
		});
		findViewById(R.id.cropCancel).setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				setResult(RESULT_CANCELED);
				finish();
			}
		});
	}

	/**
	 * Marks only the tapped item as selected and redraws both. The new ratio goes to CropView,
	 * which replaces the rectangle only for a fixed ratio.
	 */
	private void selectRatio(RatioItemView item, float ratio) {
		mRatioFree.setSelected(item == mRatioFree);
		mRatioFixed.setSelected(item == mRatioFixed);
		mRatioFree.invalidate();
		mRatioFixed.invalidate();
		mCropView.setRatio(ratio);
	}

	/**
	 * The picture fitted in the view, and the crop rectangle kept in the picture's pixels.
	 */
	public static class CropView extends View {
		/**
		 * Smallest side, in picture pixels, that a corner drag gives the rectangle before a fixed
		 * ratio is applied.
		 */
		private static final float MIN_SIZE = 16;
		private Bitmap mBitmap;
		/**
		 * Crop rectangle in picture pixels, within 0 up to the picture's width and height.
		 */
		private final RectF mCrop = new RectF();
		private final Matrix mMatrix = new Matrix();
		private final Paint mPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
		private float mRatio;
		/** 0 none, 1 moving, 2..5 the corner dragged: top-left, top-right, bottom-right, bottom-left */
		private int mMode;
		/**
		 * Last touch point, already in picture pixels, so a move adds only the step since the
		 * previous event.
		 */
		private float mLastX, mLastY;

		public CropView(Context context, AttributeSet attrs) {
			super(context, attrs);
			mPaint.setStyle(Paint.Style.STROKE);
			mPaint.setStrokeWidth(3);
			mPaint.setColor(Color.WHITE);
		}

		void setImage(Bitmap bitmap, float ratio) {
			mBitmap = bitmap;
			// Starts with the whole picture selected; a fixed ratio then replaces this in
			// setRatio.
			mCrop.set(0, 0, bitmap.getWidth(), bitmap.getHeight());
			setRatio(ratio);
		}

		/** A fixed ratio starts from the largest centred rectangle of that ratio, at 80%. */
		void setRatio(float ratio) {
			mRatio = ratio;
			// A ratio of 0 keeps the current rectangle, so switching to free keeps whatever the
			// fixed ratio last set.
			if (ratio > 0) {
				float w = mBitmap.getWidth(), h = mBitmap.getHeight();
				// Example for ratio 1 on an 80 x 60 picture: cw = min(80, 60) x 0.8 = 48 and ch =
				// 48, giving (16, 6) to (64, 54).
				float cw = Math.min(w, h * ratio) * 0.8f, ch = cw / ratio;
				mCrop.set((w - cw) / 2, (h - ch) / 2, (w + cw) / 2, (h + ch) / 2);
			}
			invalidate();
		}

		RectF getCropFraction() {
			// Divides by the turned picture's sides; (0, 0)-(40, 30) on 80 x 60 gives (0, 0)-(0.5,
			// 0.5).
			float w = mBitmap.getWidth(), h = mBitmap.getHeight();
			return new RectF(mCrop.left / w, mCrop.top / h, mCrop.right / w, mCrop.bottom / h);
		}

		private void updateMatrix() {
			// The smaller of the two side ratios keeps the whole picture visible, and the
			// translation centres the space left over. Example: 80 x 60 in a 480 x 800 view gives
			// scale 6, a 480 x 360 image and a top offset of 220.
			float scale = Math.min((float) getWidth() / mBitmap.getWidth(), (float) getHeight() / mBitmap.getHeight());
			mMatrix.setScale(scale, scale);
			mMatrix.postTranslate((getWidth() - mBitmap.getWidth() * scale) / 2, (getHeight() - mBitmap.getHeight() * scale) / 2);
		}

		@Override
		protected void onDraw(Canvas canvas) {
			super.onDraw(canvas);
			if (mBitmap == null) return;
			updateMatrix();
			canvas.drawBitmap(mBitmap, mMatrix, null);
			RectF shown = new RectF();
			mMatrix.mapRect(shown, mCrop);
			canvas.drawRect(shown, mPaint);
		}

		@Override
		public boolean onTouchEvent(MotionEvent event) {
			if (mBitmap == null) return false;
			// Rebuilt here too, so the inverse matches the current view size even if no draw has
			// run yet.
			updateMatrix();
			Matrix inverse = new Matrix();
			mMatrix.invert(inverse);
			float[] p = { event.getX(), event.getY() };
			inverse.mapPoints(p);
			switch (event.getAction()) {
			case MotionEvent.ACTION_DOWN:
				// The corner slop is 24 view pixels turned into picture pixels; at scale 6 it is
				// 4. A corner hit is checked first, so a press near a corner resizes even when it
				// is also inside the rectangle.
				mMode = hitCorner(p[0], p[1], 24 * inverse.mapRadius(1));
				if (mMode == 0 && mCrop.contains(p[0], p[1])) mMode = 1;
				break;
			case MotionEvent.ACTION_MOVE:
				// Moves use the step since the last event, while resizes use the absolute point.
				// Mode 0 changes nothing but still redraws.
				if (mMode == 1) move(p[0] - mLastX, p[1] - mLastY);
				else if (mMode > 1) resize(p[0], p[1]);
				invalidate();
				break;
			default:
				mMode = 0;
			}
			// Stored on every action, the down included, so the first move measures from the press
			// point.
			mLastX = p[0];
			mLastY = p[1];
			return true;
		}

		private int hitCorner(float x, float y, float slop) {
			// The corners follow the order top-left, top-right, bottom-right, bottom-left,
			// matching modes 2 to 5. The first corner within slop on both axes wins, which decides
			// the case when the rectangle is smaller than twice the slop.
			float[][] corners = { { mCrop.left, mCrop.top }, { mCrop.right, mCrop.top }, { mCrop.right, mCrop.bottom }, { mCrop.left, mCrop.bottom } };
			for (int i = 0; i < 4; i++)
				if (Math.abs(x - corners[i][0]) <= slop && Math.abs(y - corners[i][1]) <= slop) return i + 2;
			return 0;
		}

		private void move(float dx, float dy) {
			// Clamps the step so the rectangle stays inside the picture. With left 16 and right 64
			// on a width of 80, dx is held to -16..16.
			dx = Math.max(-mCrop.left, Math.min(dx, mBitmap.getWidth() - mCrop.right));
			dy = Math.max(-mCrop.top, Math.min(dy, mBitmap.getHeight() - mCrop.bottom));
			mCrop.offset(dx, dy);
		}

		/** The corner follows (x, y) within the picture while the opposite corner stays. */
		private void resize(float x, float y) {
			// Modes 2 and 5 drag a left corner, and modes 2 and 3 a top corner. The anchor is the
			// opposite corner.
			boolean left = mMode == 2 || mMode == 5, top = mMode == 2 || mMode == 3;
			float ax = left ? mCrop.right : mCrop.left, ay = top ? mCrop.bottom : mCrop.top;
			// Room from the anchor to the picture edge on the dragged side; it bounds the new
			// width and height.
			float maxW = left ? ax : mBitmap.getWidth() - ax, maxH = top ? ay : mBitmap.getHeight() - ay;
			// The distance is absolute, so a finger moved past the anchor still sizes a rectangle
			// on the dragged corner's side.
			float w = Math.max(MIN_SIZE, Math.min(Math.abs(x - ax), maxW));
			float h = Math.max(MIN_SIZE, Math.min(Math.abs(y - ay), maxH));
			// With a fixed ratio the width leads and the height follows. If that height passes the
			// edge, the height is capped and the width recomputed. Example, ratio 1 from anchor
			// (16, 6) on 80 x 60 to (40, 50): w = 24, then h = 24.
			if (mRatio > 0) {
				h = w / mRatio;
				if (h > maxH) {
					h = maxH;
					w = h * mRatio;
				}
			}
			mCrop.set(left ? ax - w : ax, top ? ay - h : ay, left ? ax : ax + w, top ? ay : ay + h);
		}
	}
}
