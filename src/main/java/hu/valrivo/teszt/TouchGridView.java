/*
 * Draws a 4-column by 6-row grid of rounded cells and marks each cell that a finger lands on or
 * moves across. When every cell is marked, the listener is called once and then dropped. reset
 * clears the marks but does not restore the listener.
 */
package hu.valrivo.teszt;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

/** 4×6 rácson mindet érinteni kell a touch-teszthez. */
public class TouchGridView extends View {

    public interface OnCompleteListener { void onComplete(); }

    private static final int COLS = 4, ROWS = 6;
    /**
     * Indexed as [row][column], matching the loops in onDraw and allHit.
     */
    private final boolean[][] hit = new boolean[ROWS][COLS];
    private final Paint paintBg = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint paintOk = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint paintLine = new Paint(Paint.ANTI_ALIAS_FLAG);
    private OnCompleteListener listener;

    public TouchGridView(Context c) { super(c); init(); }
    public TouchGridView(Context c, AttributeSet a) { super(c, a); init(); }

    private void init() {
        paintBg.setColor(0xFF1A2A24);
        paintOk.setColor(0xFF2DD4A0);
        paintLine.setColor(0xFF8AA396);
        paintLine.setStyle(Paint.Style.STROKE);
        paintLine.setStrokeWidth(3f);
    }

    public void setOnCompleteListener(OnCompleteListener l) { this.listener = l; }

    public void reset() {
        for (int r = 0; r < ROWS; r++) for (int c = 0; c < COLS; c++) hit[r][c] = false;
        invalidate();
    }

    @Override protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        float cw = getWidth() / (float) COLS;
        float ch = getHeight() / (float) ROWS;
        for (int r = 0; r < ROWS; r++) {
            for (int c = 0; c < COLS; c++) {
                // Each cell is inset 4 px on every side to leave gaps, then filled and outlined.
                RectF rect = new RectF(c * cw + 4, r * ch + 4, (c + 1) * cw - 4, (r + 1) * ch - 4);
                canvas.drawRoundRect(rect, 16, 16, hit[r][c] ? paintOk : paintBg);
                canvas.drawRoundRect(rect, 16, 16, paintLine);
            }
        }
    }

    @Override public boolean onTouchEvent(MotionEvent e) {
        if (e.getAction() == MotionEvent.ACTION_DOWN || e.getAction() == MotionEvent.ACTION_MOVE) {
            float cw = getWidth() / (float) COLS;
            float ch = getHeight() / (float) ROWS;
            // Dividing the coordinate by the cell size and truncating gives the cell: on a 400×600
            // view, x=250 and y=130 give c=2 and r=1. Points beyond the right or bottom edge fall
            // outside the range and are ignored, but the event is still consumed.
            int c = (int) (e.getX() / cw);
            int r = (int) (e.getY() / ch);
            if (r >= 0 && r < ROWS && c >= 0 && c < COLS) {
                hit[r][c] = true;
                invalidate();
                if (allHit() && listener != null) {
                    listener.onComplete();
                    // Clearing the listener stops further moves over a full grid from reporting
                    // completion again.
                    listener = null;
                }
            }
            return true;
        }
        return super.onTouchEvent(e);
    }

    private boolean allHit() {
        for (int r = 0; r < ROWS; r++) for (int c = 0; c < COLS; c++) if (!hit[r][c]) return false;
        return true;
    }
}
