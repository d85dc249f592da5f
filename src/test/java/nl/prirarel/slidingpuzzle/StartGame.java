/*
 * Starts the game under Robolectric, idles the main looper so queued setup work has run, then
 * draws the whole window into a bitmap and writes it as a PNG under target. It then prints the
 * board as four rows of right-aligned numbers, 0 being the empty cell.
 */
package nl.prirarel.slidingpuzzle;

import static org.robolectric.Shadows.shadowOf;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;

import java.io.FileOutputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

/* Starts the game in Robolectric, the host that stands in for the phone:
 * mvn -q test -Dtest=StartGame
 * writes target/screenshot.png and prints the board. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartGame {

	@Test
	public void start() throws Exception {
		SlidingPuzzleActivity activity = Robolectric.buildActivity(SlidingPuzzleActivity.class).setup().get();
		shadowOf(Looper.getMainLooper()).idle();

		View window = activity.getWindow().getDecorView();
		// The decor view spans the window, so its size is the screenshot size.
		Bitmap screenshot = Bitmap.createBitmap(window.getWidth(), window.getHeight(), Bitmap.Config.ARGB_8888);
		window.draw(new Canvas(screenshot));
		// The path is relative to the working directory, and the target directory must already
		// exist there.
		try (FileOutputStream out = new FileOutputStream("target/screenshot.png")) {
			screenshot.compress(Bitmap.CompressFormat.PNG, 100, out);
		}

		int[] board = ((NPuzzleView) activity.findViewById(R.id.nPuzzleView1)).getTileStateArray();
		for (int row = 0; row < 4; row++) {
			StringBuilder line = new StringBuilder();
			for (int col = 0; col < 4; col++) {
				// Index row * 4 + col walks the board in reading order, three characters per cell.
				line.append(String.format("%3d", board[row * 4 + col]));
			}
			System.out.println(line);
		}
		System.out.println("Screenshot: target/screenshot.png");
	}
}
