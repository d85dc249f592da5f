/*
 * Slides the view's selected tile one cell toward the empty cell over 400 ms, easing in and out,
 * then has the view swap the two cells and continue. Start resets the tile's drag and sets its
 * clamp bounds, each frame sets the offset, and the end commits the move.
 */
package nl.prirarel.slidingpuzzle;

import android.view.animation.AccelerateDecelerateInterpolator;
import android.view.animation.Animation;
import android.view.animation.Transformation;

public class TileMoveAnimation extends Animation implements Animation.AnimationListener {
	private NPuzzleView mNPuzzleView;
	
	private static int ANIMATION_DURATION = 400;
	
	public TileMoveAnimation(NPuzzleView puzzleView) {
		mNPuzzleView = puzzleView;
		
		setDuration(ANIMATION_DURATION);
		setInterpolator(new AccelerateDecelerateInterpolator());
		setAnimationListener(this);
	}
	
	@Override
	public void applyTransformation (float interpolatedTime, Transformation t) {
		Tile tile = mNPuzzleView.mSelectedTile;
		if (tile != null && interpolatedTime > 0 && interpolatedTime < 1) {				
			float newPosX = interpolatedTime * Tile.mSize;
			float newPosY = interpolatedTime * Tile.mSize;

			// At interpolatedTime 0.5 and mSize 100 the offset is 50, negated to -50 when the
			// empty cell is above or left of the tile.
			if (tile.getPosX() == mNPuzzleView.mEmptyXPos) {
	    		if (mNPuzzleView.mEmptyYPos <= tile.getPosY()) {
	    			newPosY = -newPosY;
	    		}
	    		tile.moveY(newPosY);
			} else if (tile.getPosY() == mNPuzzleView.mEmptyYPos) {
				if (mNPuzzleView.mEmptyXPos <= tile.getPosX()) {
					newPosX = -newPosX;
	    		}
	    		tile.moveX(newPosX);
			}
		}
		
		mNPuzzleView.invalidate();
	}

	@Override
	public void onAnimationEnd(Animation animation) {	
		mNPuzzleView.setAnimating(false);
		mNPuzzleView.swapEmptySelected();
		mNPuzzleView.continueAfterAnimate();
	}

	@Override
	public void onAnimationRepeat(Animation animation) {
		
	}

	@Override
	public void onAnimationStart(Animation animation) {
		mNPuzzleView.setAnimating(true);
		if (mNPuzzleView.mSelectedTile != null) {
			mNPuzzleView.mSelectedTile.resetMove();
			// Bounds are set before the first frame so moveX and moveY clamp to them.
			mNPuzzleView.setSelectedMaxMinPos();
		}
	}

}
