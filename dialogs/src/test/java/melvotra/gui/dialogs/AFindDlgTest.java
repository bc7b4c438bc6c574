/*
 * Tests the find dialog in a real window over a list of names, typing into its combo box and
 * clicking its buttons by their text, all on the Swing event thread. A small subclass records what
 * the dialog asks it to select, so each check covers both the message label and that selection.
 * The tests cover stepping with wrap-around, selecting every match, the case and whole-word
 * options, and the length of the query history.
 */
package melvotra.gui.dialogs;

import static org.junit.Assert.assertEquals;

import java.awt.Component;
import java.awt.Container;
import java.lang.reflect.InvocationTargetException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.function.Predicate;

import javax.swing.AbstractButton;
import javax.swing.JComboBox;
import javax.swing.JLabel;
import javax.swing.JTextField;
import javax.swing.SwingUtilities;

import org.junit.After;
import org.junit.Test;

import melvotra.gui.guiComboBox;
import melvotra.gui.guiLabel;

/** drives the find dialog through its own controls, in a real window */
public class AFindDlgTest {
    /** a find dialog over a list of names, as the callers of AFindDlg subclass it */
    private static class NameFindDlg extends AFindDlg<String, List<String>> {
        /**
         * What the last selectNext or selectAll chose; the tests read it directly through the
         * enclosing class.
         */
        private final List<String> d_selected = new ArrayList<>();

        NameFindDlg(final List<String> names) {
            super(null, names);
        }

        @Override
        public void perform(final guiComboBox<String> findFld, final guiLabel message, final ActionAfterQuery action) {
            // Hands the dialog's own field, message label and action straight to run, adding
            // nothing.
            run(findFld, message, action);
        }

        @Override
        protected Collection<String> find(final String query) {
            // Each name is matched as its own text, through the identity function.
            return performSearch(query, getDomain(), s -> s);
        }

        @Override
        protected void selectNext() {
            // Keeps at most one name, the iterator's next; this method never restarts the
            // iterator, so the wrap the tests expect comes from the dialog.
            d_selected.clear();
            if (getIterator().hasNext()) d_selected.add(getIterator().next());
        }

        @Override
        protected void selectAll() {
            // Replaces the selection with every current match.
            d_selected.clear();
            d_selected.addAll(getSelection());
        }
    }

    /**
     * Set on the event thread by onDialog and disposed after each test by close.
     */
    private NameFindDlg d_dlg;

    /**
     * Like Runnable but allowed to throw checked exceptions.
     */
    private interface Step {
        void run() throws Exception;
    }

    /** opens the dialog over the names and takes the steps on the event thread */
    private void onDialog(final List<String> names, final Step steps) throws Throwable {
        try {
            // The dialog is built, packed and shown in one event-thread task, so the steps in the
            // second task only run once it is visible.
            SwingUtilities.invokeAndWait(() -> {
                d_dlg = new NameFindDlg(names);
                d_dlg.pack();
                d_dlg.setVisible(true);
            });
            SwingUtilities.invokeAndWait(() -> {
                try {
                    steps.run();
                } catch (final Exception e) {
                    // Runnable cannot throw checked exceptions, so they are wrapped here.
                    throw new RuntimeException(e);
                }
            });
        } catch (final InvocationTargetException e) {
            // invokeAndWait wraps whatever the task threw; rethrowing the cause lets a failed
            // assertion reach JUnit as itself.
            throw e.getCause();
        }
    }

    @After
    public void close() throws Exception {
        SwingUtilities.invokeAndWait(() -> d_dlg.dispose());
    }

    @SuppressWarnings("unchecked")
    private <C extends Component> C find(final Container root, final Class<C> type, final Predicate<C> which) {
        for (final Component c : root.getComponents()) {
            if (type.isInstance(c) && which.test((C) c)) return (C) c;
            if (c instanceof Container) {
                final C found = find((Container) c, type, which);
                if (found != null) return found;
            }
        }
        return null;
    }

    private JComboBox<?> findField() {
        // The first combo box found stands for the find field.
        return find(d_dlg.getContentPane(), JComboBox.class, c -> true);
    }

    private void type(final String query) {
        ((JTextField) findField().getEditor().getEditorComponent()).setText(query);
    }

    private void click(final String text) {
        // Matches the text exactly, so check boxes such as Case Sensitive are found too; doClick
        // toggles them and fires their listeners like a real click.
        find(d_dlg.getContentPane(), AbstractButton.class, b -> b.getText().equals(text)).doClick();
    }

    private String message() {
        // The first label that is not the field's "Find:" label is taken as the message.
        return find(d_dlg.getContentPane(), JLabel.class, l -> !l.getText().equals("Find:")).getText();
    }

    private void assertFound(final String message, final List<String> selected) {
        assertEquals(message, message());
        assertEquals(selected, d_dlg.d_selected);
    }

    @Test
    public void findNextStepsAndWraps() throws Throwable {
        // "wall" matches two names; the third Find/Next goes back to the first with "Search
        // Wrapped", and a new query starts over with one result.
        onDialog(List.of("Wall A", "Wall B", "Door"), () -> {
            type("wall");
            click("Find/Next");
            assertFound("2 Results", List.of("Wall A"));
            click("Find/Next");
            assertFound("2 Results", List.of("Wall B"));
            click("Find/Next");
            assertFound("Search Wrapped", List.of("Wall A"));
            type("door");
            click("Find/Next");
            assertFound("1 Result", List.of("Door"));
        });
    }

    @Test
    public void selectAllTakesEveryMatch() throws Throwable {
        onDialog(List.of("Wall A", "Wall B", "Door"), () -> {
            type("wall");
            click("Select All");
            assertFound("2 Results", List.of("Wall A", "Wall B"));
        });
    }

    @Test
    public void optionsChangeTheMatches() throws Throwable {
        // Trace: plain "wall" matches three names regardless of case; Case Sensitive keeps only
        // "wall B"; Whole Word instead drops "Wallpaper", leaving two; both together leave "wall
        // B".
        onDialog(List.of("Wall A", "wall B", "Wallpaper", "Door"), () -> {
            type("wall");
            click("Select All");
            assertFound("3 Results", List.of("Wall A", "wall B", "Wallpaper"));
            click("Case Sensitive");
            click("Select All");
            assertFound("1 Result", List.of("wall B"));
            click("Case Sensitive");
            click("Whole Word");
            click("Select All");
            assertFound("2 Results", List.of("Wall A", "wall B"));
            click("Case Sensitive");
            click("Select All");
            assertFound("1 Result", List.of("wall B"));
        });
    }

    @Test
    public void historyKeepsTheLastFiveQueries() throws Throwable {
        onDialog(List.of("q1"), () -> {
            // Six queries then a blank one; the expected list is newest first, drops "q1" as the
            // oldest of six, and holds no blank entry.
            for (final String query : List.of("q1", "q2", "q3", "q4", "q5", "q6", "  ")) {
                type(query);
                click("Find/Next");
            }
            final List<Object> history = new ArrayList<>();
            for (int i = 0; i < findField().getItemCount(); i++) history.add(findField().getItemAt(i));
            assertEquals(List.of("q6", "q5", "q4", "q3", "q2"), history);
        });
    }
}
