/*
 * Collects finger strokes into one Path, draws it in onDraw and can render it into a bitmap. Each
 * finger lift calls onSigned and clear calls onClear, so a listener can track whether anything has
 * been drawn.
 */
package sg.com.torlenix.views;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

/**
 * A view the user signs on with a finger. Reports a finished stroke through OnSignedListener.
 */
public class SignaturePad extends View {
    private final Path mPath = new Path();
    private final Paint mPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private OnSignedListener mOnSignedListener;

    public SignaturePad(Context context, AttributeSet attrs) {
        super(context, attrs);
        mPaint.setColor(Color.BLACK);
        mPaint.setStyle(Paint.Style.STROKE);
        mPaint.setStrokeCap(Paint.Cap.ROUND);
        mPaint.setStrokeJoin(Paint.Join.ROUND);
        mPaint.setStrokeWidth(3 * getResources().getDisplayMetrics().density);
    }

    public void setOnSignedListener(OnSignedListener listener) {
        mOnSignedListener = listener;
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN:
                // Moving to a point and drawing a line to that same point makes a tap show as a
                // round dot.
                mPath.moveTo(event.getX(), event.getY());
                mPath.lineTo(event.getX(), event.getY());
                break;
            case MotionEvent.ACTION_MOVE:
                mPath.lineTo(event.getX(), event.getY());
                break;
            // onSigned fires once per stroke, not once per signature.
            case MotionEvent.ACTION_UP:
                mPath.lineTo(event.getX(), event.getY());
                if (mOnSignedListener != null) {
                    mOnSignedListener.onSigned();
                }
                break;
            default:
                // Other actions leave the path unchanged and skip the redraw.
                return false;
        }
        invalidate();
        // Returning true for ACTION_DOWN is what makes the view receive the MOVE and UP events of
        // that gesture.
        return true;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        canvas.drawPath(mPath, mPaint);
    }

    public void clear() {
        mPath.reset();
        invalidate();
        if (mOnSignedListener != null) {
            mOnSignedListener.onClear();
        }
    }

    /**
     * The strokes drawn so far on a transparent background, at the pad's size.
     */
    public Bitmap getTransparentSignatureBitmap() {
        // Bitmap.createBitmap rejects a zero width or height, so a pad not yet laid out still
        // yields a 1 by 1 bitmap.
        Bitmap bitmap = Bitmap.createBitmap(Math.max(getWidth(), 1), Math.max(getHeight(), 1), Bitmap.Config.ARGB_8888);
        // Only the path is drawn onto the new bitmap, which starts fully transparent, so the
        // background stays clear.
        new Canvas(bitmap).drawPath(mPath, mPaint);
        return bitmap;
    }

    public interface OnSignedListener {
        void onSigned();

        void onClear();
    }
}
