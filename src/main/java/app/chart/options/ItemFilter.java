/*
 * Describes the closed range first to first+count−1. With first 4 and count 3, getLast is 6 and
 * contains accepts 4, 5 and 6; a count of 0 makes the range empty.
 */
package app.chart.options;

/**
 * The item indexes a wheel shows: count items from first on.
 */
public class ItemFilter {
    private final int first;
    private final int count;

    public ItemFilter(int first, int count) {
        this.first = first;
        this.count = count;
    }

    public int getFirst() {
        return first;
    }

    public int getLast() {
        return first + count - 1;
    }

    public boolean contains(int index) {
        return index >= first && index <= getLast();
    }
}
