/*
 * Draws the puzzle as a grid of Tile objects on a square area and lets the user drag a tile next
 * to the hole toward it. ACTION_DOWN picks an adjacent tile and sets its range, ACTION_MOVE slides
 * it along the hole's row or column, and ACTION_UP decides from distance and direction whether it
 * lands. A landed tile goes through swapEmptySelected, which subclasses override to update their
 * own model, then the checkFinished hook. Tile size and offsets live in static Tile fields set by
 * onSizeChanged.
 */
package nl.prirarel.slidingpuzzle;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import java.util.ArrayList;
import java.util.List;

public class NPuzzleViewPainter extends View {

	private Paint mPaint;
	/**
	 * While true, touches are ignored.
	 */
	private boolean mAnimating; 
	protected List<Tile> mTiles;
	protected Tile mSelectedTile;
    /**
     * Side of the square board area in pixels, set by onSizeChanged.
     */
    public static int mTotalSize;
	protected int mBoardSizeX;
	protected int mBoardSizeY;
	/**
	 * Grid cell of the hole; subclasses keep it in step with their model.
	 */
	protected int mEmptyXPos;
	protected int mEmptyYPos;

	private float mPrevX;
	private float mPrevY;
	/**
	 * Finger movement since the previous ACTION_MOVE, used at release to tell which way the finger
	 * was last going.
	 */
	private float mDeltaX;
	private float mDeltaY;
	
	/**
	 * Whether the last nonzero step went toward the hole.
	 */
	private boolean mWasMovingToEmpty;
	/**
	 * Where the finger went down; drags are measured from here.
	 */
	private float mStartX;
	private float mStartY;
	
	/* Constructors */
	public NPuzzleViewPainter(Context context) {
		super(context);
		mPaint = new Paint();
		makeTiles();
	}
	public NPuzzleViewPainter(Context context, AttributeSet attrs) {
		super(context, attrs);
		mPaint = new Paint();
		makeTiles();
	}
	
	private void makeTiles() {
		setAnimating(false);
		// Placeholder tile size until onSizeChanged sets the real one.
		Tile.mSize = 20;
		mBoardSizeX = 4;
		mBoardSizeY = 4;
		mEmptyXPos = mBoardSizeX - 1;
		mEmptyYPos = mBoardSizeY - 1;
		mTiles = new ArrayList<Tile>();
		// Builds 15 tiles labelled 1 to 15 in reading order, skipping the bottom-right hole, so
		// mTiles index n-1 holds tile n, which subclasses rely on.
		int tileNum = 1;
		for(int y=0; y < mBoardSizeY; y++) {
			for(int x=0; x < mBoardSizeX; x++) {
				Tile tile = new Tile(mPaint);
				if(x != mEmptyXPos || y != mEmptyYPos) {
					tile.setPosition(x, y);
					tile.setString(""+(tileNum));
					mTiles.add(tile);
					tileNum++;
				}
			}
		}
	}
	
	@Override
	public boolean dispatchTouchEvent(final MotionEvent ev) {		
		super.dispatchTouchEvent(ev);
		// Always reports the event consumed, so the view keeps receiving the rest of the gesture.
		return true;
	}

	/* This is true ugly, single-threaded asynchronous mess of a callback */
	@Override
	public boolean onTouchEvent(MotionEvent event) {
		boolean handled = false;
		if(!isAnimating()) {
			int action = event.getAction();
			float x = event.getX();
			float y = event.getY();
			
			switch(action) {
				case MotionEvent.ACTION_UP:
					if(mSelectedTile != null) {
						/* 3 ugly separate conditions are needed until further notice */
						/* Play mouse-saved delta movement */
						if(mSelectedTile.isMoved() && (isMovingToEmpty(mDeltaX, mDeltaY) || mWasMovingToEmpty)) {
							swapEmptySelected();
							
						/* Play initial touchdown to touchup movement */
						} else if(mSelectedTile.isMoved() && isMovedToEmptyX(x-mStartX) && (isMovingToEmpty(mDeltaX, mDeltaY) || !(Math.abs(mDeltaX) > 3))) {
							swapEmptySelected();
						} else if(mSelectedTile.isMoved() && isMovedToEmptyY(y-mStartY) && (isMovingToEmpty(mDeltaX, mDeltaY) || !(Math.abs(mDeltaY) > 3))) {
							swapEmptySelected();
							
						/* No movement - put it back */
						} else {
							mSelectedTile.resetMove();
						}
					}
					mSelectedTile = null;
					break;
				case MotionEvent.ACTION_DOWN:

					/* Set initial position */
					mStartX = x;
					mStartY = y;

					/* Set delta position */
					mPrevX = mStartX;
					mPrevY = mStartY;
					mDeltaX = 0;
					mDeltaY = 0;
					mWasMovingToEmpty = false;
					
					/* Get possibly selected tile */
					mSelectedTile = getTileContainingPos(x, y);
					if(mSelectedTile != null) {
						mSelectedTile.resetMove();
						setSelectedMaxMinPos();
					}
					
					break;
				case MotionEvent.ACTION_MOVE:
					if(mSelectedTile != null) {
						
						// A tile in the hole's column slides only vertically, one in its row only
						// horizontally, by the offset from the touch-down point.
						if(mSelectedTile.getPosX() == mEmptyXPos) {
							mSelectedTile.moveY(y-mStartY);
						} else if(mSelectedTile.getPosY() == mEmptyYPos) {
							mSelectedTile.moveX(x-mStartX);
						}
						
						/* For ACTION_UP movement when tile is moved to empty */
						mDeltaX = x-mPrevX;
						mDeltaY = y-mPrevY;
						mPrevX = x;
						mPrevY = y;
						// A zero step leaves the flag alone, so a final still event does not erase
						// the direction.
						if(mDeltaX != 0 || mDeltaY != 0) {
							mWasMovingToEmpty = isMovingToEmpty(mDeltaX,mDeltaY);
						}
					}
					break;
			}
			invalidate();
			handled = true;
		}
		return handled;
	}

	/* Helper */
	private boolean isMovingToEmpty(float xMove,float yMove) {
		// True when the movement sign points from the tile toward the hole on either axis; a tile
		// in column 2 with the hole in column 1 and a negative xMove gives true.
		return ((mSelectedTile.getPosX()-mEmptyXPos) > 0 && xMove < 0) ||
				((mSelectedTile.getPosX()-mEmptyXPos) < 0 && xMove > 0) ||
				((mSelectedTile.getPosY()-mEmptyYPos) > 0 && yMove < 0) ||
				((mSelectedTile.getPosY()-mEmptyYPos) < 0 && yMove > 0);
	}
	
	/* Helper */
	private boolean isMovedToEmptyX(float xMove) {
		// Needs a drag longer than one tile size toward the hole; with 200 px tiles, a tile right
		// of the hole must go more than 200 px left.
		return ((mSelectedTile.getPosX()-mEmptyXPos) > 0 && xMove < -Tile.mSize) ||
				((mSelectedTile.getPosX()-mEmptyXPos) < 0 && xMove > Tile.mSize);
	}
	
	/* Helper */
	private boolean isMovedToEmptyY(float yMove) {
		return ((mSelectedTile.getPosY()-mEmptyYPos) > 0 && yMove < -Tile.mSize) ||
				((mSelectedTile.getPosY()-mEmptyYPos) < 0 && yMove > Tile.mSize);
	}

	/* Helpers - "Swap" selected tile with the hole */
	/* This is a hook for derived game model classes to get callback */
    protected void swapEmptySelected() {
    	if(mSelectedTile != null) {
    		int posX = mSelectedTile.getPosX();
    		int posY = mSelectedTile.getPosY();
	    	// The tile takes the hole's cell and the hole takes the tile's old cell; checkFinished
	    	// runs even with no selection.
	    	mSelectedTile.setXPos(mEmptyXPos);
	    	mSelectedTile.setYPos(mEmptyYPos);
    		mEmptyXPos = posX;
    		mEmptyYPos = posY;
	    	mSelectedTile.resetMove();
    	}
    	checkFinished();
    }
    
    /* Empty hook function */
	protected void checkFinished() {
	}
    
    /* Helper - remember max/min possible position of this tile */
	void setSelectedMaxMinPos() {
    	// On each axis the range spans from the lower to the higher of the tile's cell and the
    	// hole's cell; on the axis they share, both bounds are equal.
    	if(mSelectedTile.getPosX() > mEmptyXPos) {
    		mSelectedTile.mMaxPosX = mSelectedTile.getPosX();
    		mSelectedTile.mMinPosX = mEmptyXPos;
    	} else {
    		mSelectedTile.mMaxPosX = mEmptyXPos;
    		mSelectedTile.mMinPosX = mSelectedTile.getPosX();
    	}

    	if(mSelectedTile.getPosY() > mEmptyYPos) {
    		mSelectedTile.mMaxPosY = mSelectedTile.getPosY();
    		mSelectedTile.mMinPosY = mEmptyYPos;
    	} else {
    		mSelectedTile.mMaxPosY = mEmptyYPos;
    		mSelectedTile.mMinPosY = mSelectedTile.getPosY();
    	}
    }
    
    /* Helper */
    private Tile getTileContainingPos(float x,float y) {
    	for(Tile tile: mTiles) {
    		// Returns the first tile that contains the point and sits one cell above, below, left
    		// or right of the hole.
    		if(tile.containsPosition(x, y) && 
					  ((((tile.getPosX() == mEmptyXPos) && ((tile.getPosY() == mEmptyYPos+1) || tile.getPosY() == mEmptyYPos-1))) ||
						(((tile.getPosY() == mEmptyYPos) && ((tile.getPosX() == mEmptyXPos+1) || (tile.getPosX() == mEmptyXPos-1)))))) {
				return tile;
			}
    	}
    	return null;
    }
    
    @Override
    protected void onSizeChanged(int w,int h,int oldw,int oldh) {
    	// Fits a square board into the smaller side and centres it on the longer one; 1080 by 1920
    	// gives 270 px tiles and a 420 px top offset.
    	if(w > h) {
    		mTotalSize = h;
    		Tile.mSize = ((float)h/mBoardSizeY);
    		Tile.mSkipHorizontal = (w-h)/2;
    		Tile.mSkipVertical = 0;
    	} else {
    		mTotalSize = w;
    		Tile.mSize = ((float)w/mBoardSizeX);
    		Tile.mSkipHorizontal = 0;
    		Tile.mSkipVertical = (h-w)/2;
    	}
    }
	
	@Override
	public void onDraw(Canvas canvas) {
		int color = 0;
		// Tiles share one Paint, so its colour is set before each draw: red with green rising by
		// 255/15 = 17 per tile, from 0 to 238.
		int colorinc = 255 / ((mBoardSizeY*mBoardSizeX)-1);
		for(Tile tile: mTiles) {
			mPaint.setColor(Color.rgb(255, color++*colorinc, 0));
			tile.draw(canvas);
		}
	}

	/* Accessor */
	public boolean isAnimating() {
		return mAnimating;
	}

	/* Accessor */
	public void setAnimating(boolean animating) {
		mAnimating = animating;
	}

	public void setBitmap(Bitmap bitmap) {
		if(bitmap != null) {
			// Cuts tile-sized squares in mTiles order, so tile n gets the square at its goal cell;
			// with 200 px tiles the sixth tile reads from (200, 200). The bitmap must cover the
			// whole grid at that size, or getPixels throws.
			int size = (int)Tile.mSize;
			int pix[] = new int[size*size];
			int count = 0;
			for(Tile tile: mTiles) {
				bitmap.getPixels(pix, 0, size, ((count%mBoardSizeX)*size), ((count/mBoardSizeX)*size), size, size);
				tile.setBitmapPixelData(pix);
				count++;
			}
		} else {
			for(Tile tile: mTiles) {
				tile.recycleBitmap();
			}
		}
	}
}
