/*
 * A JPanel built with the given layout manager, nothing more.
 */
package melvotra.gui;

import java.awt.LayoutManager;

import javax.swing.JPanel;

public class guiPanel extends JPanel {
    public guiPanel(final LayoutManager layout) {
        super(layout);
    }
}
