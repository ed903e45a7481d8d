/*
 * Tracks a single-touch stroke over a 3x3 grid and builds an ordered list of cells, plus a drawn
 * matrix that marks which cells are taken so that no cell is added twice. Touch events drive
 * everything: down clears and starts, moves (with their batched history) add the cells they hit,
 * up reports the finished pattern, and cancel clears it. The display mode only picks the colour of
 * the lines and the taken dots. Drawing reads the pattern list, the drawn matrix and the last
 * touch point.
 */
package miui.globalbrowser.ui.widget.lockpattern;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import java.util.ArrayList;
import java.util.List;

/**
 * A 3x3 grid of dots on which the user draws a pattern with one stroke. Cells are joined in the
 * order they are crossed; a cell skipped over on a straight line between two others is joined too.
 * The listener hears the start, each added cell, the finished pattern and a clear.
 */
public class LockPatternView extends View {
    public enum DisplayMode {
        Correct,
        Animate,
        Wrong
    }

    public interface OnPatternListener {
        void onPatternStart();

        void onPatternCleared();

        void onPatternCellAdded(List<Cell> pattern);

        void onPatternDetected(List<Cell> pattern);
    }

    /**
     * One dot of the grid. There is a single instance per row and column, got through of().
     */
    public static final class Cell {
        /**
         * All nine positions are built once, so the same row and column always yield the same
         * object.
         */
        private static final Cell[][] CELLS = new Cell[3][3];

        static {
            for (int row = 0; row < 3; row++) {
                for (int column = 0; column < 3; column++) {
                    CELLS[row][column] = new Cell(row, column);
                }
            }
        }

        private final int row;
        private final int column;

        private Cell(int row, int column) {
            this.row = row;
            this.column = column;
        }

        public static Cell of(int row, int column) {
            if (row < 0 || row > 2 || column < 0 || column > 2) {
                throw new IllegalArgumentException("row and column must be in 0..2");
            }
            return CELLS[row][column];
        }

        public int getRow() {
            return row;
        }

        public int getColumn() {
            return column;
        }

        @Override
        public String toString() {
            return "(row=" + row + ",clmn=" + column + ")";
        }
    }

    private static final int COLOR_IDLE = Color.parseColor("#FFB0B0B0");
    private static final int COLOR_CORRECT = Color.parseColor("#FF2196F3");
    private static final int COLOR_WRONG = Color.parseColor("#FFE53935");

    private final Paint dotPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint linePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    /**
     * The ordered cells of the current pattern, at most nine, kept in step with drawn.
     */
    private final ArrayList<Cell> pattern = new ArrayList<>(9);
    /**
     * drawn[row][column] becomes true once that cell is in the pattern; it makes the duplicate
     * check constant time.
     */
    private final boolean[][] drawn = new boolean[3][3];
    private OnPatternListener listener;
    private DisplayMode displayMode = DisplayMode.Correct;
    private boolean inputEnabled = true;
    private boolean inProgress;
    /**
     * A value of -1 means there is no touch point to draw a trailing line to.
     */
    private float touchX = -1;
    private float touchY = -1;

    public LockPatternView(Context context) {
        this(context, null);
    }

    public LockPatternView(Context context, AttributeSet attrs) {
        super(context, attrs);
        float density = getResources().getDisplayMetrics().density;
        linePaint.setStyle(Paint.Style.STROKE);
        linePaint.setStrokeWidth(4 * density);
        linePaint.setStrokeCap(Paint.Cap.ROUND);
        linePaint.setStrokeJoin(Paint.Join.ROUND);
        setClickable(true);
    }

    public void setOnPatternListener(OnPatternListener listener) {
        this.listener = listener;
    }

    public void setDisplayMode(DisplayMode displayMode) {
        this.displayMode = displayMode;
        invalidate();
    }

    public void clearPattern() {
        pattern.clear();
        // The list and the matrix are cleared together so that they stay in step.
        for (boolean[] row : drawn) {
            java.util.Arrays.fill(row, false);
        }
        // Resetting to Correct means a Wrong display from the last attempt does not colour the
        // next one.
        displayMode = DisplayMode.Correct;
        inProgress = false;
        invalidate();
    }

    public void enableInput() {
        inputEnabled = true;
    }

    public void disableInput() {
        inputEnabled = false;
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // Example at density 3: the wanted size is 720 pixels a side. With an exact width of 600
        // and an at-most height of 1000, the width is 600 and the height becomes min(600, 720) =
        // 600, so the grid stays square.
        int minSize = (int) (240 * getResources().getDisplayMetrics().density);
        int width = resolveSize(minSize, widthMeasureSpec);
        int height = resolveSize(minSize, heightMeasureSpec);
        int size = Math.min(width, height);
        setMeasuredDimension(
                MeasureSpec.getMode(widthMeasureSpec) == MeasureSpec.EXACTLY ? width : size,
                MeasureSpec.getMode(heightMeasureSpec) == MeasureSpec.EXACTLY ? height : size);
    }

    private float cellWidth() {
        // Each cell is a third of the padded content area. Width and height are worked out
        // separately, so cells can be rectangles.
        return (getWidth() - getPaddingLeft() - getPaddingRight()) / 3f;
    }

    private float cellHeight() {
        return (getHeight() - getPaddingTop() - getPaddingBottom()) / 3f;
    }

    private float centerX(int column) {
        return getPaddingLeft() + column * cellWidth() + cellWidth() / 2f;
    }

    private float centerY(int row) {
        return getPaddingTop() + row * cellHeight() + cellHeight() / 2f;
    }

    /**
     * The cell whose hit circle (a third of the cell) holds the point, or null.
     */
    private Cell hitCell(float x, float y) {
        // Example: cells of 90 by 120 pixels give a hit radius of 30 around each centre, leaving
        // gaps between dots where a move adds nothing.
        float radius = Math.min(cellWidth(), cellHeight()) / 3f;
        for (int row = 0; row < 3; row++) {
            for (int column = 0; column < 3; column++) {
                float dx = x - centerX(column);
                float dy = y - centerY(row);
                if (dx * dx + dy * dy <= radius * radius) {
                    return Cell.of(row, column);
                }
            }
        }
        return null;
    }

    private void addCell(Cell cell) {
        if (drawn[cell.row][cell.column]) {
            return;
        }
        if (!pattern.isEmpty()) {
            Cell last = pattern.get(pattern.size() - 1);
            int rowDiff = cell.row - last.row;
            int columnDiff = cell.column - last.column;
            // A cell passed over on the way (two apart in a row, a column or a diagonal) joins too.
            if ((Math.abs(rowDiff) == 2 || rowDiff == 0) && (Math.abs(columnDiff) == 2 || columnDiff == 0)) {
                Cell middle = Cell.of(last.row + rowDiff / 2, last.column + columnDiff / 2);
                // A middle cell that is already taken keeps its earlier place in the list; the
                // line simply crosses it again.
                if (!drawn[middle.row][middle.column]) {
                    drawn[middle.row][middle.column] = true;
                    pattern.add(middle);
                }
            }
        }
        drawn[cell.row][cell.column] = true;
        pattern.add(cell);
        if (listener != null) {
            // Listeners get a copy, so they can keep it while the stroke goes on changing the
            // list.
            listener.onPatternCellAdded(new ArrayList<>(pattern));
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // Returning false here also declines the down, so no further events of that gesture reach
        // this view.
        if (!inputEnabled || !isEnabled()) {
            return false;
        }
        float x = event.getX();
        float y = event.getY();
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                // Every new stroke starts from an empty grid, and the listener hears the clear
                // before the start.
                clearPattern();
                if (listener != null) {
                    listener.onPatternCleared();
                }
                Cell first = hitCell(x, y);
                // The stroke counts as in progress even when the down hits no dot; the first dot
                // crossed by a later move begins the pattern.
                inProgress = true;
                displayMode = DisplayMode.Correct;
                if (listener != null) {
                    listener.onPatternStart();
                }
                if (first != null) {
                    addCell(first);
                }
                touchX = x;
                touchY = y;
                invalidate();
                return true;
            case MotionEvent.ACTION_MOVE:
                if (inProgress) {
                    // Points batched into this move are checked in order, so a fast swipe does not
                    // skip cells between samples.
                    for (int i = 0; i < event.getHistorySize(); i++) {
                        Cell cell = hitCell(event.getHistoricalX(i), event.getHistoricalY(i));
                        if (cell != null) {
                            addCell(cell);
                        }
                    }
                    Cell cell = hitCell(x, y);
                    if (cell != null) {
                        addCell(cell);
                    }
                    touchX = x;
                    touchY = y;
                    invalidate();
                }
                return true;
            case MotionEvent.ACTION_UP:
                if (inProgress) {
                    inProgress = false;
                    touchX = -1;
                    touchY = -1;
                    invalidate();
                    // A stroke that touched no dot ends without onPatternDetected.
                    if (!pattern.isEmpty() && listener != null) {
                        listener.onPatternDetected(new ArrayList<>(pattern));
                    }
                }
                return true;
            case MotionEvent.ACTION_CANCEL:
                // A cancelled stroke is thrown away and nothing is reported as detected.
                if (inProgress) {
                    clearPattern();
                    if (listener != null) {
                        listener.onPatternCleared();
                    }
                }
                return true;
            default:
                return false;
        }
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        int activeColor = displayMode == DisplayMode.Wrong ? COLOR_WRONG : COLOR_CORRECT;
        // Each dot's radius is a tenth of the smaller cell side, and taken dots are drawn half
        // again as big.
        float dotRadius = Math.min(cellWidth(), cellHeight()) / 10f;
        linePaint.setColor(activeColor);
        for (int i = 1; i < pattern.size(); i++) {
            Cell a = pattern.get(i - 1);
            Cell b = pattern.get(i);
            canvas.drawLine(centerX(a.column), centerY(a.row), centerX(b.column), centerY(b.row), linePaint);
        }
        // The trailing line from the last dot to the finger is drawn only while the stroke is in
        // progress.
        if (inProgress && !pattern.isEmpty() && touchX >= 0) {
            Cell last = pattern.get(pattern.size() - 1);
            canvas.drawLine(centerX(last.column), centerY(last.row), touchX, touchY, linePaint);
        }
        // Dots are drawn after the lines so that they sit on top of them.
        for (int row = 0; row < 3; row++) {
            for (int column = 0; column < 3; column++) {
                boolean selected = drawn[row][column];
                dotPaint.setColor(selected ? activeColor : COLOR_IDLE);
                canvas.drawCircle(centerX(column), centerY(row), selected ? dotRadius * 1.5f : dotRadius, dotPaint);
            }
        }
    }
}
