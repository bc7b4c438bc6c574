package melvotra.gui;

import java.util.Collection;

import javax.swing.JComboBox;
import javax.swing.event.DocumentEvent;
import javax.swing.event.DocumentListener;
import javax.swing.text.JTextComponent;

/** a combo box that tracks whether the user edited its text or picked a choice */
public class guiComboBox<T> extends JComboBox<T> {
    private boolean d_modified;

    public guiComboBox() {
        ((JTextComponent) getEditor().getEditorComponent()).getDocument().addDocumentListener(new DocumentListener() {
            @Override
            public void insertUpdate(final DocumentEvent e) {
                d_modified = true;
            }

            @Override
            public void removeUpdate(final DocumentEvent e) {
                d_modified = true;
            }

            @Override
            public void changedUpdate(final DocumentEvent e) {
                d_modified = true;
            }
        });
    }

    /** replaces the choices, keeping the text being edited */
    public void setItems(final Collection<? extends T> items) {
        // Saved first, because rebuilding the items can change the editor text and trip the
        // listener.
        final Object text = getEditor().getItem();
        final boolean modified = d_modified;
        removeAllItems();
        for (final T item : items) addItem(item);
        // Puts the edited text back, and the modified flag after it, so refreshing the history
        // counts as no edit.
        getEditor().setItem(text);
        d_modified = modified;
    }

    /** for an editable box, the text in its editor */
    @Override
    @SuppressWarnings("unchecked")
    public T getSelectedItem() {
        // Editable: the text in the editor, even when no item equals it.
        return (T) (isEditable() ? getEditor().getItem() : super.getSelectedItem());
    }

    public boolean isModified() {
        return d_modified;
    }

    public void setModified(final boolean modified) {
        d_modified = modified;
    }
}
