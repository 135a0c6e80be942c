package net.zalnorio.mobilocker.service.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.HapticFeedbackConstants;
import android.view.MotionEvent;
import android.view.View;

import androidx.core.content.ContextCompat;

import java.util.ArrayList;
import java.util.List;

/**
 * The pattern lock (layout view_lock_pattern): a square grid of size x size cells that the user
 * joins with one stroke. When the finger lifts, the OnPatternListener gets the cells in order;
 * getPatternString() writes them as their indexes (row * size + column) joined by "-".
 * In stealth mode the stroke is not drawn; in error stealth mode a wrong pattern is not drawn red.
 */
public class PatternView extends View {

    public interface OnPatternListener {
        void onPatternStart();

        void onPatternCleared();

        void onPatternCellAdded(List<Cell> pattern);

        void onPatternDetected(List<Cell> pattern);
    }

    public enum DisplayMode {
        Correct, Wrong
    }

    /**
     * One cell of the grid.
     */
    public static class Cell {
        public final int row;
        public final int column;

        public Cell(int row, int column) {
            this.row = row;
            this.column = column;
        }
    }

    private static final int DEFAULT_SIZE = 3;

    private final List<Cell> pattern = new ArrayList<>();
    private final Paint cellPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint pathPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private int size = DEFAULT_SIZE;
    /**
     * Always size x size. It is reallocated whenever the size changes or the pattern is reset.
     */
    private boolean[][] selected = new boolean[DEFAULT_SIZE][DEFAULT_SIZE];
    private OnPatternListener listener;
    private DisplayMode displayMode = DisplayMode.Correct;
    private boolean inProgress;
    private boolean stealthMode;
    private boolean errorStealthMode;
    private boolean tactileFeedback;
    private Drawable selectedDrawable;
    private float fingerDistance;
    private float lastX;
    private float lastY;

    /**
     * A single Runnable instance, so removeCallbacks can find the one that was posted.
     */
    private final Runnable clearRunnable = this::clearPattern;

    public PatternView(Context context) {
        super(context);
        init();
    }

    public PatternView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    private void init() {
        cellPaint.setStyle(Paint.Style.FILL);
        pathPaint.setStyle(Paint.Style.STROKE);
        pathPaint.setStrokeCap(Paint.Cap.ROUND);
    }

    public void setOnPatternListener(OnPatternListener listener) {
        this.listener = listener;
    }

    public void setSize(int size) {
        // Sizes below 2 become 2. The current pattern is dropped because its cells may lie outside
        // the new grid.
        this.size = Math.max(2, size);
        selected = new boolean[this.size][this.size];
        pattern.clear();
        invalidate();
    }

    public void setDisplayMode(DisplayMode mode) {
        displayMode = mode;
        invalidate();
    }

    public void setInStealthMode(boolean stealth) {
        stealthMode = stealth;
        invalidate();
    }

    public void setInErrorStealthMode(boolean errorStealth) {
        errorStealthMode = errorStealth;
        invalidate();
    }

    public void setTactileFeedbackEnabled(boolean enabled) {
        tactileFeedback = enabled;
    }

    /**
     * The drawable painted on selected cells; 0 paints plain dots.
     */
    public void setSelectedBitmap(int resId) {
        selectedDrawable = resId == 0 ? null : ContextCompat.getDrawable(getContext(), resId);
        invalidate();
    }

    /**
     * Starts fresh each time the lock screen is shown.
     */
    public void onShow() {
        // Unlike clearPattern(), this does not tell the listener.
        cancelClearDelay();
        resetPattern();
    }

    public void clearPattern() {
        cancelClearDelay();
        resetPattern();
        if (listener != null) listener.onPatternCleared();
    }

    /**
     * Clears the pattern after delay ms, leaving it (e.g. shown as wrong) on screen until then.
     */
    public void clearPattern(long delay) {
        cancelClearDelay();
        // A new call replaces any clear that is still pending.
        postDelayed(clearRunnable, delay);
    }

    public void cancelClearDelay() {
        removeCallbacks(clearRunnable);
    }

    public String getPatternString() {
        StringBuilder out = new StringBuilder();
        for (Cell cell : pattern) {
            if (out.length() > 0) out.append('-');
            // Index = row * size + column. With size 3, the diagonal from the top left gives
            // "0-4-8". With size 4, the cell at row 2 and column 1 is 9 rather than 7, so a stored
            // string only matches at the same size.
            out.append(cell.row * size + cell.column);
        }
        return out.toString();
    }

    public float getFingerDistance() {
        return fingerDistance;
    }

    private void resetPattern() {
        pattern.clear();
        selected = new boolean[size][size];
        displayMode = DisplayMode.Correct;
        inProgress = false;
        invalidate();
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int width = MeasureSpec.getSize(widthMeasureSpec);
        int height = MeasureSpec.getSize(heightMeasureSpec);
        int side;
        // Keeps the view square. An unconstrained height follows the width, an unconstrained width
        // follows the height, and otherwise the smaller side is used.
        if (MeasureSpec.getMode(heightMeasureSpec) == MeasureSpec.UNSPECIFIED) {
            side = width;
        } else if (MeasureSpec.getMode(widthMeasureSpec) == MeasureSpec.UNSPECIFIED) {
            side = height;
        } else {
            side = Math.min(width, height);
        }
        setMeasuredDimension(side, side);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // While disabled, touches are not consumed.
        if (!isEnabled()) {
            return false;
        }
        float x = event.getX();
        float y = event.getY();
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                // A new stroke cancels a pending delayed clear from the last attempt and starts on
                // an empty grid.
                cancelClearDelay();
                resetPattern();
                inProgress = true;
                lastX = x;
                lastY = y;
                if (listener != null) listener.onPatternStart();
                addCellAt(x, y);
                return true;
            case MotionEvent.ACTION_MOVE:
                if (inProgress) {
                    fingerDistance += (float) Math.hypot(x - lastX, y - lastY);
                    lastX = x;
                    lastY = y;
                    addCellAt(x, y);
                }
                return true;
            case MotionEvent.ACTION_UP:
                if (inProgress) {
                    addCellAt(x, y);
                    inProgress = false;
                    // A stroke that never hit a cell is not reported. The listener gets a copy, so
                    // later changes do not reach it.
                    if (!pattern.isEmpty() && listener != null) {
                        listener.onPatternDetected(new ArrayList<>(pattern));
                    }
                    invalidate();
                }
                return true;
            case MotionEvent.ACTION_CANCEL:
                if (inProgress) {
                    // A cancelled stroke is cleared, and the listener hears onPatternCleared.
                    clearPattern();
                }
                return true;
            default:
                // Other actions, such as a second finger, are not consumed.
                return false;
        }
    }

    /**
     * Adds the cell under (x, y), and first any cells the stroke crossed on the straight line
     * from the last one.
     */
    private void addCellAt(float x, float y) {
        // Before layout the view has no size, so no cell can be hit.
        if (getWidth() == 0 || getHeight() == 0) {
            return;
        }
        float cellWidth = getWidth() / (float) size;
        float cellHeight = getHeight() / (float) size;
        // The cast truncates toward zero, so a point just left of or above the grid maps to 0. The
        // distance test below rejects such points.
        int column = (int) (x / cellWidth);
        int row = (int) (y / cellHeight);
        // A selected cell cannot be chosen again, so going back over it adds nothing.
        if (row < 0 || row >= size || column < 0 || column >= size || selected[row][column]) {
            return;
        }
        float dx = x - (column + 0.5f) * cellWidth;
        float dy = y - (row + 0.5f) * cellHeight;
        // Only points within 40% of the smaller cell side from a centre count, so cutting past a
        // corner selects nothing. For example, at 300 px with size 3 the cells are 100 px and the
        // hit radius is 40 px.
        if (Math.hypot(dx, dy) > Math.min(cellWidth, cellHeight) * 0.4f) {
            return;
        }
        if (!pattern.isEmpty()) {
            Cell last = pattern.get(pattern.size() - 1);
            int dr = row - last.row;
            int dc = column - last.column;
            // Cells lying exactly on the line are added first. From (0,0) to (2,2) the gcd is 2
            // and (1,1) is added. From (0,0) to (1,2) the gcd is 1 and nothing is added. Cells
            // already selected are skipped.
            int steps = gcd(Math.abs(dr), Math.abs(dc));
            for (int i = 1; i < steps; i++) {
                // The division is exact because steps divides both dr and dc.
                int r = last.row + dr / steps * i;
                int c = last.column + dc / steps * i;
                if (!selected[r][c]) {
                    addCell(r, c);
                }
            }
        }
        addCell(row, column);
    }

    private void addCell(int row, int column) {
        selected[row][column] = true;
        pattern.add(new Cell(row, column));
        if (tactileFeedback) {
            performHapticFeedback(HapticFeedbackConstants.VIRTUAL_KEY);
        }
        // The listener gets a copy it may keep.
        if (listener != null) listener.onPatternCellAdded(new ArrayList<>(pattern));
        invalidate();
    }

    private static int gcd(int a, int b) {
        // Returns at least 1, so steps is never 0 even when both differences are 0.
        return b == 0 ? Math.max(a, 1) : gcd(b, a % b);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        float cellWidth = getWidth() / (float) size;
        float cellHeight = getHeight() / (float) size;
        float radius = Math.min(cellWidth, cellHeight) * 0.12f;
        boolean showSelection = !stealthMode;
        // Error stealth only hides the red colour. A wrong pattern still shows, in white.
        boolean wrong = displayMode == DisplayMode.Wrong && !errorStealthMode;
        int markColor = wrong ? Color.RED : Color.WHITE;

        // Lines are drawn before the dots so that the dots cover the line ends.
        if (showSelection && pattern.size() > 1) {
            pathPaint.setColor(markColor);
            pathPaint.setStrokeWidth(radius);
            for (int i = 1; i < pattern.size(); i++) {
                Cell a = pattern.get(i - 1);
                Cell b = pattern.get(i);
                canvas.drawLine((a.column + 0.5f) * cellWidth, (a.row + 0.5f) * cellHeight,
                        (b.column + 0.5f) * cellWidth, (b.row + 0.5f) * cellHeight, pathPaint);
            }
        }
        for (int row = 0; row < size; row++) {
            for (int column = 0; column < size; column++) {
                float cx = (column + 0.5f) * cellWidth;
                float cy = (row + 0.5f) * cellHeight;
                boolean mark = showSelection && selected[row][column];
                // The drawable is used only for marks that are not wrong, and wrong marks stay red
                // dots. Its square side is 4 x radius. For example, with 100 px cells the radius
                // is 12 and the square is 48 px.
                if (mark && selectedDrawable != null && !wrong) {
                    int r = (int) (radius * 2);
                    selectedDrawable.setBounds((int) cx - r, (int) cy - r, (int) cx + r, (int) cy + r);
                    selectedDrawable.draw(canvas);
                } else {
                    cellPaint.setColor(mark ? markColor : Color.LTGRAY);
                    // Selected dots are drawn 1.5 times the size of unselected dots.
                    canvas.drawCircle(cx, cy, mark ? radius * 1.5f : radius, cellPaint);
                }
            }
        }
    }
}
