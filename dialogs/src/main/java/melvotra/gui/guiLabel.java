/*
 * A JLabel showing the given text, with no added behaviour.
 */
package melvotra.gui;

import javax.swing.JLabel;

public class guiLabel extends JLabel {
    public guiLabel(final String text) {
        super(text);
    }
}
