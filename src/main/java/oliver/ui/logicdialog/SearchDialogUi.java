/*
 * Builds a search dialog over the rows of one heatmap, where each SearchField turns a row into the
 * text to match. There are three public constructors: one for an extra column, one for a gene-info
 * header, and one that combines headers first and then extra columns. All three feed the private
 * constructor, which makes one text field and one case checkbox per search field. doSearch
 * collects the non-blank terms and every case flag, runs the Search logic, and then enables or
 * disables the result buttons from logic.searchResultIndices. Those buttons step through results,
 * select them in the parent editor, or open a submap of them. The dialog closes when its heatmap
 * editor closes.
 */
package oliver.ui.logicdialog;

import java.awt.Dimension;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.io.Serializable;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTextField;
import javax.swing.event.InternalFrameAdapter;
import javax.swing.event.InternalFrameEvent;

import oliver.logic.impl.Search;
import oliver.logic.impl.Search.SearchField;
import oliver.map.Heatmap;
import oliver.map.HeatmapRow;
import oliver.ui.mapeditor.HeatmapEditorUi;
import oliver.ui.workspace.HmWorkspace;
import oliver.util.GeneIdentifier;
import oliver.util.GeneIdentifier.Header;

public class SearchDialogUi extends LogicDialog<Search> {

    /**
     * Indexed like the searchFields array; doSearch pairs entry i of both arrays with
     * logic.searchFields[i].
     */
    private final JTextField[] jtfSearchTerm;
    private final JCheckBox[] jcbCaseSensitive;
    /**
     * These four start disabled and are switched together by doSearch, enabled only when the last
     * search found at least one row.
     */
    private final JButton jbNext;
    private final JButton jbPrev;
    private final JButton jbSubmap;
    private final JButton jbSelectAll;
    private final JButton jbSearch;

    public SearchDialogUi(final String extraColumnLabel, final HeatmapEditorUi hmeParent, final Heatmap mapToSearch, final HmWorkspace workspaceParent) {
        this(
            hmeParent,
            mapToSearch,
            workspaceParent,
            new SearchField() {
                @Override
                public String getInfo(HeatmapRow hmr) {
                    // Rows with no value under this label yield null rather than a string.
                    final Serializable ser=hmr.extraColumnValues.get(extraColumnLabel);
                    return ser==null ? null : ser.toString();                    
                }
                @Override
                public String toString() {
                    return extraColumnLabel;
                }
            }
        );
    }

    public SearchDialogUi(final Header infoHeader, final HeatmapEditorUi hmeParent, final Heatmap mapToSearch, final HmWorkspace workspaceParent) {
        this(
            hmeParent,
            mapToSearch,
            workspaceParent,
            new SearchField() {
                @Override
                public String getInfo(HeatmapRow hmr) {
                    return GeneIdentifier.lookupInfoSingle(hmr, infoHeader);
                }
                @Override
                public String toString() {
                    return infoHeader.toString();
                }
            }
        );
    }

    /**
     * Both inputs together must give at least one field, because the private constructor reads
     * searchFields[0] to build the title.
     */
    public SearchDialogUi(final Header[] infoHeaders, final List<String> extraColumnLabels, final HeatmapEditorUi hmeParent, final Heatmap mapToSearch, final HmWorkspace workspaceParent) {
        this(
            hmeParent,
            mapToSearch,
            workspaceParent,
            new ArrayList<SearchField>() {{
                for (final Header infoHeader : infoHeaders) {
                    add(
                        new SearchField() {
                            @Override
                            public String getInfo(HeatmapRow hmr) {
                                return GeneIdentifier.lookupInfoSingle(hmr, infoHeader);
                            }
                            @Override
                            public String toString() {
                                return infoHeader.toString();
                            }
                        }
                    );
                }
                for (final String extraColumnLabel : extraColumnLabels) {
                    add(
                        new SearchField() {
                            @Override
                            public String getInfo(HeatmapRow hmr) {
                                final Serializable ser=hmr.extraColumnValues.get(extraColumnLabel);
                                return ser==null ? null : ser.toString();                    
                            }
                            @Override
                            public String toString() {
                                return extraColumnLabel;
                            }
                        }
                    );
                }
            }}.toArray(new SearchField[0])
        );
    }

    private SearchDialogUi(
        final HeatmapEditorUi hmeParent, final Heatmap mapToSearch, final HmWorkspace workspaceParent,
        final SearchField... searchFields
    ) {
        // The empty title is a placeholder; the real one is set from the field names near the end
        // of this constructor.
        super(new Search(mapToSearch, hmeParent, searchFields), "", hmeParent, workspaceParent);
        final int numFields=searchFields.length;

        jtfSearchTerm=new JTextField[numFields];
        for (int fieldIndex=0; fieldIndex<numFields; fieldIndex++) {
            jtfSearchTerm[fieldIndex]=new JTextField();
        }

        jbSearch=new JButton("Search");
        jbSearch.addActionListener(e -> doSearch());

        jcbCaseSensitive=new JCheckBox[numFields];
        for (int fieldIndex=0; fieldIndex<numFields; fieldIndex++) {
            jcbCaseSensitive[fieldIndex]=new JCheckBox("case-sensitive");
        }

        jbPrev=new JButton("previous");
        jbPrev.setEnabled(false);
        jbPrev.addActionListener(e -> logic.jumpToPreviousSearchResult());

        jbNext=new JButton("next");
        jbNext.setEnabled(false);
        jbNext.addActionListener(e -> logic.jumpToNextSearchResult());

        jbSubmap=new JButton("create submap");
        jbSubmap.setEnabled(false);
        // The indices are read when the button is clicked, so these actions always use the latest
        // search result.
        jbSubmap.addActionListener(e -> hmeParent.launchSubMap(logic.searchResultIndices));

        jbSelectAll=new JButton("select all results");
        jbSelectAll.setEnabled(false);
        jbSelectAll.addActionListener(e -> hmeParent.setArbitraryRowSelection(logic.searchResultIndices));

        final JPanel mp=new JPanel();
            mp.setLayout(new GridBagLayout());
            // One constraints object is reused and changed between adds; GridBagLayout copies the
            // constraints on each add, so earlier components keep their own cells.
            final GridBagConstraints gbc=new GridBagConstraints();
            gbc.weightx=1;
            gbc.weighty=1;
            gbc.gridwidth=1;
            gbc.gridheight=1;
            gbc.fill=GridBagConstraints.BOTH;
            final int inset=3;
            gbc.insets=new Insets(inset, inset, inset, inset);
            gbc.gridx=0;
            gbc.gridy=0;

                // With one field the top row uses four columns: the text field over columns 0 to
                // 1, the checkbox at 2 and Search at 3, which lines up with the four buttons
                // below.
                if (numFields==1) {
                    gbc.gridwidth=2;
                    mp.add(jtfSearchTerm[0], gbc);
                    gbc.gridwidth=1;
                    gbc.gridx+=2;
                    mp.add(jcbCaseSensitive[0], gbc);
                    gbc.gridx++;
                    mp.add(jbSearch, gbc);
                } else {
                    final JPanel jsp=new JPanel();
                        jsp.setLayout(new GridBagLayout());
                        // Each field takes one row of the inner panel: label in column 0, text
                        // field over columns 1 to 2, checkbox in column 3; gbc.gridy counts the
                        // rows.
                        for (int fieldIndex=0; fieldIndex<numFields; fieldIndex++) {
                            gbc.gridx=0;
                            gbc.gridwidth=1;
                            jsp.add(new JLabel(searchFields[fieldIndex].toString()), gbc);
                            gbc.gridx++;
                            gbc.gridwidth=2;
                            jsp.add(jtfSearchTerm[fieldIndex], gbc);
                            gbc.gridx+=2;
                            gbc.gridwidth=1;
                            jsp.add(jcbCaseSensitive[fieldIndex], gbc);
                            gbc.gridy++;
                        }
                    // gridy is reset because the loop advanced it for the inner panel; the outer
                    // panel starts again at row 0.
                    gbc.gridx=0;
                    gbc.gridy=0;
                    gbc.gridwidth=4;
                    mp.add(new JScrollPane(jsp) {{
                        // For two or more fields numFields*50 is always at least 100, so the
                        // height is 100 px; with 5 fields the inner rows scroll.
                        setPreferredSize(new Dimension(0, Math.min(100, (numFields*50))));
                    }}, gbc);
                    gbc.gridy++;
                    mp.add(jbSearch, gbc);
                }

                // The button row goes one row below the Search button: row 1 for a single field,
                // row 2 otherwise.
                gbc.gridwidth=1;
                gbc.gridx=0;
                gbc.gridy++;
                mp.add(jbSelectAll, gbc);
                gbc.gridx++;
                mp.add(jbPrev, gbc);
                gbc.gridx++;
                mp.add(jbNext, gbc);
                gbc.gridx++;
                mp.add(jbSubmap, gbc);
        setContentPane(mp);
        // The dialog is disposed when its heatmap editor closes, so it never outlives the map it
        // searches; a dialog closed first takes its listener off the editor.
        final InternalFrameAdapter closeWithEditor=
            new InternalFrameAdapter() {
                @Override
                public void internalFrameClosing(InternalFrameEvent ife) {
                    dispose();
                }
            };
        hmeParent.addInternalFrameListener(closeWithEditor);
        addInternalFrameListener(
            new InternalFrameAdapter() {
                @Override
                public void internalFrameClosed(InternalFrameEvent ife) {
                    hmeParent.removeInternalFrameListener(closeWithEditor);
                }
            }
        );
        // For fields named A and B this gives "Search by A, B".
        String title="Search by ";
        title=title+searchFields[0];
        for (int fieldIndex=1; fieldIndex<searchFields.length; fieldIndex++) {
            title=title+", "+searchFields[fieldIndex];
        }
        setTitle(title);
        pack();
        // The window is set 50 px wider than its packed width and then locked at that size.
        setSize(new Dimension(getSize().width+50,getSize().height));
        setResizable(false);
    }

    private void doSearch() {
        final Map<SearchField,String> searchTermsByField=new HashMap<>();
        final Map<SearchField,Boolean> caseSensitiveByField=new HashMap<>();
        for (int fieldIndex=0; fieldIndex<logic.searchFields.length; fieldIndex++) {
            final String term=jtfSearchTerm[fieldIndex].getText();
            // A term that is empty or only whitespace leaves its field out of the map, so it does
            // not limit the search; terms that are kept are passed untrimmed.
            if (!term.trim().isEmpty()) {
                searchTermsByField.put(logic.searchFields[fieldIndex], term);
            }
            // Case flags are recorded for every field, even those without a term.
            caseSensitiveByField.put(logic.searchFields[fieldIndex], jcbCaseSensitive[fieldIndex].isSelected());
        }
        logic.doSearch(searchTermsByField,caseSensitiveByField);
        final boolean buttonsEnabled;
        if (logic.searchResultIndices.isEmpty()) {
            buttonsEnabled=false;
            jbSelectAll.setText("select all results");
        } else {
            // MessageFormat formats the count in the default locale, for example 3 gives "select
            // all 3 results".
            jbSelectAll.setText(MessageFormat.format("select all {0} results", logic.searchResultIndices.size()));
            buttonsEnabled=true;
        }
        for (final JButton jb : new JButton[]{jbNext,jbPrev,jbSubmap,jbSelectAll}) {
            jb.setEnabled(buttonsEnabled);
        }
    }

}
