/*
 * Holds a row height and a component for one ListBox row, read through static accessors; the
 * constructor does not keep the ListBox it is given.
 */
package unnamed;

final class ListCell {
    private int height;
    private Component component;

    public ListCell(ListBox listbox, int height, Component component) {
        this.height = height;
        this.component = component;
    }

    static Component getComponent(ListCell cell) {
        return cell.component;
    }

    static int getHeight(ListCell cell) {
        return cell.height;
    }
}
