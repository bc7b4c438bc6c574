package melvotra.gui.dialogs;

import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.Window;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Deque;
import java.util.Iterator;
import java.util.List;
import java.util.function.Function;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Collectors;

import javax.swing.Box;
import javax.swing.JButton;

import net.miginfocom.swing.MigLayout;

import melvotra.Intl;
import melvotra.gui.GridBagHelper;
import melvotra.gui.guiCheckBox;
import melvotra.gui.guiComboBox;
import melvotra.gui.guiDialog;
import melvotra.gui.guiLabel;
import melvotra.gui.guiPanel;

/** implements a generic find dialog
* ui doesn't know what the class is to be searched for, so thats delegated to subclasses and domain classes
* queries for objects result in a list of serialized ( T's ) objects being returned
* also, when to select/highlight will depend on the implementation of the results
*/
public abstract class AFindDlg<T, D> extends guiDialog {
    protected static enum ActionAfterQuery {
        FINDNEXT,
        SELECTALL;
    }

    /** ui option to search the whole word */
    static public final int WHOLE_WORD = 0x0001;

    /** ui option to search for case */
    static public final int CASE_SENSITIVE = 0x0002;

    /** history of queries : Deque insertion/removal/pulling for coding with simpler code */
    private static Deque<String> QUERY_HISTORY = new ArrayDeque<String>();

    /** current result set */
    private Collection<? extends T> d_results;

    /** iterator through current result set that handles WRAPPING */
    private Iterator<? extends T> d_iterator;

    /** domain that will be searched */
    private D d_domain;

    /** whole Word option */
    private guiCheckBox d_wholeWordCB;

    /** case sensitive option */
    private guiCheckBox d_caseSensitiveCB;

    /** guiDialog constructor. subclasses provide the domain that will be searched */
    public AFindDlg(final Window owner, final D domain) {
        super(owner, Intl.intl( "Find" ), 16);
        d_domain = domain;
        // Empty results force a query on the first press, because updateQueryAndWrapSearch
        // re-queries whenever there are no results.
        d_results = Collections.emptyList();

        final guiComboBox<String> findFld = new guiComboBox<>();
        final Dimension oldSize = findFld.getPreferredSize();
        // Only the width is fixed; the height stays the combo box's own.
        findFld.setPreferredSize(new Dimension(230, oldSize.height));  // THE MAIN FIELD
        findFld.setEditable(true);
        findFld.setItems(QUERY_HISTORY);
        findFld.getEditor().selectAll();
        findFld.requestFocusInWindow();
        d_wholeWordCB = new guiCheckBox(Intl.intl("Whole Word"));
        d_caseSensitiveCB = new guiCheckBox(Intl.intl("Case Sensitive"));
        final guiPanel messagePanel = new guiPanel(new FlowLayout(FlowLayout.LEFT, 0, 0));
        // Twelve wide letters fix the message panel's preferred size, so later messages do not
        // resize the dialog; the text is cleared right after.
        final guiLabel message = new guiLabel("MMMMMMMMMMMM");  // sizes the message panel
        messagePanel.setPreferredSize(message.getPreferredSize());
        messagePanel.add(message);
        message.setText("");
        final JButton btNext = new JButton(Intl.intl("Find/Next"));
        btNext.addActionListener(e -> perform(findFld, message, ActionAfterQuery.FINDNEXT));
        final JButton btAll = new JButton(Intl.intl("Select All"));
        btAll.addActionListener(e -> perform(findFld, message, ActionAfterQuery.SELECTALL));
        buildPanel(findFld, messagePanel, btNext, btAll);
    }

    private void buildPanel(final guiComboBox<String> findFld, final guiPanel msgPnl, final JButton btNext, final JButton btAll) {
        final GridBagHelper gbh = new GridBagHelper(getDialogPane());
        gbh.addRow(Intl.intl("Find:"), findFld);
        gbh.addFilledRow(getOptsPanel());
        final guiPanel buttonRow = new guiPanel(new FlowLayout(FlowLayout.RIGHT, 0, 0));
        buttonRow.add(btNext);
        buttonRow.add(Box.createHorizontalStrut(12));
        buttonRow.add(btAll);
        gbh.addRow(buttonRow, 0, GridBagHelper.Anchor.RIGHT);
        gbh.addRow(msgPnl, 0);
        // Enter in the dialog presses Find/Next.
        getRootPane().setDefaultButton(btNext);
        gbh.finalizeRows();
    }

    private guiPanel getOptsPanel() {
        final guiPanel optPnl = new guiPanel(new MigLayout("insets 0"));
        optPnl.add(d_wholeWordCB, "gapleft 30");
        optPnl.add(d_caseSensitiveCB);
        return optPnl;
    }

    private int getQueryOpts() {
        int options = 0;
        if (d_wholeWordCB.isSelected()) options |= WHOLE_WORD;
        if (d_caseSensitiveCB.isSelected()) options |= CASE_SENSITIVE;
        return options;
    }

    /** always track prior queries */
    private void performQuery(final guiComboBox<String> queryFld, final String searchStr) {
        // New results restart the iterator at their first element.
        d_results = find(searchStr);
        d_iterator = d_results.iterator();
        // Recorded after the query; addToQueryHistory ignores blank text.
        addToQueryHistory(queryFld, searchStr);
    }

    /** filters objs by the passed query according to the selected options
    * @returns the elements that contain the passed query
    */
    protected Collection<T> performSearch(final String query, final Collection<T> objs, final Function<T, String> getName) {
        // Switches on the combined flags, so each pairing of options needs its own case; 0 falls
        // to the default, a case-insensitive substring match.
        switch (getQueryOpts()) {
            case WHOLE_WORD: return filterListbyWholeWord(query, objs, getName, true /* ignorecase */);
            case CASE_SENSITIVE: return objs.stream()
                .filter((o) -> {
                    // Case-sensitive substring: "wall" matches "wall B" but not "Wall A".
                    if (getName.apply(o).contains(query)) return true;
                    return false;
                })
                .collect(Collectors.toList());
            case WHOLE_WORD | CASE_SENSITIVE: return filterListbyWholeWord(query, objs, getName, false /* ignorecase */);
            default: break;
        }
        return objs.stream()
            .filter((o) -> {
                // Neither option: "wall" matches "Wall A" and "Wallpaper" alike.
                if (getName.apply(o).toLowerCase().contains( query.toLowerCase() )) return true;
                return false;
            })
            .collect(Collectors.toList())
            ;
    }

    /** function returns list of items in objs that match the query as a whole word */
    private Collection<T> filterListbyWholeWord(final String query, final Collection<T> objs, final Function<T, String> getName, final boolean ignoreCase) {
        final List<T> matches = new ArrayList<T>();
        Pattern p;
        // Pattern.quote makes regex characters in the query literal; the \b marks mean "wall"
        // matches "Wall A" but not "Wallpaper".
        if (ignoreCase) p = Pattern.compile("\\b" + Pattern.quote(query) + "\\b", Pattern.CASE_INSENSITIVE);
        else p = Pattern.compile("\\b" + Pattern.quote(query) + "\\b");
        for (final T o : objs) {
            final Matcher m = p.matcher(getName.apply(o));
            if (m.find()) matches.add(o);
        }
        return matches;
    }

    /** perform the query if there was a change,
    skip if not;
    wraps the iterator of current results
    */
    private void updateQueryAndWrapSearch(final guiComboBox<String> findFld, final guiLabel msgLbl) {
        msgLbl.setText("");  // start with message clear
        // Queries again only when the text or an option changed, or there are no results;
        // otherwise the press steps through the current results. A query that found nothing
        // therefore runs again on every press.
        if (findFld.isModified() ||  // search string was edited
        d_results.isEmpty()  || // no results yet
        d_caseSensitiveCB.isModified() ||
        d_wholeWordCB.isModified()
       ) {
            String str = findFld.getSelectedItem();  // run query
            // An empty editor yields null; it is searched as an empty string.
            if (str == null) str = "";
            final String sanitaryStr = str.trim();
            // Only this message and the history use the trimmed text; the query runs on the text
            // as typed.
            msgLbl.setText(Intl.intl("Searching for \"" + sanitaryStr + "\""));
            performQuery(findFld, str);
            // Clearing the flags makes the next press step through these results instead of
            // querying again.
            findFld.setModified(false);
            d_caseSensitiveCB.setModified(false);
            d_wholeWordCB.setModified(false);
        }
        String msgStr = String.format(Intl.intl("%d Results"), d_results.size());
        // The singular form is made from the already formatted text: "1 Results" becomes "1
        // Result".
        if (d_results.size() == 1) msgStr = msgStr.replace("Results", "Result");
        msgLbl.setText(msgStr);
        // Runs before selectNext, so a subclass never gets a spent iterator; with two results the
        // third press restarts at the first and shows "Search Wrapped" in place of the count.
        if ( !d_results.isEmpty() && !d_iterator.hasNext()) {  // always wrap if needed
            d_iterator = d_results.iterator();
            msgLbl.setText(Intl.intl("Search Wrapped"));
        }
    }

    /** saves and configures queryFld to track */
    private static void addToQueryHistory(final guiComboBox<String> queryFld, final String queryStr) {
        // Blank queries are not stored.
        if ( (queryStr == null) || queryStr.trim().isEmpty()) return;
        final String sanitaryStr = queryStr.trim();

        // Duplicates are not removed, so a repeated query takes another entry.
        QUERY_HISTORY.addFirst(sanitaryStr);
        while (5 < QUERY_HISTORY.size()) QUERY_HISTORY.removeLast();
        // setItems keeps the text being edited and the modified flag.
        queryFld.setItems(QUERY_HISTORY);
    }

    /** redirects search and perform action on results.  subclasses should override to reset the results */
    public abstract void perform(final guiComboBox<String> findFld, final guiLabel message, final ActionAfterQuery action);

    /** prepares the iterator properly so it can be utilized in the subclass during selectNext() */
    protected void run(final guiComboBox<String> findFld, final guiLabel message, final ActionAfterQuery action) {
        // Must come first: it runs any needed query and wraps the iterator that selectNext and
        // selectAll then read.
        updateQueryAndWrapSearch(findFld, message);
        if (action == ActionAfterQuery.FINDNEXT) selectNext();
        else if (action == ActionAfterQuery.SELECTALL) selectAll();
    }

    /** runs a query and returns the results */
    protected abstract Collection<T> find(final String query);

    /** requests what happens when selectNext is requested by the query dialog. always called after find/wrap determines to select */
    protected abstract void selectNext();

    /** requests what happens when selectAll is requested by the query dialog */
    protected abstract void selectAll();

    /** access to the current selection set with respect to the current query */
    protected final Collection<? extends T> getSelection() {
        // All results of the current query, not what the subclass has selected.
        return d_results;
    }

    /** returns the iterator over the current selection set */
    protected Iterator<? extends T> getIterator() {
        // The dialog's own iterator; each next() a subclass takes moves the position the dialog
        // wraps.
        return d_iterator;
    }

    /** access to the domain being searched */
    protected final D getDomain() {
        return d_domain;
    }
}
