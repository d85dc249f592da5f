package nl.prirarel.slidingpuzzle;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.view.View;
import android.view.animation.AnimationUtils;

import java.io.IOException;
import java.io.InputStream;

public class SlidingPuzzleActivity extends Activity {

	/* Set while a solution is shown, so its toast is shown once */
	static boolean mSolving;
	/* Random moves made by the shuffle button */
	private static final int SHUFFLE_MOVES = 30;
	/* Request code of the picture picker */
	private static final int SELECT_IMAGE = 1;
	/* Key of the board in the saved instance state */
	private static final String TILE_STATE = "tileState";
	private NPuzzleView mNPuzzleView;
	private StarView mStarView;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_sliding_puzzle);
		mStarView = (StarView) findViewById(R.id.starView1);
		mNPuzzleView = (NPuzzleView) findViewById(R.id.nPuzzleView1);
		mNPuzzleView.setPuzzleActivity(this);
		if(savedInstanceState != null) {
			mNPuzzleView.setTileStateArray(savedInstanceState.getIntArray(TILE_STATE));
		}

		findViewById(R.id.solveButton).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				mNPuzzleView.startTreeSearch();
			}
		});
		findViewById(R.id.resetButton).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				mNPuzzleView.clearHistory();
				mNPuzzleView.startRandomizeAnim(SHUFFLE_MOVES);
			}
		});
		findViewById(R.id.SelectImageButton).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent intent = new Intent(Intent.ACTION_GET_CONTENT);
				intent.setType("image/*");
				startActivityForResult(intent, SELECT_IMAGE);
			}
		});
	}

	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		outState.putIntArray(TILE_STATE, mNPuzzleView.getTileStateArray());
	}

	/* The picked picture is cut into the tiles; data that is no picture brings back the numbers */
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		if(resultCode == RESULT_OK) {
			Bitmap picture = null;
			try {
				InputStream stream = getContentResolver().openInputStream(data.getData());
				picture = BitmapFactory.decodeStream(stream);
				stream.close();
			} catch (IOException e) {
				/* Unreadable: handled as no picture */
			}
			if(picture != null) {
				picture = Bitmap.createScaledBitmap(picture, NPuzzleViewPainter.mTotalSize, NPuzzleViewPainter.mTotalSize, true);
			}
			mNPuzzleView.setBitmap(picture);
			mNPuzzleView.invalidate();
		}
	}

	/* Called by NPuzzleView when the board is solved */
	void startFinishedAnimation() {
		mStarView.startAnimation(AnimationUtils.loadAnimation(this, R.anim.hyperrotateslow));
	}

	/* Called by NPuzzleView after a move that leaves the board unsolved */
	void stopFinishedAnimation() {
		mStarView.clearAnimation();
	}
}
