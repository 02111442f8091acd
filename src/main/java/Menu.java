/**
 * A vertical menu of TextData labels firstItem … firstItem + itemCount - 1. Items flagged in
 * disabled are hidden; visibleCount rows are shown from the item index scrollOffset.
 */
public final class Menu {

    public boolean[] disabled;
    public int selectedIndex;
    public int scrollOffset;
    public int visibleCount;
    public int menuWidth;
    public int menuHeight;
    public int firstItem;
    public int itemCount;

    public Menu(int itemCount, int firstItem) {
        this.itemCount = itemCount;
        this.firstItem = firstItem;
        this.visibleCount = itemCount;
        this.disabled = new boolean[itemCount];
    }

    /**
     * Takes a menu id, not an index: id firstItem maps to slot 0. A selection that becomes hidden
     * stays selected until refresh moves it.
     */
    public void setHidden(int id, boolean hidden) {
        this.disabled[id - this.firstItem] = hidden;
    }

    /**
     * Shown items with an index from from to to, both included.
     */
    public int countItems(int from, int to) {
        // Indexes here are item positions, not ids. A range with from greater than to counts
        // nothing.
        int count = 0;
        for (int i = from; i <= to; ++i) {
            if (!this.disabled[i]) {
                ++count;
            }
        }
        return count;
    }

    /**
     * Steps to the previous or next shown item; at either end the selection stays.
     */
    public void move(boolean up) {
        int i = this.selectedIndex;
        // The do-while always moves at least one step and then keeps going over hidden items. i
        // leaves the range only when no shown item lies that way.
        do {
            i += up ? -1 : 1;
        } while (i >= 0 && i < this.itemCount && this.disabled[i]);
        if (i >= 0 && i < this.itemCount) {
            this.selectedIndex = i;
        }
        scrollToSelection();
    }

    /**
     * Moves a hidden selection to the next shown item, or the previous one at the end, then
     * scrolls from the first shown item as far as the selection needs.
     */
    public void refresh() {
        if (this.disabled[this.selectedIndex]) {
            move(false);
            // A selection that is still hidden means nothing shown lay below, so the search turns
            // upward. If every item is hidden, the selection stays where it was.
            if (this.disabled[this.selectedIndex]) {
                move(true);
            }
        }
        this.scrollOffset = 0;
        scrollToSelection();
    }

    public void selectId(int id) {
        this.selectedIndex = id - this.firstItem;
        scrollToSelection();
    }

    private void scrollToSelection() {
        if (this.selectedIndex < this.scrollOffset) {
            this.scrollOffset = this.selectedIndex;
        }
        // Raises scrollOffset until the shown items from it through the selection fit in
        // visibleCount rows. Example: items 0-6 with 0 and 2 hidden, visibleCount 4, selection 6:
        // the counts are 5, 5, then 4, so scrollOffset ends at 2.
        while (countItems(this.scrollOffset, this.selectedIndex) > this.visibleCount) {
            ++this.scrollOffset;
        }
    }
}
