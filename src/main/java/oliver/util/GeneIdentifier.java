/*
 * Shows a table of per-gene annotations for a list of heatmap rows, and exports the same table to
 * a text file. For each row and Header, lookupInfo takes a key from the row label: getSalkId cuts
 * the label at its first "[", and getAtNumber maps that through up to three tables. It then reads
 * columns from the first matching line of a tab-separated resource table. update and
 * saveSpreadsheet both walk selectedRows against every Header constant in declaration order, so
 * the enum order is the column order. When built from a HeatmapEditorUi, the window listens for
 * selection changes, but it redraws only through update.
 */
package oliver.util;

import java.awt.Desktop;
import java.io.BufferedReader;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.PrintStream;
import java.util.ArrayList;
import java.util.List;

import javax.swing.BoxLayout;
import javax.swing.JButton;
import javax.swing.JEditorPane;
import javax.swing.JMenu;
import javax.swing.JMenuBar;
import javax.swing.JMenuItem;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.event.HyperlinkEvent;

import oliver.io.FileChooserUtil;
import oliver.io.ResourceUtil;
import oliver.listener.SelectionChangeListener;
import oliver.map.AveragedHeatmap;
import oliver.map.HeatmapRow;
import oliver.ui.HmInternalFrame;
import oliver.ui.components.TryWithErrorDialog;
import oliver.ui.mapeditor.HeatmapEditorUi;
import oliver.ui.workspace.HmWorkspace;

/**
 * Internal frame that keeps its own copy of the rows it shows and renders them as an HTML table in
 * a read-only editor pane.
 */
public class GeneIdentifier extends HmInternalFrame implements SelectionChangeListener {

    /**
     * Set only by the editor-based constructor; when the frame is built from a plain row list it
     * stays null and the frame is never registered as a selection listener.
     */
    private HeatmapEditorUi hmeParent;

    private final JEditorPane displayPane = new JEditorPane("text/html", "");
    private final JPanel mainPanel = new JPanel();

    /**
     * Each constant is one column of the display and export. Constructors chain to the
     * two-argument form, defaulting valueType to String and catagory to Unspecified.
     */
    public static enum Header {

        RowLabel, GoEF_Catagory, PlantName, AtNumber,
        TairLink, NDiversity(Double.class, HeaderCatagory.Blast), Alyr(Double.class, HeaderCatagory.Blast), Ptri(Double.class, HeaderCatagory.Blast), Vvin(Double.class, HeaderCatagory.Blast), Slyc(Double.class, HeaderCatagory.Blast), Osat(Double.class, HeaderCatagory.Blast), Ppat(Double.class, HeaderCatagory.Blast), KAKS_Median(Double.class, HeaderCatagory.Blast),
        Phi2_Catagory(HeaderCatagory.Emergence), QE_Catagory(HeaderCatagory.Emergence), NPQ_Catagory(HeaderCatagory.Emergence), QI_Catagory(HeaderCatagory.Emergence),
        Median(Double.class), Location, H2O2_LogFC(Double.class),
        Atha_Breadth(Double.class, HeaderCatagory.Atha_Expression), Atha_Maximum(Double.class, HeaderCatagory.Atha_Expression), Atha_Median(Double.class, HeaderCatagory.Atha_Expression), Atha_Variation(Double.class, HeaderCatagory.Atha_Expression),
        Reference_Mutant,
        Essential_Gene_Score(Double.class);

        public final Class valueType;
        public final HeaderCatagory catagory;

        private Header() {
            this(String.class, HeaderCatagory.Unspecified);
        }

        private Header(Class valueType) {
            this(valueType, HeaderCatagory.Unspecified);
        }

        private Header(HeaderCatagory catagory) {
            this(String.class, catagory);
        }

        private Header(Class valueType, HeaderCatagory catagory) {
            this.valueType = valueType;
            this.catagory = catagory;
        }
    };

    /**
     * Groups Header constants; the grouping lives on the Header side, through each constant's
     * catagory field.
     */
    public static enum HeaderCatagory {

        Unspecified, Emergence, Blast, Atha_Expression;

        /**
         * Scans all Header constants on every call and returns a new list in declaration order;
         * for example, Emergence yields Phi2_Catagory, QE_Catagory, NPQ_Catagory and QI_Catagory.
         */
        public List<Header> getHeaders() {
            List<Header> result = new ArrayList<>();
            for (Header header : Header.values()) {
                if (header.catagory == this) {
                    result.add(header);
                }
            }
            return result;
        }
    }

    public static String[] lookupInfo(HeatmapRow hmr, Header informationHeader) {
        // A row whose own label is already of the requested kind answers with that label, ahead of
        // any table lookup; an AtNumber row answers with its AT number, without the label fields.
        if (hmr.rowLabelType == informationHeader) {
            return informationHeader == Header.AtNumber ? getAtNumber(hmr) : new String[]{hmr.getLabel(true)};
        }
        // Most cases key their table by the AT number from getAtNumber(hmr)[0], so each such cell
        // resolves the AT number again and rereads the mapping tables. The emergence categories
        // and Reference_Mutant key by the label id instead.
        switch (informationHeader) {
            case RowLabel:
                return new String[]{hmr.getLabel(true)};
            case PlantName:
                return getSalkId(hmr);
            case GoEF_Catagory:
                return getGoefCatagory(hmr);
            case AtNumber:
                return getAtNumber(hmr);
            case TairLink:
                return getTairLink(getAtNumber(hmr)[0]);
            case NDiversity:
                return getNDiversity(getAtNumber(hmr)[0]);
            case Alyr:
                return getAlyr(getAtNumber(hmr)[0]);
            case Ptri:
                return getPtri(getAtNumber(hmr)[0]);
            case Vvin:
                return getVvin(getAtNumber(hmr)[0]);
            case Slyc:
                return getSlyc(getAtNumber(hmr)[0]);
            case Osat:
                return getOsat(getAtNumber(hmr)[0]);
            case Ppat:
                return getPpat(getAtNumber(hmr)[0]);
            case KAKS_Median:
                return getKaksMedian(getAtNumber(hmr)[0]);
            case Phi2_Catagory:
                return getPhi2Catagory(getSalkId(hmr)[0]);
            case QE_Catagory:
                return getQeCatagory(getSalkId(hmr)[0]);
            case NPQ_Catagory:
                return getNpqCatagory(getSalkId(hmr)[0]);
            case QI_Catagory:
                return getQiCatagory(getSalkId(hmr)[0]);
            case Median:
                return getMedian(getAtNumber(hmr)[0]);
            case Location:
                return getLocation(getAtNumber(hmr)[0]);
            case H2O2_LogFC:
                return getLogFc(getAtNumber(hmr)[0]);
            case Atha_Breadth:
                return getAtha_Breadth(getAtNumber(hmr)[0]);
            case Atha_Maximum:
                return getAtha_Maximum(getAtNumber(hmr)[0]);
            case Atha_Median:
                return getAtha_Median(getAtNumber(hmr)[0]);
            case Atha_Variation:
                return getAtha_Variation(getAtNumber(hmr)[0]);
            case Reference_Mutant:
                return getReferenceMutants(getSalkId(hmr)[0]);
            case Essential_Gene_Score:
                return getEssentialGeneScore(getAtNumber(hmr)[0]);
            default:
                // Reached only by a Header constant that has no case above, so a new constant
                // needs a case here as well.
                throw new Error("unrecognized header");
        }
    }

    /**
     * Keeps only the first column of the lookup, so the second value from getReferenceMutants
     * never reaches the display or the export.
     */
    public static String lookupInfoSingle(HeatmapRow hmr, Header informationHeader) {
        String[] arr = lookupInfo(hmr, informationHeader);
        return arr == null ? null : arr[0];
    }

    /**
     * Copies the given rows instead of keeping the caller's list, then renders once so the pane is
     * filled as soon as the frame opens.
     */
    public GeneIdentifier(List<HeatmapRow> rows, HmWorkspace workspaceParent) {
        super(workspaceParent, "Gene Identifier - showing selected rows", true, true, true, true);
        setSize(700, 400);
        mainPanel.setLayout(new BoxLayout(mainPanel, BoxLayout.Y_AXIS));
        mainPanel.add(new JScrollPane(displayPane));
        setContentPane(mainPanel);

        displayPane.setEditable(false);
        // Reacts only to ACTIVATED events (clicks), not hover events. It opens the link in the
        // system browser when Desktop supports BROWSE; otherwise the click does nothing, and a
        // failure to browse is only printed.
        displayPane.addHyperlinkListener(hle -> {
            if (HyperlinkEvent.EventType.ACTIVATED.equals(hle.getEventType())) {
                Desktop desktop = Desktop.isDesktopSupported() ? Desktop.getDesktop() : null;
                if (desktop != null && desktop.isSupported(Desktop.Action.BROWSE)) {
                    try {
                        desktop.browse(hle.getURL().toURI());
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            }
        });

        JMenuBar menuBar = new JMenuBar();
        JMenu exportMenu = new JMenu("Export");
        JMenuItem spreadsheetButton = new JMenuItem("spreadsheet...");
        spreadsheetButton.addActionListener(e -> saveSpreadsheet());
        exportMenu.add(spreadsheetButton);
        menuBar.add(exportMenu);
        setJMenuBar(menuBar);

        // selectedRows is declared further down, but field initializers run before the constructor
        // body, so the list already exists here.
        selectedRows.addAll(rows);
        update();
    }

    /**
     * Takes the parent's current selection as the initial rows. The update button is added under
     * the scroll pane by the vertical BoxLayout, and it is the only way this window redraws after
     * a selection change.
     */
    public GeneIdentifier(HeatmapEditorUi parent, HmWorkspace workspaceParent) {
        this(parent.getSelectionRows(), workspaceParent);
        hmeParent = parent;
        hmeParent.addSelectionListener(this);
        JButton updateButton = new JButton("update");
        updateButton.addActionListener(e -> update());
        mainPanel.add(updateButton);
    }

    /**
     * Writes one header line and then one line per selected row, each value followed by a tab, so
     * every line ends in a tab. A missing value is written as "null" by string concatenation,
     * while the display shows "NULL". The TairLink column is written as its HTML anchor text. Any
     * exception, including one from the file chooser, goes to an error dialog.
     */
    private void saveSpreadsheet() {
        TryWithErrorDialog.tryWithErrorDialog(() -> {
            File outputFile = FileChooserUtil.browseToSaveFile(".txt");
            try (PrintStream ps = new PrintStream(new FileOutputStream(outputFile))) {
                for (Header header : Header.values()) {
                    ps.print(header + "\t");
                }
                ps.println();
                for (HeatmapRow hmr : selectedRows) {
                    for (Header header : Header.values()) {
                        ps.print(lookupInfoSingle(hmr, header) + "\t");
                    }
                    ps.println();
                }
            }
        }, GeneIdentifier.this, "Exception while saving spreadsheet");
    }

    /**
     * Replaces the row list only; the pane keeps the old table until update runs.
     */
    @Override
    public void selectionChanged() {
        selectedRows.clear();
        selectedRows.addAll(hmeParent.getSelectionRows());
    }

    private final List<HeatmapRow> selectedRows = new ArrayList<>();

    /**
     * Rebuilds the whole HTML table from scratch on each call, repeating every table lookup for
     * every cell.
     */
    private void update() {
        StringBuilder sb = new StringBuilder();
        buildDisplayHeader(sb);
        for (HeatmapRow hmr : selectedRows) {
            buildDisplayRow(hmr, sb);
        }
        displayPane.setText(sb.toString());
    }

    /**
     * Starts the html element and writes one header cell per Header in enum order.
     */
    private void buildDisplayHeader(StringBuilder sb) {
        sb.append("<html><tr>");
        for (Header header : Header.values()) {
            sb.append("<th>").append(header.toString()).append("</th>");
        }
        sb.append("</tr>");
    }

    private void buildDisplayRow(HeatmapRow hmr, StringBuilder sb) {
        sb.append("<tr>");
        for (Header header : Header.values()) {
            String str = lookupInfoSingle(hmr, header);
            sb.append("<td>").append(str == null ? "NULL" : str).append("</td>");
        }
        sb.append("</tr>");
    }

    /**
     * Returns null for a null AT number. Otherwise it wraps the upper-cased number in an anchor
     * that the hyperlink listener opens in a browser.
     */
    private static String[] getTairLink(String atNumber) {
        if (atNumber == null) {
            return null;
        }
        return new String[]{"<a href='http://www.arabidopsis.org/servlets/TairObject?name=" + atNumber.toUpperCase() + "&type=locus'>link</a>"};
    }

    /**
     * The table depends on the row label type; the key is the id from getSalkId.
     */
    private static String[] getGoefCatagory(HeatmapRow hmr) {
        // Both branches key on getSalkId(hmr)[0], which for an AtNumber-labelled row is already
        // the AT number, so only the table differs.
        if (hmr.rowLabelType == Header.AtNumber) {
            return getValuesFromData("GoEF_Catagories_by_AtNumber.txt", getSalkId(hmr)[0], 1);
        }
        return getValuesFromData("GoEF_Catagories.txt", getSalkId(hmr)[0], 1);
    }

    /**
     * Averaged rows defer to their first original row, recursively. Any other row's label is cut
     * before its first "[", so "X12[3]" gives "X12", and a label without a bracket is used whole.
     * A null label gives null.
     */
    private static String[] getSalkId(HeatmapRow hmr) {
        if (AveragedHeatmap.AveragedHeatmapRow.class.isAssignableFrom(hmr.getClass())) {
            AveragedHeatmap.AveragedHeatmapRow ahmr = (AveragedHeatmap.AveragedHeatmapRow) hmr;
            // Needs a non-empty originals list; only the first original is consulted, whatever the
            // others are labelled.
            return getSalkId(ahmr.originals.get(0));
        }
        String rowLabel = hmr.getLabel(true);
        if (rowLabel == null) {
            return null;
        }
        int bracketIndex = rowLabel.indexOf("[");
        String result = bracketIndex == -1 ? rowLabel : rowLabel.substring(0, bracketIndex);
        return new String[]{result};
    }

    /**
     * A row already labelled by AtNumber needs no table lookup: its id is the AT number. Any other
     * row is mapped from its id through getAtNumber(String).
     */
    private static String[] getAtNumber(HeatmapRow hmr) {
        if (hmr.rowLabelType == Header.AtNumber) {
            return getSalkId(hmr);
        }
        return getAtNumber(getSalkId(hmr)[0]);
    }

    /**
     * Tries three tables in turn, moving on while the first slot is still null, meaning no line
     * matched or the column was missing. The last table uses lenient matching: a line matches when
     * the upper-cased key contains its upper-cased first column, so key "x12-b" matches a line
     * keyed "X12".
     */
    private static String[] getAtNumber(String salkId) {
        String[] result = getValuesFromData("SalkToAt_data.txt", salkId, 1);
        if (result == null || result[0] == null) {
            result = getValuesFromData("emergence_catagories.txt", salkId, 1);
        }
        if (result == null || result[0] == null) {
            result = getValueFromData("backupAt_data.txt", salkId, new int[]{1}, true);
        }
        return result;
    }

    private static String[] getEssentialGeneScore(String atNumber) {
        return getValuesFromData("essential_gene_score.txt", atNumber, 1);
    }

    private static String[] getNDiversity(String atNumber) {
        return getValuesFromData("AtToNucleotideDiversity_data.txt", atNumber, 1);
    }

    /**
     * The kaks table holds seven value columns per AT number; columns 1 to 7 are read by getAlyr,
     * getPtri, getVvin, getSlyc, getOsat, getPpat and getKaksMedian in that order.
     */
    private static String[] getAlyr(String atNumber) {
        return getValuesFromData("kaks.w_median.txt", atNumber, 1);
    }

    private static String[] getPtri(String atNumber) {
        return getValuesFromData("kaks.w_median.txt", atNumber, 2);
    }

    private static String[] getVvin(String atNumber) {
        return getValuesFromData("kaks.w_median.txt", atNumber, 3);
    }

    private static String[] getSlyc(String atNumber) {
        return getValuesFromData("kaks.w_median.txt", atNumber, 4);
    }

    private static String[] getOsat(String atNumber) {
        return getValuesFromData("kaks.w_median.txt", atNumber, 5);
    }

    private static String[] getPpat(String atNumber) {
        return getValuesFromData("kaks.w_median.txt", atNumber, 6);
    }

    private static String[] getKaksMedian(String atNumber) {
        return getValuesFromData("kaks.w_median.txt", atNumber, 7);
    }

    /**
     * The emergence table keys by label id. Column 1 is read as an AT number by getAtNumber, and
     * columns 2 to 5 hold the four categories.
     */
    private static String[] getPhi2Catagory(String salkId) {
        return getValuesFromData("emergence_catagories.txt", salkId, 2);
    }

    private static String[] getQeCatagory(String salkId) {
        return getValuesFromData("emergence_catagories.txt", salkId, 3);
    }

    private static String[] getNpqCatagory(String salkId) {
        return getValuesFromData("emergence_catagories.txt", salkId, 4);
    }

    private static String[] getQiCatagory(String salkId) {
        return getValuesFromData("emergence_catagories.txt", salkId, 5);
    }

    private static String[] getMedian(String atNumber) {
        return getValuesFromData("median_data.txt", atNumber, 1);
    }

    private static String[] getLocation(String atNumber) {
        return getValuesFromData("location_data.txt", atNumber, 1);
    }

    private static String[] getLogFc(String atNumber) {
        return getValuesFromData("h2o2_LogFC.txt", atNumber, 1);
    }

    private static String[] getAtha_Breadth(String atNumber) {
        return getValuesFromData("Atha Expression - Breadth.txt", atNumber, 1);
    }

    private static String[] getAtha_Maximum(String atNumber) {
        return getValuesFromData("Atha Expression - Maximum.txt", atNumber, 1);
    }

    private static String[] getAtha_Median(String atNumber) {
        return getValuesFromData("Atha Expression - Median.txt", atNumber, 1);
    }

    private static String[] getAtha_Variation(String atNumber) {
        return getValuesFromData("Atha Expression - Variation.txt", atNumber, 1);
    }

    /**
     * Reads two columns. A missing or blank first column becomes "col-0", so this column shows
     * that value even for ids absent from the table.
     */
    private static String[] getReferenceMutants(String salkId) {
        String[] result = getValuesFromData("mutant_references.txt", salkId, 1, 2);
        if (result[0] == null || result[0].trim().isEmpty()) {
            result[0] = "col-0";
        }
        return result;
    }

    /**
     * Strict lookup: exact case-insensitive match, or a prefix match for table keys ending in "*".
     */
    private static String[] getValuesFromData(String resourceName, String key, int... resultCols) {
        return getValueFromData(resourceName, key, resultCols, false);
    }

    private static String[] getValueFromData(String resourceName, String key, int[] resultCols, boolean lenient) {
        // Resources are read from the "tairluts/" folder, and the key is always matched against
        // column 0.
        return getValueFromData(ResourceUtil.getResourceAsStream("tairluts/" + resourceName), key, 0, resultCols, lenient);
    }

    /**
     * Returns an array sized to resultCols. Slots stay null unless a line matches; only the first
     * matching line is used. A null key returns the all-null array without reading. Any exception
     * is printed and the array is returned as filled so far.
     */
    private static String[] getValueFromData(InputStream is, String key, int searchCol, int[] resultCols, boolean lenient) {
        String[] result = new String[resultCols.length];
        if (key == null) {
            return result;
        }
        try (BufferedReader br = new BufferedReader(new InputStreamReader(is))) {
            while (br.ready()) {
                // split drops trailing empty strings, so "K\tv1\t" gives two parts and a request
                // for column 2 yields null rather than an empty string.
                String[] parts = br.readLine().split("\t");
                // Only the table side is trimmed; the key is compared as passed in.
                String searchColValue = parts[searchCol].trim();
                if (isMatch(key, searchColValue, lenient)) {
                    for (int colIndex = 0; colIndex < resultCols.length; colIndex++) {
                        int partIndex = resultCols[colIndex];
                        // A requested column beyond the line's parts gives null instead of an
                        // index error.
                        result[colIndex] = partIndex < parts.length ? parts[partIndex] : null;
                    }
                    break;
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
            return result;
        }
        // replace non-breaking spaces before trimming
        for (int i = 0; i < resultCols.length; i++) {
            if (result[i] != null) {
                // String.trim removes only characters up to U+0020, so a non-breaking space would
                // otherwise survive at either end.
                result[i] = result[i].replace(String.valueOf((char) 160), " ").trim();
            }
        }
        return result;
    }

    /**
     * Strict keys ending in "*" match by case-sensitive prefix: "AT1G*" matches "AT1G01010" but
     * not "at1g01010". Other strict keys match by case-insensitive equality. Lenient mode reverses
     * the roles and tests whether the key contains the table value.
     */
    private static boolean isMatch(String targetKey, String searchColValue, boolean lenient) {
        if (lenient) {
            return targetKey.toUpperCase().contains(searchColValue.toUpperCase());
        }
        if (searchColValue.endsWith("*")) {
            return targetKey.startsWith(searchColValue.substring(0, searchColValue.length() - 1));
        }
        return targetKey.equalsIgnoreCase(searchColValue);
    }
}
