/*
 * Builds a tabbed dialog that edits the NeuralNetworkSettings held in `logic`, trains a network
 * from those settings and opens the result in a new dialog. Listeners on each control write into
 * `logic` as soon as the user edits; text that does not parse is ignored, so the last parsed value
 * stays in force. The host URL and key are different: they are copied from the host panel into
 * `logic` only when training starts. After input and layer changes, updateBottomLabel re-reads the
 * counts from `logic`, and switching tabs triggers doRepaint.
 */
package oliver.ui.logicdialog;

import java.awt.Dimension;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ActionListener;
import java.io.File;
import java.nio.file.Files;
import java.text.MessageFormat;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.SortedMap;
import java.util.TreeMap;
import java.util.regex.Pattern;

import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.ButtonGroup;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JRadioButton;
import javax.swing.JScrollPane;
import javax.swing.JTabbedPane;
import javax.swing.JTextField;
import javax.swing.border.EmptyBorder;

import oliver.listener.SimpleDocumentListener;
import oliver.logic.impl.NeuralNetworkSettings;
import oliver.logic.impl.NeuralNetworkSettings.HiddenLayerSettings;
import oliver.logic.impl.NeuralNetworkSettings.NetworkParam;
import oliver.logic.impl.NeuralNetworkSettings.NeuronType;
import oliver.logic.impl.TrainedNeuralNetwork;
import oliver.map.Heatmap;
import oliver.neuralnetwork.TrainedNetworkFromArchive;
import oliver.ui.components.LogSliderWithTextField;
import oliver.ui.components.NumericSettingPanel;
import oliver.ui.components.ServerHostWithKeySettingsPanel;
import oliver.ui.components.SliderWithTextField;
import oliver.ui.components.TryWithErrorDialog;
import oliver.ui.mapeditor.HeatmapEditorUi;
import oliver.ui.workspace.HmWorkspace;

public class NeuralNetworkSettingsDialogUi extends LogicDialog<NeuralNetworkSettings> {

    /**
     * Filled only by updateBottomLabel. The first call happens during construction, when
     * buildLayersPanel adds the mandatory first layer.
     */
    private final JLabel bottomLabel = new JLabel();
    private final Heatmap heatmap;
    private final ServerHostWithKeySettingsPanel jpHostSettings;
    /**
     * Double-brace initialization creates an anonymous JButton subclass whose instance block
     * registers the training action.
     */
    private final JButton jbRun = new JButton("Train Neural Network") {{
        addActionListener(e -> trainNeuralNetworkAndDisplayResults());
    }};

    public NeuralNetworkSettingsDialogUi(HeatmapEditorUi hmeParent,
                                         Heatmap heatmap,
                                         List<String> possibleNetworkInputs,
                                         HmWorkspace workspaceParent) {
        super(new NeuralNetworkSettings(heatmap, possibleNetworkInputs), "Neural Network Options", hmeParent, workspaceParent);
        this.heatmap = heatmap;
        // This must run before buildInputsPanel, because each checkbox takes its initial state
        // from isInputSelected; as a result every input starts checked.
        logic.selectAllPossibleInputs();

        // The panel starts with the URL and key from `logic`, but edits to it reach `logic` only
        // in trainNeuralNetworkAndDisplayResults.
        jpHostSettings = new ServerHostWithKeySettingsPanel(logic.getHostUrl(), logic.getHostKey());

        final JTabbedPane jtp = new JTabbedPane();
        jtp.addTab("Inputs", new JScrollPane(buildInputsPanel()));
        jtp.addTab("Layers", new JScrollPane(buildLayersPanel()));
        jtp.addTab("Network", new JScrollPane(buildNetworkSettingsPanel()));
        jtp.addTab("Training Host", new JScrollPane(jpHostSettings));
        // Tabs differ in preferred size, so each tab switch repacks the dialog while keeping its
        // current size.
        jtp.addChangeListener(e -> doRepaint());

        final JPanel bottomPanel = new JPanel();
        bottomPanel.setLayout(new BoxLayout(bottomPanel, BoxLayout.X_AXIS));
        bottomPanel.add(bottomLabel);
        bottomPanel.add(Box.createRigidArea(new Dimension(10,0)));
        bottomPanel.add(jbRun);

        final JPanel jpMain = new JPanel();
        jpMain.setLayout(new BoxLayout(jpMain, BoxLayout.Y_AXIS));
        jpMain.add(jtp);
        jpMain.add(bottomPanel);
        jpMain.setBorder(BorderFactory.createEmptyBorder(10, 10, 10, 10));
        setContentPane(jpMain);
        setSize(500, 500);
        setLocation(hmeParent.getLocation());
    }

    private JPanel buildInputsPanel() {
        final JPanel jpInputs = new JPanel();
        // Both maps are keyed by input name and sorted in String order, so iterating them gives
        // the same sequence. This lets the nth checkbox and the nth radio button share a grid row.
        final SortedMap<String, JCheckBox> jcbInputs = new TreeMap<>();
        final SortedMap<String, JRadioButton> jrbLabels = new TreeMap<>();
        final ButtonGroup jrbGroup = new ButtonGroup();
        for(String inputName : logic.listPossibleInputs()) {
            final JCheckBox jcb = new JCheckBox(inputName);
            jcb.setSelected(logic.isInputSelected(inputName));
            // Item listeners also fire when setSelected is called from code, for example by the
            // toggle button or by the radio handler below. This keeps `logic` and the bottom label
            // in step with those changes too.
            jcb.addItemListener(e -> {
                logic.setInputSelected(inputName, jcb.isSelected());
                updateBottomLabel();
            });

            final JRadioButton jrb = new JRadioButton("Use as labels");
            // The ButtonGroup allows at most one radio button selected, which matches the single
            // label input kept in `logic`.
            jrb.setSelected(logic.getSelectedLabel().equals(inputName));
            jrb.addActionListener(e -> {
                if(jrb.isSelected()) {
                    logic.setSelectedLabel(inputName);
                    // An input used as labels is unchecked as an input. Through the item listener
                    // above, this also deselects it in `logic`.
                    jcb.setSelected(false);
                }
            });
            jrbGroup.add(jrb);


            jcbInputs.put(inputName, jcb);
            jrbLabels.put(inputName, jrb);
        }
        final JButton jbToggleAllInputs = new JButton("Select/Deselect All") {{
            addActionListener(e -> {
                // The action depends on the count of checked boxes. For example, with 3 of 5
                // checked, a click unchecks all 5; the next click then checks 4 of them, skipping
                // the current label input.
                long numSelected = jcbInputs.values().stream().filter(cb -> cb.isSelected()).count();

                if(numSelected == 0) {
                    //select all
                    for(String inputName : jcbInputs.keySet()) {
                        if(!inputName.equals(logic.getSelectedLabel())) {
                            jcbInputs.get(inputName).setSelected(true);
                        }
                    }
                } else {
                    //deselect all
                    for(JCheckBox jcb : jcbInputs.values()) {
                        jcb.setSelected(false);
                    }
                }
            });
        }};


        jpInputs.setLayout(new GridBagLayout());
        GridBagConstraints gbc = getBaseGridBagConstraints();
        // The toggle button takes row 0 of column 0. Each loop increments gridy before adding, so
        // the checkboxes start at row 1.
        jpInputs.add(jbToggleAllInputs, gbc);
        gbc.gridx = 0;
        gbc.gridy = 0;
        for(JCheckBox jcb : jcbInputs.values()) {
            gbc.gridy++;
            jpInputs.add(jcb, gbc);
        }

        // Column 1 restarts at row 0 so the radio buttons also start at row 1, beside their
        // checkboxes.
        gbc.gridx = 1;
        gbc.gridy = 0;

        for(JRadioButton jrb : jrbLabels.values()) {
            gbc.gridy++;
            jpInputs.add(jrb, gbc);
        }


        return jpInputs;
    }


    private JPanel buildLayersPanel() {
        final JPanel jpLayers = new JPanel();
        final JPanel jpAddHiddenLayerWrapper = new JPanel();

        jpLayers.setLayout(new BoxLayout(jpLayers, BoxLayout.Y_AXIS));
        jpLayers.setAlignmentX(JPanel.LEFT_ALIGNMENT);

        jpAddHiddenLayerWrapper.setBorder(new EmptyBorder(10, 10, 10, 10));
        jpLayers.add(buildLayersHeaderLabel("Hidden Layers"));

        // A local class, so it can reach `logic` and updateBottomLabel. Each addLayer call creates
        // one HiddenLayerSettings in `logic` together with its editing row.
        class LayerAdder {
            private final JPanel jpLayers;
            private final JPanel jpAddHiddenLayerWrapper;

            LayerAdder(JPanel jpLayers,
                       JPanel jpAddHiddenLayerWrapper) {
                this.jpLayers = jpLayers;
                this.jpAddHiddenLayerWrapper = jpAddHiddenLayerWrapper;
            }

            /**
             * `removeable` is false only for the layer added during construction. Its Remove
             * button stays disabled, so that layer cannot be removed from the UI.
             */
            private void addLayer(boolean removeable) {
                final HiddenLayerSettings hls = logic.addHiddenLayer();

                final JTextField jtfNeuronCount = new JTextField("" + hls.neuronCount);
                jtfNeuronCount.setMinimumSize(new Dimension(50, jtfNeuronCount.getMinimumSize().height));
                jtfNeuronCount.setMaximumSize(new Dimension(50, jtfNeuronCount.getMinimumSize().height));
                jtfNeuronCount.setPreferredSize(new Dimension(50, jtfNeuronCount.getMinimumSize().height));
                jtfNeuronCount.getDocument().addDocumentListener(new SimpleDocumentListener() {
                    @Override
                    public void update() {
                        try {
                            // The count is written straight into the shared HiddenLayerSettings,
                            // so the value used at training time is whatever last parsed as an
                            // int.
                            hls.neuronCount = Integer.parseInt(jtfNeuronCount.getText());
                        } catch (Exception e) {
                            //nothing to do
                        }
                    }
                });

                final JComboBox jcbNeuronType = new JComboBox(NeuronType.values());

                jcbNeuronType.setMaximumSize(new Dimension(100, jcbNeuronType.getMinimumSize().height));
                // The listener stores the chosen type in this layer's settings object only when
                // the combo box fires an action.
                jcbNeuronType.addActionListener(e -> hls.neuronType = (NeuronType) jcbNeuronType.getSelectedItem());

                final JButton jbRemove = new JButton("Remove");
                jbRemove.setEnabled(removeable);

                final JPanel result = new JPanel();
                result.setLayout(new BoxLayout(result, BoxLayout.X_AXIS));
                result.add(new JLabel("Number of Neurons: ") {{
                    setBorder(BorderFactory.createEmptyBorder(0, 10, 0, 0));
                }});
                result.add(jtfNeuronCount);
                result.add(new JLabel("Type: ") {{
                    setBorder(BorderFactory.createEmptyBorder(0, 10, 0, 0));
                }});
                result.add(jcbNeuronType);
                result.add(Box.createRigidArea(new Dimension(10,0)));
                result.add(jbRemove);
                result.add(Box.createRigidArea(new Dimension(10,0)));
                result.setAlignmentX(JPanel.LEFT_ALIGNMENT);

                final JPanel resultWrapper = new JPanel();
                // The row height is fixed at the button height plus 10, and the maximum width is
                // unbounded. The vertical BoxLayout can therefore widen rows but not make them
                // taller.
                resultWrapper.setPreferredSize(new Dimension(200, jbRemove.getMinimumSize().height + 10));
                resultWrapper.setMaximumSize(new Dimension(Integer.MAX_VALUE, jbRemove.getMinimumSize().height + 10));
                resultWrapper.add(result);

                // Removes the layer from the logic and the row from the panel, and lays the panel
                // out again.
                jbRemove.addActionListener(e -> {
                    // The layer is removed by its settings object, so removing one row does not
                    // affect other layers.
                    logic.removeHiddenLayer(hls);
                    jpLayers.remove(resultWrapper);
                    jpLayers.revalidate();
                    jpLayers.repaint();
                    updateBottomLabel();
                });

                // Taking the Add button wrapper out and re-appending it after the new row keeps
                // the button below all layer rows; otherwise new rows would appear under the
                // button.
                jpLayers.remove(jpAddHiddenLayerWrapper);
                jpLayers.add(resultWrapper);
                jpLayers.add(jpAddHiddenLayerWrapper);
                updateBottomLabel();
            }
        }

        final LayerAdder layerAdder = new LayerAdder(jpLayers, jpAddHiddenLayerWrapper);

        // Layers added with this button are removable.
        final JButton jbAddHiddenLayer = new JButton("Add Hidden Layer") {{
            addActionListener(e -> {
                layerAdder.addLayer(true);
            });
        }};
        jpAddHiddenLayerWrapper.add(jbAddHiddenLayer);

        //there must be at least one hidden layer;
        layerAdder.addLayer(false);

        return jpLayers;
    }

    private JPanel buildNetworkSettingsPanel() {

        // All controls are built before layout so the simple-mode listener can look each one up by
        // its parameter.
        final Map<NetworkParam, JComponent> controlsByNetworkParam = new HashMap<>();
        for(NetworkParam np : NetworkParam.values()) {
            final JComponent control = buildUiControlForNetworkParam(np);
            controlsByNetworkParam.put(np, control);
        }

        final JCheckBox jcbSimpleNetwork = new JCheckBox("Use Simple Neural Network (if checked, settings below will be ignored)");
        // When simple mode is checked, the listener disables the controls of parameters not
        // available in simple mode; when it is unchecked, it re-enables them. It never reads its
        // event.
        final ActionListener alSimpleNetwork = e -> {
            final boolean useSimpleNetwork = jcbSimpleNetwork.isSelected();
            logic.setUseSimpleNetwork(useSimpleNetwork);

            for(NetworkParam key : controlsByNetworkParam.keySet()) {
                if(!key.availableInSimpleMode) {
                    controlsByNetworkParam.get(key).setEnabled(!useSimpleNetwork);
                }
            }
        };

        // The checkbox starts in the state stored in `logic`. The matching enabled state of the
        // controls is applied by the explicit listener call near the end of this method.
        jcbSimpleNetwork.setSelected(logic.getUseSimpleNetwork());
        jcbSimpleNetwork.addActionListener(alSimpleNetwork);

        final JPanel jpNetworkSettings = new JPanel();
        jpNetworkSettings.setLayout(new GridBagLayout());

        GridBagConstraints gbc = getBaseGridBagConstraints();
        gbc.anchor = GridBagConstraints.NORTH;
        gbc.gridx = 0;
        gbc.gridy = 0;
        gbc.gridwidth = 1;

        // The layout is built in two passes: simple-mode parameters go above the checkbox and the
        // rest go below it. Labels sit in column 0 and controls in column 1.
        for(NetworkParam np : NetworkParam.values()) {
            if(np.availableInSimpleMode) {
                final JComponent control = controlsByNetworkParam.get(np);

                jpNetworkSettings.add(new JLabel(getUserFriendlyName(np.name()), JLabel.RIGHT), gbc);
                gbc.gridx++;
                jpNetworkSettings.add(control, gbc);

                gbc.gridx = 0;
                gbc.gridy++;
            }
        }

        // The checkbox spans both columns on its own row.
        gbc.gridwidth = 2;
        jpNetworkSettings.add(jcbSimpleNetwork, gbc);
        gbc.gridy++;
        gbc.gridwidth = 1;

        for(NetworkParam np : NetworkParam.values()) {
            if(!np.availableInSimpleMode) {
                final JComponent control = controlsByNetworkParam.get(np);

                jpNetworkSettings.add(new JLabel(getUserFriendlyName(np.name()), JLabel.RIGHT), gbc);
                gbc.gridx++;
                jpNetworkSettings.add(control, gbc);

                gbc.gridx = 0;
                gbc.gridy++;
            }
        }

        // Calling the listener once with a null event disables the controls for the initial
        // checkbox state. This is safe because the listener ignores its event.
        alSimpleNetwork.actionPerformed(null);

        return jpNetworkSettings;
    }

    /**
     * The control type is chosen from np.uiControlClass. The log slider is checked before the
     * plain slider, so a class assignable to both gets the log slider with range arguments -6 and
     * 0; the plain slider gets 0 and 1. Unsupported classes throw Error, which stops construction
     * of the dialog.
     */
    private JComponent buildUiControlForNetworkParam(NetworkParam np) {
        final JComponent result;
        if(NumericSettingPanel.class.isAssignableFrom(np.uiControlClass)) {
            if(LogSliderWithTextField.class.isAssignableFrom(np.uiControlClass)) {
                result = new LogSliderWithTextField(-6, 0, logic.getNetworkParamValue(np));
            } else if(SliderWithTextField.class.isAssignableFrom(np.uiControlClass)) {
                result = new SliderWithTextField(0, 1, logic.getNetworkParamValue(np));
            } else {
                throw new Error(MessageFormat.format("unsupported {0} subclass: {1}",
                        NumericSettingPanel.class.getName(),
                        np.uiControlClass.getName()));
            }

            ((NumericSettingPanel)result).addActionListener(e -> logic.setNetworkParamValue(np, ((NumericSettingPanel)result).getValue()));

        } else if(JTextField.class.isAssignableFrom(np.uiControlClass)) {
            // Free-form numbers are parsed as double on every edit; unparsable text leaves the
            // previous value in `logic`.
            result = new JTextField("" + logic.getNetworkParamValue(np));
            ((JTextField)result).getDocument().addDocumentListener(new SimpleDocumentListener() {
                @Override
                public void update() {
                    try {
                        logic.setNetworkParamValue(np, Double.parseDouble(((JTextField)result).getText()));
                    } catch (Exception e) {
                        //nothing to do
                    }
                }
            });
        } else {
            throw new Error("unsupported ui control class: " + np.uiControlClass.getName());
        }

        return result;
    }

    /**
     * The label is wrapped with the same fixed-height, horizontally stretching sizing as the layer
     * rows, so it lines up in the vertical BoxLayout.
     */
    private JPanel buildLayersHeaderLabel(String text) {
        final JLabel result = new JLabel(text);
        result.setBorder(new EmptyBorder(10, 10, 10, 10));
        result.setAlignmentX(JLabel.LEFT_ALIGNMENT);

        final JPanel resultWrapper = new JPanel();
        resultWrapper.setPreferredSize(new Dimension(200, result.getMinimumSize().height + 10));
        resultWrapper.setMaximumSize(new Dimension(Integer.MAX_VALUE, result.getMinimumSize().height + 10));
        resultWrapper.add(result);

        return resultWrapper;
    }

    /**
     * Returns a fresh object on each call because callers change gridx and gridy as they go.
     * Reusing one object across add calls works because GridBagLayout clones the constraints it is
     * given.
     */
    private GridBagConstraints getBaseGridBagConstraints() {
        GridBagConstraints gbc = new GridBagConstraints();
        gbc.anchor = GridBagConstraints.NORTH;
        gbc.insets = new Insets(5,5,5,5);
        gbc.gridheight = 1;
        gbc.gridwidth = 1;
        gbc.gridx = 0;
        gbc.gridy = 0;
        gbc.fill = GridBagConstraints.HORIZONTAL;
        return gbc;
    }

    private void trainNeuralNetworkAndDisplayResults() {
        // The training body runs inside tryWithErrorDialog, together with this dialog and an error
        // title, so exceptions from temp-directory creation or training are passed to that helper.
        TryWithErrorDialog.tryWithErrorDialog(
                () -> {
                    // Each run gets a new temporary output directory. The prefix includes the
                    // current time in milliseconds, and createTempDirectory adds its own unique
                    // suffix.
                    final File outputDir = Files.createTempDirectory("OLIVER_NN_" + System.currentTimeMillis()).toFile();
                    // The host URL and key are copied here, immediately before training, because
                    // host panel edits are not otherwise pushed into `logic`.
                    logic.setHostUrl(jpHostSettings.getServerUrl());
                    logic.setHostKey(jpHostSettings.getKeyFile());
                    final TrainedNeuralNetwork result = logic.trainNeuralNetwork(outputDir);
                    // A result backed by an archive also gets the server URL and key entered in
                    // the host panel.
                    if(result instanceof TrainedNetworkFromArchive) {
                        final TrainedNetworkFromArchive tnfa = (TrainedNetworkFromArchive) result;
                        tnfa.setServerUrl(jpHostSettings.getServerUrl());
                        tnfa.setServerKey(jpHostSettings.getKeyFile());
                    }
                    final TrainedNeuralNetworkDialogUi resultUi = new TrainedNeuralNetworkDialogUi(result,
                                                                                                   heatmap,
                                                                                                   hmeParent,
                                                                                                   workspaceParent);
                    // The result dialog opens directly to the right of this dialog, aligned with
                    // its top edge.
                    resultUi.setLocation(getLocation().x + getSize().width,
                                         getLocation().y);
                    workspaceParent.add(resultUi);
                },
                NeuralNetworkSettingsDialogUi.this,
                "Error building Neural Netowrk"
        );
    }

    private void updateBottomLabel() {
        // MessageFormat formats the numbers using locale grouping, so 1234 inputs would show as
        // "1,234" in an English locale.
        bottomLabel.setText(MessageFormat.format(
                "inputs: {0}, hidden layers: {1}",
                logic.countSelectedInputs(),
                logic.countHiddenLayers()
        ));
    }

    private String getUserFriendlyName(String name) {
        // Pattern.quote makes the underscore a literal regex, so a name like "A_B_C" becomes "A B
        // C".
        return name.replaceAll(Pattern.quote("_"), " ");
    }

    /**
     * pack lays out the newly visible tab at its preferred size, and restoring the saved size
     * keeps the window from jumping to those dimensions.
     */
    private void doRepaint() {
        final Dimension size = getSize();
        pack();
        setSize(size);
    }
}
