/*
 * Drives SlidingPuzzleActivity under Robolectric and checks the board array, drag gestures, the
 * solve and shuffle buttons, the picture picker and the state kept across a recreate. Each test
 * gets a fresh activity from startGame. The touch and drag helpers build touch events at cell
 * centres, taking their positions from Tile's static layout fields. Boards are compared as the
 * 16-entry arrays from getTileStateArray, where 0 is the empty cell and index i is row i / 4,
 * column i % 4. Timed slides are played out by idling the main looper for a fixed span.
 */
package nl.prirarel.slidingpuzzle;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.net.Uri;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.file.Files;
import java.time.Duration;
import java.util.Arrays;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowToast;

/**
 * Native graphics mode makes draw() into a Bitmap give real pixels, which the colour checks read
 * back.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class SlidingPuzzleActivityTest {

	/**
	 * Tiles 1 to 15 in reading order with the empty cell last; the stars start only when the board
	 * reaches this.
	 */
	private static final int[] SOLVED = {1, 2, 3, 4, 5, 6, 7, 8, 9, 10, 11, 12, 13, 14, 15, 0};

	@Rule
	public TemporaryFolder mFolder = new TemporaryFolder();

	private ActivityController<SlidingPuzzleActivity> mController;
	private SlidingPuzzleActivity mActivity;
	private NPuzzleView mPuzzle;
	private StarView mStars;

	@Before
	public void startGame() {
		// mSolving is static, so it outlives each activity; clearing it keeps an earlier test from
		// blocking the solution toast.
		SlidingPuzzleActivity.mSolving = false;
		mController = Robolectric.buildActivity(SlidingPuzzleActivity.class).setup();
		mActivity = mController.get();
		// Runs the tasks queued during setup so they are done before any test reads the board.
		shadowOf(Looper.getMainLooper()).idle();
		mPuzzle = (NPuzzleView) mActivity.findViewById(R.id.nPuzzleView1);
		mStars = (StarView) mActivity.findViewById(R.id.starView1);
	}

	/* Touches the tile at board index from, moves the finger by (x1, y1), then by (x2, y2), and lifts it */
	private void touch(int from, float x1, float y1, float x2, float y2) {
		// Board offset, plus the column times the tile size cut to whole pixels, plus half a tile;
		// index 6 gives column 2, row 1.
		float x = Tile.mSkipHorizontal + (from % 4) * (int) Tile.mSize + Tile.mSize / 2;
		float y = Tile.mSkipVertical + (from / 4) * (int) Tile.mSize + Tile.mSize / 2;
		long time = SystemClock.uptimeMillis();
		mPuzzle.dispatchTouchEvent(MotionEvent.obtain(time, time, MotionEvent.ACTION_DOWN, x, y, 0));
		mPuzzle.dispatchTouchEvent(MotionEvent.obtain(time, time + 50, MotionEvent.ACTION_MOVE, x + x1, y + y1, 0));
		mPuzzle.dispatchTouchEvent(MotionEvent.obtain(time, time + 100, MotionEvent.ACTION_MOVE, x + x2, y + y2, 0));
		mPuzzle.dispatchTouchEvent(MotionEvent.obtain(time, time + 150, MotionEvent.ACTION_UP, x + x2, y + y2, 0));
	}

	/* Drags the tile at board index from by one tile towards board index to */
	private void drag(int from, int to) {
		// One tile size per column or row between the cells; from 15 to 14 gives dx = (2 - 3) *
		// size = -size and dy = 0, and touch then moves half of that, then all of it.
		float dx = (to % 4 - from % 4) * Tile.mSize;
		float dy = (to / 4 - from / 4) * Tile.mSize;
		touch(from, dx / 2, dy / 2, dx, dy);
	}

	private static int indexOf(int[] board, int tile) {
		for (int i = 0; i < board.length; i++) {
			if (board[i] == tile) {
				return i;
			}
		}
		// Only reached when the tile is absent; the boards passed here always hold it.
		return -1;
	}

	/* The board holds each of 0..15 once and is not solved */
	private static void assertShuffled(int[] board) {
		// Sorting a clone checks for a permutation of 0..15 without reordering the caller's array.
		int[] sorted = board.clone();
		Arrays.sort(sorted);
		assertArrayEquals(new int[] {0, 1, 2, 3, 4, 5, 6, 7, 8, 9, 10, 11, 12, 13, 14, 15}, sorted);
		assertFalse(Arrays.equals(SOLVED, board));
	}

	@Test
	public void startShowsShuffledBoardOverStars() {
		assertShuffled(mPuzzle.getTileStateArray());

		Bitmap drawn = Bitmap.createBitmap(mStars.getWidth(), mStars.getHeight(), Bitmap.Config.ARGB_8888);
		mStars.draw(new Canvas(drawn));
		// The placeholder star tile: a light square at 12..15 on a dark ground, repeated every 32 px
		assertEquals(0xff0a0a28, drawn.getPixel(32 + 4, 32 + 4));
		assertEquals(0xfffafad2, drawn.getPixel(32 + 13, 32 + 13));
	}

	@Test
	public void dragMovesOnlyTileNextToEmptyCell() {
		int[] board = mPuzzle.getTileStateArray();
		int empty = indexOf(board, 0);
		// Eight cells on is the same column two rows away, wrapping past 15 (empty 3 gives 11), so
		// this cell is never next to the empty one and the drag must change nothing.
		int far = (empty + 8) % 16;
		drag(far, empty);
		assertArrayEquals(board, mPuzzle.getTileStateArray());

		// A neighbour in the same row: right of the empty cell in column 0, otherwise left of it;
		// the two lines after swap it into the expected board.
		int next = empty % 4 == 0 ? empty + 1 : empty - 1;
		drag(next, empty);
		board[empty] = board[next];
		board[next] = 0;
		assertArrayEquals(board, mPuzzle.getTileStateArray());
	}

	@Test
	public void shortDragLeftOrUpPutsTileBack() {
		// The empty cell is index 5, so the tile at 6 is to its right and the tile at 9 below it;
		// moving left and up heads towards the gap.
		int[] board = {1, 2, 3, 4, 5, 0, 6, 7, 9, 10, 11, 8, 13, 14, 15, 12};
		mPuzzle.setTileStateArray(board);
		// 10 px towards the empty cell, then 2 px back before the finger lifts
		touch(6, -10, 0, -8, 0);
		assertArrayEquals(board, mPuzzle.getTileStateArray());
		touch(9, 0, -10, 0, -8);
		assertArrayEquals(board, mPuzzle.getTileStateArray());
	}

	@Test
	public void solvingDragStartsStarsAndNextDragStopsThem() {
		// Only 15 and the gap are swapped, so dragging index 15 left to 14 solves the board.
		mPuzzle.setTileStateArray(new int[] {1, 2, 3, 4, 5, 6, 7, 8, 9, 10, 11, 12, 13, 14, 0, 15});
		drag(15, 14);
		assertArrayEquals(SOLVED, mPuzzle.getTileStateArray());
		assertNotNull(mStars.getAnimation());

		// Index 11 sits above the gap now at 15, so dragging it down unsolves the board.
		drag(11, 15);
		assertNull(mStars.getAnimation());
	}

	@Test
	public void solveShowsCountAndSlidesToSolvedBoard() {
		mActivity.findViewById(R.id.solveButton).performClick();
		String toast = ShadowToast.getTextOfLatestToast().toString();
		// The toast reads "Moves to solve: N"; the number after that prefix is the move count.
		int moves = Integer.parseInt(toast.substring("Moves to solve: ".length()));
		assertTrue(moves > 0);

		// Gives each move 500 ms of looper time so every slide has played before the board is
		// read.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500L * moves));
		assertArrayEquals(SOLVED, mPuzzle.getTileStateArray());
		assertNotNull(mStars.getAnimation());
	}

	@Test
	public void solveOfBoardThatRestartsSearchSlidesToSolvedBoard() {
		// Far enough from solved that the search reaches its cost limit and restarts
		mPuzzle.setTileStateArray(new int[] {4, 3, 2, 1, 8, 7, 6, 5, 12, 11, 10, 9, 14, 15, 13, 0});
		mActivity.findViewById(R.id.solveButton).performClick();
		// Two minutes of looper time cover the restarted search and all its slides.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMinutes(2));
		assertArrayEquals(SOLVED, mPuzzle.getTileStateArray());
	}

	@Test
	public void shuffleLeavesSolvedBoardAndStopsStars() {
		mPuzzle.setTileStateArray(new int[] {1, 2, 3, 4, 5, 6, 7, 8, 9, 10, 11, 12, 13, 14, 0, 15});
		drag(15, 14);
		assertNotNull(mStars.getAnimation());

		mActivity.findViewById(R.id.resetButton).performClick();
		// Ten seconds of looper time let all shuffle moves play out.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(10));
		assertShuffled(mPuzzle.getTileStateArray());
		assertNull(mStars.getAnimation());
	}

	/* Answers the picker that the image button starts with the given file */
	private void pick(File file) {
		mActivity.findViewById(R.id.SelectImageButton).performClick();
		// Takes the intent the activity sent and answers it with the file's URI, so
		// onActivityResult runs with OK and that data.
		Intent request = shadowOf(mActivity).getNextStartedActivityForResult().intent;
		assertEquals(Intent.ACTION_GET_CONTENT, request.getAction());
		shadowOf(mActivity).receiveResult(request, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(file)));
	}

	/* The colour near the top left of the first cell that holds a tile, clear of its number */
	private int tileColour() {
		// If index 0 is the empty cell, index 1 holds a tile.
		int cell = mPuzzle.getTileStateArray()[0] == 0 ? 1 : 0;
		Bitmap drawn = Bitmap.createBitmap(mPuzzle.getWidth(), mPuzzle.getHeight(), Bitmap.Config.ARGB_8888);
		mPuzzle.draw(new Canvas(drawn));
		// Sampled a fifth of a tile in from the cell's top left corner, away from the printed
		// number.
		return drawn.getPixel((int) (Tile.mSkipHorizontal + cell * (int) Tile.mSize + Tile.mSize / 5),
				(int) (Tile.mSkipVertical + Tile.mSize / 5));
	}

	@Test
	public void pickedPictureShowsOnTilesAndNoPictureBringsNumbersBack() throws IOException {
		// A plain blue picture, so after scaling to the board size every tile shows blue at any
		// point.
		Bitmap picture = Bitmap.createBitmap(64, 64, Bitmap.Config.ARGB_8888);
		picture.eraseColor(Color.BLUE);
		File png = mFolder.newFile("picture.png");
		try (FileOutputStream out = new FileOutputStream(png)) {
			picture.compress(Bitmap.CompressFormat.PNG, 100, out);
		}
		pick(png);
		assertEquals(Color.BLUE, tileColour());

		File text = mFolder.newFile("picture.txt");
		// Text cannot be decoded, so decodeStream yields null and setBitmap(null) brings the
		// numbered tiles back, whose sampled pixel has a full red channel.
		Files.write(text.toPath(), "no picture".getBytes());
		pick(text);
		assertEquals(255, Color.red(tileColour()));
	}

	@Test
	public void movedBoardSurvivesRecreate() {
		int[] board = mPuzzle.getTileStateArray();
		int empty = indexOf(board, 0);
		// Moves one tile so the board kept across the recreate is a state reached by play.
		drag(empty % 4 == 0 ? empty + 1 : empty - 1, empty);
		board = mPuzzle.getTileStateArray();

		// Recreate saves the state through onSaveInstanceState and hands the bundle to the new
		// onCreate, which restores the board.
		mController.recreate();
		NPuzzleView puzzle = (NPuzzleView) mController.get().findViewById(R.id.nPuzzleView1);
		assertArrayEquals(board, puzzle.getTileStateArray());
	}
}
