/*
 * Implements a touch-driven 3x3 pattern grid. Touch events feed trackTo, which samples the path
 * since the last point. It hit-tests each sample with cellAt and passes new dots to addCell.
 * addCell keeps pattern and used in step and notifies the listener: onPatternStart on the first
 * dot, then both onPatternCellAdded overloads for each dot. Lifting the finger reports
 * onPatternDetected. onPatternCleared is reported on a new touch that replaces a drawn pattern,
 * and on cancel. onDraw renders everything from pattern, used, displayMode, stealthMode and the
 * last touch point.
 */
package com.pelrirel.applock.lo.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.HapticFeedbackConstants;
import android.view.MotionEvent;
import android.view.View;

import java.util.ArrayList;
import java.util.List;

/**
 * A 3x3 grid of dots. Dragging a finger across the dots joins them into a pattern; every dot the
 * touch passes over is added once, in the order it was reached. Lifting the finger reports the
 * pattern through {@link OnPatternListener#onPatternDetected(List)}.
 */
public class LockPatternView extends View {

    /**
     * ARGB colours given to Paint.setColor: idle dots, a Correct path and its dots, and a Wrong
     * path and its dots.
     */
    private static final int DOT_COLOR = 0xCCFFFFFF;
    private static final int PATH_COLOR = 0x99FFFFFF;
    private static final int WRONG_COLOR = 0xFFF44336;

    /**
     * One dot of the grid. There is a single instance per position, see {@link #of(int, int)}.
     */
    public static final class Cell {
        /**
         * Built once in the static block; Cell.of hands out these shared instances, so equal
         * positions are the same object. Indexes outside 0..2 throw
         * ArrayIndexOutOfBoundsException.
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
            return "(row=" + row + ",column=" + column + ")";
        }
    }

    /**
     * How the current path is drawn: Wrong draws it in a warning colour.
     */
    public enum DisplayMode {
        Correct, Wrong
    }

    public interface OnPatternListener {
        void onPatternStart();

        void onPatternCleared();

        void onPatternCellAdded(List<Cell> pattern);

        void onPatternCellAdded(List<Cell> pattern, MotionEvent event);

        void onPatternDetected(List<Cell> pattern);
    }

    /**
     * Capacity 9 because the used check lets each dot in at most once.
     */
    private final List<Cell> pattern = new ArrayList<Cell>(9);
    /**
     * Mirrors membership in pattern, so trackTo can test a dot without searching the list;
     * clearPattern resets both together.
     */
    private final boolean[][] used = new boolean[3][3];
    private final Paint dotPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint pathPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private OnPatternListener listener;
    private DisplayMode displayMode = DisplayMode.Correct;
    private boolean inProgress = false;
    private boolean stealthMode = false;
    private boolean tactileFeedback = true;
    /**
     * -1 means no previous touch point, so trackTo tests only the new point instead of a line from
     * an old one.
     */
    private float lastX = -1;
    private float lastY = -1;

    public LockPatternView(Context context, AttributeSet attrs) {
        super(context, attrs);
        // Lets the view take touch events so onTouchEvent gets the full gesture.
        setClickable(true);
        dotPaint.setStyle(Paint.Style.FILL);
        pathPaint.setStyle(Paint.Style.STROKE);
        pathPaint.setStrokeCap(Paint.Cap.ROUND);
        pathPaint.setStrokeJoin(Paint.Join.ROUND);
    }

    public void setOnPatternListener(OnPatternListener listener) {
        this.listener = listener;
    }

    public void setTactileFeedbackEnabled(boolean enabled) {
        tactileFeedback = enabled;
    }

    /**
     * In stealth mode the dots are still drawn but neither the path nor the chosen dots are.
     */
    public void setInStealthMode(boolean inStealthMode) {
        stealthMode = inStealthMode;
        invalidate();
    }

    public void setDisplayMode(DisplayMode mode) {
        displayMode = mode;
        invalidate();
    }

    /**
     * Removes the drawn pattern and goes back to the Correct display mode.
     */
    public void clearPattern() {
        pattern.clear();
        for (int row = 0; row < 3; row++) {
            for (int column = 0; column < 3; column++) {
                used[row][column] = false;
            }
        }
        inProgress = false;
        displayMode = DisplayMode.Correct;
        invalidate();
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // Wants 240dp squared, e.g. 480px at density 2; resolveSize keeps that unless the parent's
        // spec limits or fixes the size.
        int minSize = (int) (240 * getResources().getDisplayMetrics().density);
        setMeasuredDimension(resolveSize(minSize, widthMeasureSpec),
                resolveSize(minSize, heightMeasureSpec));
    }

    private float cellWidth() {
        return (getWidth() - getPaddingLeft() - getPaddingRight()) / 3f;
    }

    private float cellHeight() {
        return (getHeight() - getPaddingTop() - getPaddingBottom()) / 3f;
    }

    private float centerX(int column) {
        return getPaddingLeft() + (column + 0.5f) * cellWidth();
    }

    private float centerY(int row) {
        return getPaddingTop() + (row + 0.5f) * cellHeight();
    }

    /**
     * A touch counts for a dot within about a third of a cell from its centre.
     */
    private float hitRadius() {
        // Example: 300px of content width and height gives cells of 100px and a radius of 35px.
        // Circles 70px across on centres 100px apart cannot overlap, so a point hits at most one
        // dot.
        return Math.min(cellWidth(), cellHeight()) * 0.35f;
    }

    private Cell cellAt(float x, float y) {
        float radius = hitRadius();
        // Before layout the width is 0, the radius is 0 and no touch can select a dot.
        if (radius <= 0) {
            return null;
        }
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

    /**
     * Checks the points of the straight line from the last touch point to (x, y), so a fast
     * drag still picks up every dot it crosses.
     */
    private void trackTo(float x, float y, MotionEvent event) {
        // Samples about every half hit radius, at least 1px. With a radius of 35 the step is 17.5,
        // so a 100px move is checked at ceil(100/17.5) = 6 points.
        float step = Math.max(1f, hitRadius() / 2f);
        int steps = 1;
        if (lastX >= 0) {
            steps = Math.max(1, (int) Math.ceil(Math.hypot(x - lastX, y - lastY) / step));
        }
        for (int i = 1; i <= steps; i++) {
            // With i reaching steps, the last sample is (x, y) itself; a dot between two chosen
            // dots is added only if the line crosses its hit circle.
            float px = lastX < 0 ? x : lastX + (x - lastX) * i / steps;
            float py = lastY < 0 ? y : lastY + (y - lastY) * i / steps;
            Cell cell = cellAt(px, py);
            if (cell != null && !used[cell.getRow()][cell.getColumn()]) {
                addCell(cell, event);
            }
        }
        lastX = x;
        lastY = y;
    }

    private void addCell(Cell cell, MotionEvent event) {
        // The first dot of a gesture starts a new pattern and resets the colour to Correct before
        // the listener hears onPatternStart.
        if (pattern.isEmpty()) {
            inProgress = true;
            displayMode = DisplayMode.Correct;
            if (listener != null) {
                listener.onPatternStart();
            }
        }
        used[cell.getRow()][cell.getColumn()] = true;
        pattern.add(cell);
        if (tactileFeedback) {
            performHapticFeedback(HapticFeedbackConstants.VIRTUAL_KEY);
        }
        if (listener != null) {
            // Each overload gets its own copy, so neither listener call sees changes the other
            // makes.
            listener.onPatternCellAdded(new ArrayList<Cell>(pattern));
            listener.onPatternCellAdded(new ArrayList<Cell>(pattern), event);
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (!isEnabled()) {
            return false;
        }
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                // Taken before clearPattern empties the list, so onPatternCleared is sent only
                // when an existing pattern was removed.
                boolean hadPattern = !pattern.isEmpty();
                clearPattern();
                if (hadPattern && listener != null) {
                    listener.onPatternCleared();
                }
                // Reset after clearing so the first sample of this gesture is not joined to where
                // the last one ended.
                lastX = -1;
                lastY = -1;
                trackTo(event.getX(), event.getY(), event);
                invalidate();
                return true;
            case MotionEvent.ACTION_MOVE:
                // Points batched into one MOVE event are replayed in order before the current
                // point, so no part of the path is skipped.
                for (int i = 0; i < event.getHistorySize(); i++) {
                    trackTo(event.getHistoricalX(i), event.getHistoricalY(i), event);
                }
                trackTo(event.getX(), event.getY(), event);
                invalidate();
                return true;
            case MotionEvent.ACTION_UP:
                trackTo(event.getX(), event.getY(), event);
                // Ends the trailing line to the finger; the drawn pattern stays visible until the
                // next touch or clearPattern.
                inProgress = false;
                if (!pattern.isEmpty() && listener != null) {
                    // A copy, so the listener may clear its list without touching the drawn path.
                    listener.onPatternDetected(new ArrayList<Cell>(pattern));
                }
                invalidate();
                return true;
            case MotionEvent.ACTION_CANCEL:
                clearPattern();
                if (listener != null) {
                    listener.onPatternCleared();
                }
                return true;
            default:
                // Other actions, such as extra pointers, are not handled.
                return false;
        }
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        // Dot radii and stroke width scale with the smaller cell side, so non-square views keep
        // round dots that fit their cells.
        float size = Math.min(cellWidth(), cellHeight());
        int pathColor = displayMode == DisplayMode.Wrong ? WRONG_COLOR : PATH_COLOR;
        // Stealth mode or an empty pattern hides the path and the highlighted dots, so every dot
        // is drawn as idle.
        boolean showPath = !stealthMode && !pattern.isEmpty();

        if (showPath) {
            pathPaint.setColor(pathColor);
            pathPaint.setStrokeWidth(size * 0.08f);
            for (int i = 1; i < pattern.size(); i++) {
                Cell from = pattern.get(i - 1);
                Cell to = pattern.get(i);
                canvas.drawLine(centerX(from.getColumn()), centerY(from.getRow()),
                        centerX(to.getColumn()), centerY(to.getRow()), pathPaint);
            }
            // While the finger is down, a segment runs from the last dot to the last touch point.
            if (inProgress) {
                Cell last = pattern.get(pattern.size() - 1);
                canvas.drawLine(centerX(last.getColumn()), centerY(last.getRow()),
                        lastX, lastY, pathPaint);
            }
        }

        for (int row = 0; row < 3; row++) {
            for (int column = 0; column < 3; column++) {
                boolean chosen = showPath && used[row][column];
                dotPaint.setColor(chosen ? pathColor : DOT_COLOR);
                canvas.drawCircle(centerX(column), centerY(row),
                        size * (chosen ? 0.12f : 0.07f), dotPaint);
            }
        }
    }
}
