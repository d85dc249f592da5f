/*
 * Draws one sliding-puzzle tile at a pixel rectangle built from its grid cell, a cell size and
 * board offsets shared by all tiles, and a drag offset. The static mSize, mSkipHorizontal and
 * mSkipVertical are shared by every tile, so they must be set before any rectangle, bitmap or
 * clamp is computed. Callers shift a tile with move, moveX or moveY. setXPos or setYPos commit a
 * new cell and clear that axis's offset. A tile shows its bitmap when one is set, otherwise a
 * bordered square with its text label.
 */
package nl.prirarel.slidingpuzzle;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.LightingColorFilter;
import android.graphics.Paint;
import android.graphics.RectF;

public class Tile {
	/**
	 * Cell edge length in pixels; cell steps use its truncated int value while a tile's width uses
	 * the full float.
	 */
	public static float mSize;
	public static float mSkipHorizontal, mSkipVertical;
	
	private Bitmap mBitmap;
	private Paint mPaint;
	private RectF mRect;

	private float mMovedX;
	private float mMovedY;
	
	private static final LightingColorFilter mLightingRectShadow = new LightingColorFilter(0xff404040, 0); 
	private static final LightingColorFilter mLightingRectInside = new LightingColorFilter(0xff808080, 0x606060); 
	
	private int xPos;
	private int yPos;

	/**
	 * Cell index bounds that moveX and moveY clamp the drag against.
	 */
	public float mMinPosX = 2, mMaxPosX = 2, mMinPosY = 2, mMaxPosY = 2;
	
	String mTileString = "";
	
	public Tile(Paint paint) {
		mPaint = paint;
		mRect = new RectF();
	}
	public int getPosX() {
		return xPos;
	}
	
	public int getPosY() {
		return yPos;
	}
	
	private RectF getRect() {
		// With mSize 100.5, skip 10, xPos 2 and no drag, left is 210 and right is 310.5.
		float left = mMovedX + mSkipHorizontal + xPos * (int)mSize;
		float right = left + mSize;
		float top =  mMovedY + mSkipVertical + yPos * (int)mSize;
		float bottom = top + mSize;
		mRect.set(left,top,right,bottom);
		return mRect;
	}
	
	public void draw(Canvas canvas) {
		getRect();
		// The paint comes from the constructor and keeps its state between calls, so the filter
		// left by the previous plain tile is cleared first.
		mPaint.setColorFilter(null);
		if (mBitmap != null) {
			canvas.drawBitmap(mBitmap, mRect.left, mRect.top, mPaint);
		} else {
			canvas.drawRect(mRect, mPaint);
			final float borderwidth = 2f;
			
			final float hbw = 1f; // half border width;
			
			// Inset by half the stroke width so the border's outer edge lines up with the tile
			// edge.
			RectF rectinside = new RectF(mRect.left + hbw, mRect.top + hbw, mRect.right - hbw, mRect.bottom - hbw);
			
			
			mPaint.setStyle(Paint.Style.STROKE);
			mPaint.setStrokeWidth(borderwidth);
			
			final int bcolor = 0x20ffffff;		
			mPaint.setColor(bcolor);
			mPaint.setColorFilter(mLightingRectInside);
			canvas.drawRect(rectinside, mPaint);
			mPaint.setColorFilter(mLightingRectShadow);
			//shadow
			canvas.drawLine(mRect.right - hbw,mRect.top, mRect.right - hbw, mRect.bottom, mPaint); // rechts midden
			canvas.drawLine(mRect.left,mRect.bottom - hbw, mRect.right, mRect.bottom - hbw, mPaint); // onder midden
			mPaint.setStyle(Paint.Style.FILL);
			mPaint.setTextSize(mSize / 3);
			mPaint.setColor(Color.rgb(0, 0, 0));
			// Shifts left by a twelfth of the cell per character and down by a twelfth to roughly
			// centre the label.
			canvas.drawText(mTileString, mRect.centerX() - ((mSize / 12) * mTileString.length()), mRect.centerY() + (mSize / 12), mPaint);
		}
	}

	public void setPosition(int xPos, int yPos) {
		this.xPos = xPos;
		this.yPos = yPos;
	}
	
	public void setString(String string) {
		mTileString = string;
	}
	
	public boolean containsPosition(float xPos, float yPos) {
		return getRect().contains(xPos,yPos);
	}
	
	public void resetMove() {
		mMovedX = 0;
		mMovedY = 0;
		
	}
	
	public void move(float xPos, float yPos) {
		mMovedX = xPos;
		mMovedY = yPos;
	}
	/**
	 * Clamps the drag so the tile's pixel position stays within mMinPosX..mMaxPosX cells, on the
	 * whole-pixel cell steps that getRect draws. With mSize 100, xPos 2, mMaxPosX 3 and x 150,
	 * the offset is limited to 100.
	 */
	public void moveX(float x) {
		float tmpX = x + xPos * (int)mSize;
				
		if(tmpX < (mMinPosX * (int)mSize)) {
			x = (mMinPosX * (int)mSize) - (xPos * (int)mSize);
		} else if (tmpX > (mMaxPosX * (int)mSize)) {
			x = (mMaxPosX * (int)mSize) - (xPos * (int)mSize);
		}
		mMovedX = x;
	}
	
	public void moveY(float y) {
		float tmpY = y + yPos * (int)mSize;
		if(tmpY < (mMinPosY * (int)mSize)) {
			y = (mMinPosY * (int)mSize) - (yPos * (int)mSize);
		} else if (tmpY > (mMaxPosY * (int)mSize)) {
			y = (mMaxPosY * (int)mSize) - (yPos * (int)mSize);
		}
		mMovedY = y;
	}
	
	public void setXPos(int xPos) {
		this.xPos = xPos;
		mMovedX = 0;
	}
	
	public void setYPos(int yPos) {
		this.yPos = yPos;
		mMovedY = 0;
	}
	
	public boolean isMoved() {
		// Offsets are truncated, so a drag under one pixel, such as 0.7, counts as not moved.
		return (!(((int)mMovedX == 0) && ((int)mMovedY == 0)));
	}
	
	public void setBitmapPixelData(int[] pixelData) {
		recycleBitmap();
		// The old bitmap is recycled first; the array needs at least (int)mSize squared entries,
		// in row order.
		mBitmap = Bitmap.createBitmap(pixelData, (int) mSize, (int) mSize, Bitmap.Config.ARGB_8888);
	}
	
	public void recycleBitmap() {
		if (mBitmap != null) {
			mBitmap.recycle();
			mBitmap = null;
		}
	}
}
