/*
 * Presents a Swing dialog for configuring and running a significance analysis over the heatmaps
 * open in the workspace, and shows the result there. The constructor registers the analysis with
 * the workspace script runner, builds the controls, wires their listeners and lays them out, and
 * only then enables updates. An update starts from the Launch button, or from any control change
 * while auto-update is checked. doUpdate refreshes the input heatmaps from the open editors and
 * orders them left to right. It then reads every control and calls either the percentile-based or
 * the value-based analysis, depending on the selected threshold tab.
 */
package oliver.ui.logicdialog;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.DefaultComboBoxModel;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JTabbedPane;
import javax.swing.JTextField;
import javax.swing.border.EmptyBorder;

import oliver.io.FileChooserUtil;
import oliver.listener.SimpleDocumentListener;
import oliver.logic.LogicalBranchingInterface;
import oliver.logic.impl.SaResult;
import oliver.logic.impl.SignificanceAnalysis;
import oliver.map.Heatmap;
import oliver.ui.components.SliderWithTextField;
import oliver.ui.components.TryWithErrorDialog;
import oliver.ui.mapeditor.HeatmapEditorUi;
import oliver.ui.workspace.HmWorkspace;

public class SignificanceAnalysisDialogUi extends LogicDialog<SignificanceAnalysis> {


    /**
     * Mirrors the auto-update checkbox. When it is false, control changes do nothing, and only the
     * Launch button runs an update.
     */
    public boolean autoUpdate = false;
    /**
     * Its tab titles are the ThresholdType names, and doUpdate maps the selected title back to the
     * threshold type.
     */
    private final JTabbedPane thresholdPane = new JTabbedPane();
    private final JComboBox comboAggrogator = new JComboBox(new DefaultComboBoxModel(SignificanceAnalysis.Aggrogator.values()));
    private final JComboBox comboPercentileType = new JComboBox(new DefaultComboBoxModel(SignificanceAnalysis.PercentileType.values()));
    private final JComboBox comboCombinedColorScheme = new JComboBox(new DefaultComboBoxModel(SaResult.CombinedColorScheme.values()));
    /**
     * The low and high sliders are read only in value-based mode, and each only while its
     * highlight checkbox is selected.
     */
    private final SliderWithTextField jsLowValueThreshold = new SliderWithTextField(0,1,0.1);
    private final SliderWithTextField jsHighValueThreshold = new SliderWithTextField(0,1,0.9);
    /**
     * Holds the percentage passed to the percentile-based analysis together with the selected
     * percentile type.
     */
    private final SliderWithTextField jsPercentileThreshold = new SliderWithTextField(0,100,5.0);
    /**
     * Field initializers run in order, so autoUpdate is still false here and the box starts
     * unchecked.
     */
    private final JCheckBox jcbAutoUpdate = new JCheckBox("Update Automatically",autoUpdate);
    private final JCheckBox jcbSliders = new JCheckBox("Show Threshold Sliders Under Result Maps",false);
    private final JCheckBox jcbCumStretch = new JCheckBox("Stretch Cumulative Plots Vertically",false);
    private final JCheckBox jcbLowValueThreshold = new JCheckBox("Highlight values less than",true);
    private final JCheckBox jcbHighValueThreshold = new JCheckBox("Highlight values greater than",true);

    /**
     * Blank text counts as 1. Anything else must parse to an integer of at least 1, or the update
     * fails.
     */
    private final JTextField jtfMinPointsForCumulative = new JTextField("1");
    /**
     * The label text shows a shortened file name. The label's component name holds the full LUT
     * path, and doUpdate reads that name as the LUT to load.
     */
    private final JLabel jlCoExpConfirm = new JLabel();
    private final JButton jbLaunch = new JButton("Launch/Update");
    private final JButton jbBrowseCoExp = new JButton("Browse...");
    private final JButton jbCancelCoExp = new JButton("Remove");
    private final JButton jbEditPallete= new JButton("Edit Color Palette");

    /**
     * Name under which the analysis object is registered with the workspace script runner.
     */
    private static final String logicHandleForScripting = "sigAnalysis";

    public SignificanceAnalysisDialogUi(HmWorkspace workspaceParent) {
        // The analysis starts from the heatmaps of the editors open at this moment. doUpdate later
        // refreshes this list from whichever editors are open then. The value returned by
        // registration is cast and handed to LogicDialog as its logic.
        super((SignificanceAnalysis)workspaceParent.getScriptRunner().addScriptableMember(logicHandleForScripting,new SignificanceAnalysis(
                workspaceParent.getOpenHeatmapUIs().stream().map(hmeui -> hmeui.getHeatmap()).collect(Collectors.toList()))),
                "Significance Analysis Options",workspaceParent);
        initComps();
        attachListenersToComps();
        layoutComps();
        this.setSize(700,500);
        this.setResizable(false);

        // Updates are switched on only after the components are built, wired and laid out, so a
        // listener event raised while the dialog is being built makes doUpdate return at once.
        allowUpdates = true;
    }

    private void initComps() {
        {
            jsLowValueThreshold.setMajorTickSpacing(0.1);
            jsLowValueThreshold.setTickLabelSpacing(0.1);
            jsHighValueThreshold.setMajorTickSpacing(0.1);
            jsHighValueThreshold.setTickLabelSpacing(0.1);
            jsPercentileThreshold.setTickLabelSpacing(5.0);
        }
        {
            jcbSliders.setEnabled(false);
        }
        {
            // The LUT name and its Remove button stay hidden until a LUT file has been chosen.
            jlCoExpConfirm.setVisible(false);
            jbCancelCoExp.setVisible(false);
        }
    }
    private void attachListenersToComps() {
        {
            jbBrowseCoExp.addActionListener(e -> {
                try {
                    // If the user cancels the chooser, a UserCanceledException is caught below and
                    // leaves the current selection untouched.
                    File coexpFile = FileChooserUtil.browseToLoadSingleFile("Load Co-Expression LUT",FileChooserUtil.ffLut);
                    String filename = coexpFile.getName();
                    // Keeps the label at most 20 characters. A 30-character name becomes "..."
                    // plus its last 17 characters, which is 20 in total.
                    if (filename.length() > 20) {
                        filename = "..." + filename.substring(filename.length()-17);
                    }
                    jlCoExpConfirm.setText(filename);
                    // Stores the full path in the component name, which is where doUpdate looks
                    // for the LUT.
                    jlCoExpConfirm.setName(coexpFile.getAbsolutePath());
                    jlCoExpConfirm.setVisible(true);
                    jbCancelCoExp.setVisible(true);
                } catch (LogicalBranchingInterface.UserCanceledException ex) {
                    // a canceled browse keeps the table chosen before
                } catch (Exception ex) {
                    // Any other failure clears both the text and the stored path, so doUpdate sees
                    // no LUT.
                    jlCoExpConfirm.setText("");
                    jlCoExpConfirm.setName("");
                    jlCoExpConfirm.setVisible(false);
                    jbCancelCoExp.setVisible(false);
                }
            });
        }
        {
            // Remove puts the label back into the same empty, hidden state as a failed browse.
            jbCancelCoExp.addActionListener(ae -> {
                jlCoExpConfirm.setText("");
                jlCoExpConfirm.setName("");
                jlCoExpConfirm.setVisible(false);
                jbCancelCoExp.setVisible(false);
            });
        }
        {
            // Launch updates whether or not auto-update is on.
            jbLaunch.addActionListener(ae -> tryDoUpdate());
            // The palette editor is given the static SignificanceAnalysis.boolMapColors palette.
            jbEditPallete.addActionListener(e -> workspaceParent.add(
                    new PaletteEditorDialogUi(workspaceParent, SignificanceAnalysis.boolMapColors, null, false)));
        }
        {// edit on change
            // Combo changes go through doAutoUpdate, so they take effect at once only while
            // auto-update is checked.
            for(JComboBox combo: new JComboBox[]{
                    comboAggrogator,
                    comboPercentileType,
                    comboCombinedColorScheme
            }) {
                combo.addActionListener(e -> doAutoUpdate());
            }
        }
        jcbAutoUpdate.addItemListener(e -> autoUpdate = jcbAutoUpdate.isSelected());
        // Unchecking a threshold box disables its slider. doUpdate then replaces that bound with
        // an infinite-like extreme.
        jcbLowValueThreshold.addItemListener(e -> jsLowValueThreshold.setEnabled(jcbLowValueThreshold.isSelected()));
         jcbHighValueThreshold.addItemListener(e -> jsHighValueThreshold.setEnabled(jcbHighValueThreshold.isSelected()));
        {
            // The threshold checkboxes also appear here, so toggling one both enables or disables
            // its slider and may trigger an update.
            for(JCheckBox jcb: new JCheckBox[]{
                    jcbSliders,
                    jcbCumStretch,
                    jcbLowValueThreshold,
                    jcbHighValueThreshold
            }) {
                jcb.addItemListener(e -> doAutoUpdate());
            }
            for(SliderWithTextField js: new SliderWithTextField[]{
                    jsLowValueThreshold,
                    jsHighValueThreshold,
                    jsPercentileThreshold}) {
                js.addActionListener(e -> doAutoUpdate());
            }
            // Fires on every edit of the field. With auto-update on, text such as "0" or "x" makes
            // getMinPointsForCumulativeHit throw, and the error goes through tryDoUpdate. Clearing
            // the field does not throw, because blank counts as 1.
            jtfMinPointsForCumulative.getDocument().addDocumentListener(new SimpleDocumentListener() {
                @Override
                public void update() {
                    doAutoUpdate();
                }
            });
            // Switching tabs changes the threshold type that doUpdate derives from the selected
            // tab title.
            thresholdPane.addChangeListener(e -> doAutoUpdate());
        }

    }
    /**
     * Settings sit in two tabs in the centre, with the launch and auto-update row along the
     * bottom.
     */
    private void layoutComps() {
        this.setLayout(new BorderLayout());
        this.add(
            new JTabbedPane() {{
                addTab("Stat Settings",buildStatSettingsPanel());
                addTab("Display Settings", buildDisplaySettingsPanel());
            }},
            BorderLayout.CENTER);

        this.add(
            buildButtonPanel(),
            BorderLayout.SOUTH);
    }
    private JPanel buildButtonPanel() {
        JPanel buttonPanel = new JPanel();
        buttonPanel.setLayout(new BoxLayout(buttonPanel,BoxLayout.X_AXIS));
        {
            buttonPanel.add(jbLaunch);
            buttonPanel.add(jcbAutoUpdate);
        }
        buttonPanel.setBorder(new EmptyBorder(10,10,10,10)); // top, left, bottom, right
        return buttonPanel;
    }
    /**
     * Adds both threshold tabs to the shared thresholdPane field and returns that field. A second
     * call would add duplicate tabs, so it is built once, from buildStatSettingsPanel.
     */
    private JTabbedPane buildThresholdTabbedPane() {
        {
            JPanel percentileBasedThresholdPanel = new JPanel();
            {
                percentileBasedThresholdPanel.setLayout(new BoxLayout(percentileBasedThresholdPanel,BoxLayout.Y_AXIS));
                JPanel percentileTypePanel = new JPanel();
                {
                    percentileTypePanel.setLayout(new BoxLayout(percentileTypePanel,BoxLayout.X_AXIS));
                    percentileTypePanel.add(new JLabel("Type"));
                    percentileTypePanel.add(comboPercentileType);
                    percentileBasedThresholdPanel.add(percentileTypePanel);
                }
                JPanel percentileCutoffPanel = new JPanel();
                {
                    percentileCutoffPanel.setLayout(new BoxLayout(percentileCutoffPanel,BoxLayout.X_AXIS));
                    percentileCutoffPanel.add(new JLabel("Percentage"));
                    percentileCutoffPanel.add(jsPercentileThreshold);
                    percentileBasedThresholdPanel.add(percentileCutoffPanel);
                }
            }
            // The tab title must stay equal to ThresholdType's string form, because doUpdate turns
            // it back with ThresholdType.fromString.
            thresholdPane.addTab(SignificanceAnalysis.ThresholdType.Percentile_Based.toString(),percentileBasedThresholdPanel);

            JPanel valueBasedThresholdPanel = new JPanel();
            {
                valueBasedThresholdPanel.setLayout((new GridBagLayout()));
                // Checkbox cells get weight 1 and slider cells weight 3, so spare width is split
                // 1:3 in favour of the sliders.
                GridBagConstraints cc = getBaseGridBagConstraints();
                {
                    cc.gridx=0;
                    cc.weightx = 1;
                    valueBasedThresholdPanel.add(jcbLowValueThreshold,cc);
                    cc.gridx++;
                    cc.weightx = 3;
                    valueBasedThresholdPanel.add(jsLowValueThreshold,cc);
                }
                {
                    // The second row reuses the same constraints object, so only gridy, gridx and
                    // weightx are changed.
                    cc.gridy++;
                    cc.gridx = 0;
                    cc.weightx = 1;
                    valueBasedThresholdPanel.add(jcbHighValueThreshold,cc);
                    cc.gridx++;
                    cc.weightx = 3;
                    valueBasedThresholdPanel.add(jsHighValueThreshold,cc);
                }
            }
            thresholdPane.addTab(SignificanceAnalysis.ThresholdType.Value_Based.toString(),valueBasedThresholdPanel);
        }
        thresholdPane.setPreferredSize(new Dimension(400,100));
        return thresholdPane;
    }
    /**
     * Builds the appearance tab: a colour scheme row, then the palette button and the cumulative
     * stretch checkbox, each spanning four columns.
     */
    private JPanel buildDisplaySettingsPanel() {
        JPanel jp = new JPanel();
        {
            jp.setLayout(new GridBagLayout());
            jp.setBorder(new EmptyBorder(10,10,10,10)); // top, left, bottom, right
            GridBagConstraints gbc = getBaseGridBagConstraints();
            {
                gbc.gridx = 0;
                jp.add(new JLabel("Combined Color Scheme"), gbc);
                // The combo is placed in column 2, leaving column 1 empty between it and its
                // label.
                gbc.gridx = 2;
                jp.add(comboCombinedColorScheme, gbc);
            }
            {
                gbc.gridy++;
                gbc.gridx = 0;
                // gridwidth 4 carries over to the following rows, so the stretch checkbox also
                // spans four columns.
                gbc.gridwidth = 4;
                jp.add(jbEditPallete, gbc);
            }
            {
                gbc.gridy++;
                jp.add(jcbCumStretch,gbc);
            }
            {
                gbc.gridy++;
            }
        }
        return jp;
    }
    /**
     * Builds the statistics tab as a five-column grid. Its rows are, in order: aggregator, minimum
     * points, optional LUT, threshold tabs and slider checkbox. Each row changes only the
     * constraint fields it needs.
     */
    private JPanel buildStatSettingsPanel() {
        JPanel jp = new JPanel();
        {
            jp.setLayout(new GridBagLayout());
            jp.setBorder(new EmptyBorder(10,10,10,10)); // top, left, bottom, right
            GridBagConstraints gbc = getBaseGridBagConstraints();
            {
                {
                    gbc.gridx = 0;
                    gbc.gridwidth = 1;
                    gbc.anchor = GridBagConstraints.WEST;
                    jp.add(new JLabel("Cutoff Type"), gbc);
                }
                {
                    gbc.gridx = 1;
                    gbc.gridwidth = 4;
                    gbc.anchor = GridBagConstraints.EAST;
                    jp.add(comboAggrogator, gbc);
                }
            }
            {
                // minimum significant points for one cumulative hit
                // coexpression LUT
                {
                    gbc.gridy++;
                    gbc.gridx = 0;
                    gbc.gridwidth = 4;
                    gbc.anchor = GridBagConstraints.WEST;
                    jp.add(new JLabel("Minimum significant points for one cumulative hit"),gbc);
                }
                {
                    gbc.gridx  = 4;
                    gbc.gridwidth = 1;
                    gbc.anchor = GridBagConstraints.EAST;
                    JPanel minPtsPanel = new JPanel();
                    minPtsPanel.setLayout(new BoxLayout(minPtsPanel, BoxLayout.X_AXIS));
                    minPtsPanel.add(Box.createHorizontalGlue());
                    // Caps the field at 50 pixels wide at its natural height. Setting the
                    // preferred size to the same value keeps BoxLayout from stretching or
                    // shrinking it.
                    jtfMinPointsForCumulative.setMaximumSize(new Dimension(
                            50,
                            jtfMinPointsForCumulative.getPreferredSize().height));
                    jtfMinPointsForCumulative.setPreferredSize(jtfMinPointsForCumulative.getMaximumSize());

                    minPtsPanel.add(jtfMinPointsForCumulative);
                    jp.add(minPtsPanel,gbc);
                }
            }
            {
                {
                    gbc.gridy++;
                    gbc.gridwidth = 2;
                    gbc.gridx = 0;
                    gbc.anchor = GridBagConstraints.WEST;
                    jp.add(new JLabel("Coexpression LUT (optional)"), gbc);
                }
                {
                    gbc.gridx = 2;
                    gbc.gridwidth = 3;
                    gbc.anchor = GridBagConstraints.EAST;
                    JPanel coExpPanel = new JPanel();
                    {
                        coExpPanel.setLayout(new BoxLayout(coExpPanel,BoxLayout.X_AXIS));
                        // The leading glue pushes the name, Remove and Browse controls to the
                        // right edge.
                        coExpPanel.add(Box.createHorizontalGlue());
                        coExpPanel.add(jlCoExpConfirm);
                        coExpPanel.add(Box.createRigidArea(new Dimension(5,0)));
                        coExpPanel.add(jbCancelCoExp);
                        coExpPanel.add(Box.createRigidArea(new Dimension(5, 0)));
                        coExpPanel.add(jbBrowseCoExp);
                    }
                    jp.add(coExpPanel, gbc);
                }
            }
            {
                gbc.gridy++;
                gbc.gridx = 0;
                gbc.gridwidth = 5;
                // buildThresholdTabbedPane fills and returns the thresholdPane field, so both add
                // calls refer to the same component.
                jp.add(buildThresholdTabbedPane(),gbc);
                jp.add(thresholdPane,gbc);
            }
            {
                gbc.gridy++;
                jp.add(jcbSliders, gbc);
            }
            {
                gbc.gridy++;
            }
        }
        return jp;
    }

    /**
     * Returns a fresh constraints object for cell (0,0), filling both directions with 5-pixel
     * insets. Each panel builder mutates its own copy row by row.
     */
    private GridBagConstraints getBaseGridBagConstraints() {
        GridBagConstraints gbc = new GridBagConstraints();
        {
            gbc.gridwidth = 1;
            gbc.gridheight = 1;
            gbc.gridx = 0;
            gbc.gridy = 0;
            gbc.fill = GridBagConstraints.BOTH;
            gbc.insets = new Insets(5, 5, 5, 5);
        }
        return gbc;
    }

    // --- business / logic / helper
    private void tryDoUpdate(){
        TryWithErrorDialog.tryWithErrorDialog(()->{
            doUpdate();
        }, this, "Error showing significance analysis results");
    }
    /**
     * Starts false and is set true at the end of the constructor, so events raised during
     * construction cannot run an analysis.
     */
    private boolean allowUpdates = false;
    private void doUpdate() throws Exception {
        if (!allowUpdates) {
            return;
        }
        {
            // we must update which inputs to consider
            Map<Heatmap, HeatmapEditorUi> hmeuisByHeatmap = new HashMap<>();
            // Maps each open heatmap to its editor so that the heatmaps can later be ordered by
            // editor position.
            for (HeatmapEditorUi hmeui: workspaceParent.getOpenHeatmapUIs()) {
                hmeuisByHeatmap.put(hmeui.getHeatmap(),hmeui);
            }
            // Inputs follow the editors open now, not the list captured at construction.
            logic.updateInputHeatmaps(hmeuisByHeatmap.keySet());

            // order by x pos
            try{
                // Orders inputs by the x coordinate of their editors, leftmost first. If this
                // throws, the trace is printed and the update goes on with the list as it stands.
                logic.inputHeatmaps.sort((hmA, hmB) -> hmeuisByHeatmap.get(hmA).getX() - hmeuisByHeatmap.get(hmB).getX());
            }catch (Exception e) {
                new Exception("Exception whil sorting input maps by x-position in workspace",e).printStackTrace();
            }
        }
        // The threshold type comes from the title of the selected tab, not from a separate
        // control.
        SignificanceAnalysis.ThresholdType thresholdType = SignificanceAnalysis.ThresholdType.fromString(
                thresholdPane.getTitleAt(thresholdPane.getSelectedIndex()));
        SignificanceAnalysis.Aggrogator aggro = (SignificanceAnalysis.Aggrogator)comboAggrogator.getSelectedItem();
        SaResult.CombinedColorScheme ccs = (SaResult.CombinedColorScheme)comboCombinedColorScheme.getSelectedItem();
        boolean stretchCumulatives = jcbCumStretch.isSelected();
        // Cumulative plots are always requested separately from this dialog.
        boolean separateCumulatives = true;
        SignificanceAnalysis.PercentileType percentileType = (SignificanceAnalysis.PercentileType)comboPercentileType.getSelectedItem();
        double pctThreshold = jsPercentileThreshold.getValue();
        // An unchecked bound becomes -Double.MAX_VALUE or Double.MAX_VALUE, so no value crosses
        // it. For example, with low unchecked and high checked at 0.9, only values above 0.9 are
        // highlighted.
        double lowThreshold = jcbLowValueThreshold.isSelected() ? jsLowValueThreshold.getValue() : - Double.MAX_VALUE;
        double hiThreshold = jcbHighValueThreshold.isSelected() ? jsHighValueThreshold.getValue() : Double.MAX_VALUE;
        // Parsed before the LUT is read, so invalid text aborts the whole update.
        int minPointsForCumulativeHit = getMinPointsForCumulativeHit();

        Map<String,List<String>> atNumbersByTreatment = new HashMap<>();

        // An empty or whitespace-only stored path means no LUT was chosen.
        String coexpLutPath = jlCoExpConfirm.getName();;
        if (coexpLutPath != null && coexpLutPath.trim().length() > 0) {

            // The LUT is read inside its own error dialog. A read failure is reported, and the
            // update continues with whatever entries were collected before it.
            TryWithErrorDialog.tryWithErrorDialog(()->{
                File coexpLutFile = new File(coexpLutPath);

                try (BufferedReader br = new BufferedReader(new FileReader(coexpLutFile))) {
                    // The first line is skipped as a header.
                    br.readLine();
                    while (br.ready()) {
                        String line = br.readLine();
                        // Lines are tab-separated, and any line with fewer than four fields is
                        // ignored. The third field is the identifier and the fourth is the
                        // treatment. For example, "a\tb\tID1\tT1" adds ID1 under T1.
                        String[] parts = line.split("\t");
                        if (parts.length<4) {continue;}
                        String atg = parts[2];
                        String treatment = parts[3];
                        if (!atNumbersByTreatment.containsKey(treatment)) {
                            atNumbersByTreatment.put(treatment,new ArrayList<>());
                        }
                        // Each identifier is kept once per treatment, in first-seen order.
                        if (!atNumbersByTreatment.get(treatment).contains(atg)){
                            atNumbersByTreatment.get(treatment).add(atg);
                        }
                    }
                }
            },
                    this,
                    "Error loading co expression LUT");
        }

        // Any loaded LUT entry stops the analysis and shows this message instead. A LUT holding
        // only a header or short lines leaves the map empty, so the analysis runs as if no LUT had
        // been chosen.
        if (atNumbersByTreatment != null && !atNumbersByTreatment.isEmpty()) {
            JOptionPane.showMessageDialog(this,
                    "Sorry, coexpression not supported right now",
                    "Sorry",
                    JOptionPane.ERROR_MESSAGE);
        } else {
            TryWithErrorDialog.tryWithErrorDialog(()->{
                // Percentile mode uses the percentile type and percentage. Value mode uses the low
                // and high bounds. Both pass their result to workspaceParent.display.
                switch (thresholdType) {
                    case Percentile_Based:
                        workspaceParent.display(logic.getAnalysisResult_PercentileThreshold(
                                aggro, percentileType, ccs,
                                stretchCumulatives, separateCumulatives,
                                pctThreshold, minPointsForCumulativeHit
                        ));
                        break;
                    case Value_Based:
                        workspaceParent.display(logic.getAnalysisResult_ValueThreshold(
                                aggro, ccs,
                                stretchCumulatives, separateCumulatives,
                                lowThreshold, hiThreshold,
                                minPointsForCumulativeHit
                        ));
                        break;
                    default:
                        throw new Exception(MessageFormat.format("unrecognized threshold type \"{0}\"",thresholdType));
                }
            }, this, "Error showing significance analysis results");
        }
    }

    /**
     * Returns 1 for blank text and otherwise the trimmed text as an integer. " 3 " gives 3. "0",
     * "-2" and "abc" all throw with a message quoting the text, because the inner throw for values
     * below 1 lands in the same catch as parse errors.
     */
    private int getMinPointsForCumulativeHit() throws Exception {
        int result = 1;
        String strNum = jtfMinPointsForCumulative.getText().trim();
        if (!strNum.isEmpty()) {
            try {
                result = Integer.parseInt(strNum);
                if (result < 1) {
                    throw new Exception();
                }
            }catch (Exception e) {
                throw new Exception(MessageFormat.format(
                        "Could not parse positive integer from \"{0}\" for \"Minimum significant points for one cumulative hit\"",strNum));
            }
        }
        return result;
    }
    /**
     * Called by every control listener. It does nothing unless auto-update is on, and then goes
     * through tryDoUpdate so that errors are reported.
     */
    private void doAutoUpdate() {
        if (autoUpdate) {
            tryDoUpdate();
        }
    }

}
