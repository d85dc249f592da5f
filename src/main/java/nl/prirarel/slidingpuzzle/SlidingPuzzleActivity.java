package nl.prirarel.slidingpuzzle;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.view.animation.AnimationUtils;

public class SlidingPuzzleActivity extends Activity {

	/* Set while a solution is shown, so its toast is shown once */
	static boolean mSolving;
	/* Random moves made by the shuffle button */
	private static final int SHUFFLE_MOVES = 30;
	private NPuzzleView mNPuzzleView;
	private StarView mStarView;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_sliding_puzzle);
		mStarView = (StarView) findViewById(R.id.starView1);
		mNPuzzleView = (NPuzzleView) findViewById(R.id.nPuzzleView1);
		mNPuzzleView.setPuzzleActivity(this);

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
