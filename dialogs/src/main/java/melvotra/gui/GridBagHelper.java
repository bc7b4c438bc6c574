package melvotra.gui;

import java.awt.Component;
import java.awt.Container;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;

import javax.swing.Box;

/** lays out a container in rows: a label and its field, or one component across the columns */
public class GridBagHelper {
    public enum Anchor {
        LEFT,
        RIGHT;
    }

    /**
     * One two-pixel gap on every side of every cell.
     */
    private static final Insets GAP = new Insets(2, 2, 2, 2);

    private final Container d_container;
    private int d_row;

    public GridBagHelper(final Container container) {
        d_container = container;
        d_container.setLayout(new GridBagLayout());
    }

    private void add(final Component comp, final int column, final double weightx, final double weighty, final int anchor, final int fill) {
        // Width REMAINDER makes this the last component of its row, so a row holds at most a label
        // and one such component.
        d_container.add(comp, new GridBagConstraints(column, d_row, GridBagConstraints.REMAINDER, 1, weightx, weighty, anchor, fill, GAP, 0, 0));
    }

    /** the label, then the component filling the rest of the row */
    public void addRow(final String label, final Component comp) {
        // The label has no weight, so it keeps its own width and the field in column 1 takes the
        // extra space.
        d_container.add(new guiLabel(label), new GridBagConstraints(0, d_row, 1, 1, 0, 0, GridBagConstraints.WEST, GridBagConstraints.NONE, GAP, 0, 0));
        add(comp, 1, 1, 0, GridBagConstraints.WEST, GridBagConstraints.HORIZONTAL);
        // Every add method moves on a row, so rows appear in call order.
        d_row++;
    }

    /** the component across all columns, filled */
    public void addFilledRow(final Component comp) {
        add(comp, 0, 1, 0, GridBagConstraints.WEST, GridBagConstraints.HORIZONTAL);
        d_row++;
    }

    /** the component from that column across the rest of the row */
    public void addRow(final Component comp, final int column, final Anchor anchor) {
        add(comp, column, 1, 0, anchor == Anchor.RIGHT ? GridBagConstraints.EAST : GridBagConstraints.WEST, GridBagConstraints.NONE);
        d_row++;
    }

    public void addRow(final Component comp, final int column) {
        addRow(comp, column, Anchor.LEFT);
    }

    /** keeps the rows to the top */
    public void finalizeRows() {
        // Glue with weighty 1 takes all spare height and keeps the rows at the top; it does not
        // advance the row, so call it once, after the last row.
        add(Box.createGlue(), 0, 0, 1, GridBagConstraints.WEST, GridBagConstraints.BOTH);
    }
}
