/*
 * Fills the whole view with a repeating bitmap taken from layer 1 of the background layer
 * drawable. The bitmap, shader and paint are built on the first draw and kept in fields, so later
 * draws only repaint with the cached shader.
 */
package nl.prirarel.slidingpuzzle;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapShader;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Shader;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.LayerDrawable;
import android.util.AttributeSet;
import android.view.View;

public class StarView extends View {
    private Bitmap mBackground;
    private BitmapShader mShader;
    private Paint mPaint = new Paint();

    public StarView(Context c) {
        super(c);
    }

    public StarView(Context c, AttributeSet attrs) {
        super(c, attrs);
    }

    @Override
    public void onDraw(Canvas canvas) {
        // The null check runs setup once per view instance; every later frame reuses mPaint as is.
        if (mBackground == null) {
            // Tile the second layer of the background drawable across the whole view
            Drawable background = getResources().getDrawable(R.drawable.background);
            // Both casts throw if the drawable is not a layer list or layer 1 is not a bitmap, so
            // it needs at least two layers.
            LayerDrawable layers = (LayerDrawable) background;
            BitmapDrawable bitmapDrawable = (BitmapDrawable) layers.getDrawable(1);
            mBackground = bitmapDrawable.getBitmap();
            // Repeating on both axes means a 128-pixel-wide bitmap on a 300-pixel-wide view shows
            // about 2.3 copies across.
            mShader = new BitmapShader(mBackground, Shader.TileMode.REPEAT, Shader.TileMode.REPEAT);
            mPaint.setShader(mShader);

        }
        // Fills the whole clip area, with tiles anchored at the canvas origin.
        canvas.drawPaint(mPaint);
    }
}
