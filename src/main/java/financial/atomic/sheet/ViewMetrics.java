/*
 * Holds a fixed accessibility and focusability pair together with a mutable count, which starts at
 * zero.
 */
package financial.atomic.sheet;

public final class ViewMetrics {
    public final int accessibility;
    public final int focusability;
    /**
     * Public and mutable, so callers can change it directly or through setCount.
     */
    public int count;

    public ViewMetrics(int accessibility, int focusability) {
        this.accessibility = accessibility;
        this.focusability = focusability;
    }

    public final int getAccessibility() {
        return accessibility;
    }

    public final int getFocusability() {
        return focusability;
    }

    public final int getCount() {
        return count;
    }

    public final void setCount(int count) {
        this.count = count;
    }

}
