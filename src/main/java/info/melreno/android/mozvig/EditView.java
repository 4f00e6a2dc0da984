/*
 * Makes a pixelated copy and a blurred copy of a loaded picture, and lets finger strokes paint
 * them into two transparent layers the same size as the picture. The layers are stacked over the
 * picture both on screen and in the exported bitmap. Drawing, touch and export return early while
 * mSrcBmp is null, and releaseImage puts the view back into that state. A touch is turned from
 * view to image coordinates with the same mScale and offsets that onDraw uses, so the layers
 * always stay in image pixels. Move mode changes only those three values.
 */
package info.melreno.android.mozvig;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapShader;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.Rect;
import android.graphics.Shader;
import android.view.MotionEvent;
import android.view.View;

/**
 * The picture view. It keeps the original image, a pixelated (mozaic) copy and a blurred (vig)
 * copy of it, and one layer for each effect. A stroke paints its effect's copy into its layer
 * along the finger; an erase stroke clears that layer again. The picture is drawn as the
 * original, then the vig layer, then the mozaic layer. In move mode, a drag moves the picture
 * and a pinch zooms it.
 */
public class EditView extends View {

	/**
	 * The erase modes are entered only through onEraserClick, and each acts on the layer of the
	 * tool it came from.
	 */
	public enum EditMode { MOZAIC, VIG, MOZAIC_ERASE, VIG_ERASE }

	/**
	 * 1 to 5 from MainActivity, larger on faster devices: the number of blur passes for vig.
	 */
	private int mProcessLevel;
	private EditMode mEditMode = EditMode.MOZAIC;
	/**
	 * The stroke width is this times 12 times the screen density, in view pixels; the tests see 2
	 * at start and 3 after the big brush.
	 */
	private int mTouchWidth = 2;
	private boolean mMoving = false;

	private Bitmap mSrcBmp;
	private Bitmap mMozaicBmp;
	private Bitmap mVigBmp;
	private Bitmap mMozaicLayer;
	private Bitmap mVigLayer;

	// The image is shown at mScale with its top left corner at mOffsetX, mOffsetY in the view.
	private float mScale = 1.0f;
	private float mOffsetX = 0;
	private float mOffsetY = 0;

	// The last touch point: in image coordinates while drawing, in view coordinates while moving.
	private float mLastX;
	private float mLastY;
	/**
	 * This is the finger distance at the last move-mode event, or 0 unless two fingers were down,
	 * so a zoom cannot start on the first two-finger event.
	 */
	private float mLastDist;

	public EditView(Context context, int processLevel) {
		super(context);
		mProcessLevel = processLevel;
	}

	public void setEditMode(EditMode mode) {
		mEditMode = mode;
	}

	public EditMode getEditMode() {
		return mEditMode;
	}

	/**
	 * The eraser takes back the effect of the tool chosen before it.
	 */
	public void onEraserClick() {
		// Two plain ifs are enough, because once MOZAIC has become MOZAIC_ERASE the second test no
		// longer matches; in an erase mode a click changes nothing.
		if(mEditMode == EditMode.MOZAIC) {
			mEditMode = EditMode.MOZAIC_ERASE;
		}
		if(mEditMode == EditMode.VIG) {
			mEditMode = EditMode.VIG_ERASE;
		}
	}

	public void setTouchWidth(int width) {
		mTouchWidth = width;
	}

	public int getTouchWidth() {
		return mTouchWidth;
	}

	public void onMoveClick() {
		mMoving = !mMoving;
	}

	public boolean isMoving() {
		return mMoving;
	}

	/**
	 * Copies bmp (the caller recycles it) and makes the effect copies and empty layers from it.
	 * The image is shown whole and centred, and move mode ends.
	 */
	public void setImage(Bitmap bmp) {
		// Any earlier image is freed first, so a second call does not leak its five bitmaps.
		releaseImage();
		int w = bmp.getWidth();
		int h = bmp.getHeight();
		mSrcBmp = bmp.copy(Bitmap.Config.ARGB_8888, false);

		// mozaic: down to one pixel a block, then back up without filtering.
		int block = Math.max(4, Math.max(w, h) / 60);
		Bitmap small = Bitmap.createScaledBitmap(mSrcBmp, Math.max(1, w / block), Math.max(1, h / block), true);
		mMozaicBmp = Bitmap.createScaledBitmap(small, w, h, false);
		small.recycle();

		// vig: down to an eighth and back up with filtering, once a process level.
		mVigBmp = mSrcBmp;
		for(int i = 0; i < mProcessLevel; i++) {
			small = Bitmap.createScaledBitmap(mVigBmp, Math.max(1, w / 8), Math.max(1, h / 8), true);
			if(mVigBmp != mSrcBmp) {
				mVigBmp.recycle();
			}
			mVigBmp = Bitmap.createScaledBitmap(small, w, h, true);
			small.recycle();
		}

		// Both layers start fully transparent, so only the original shows until a stroke paints
		// them.
		mMozaicLayer = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
		mVigLayer = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);

		mMoving = false;
		// fitImage does nothing while the view has no size yet; onSizeChanged fits the image
		// later.
		fitImage();
		invalidate();
	}

	public void releaseImage() {
		Bitmap[] bitmaps = { mSrcBmp, mMozaicBmp, mVigBmp, mMozaicLayer, mVigLayer };
		for(Bitmap b : bitmaps) {
			if(b != null) {
				b.recycle();
			}
		}
		// Nulling the fields is what makes the other methods treat the view as empty.
		mSrcBmp = null;
		mMozaicBmp = null;
		mVigBmp = null;
		mMozaicLayer = null;
		mVigLayer = null;
		invalidate();
	}

	public void onDestroy() {
		releaseImage();
	}

	/**
	 * The image's own size, or null while there is no image.
	 */
	public Rect getImageRect() {
		if(mSrcBmp == null) {
			return null;
		}
		return new Rect(0, 0, mSrcBmp.getWidth(), mSrcBmp.getHeight());
	}

	public float getImageViewScale() {
		return mScale;
	}

	/**
	 * A new bitmap of the image's own size with the effects drawn in, or null with no image.
	 */
	public Bitmap createBitmap() {
		if(mSrcBmp == null) {
			return null;
		}
		// The image is drawn at scale 1 with no offset, so the result has the image's own pixels
		// whatever the zoom on screen.
		Bitmap bmp = Bitmap.createBitmap(mSrcBmp.getWidth(), mSrcBmp.getHeight(), Bitmap.Config.ARGB_8888);
		drawImage(new Canvas(bmp));
		return bmp;
	}

	private void drawImage(Canvas canvas) {
		canvas.drawBitmap(mSrcBmp, 0, 0, null);
		canvas.drawBitmap(mVigLayer, 0, 0, null);
		// Mozaic is drawn last, so where both layers are painted the pixelation hides the blur.
		canvas.drawBitmap(mMozaicLayer, 0, 0, null);
	}

	/**
	 * Fits the image into the view, never enlarging it, and centres it.
	 */
	private void fitImage() {
		// Before the first layout the view is 0 x 0; without this return the scale would become 0.
		if(mSrcBmp == null || getWidth() < 1 || getHeight() < 1) {
			return;
		}
		// A 640 x 100 image in a 320 x 480 view gives min(1, 0.5, 4.8) = 0.5, so it is shown at
		// 320 x 50 with offsets 0 and 215.
		mScale = Math.min(1.0f, Math.min((float)getWidth() / mSrcBmp.getWidth(), (float)getHeight() / mSrcBmp.getHeight()));
		mOffsetX = (getWidth() - mSrcBmp.getWidth() * mScale) / 2;
		mOffsetY = (getHeight() - mSrcBmp.getHeight() * mScale) / 2;
	}

	@Override
	protected void onSizeChanged(int w, int h, int oldw, int oldh) {
		super.onSizeChanged(w, h, oldw, oldh);
		fitImage();
	}

	@Override
	protected void onDraw(Canvas canvas) {
		if(mSrcBmp == null) {
			return;
		}
		canvas.save();
		canvas.translate(mOffsetX, mOffsetY);
		canvas.scale(mScale, mScale);
		drawImage(canvas);
		canvas.restore();
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		if(mSrcBmp == null) {
			// Returning true even with no image still claims the gesture, so its later events come
			// here too.
			return true;
		}
		if(mMoving) {
			moveImage(event);
			return true;
		}

		// This undoes onDraw's transform: with offset 40 and scale 0.5, a touch at x 140 is image
		// x 200.
		float x = (event.getX() - mOffsetX) / mScale;
		float y = (event.getY() - mOffsetY) / mScale;
		if(event.getActionMasked() == MotionEvent.ACTION_MOVE) {
			Paint paint = new Paint();
			paint.setStyle(Paint.Style.STROKE);
			paint.setStrokeCap(Paint.Cap.ROUND);
			paint.setStrokeJoin(Paint.Join.ROUND);
			// the stroke is as wide on the screen whatever the zoom
			paint.setStrokeWidth(mTouchWidth * 12 * getResources().getDisplayMetrics().density / mScale);
			Bitmap layer = mMozaicLayer;
			if(mEditMode == EditMode.VIG || mEditMode == EditMode.VIG_ERASE) {
				layer = mVigLayer;
			}
			if(mEditMode == EditMode.MOZAIC) {
				// The shader bitmap has the layer's size and no matrix, so each covered layer
				// pixel takes the effect copy's pixel at the same place.
				paint.setShader(new BitmapShader(mMozaicBmp, Shader.TileMode.CLAMP, Shader.TileMode.CLAMP));
			} else if(mEditMode == EditMode.VIG) {
				paint.setShader(new BitmapShader(mVigBmp, Shader.TileMode.CLAMP, Shader.TileMode.CLAMP));
			} else {
				// CLEAR makes covered pixels transparent again, which uncovers the original or the
				// layer beneath.
				paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.CLEAR));
			}
			new Canvas(layer).drawLine(mLastX, mLastY, x, y, paint);
			invalidate();
		}
		// Down and up only record the point, so the first move draws from where the finger went
		// down.
		mLastX = x;
		mLastY = y;
		return true;
	}

	/**
	 * One finger moves the picture; two move it by their midpoint and zoom it by their distance.
	 */
	private void moveImage(MotionEvent event) {
		int action = event.getActionMasked();
		float x = event.getX(0);
		float y = event.getY(0);
		float dist = 0;
		// The lifted finger still counts in this event, so dist stays 0 here and zooming waits for
		// the next distance.
		if(action == MotionEvent.ACTION_POINTER_UP) {
			// follow the finger that stays, so the picture does not jump
			int stay = (event.getActionIndex() == 0) ? 1 : 0;
			x = event.getX(stay);
			y = event.getY(stay);
		} else if(event.getPointerCount() > 1) {
			x = (x + event.getX(1)) / 2;
			y = (y + event.getY(1)) / 2;
			dist = (float)Math.hypot(event.getX(1) - event.getX(0), event.getY(1) - event.getY(0));
		}
		if(action == MotionEvent.ACTION_MOVE) {
			// The picture is first panned by how far the midpoint moved, then zoomed about the
			// midpoint.
			mOffsetX += x - mLastX;
			mOffsetY += y - mLastY;
			if(dist > 0 && mLastDist > 0) {
				// Scaling each offset's distance from the midpoint keeps the image point under it
				// fixed: midpoint 100, offset 40 and rate 2 give 100 - 60 * 2 = -20.
				float rate = dist / mLastDist;
				mOffsetX = x - (x - mOffsetX) * rate;
				mOffsetY = y - (y - mOffsetY) * rate;
				mScale *= rate;
			}
			invalidate();
		}
		// These are recorded on every event, pointer changes included, so the next move measures
		// from here.
		mLastX = x;
		mLastY = y;
		mLastDist = dist;
	}
}
