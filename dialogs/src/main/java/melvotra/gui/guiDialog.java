package melvotra.gui;

import java.awt.Window;

import javax.swing.BorderFactory;
import javax.swing.JDialog;
import javax.swing.JPanel;

/** a modeless dialog whose content is a dialog pane inside an empty border */
public class guiDialog extends JDialog {
    private final JPanel d_dialogPane = new JPanel();

    public guiDialog(final Window owner, final String title, final int border) {
        // Modeless, so the owner window stays usable while the dialog is open.
        super(owner, title, ModalityType.MODELESS);
        // border pixels of empty space on each side; AFindDlg passes 16.
        d_dialogPane.setBorder(BorderFactory.createEmptyBorder(border, border, border, border));
        // Replaces the content pane, so getContentPane() returns this same panel.
        setContentPane(d_dialogPane);
    }

    /** the pane that holds the dialog's controls */
    public JPanel getDialogPane() {
        return d_dialogPane;
    }
}
