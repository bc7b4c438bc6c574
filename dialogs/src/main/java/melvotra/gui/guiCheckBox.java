package melvotra.gui;

import javax.swing.JCheckBox;

/** a check box that tracks whether the user toggled it */
public class guiCheckBox extends JCheckBox {
    private boolean d_modified;

    public guiCheckBox(final String text) {
        super(text);
        // Action events come from clicks and doClick, not setSelected, so only those mark the box
        // modified.
        addActionListener(e -> d_modified = true);
    }

    public boolean isModified() {
        return d_modified;
    }

    public void setModified(final boolean modified) {
        d_modified = modified;
    }
}
