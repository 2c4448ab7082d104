/*
 * Shows a 2D histogram computed by a Histogram2D logic object built from two heatmap editors, with
 * a color legend strip beneath it and column-range fields above it. Text fields, menu items and
 * mouse clicks on the legend push settings into the logic. The logic's update listener and frame
 * resize events both call updateDisplay, which asks the logic for images sized to the current
 * frame. A bin-settings frame is created on first use and reused afterwards.
 */
package oliver.ui.logicdialog;

import java.awt.BorderLayout;
import java.awt.Container;
import java.awt.Dimension;
import java.awt.event.ActionEvent;
import java.awt.event.ComponentAdapter;
import java.awt.event.ComponentEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.image.BufferedImage;
import java.io.File;
import java.text.MessageFormat;

import javax.swing.BoxLayout;
import javax.swing.ButtonGroup;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JCheckBoxMenuItem;
import javax.swing.JLabel;
import javax.swing.JMenu;
import javax.swing.JMenuBar;
import javax.swing.JMenuItem;
import javax.swing.JPanel;
import javax.swing.JRadioButtonMenuItem;
import javax.swing.JTextField;

import oliver.listener.SimpleDocumentListener;
import oliver.logic.impl.Histogram2D;
import oliver.ui.HmInternalFrame;
import oliver.ui.mapeditor.HeatmapEditorUi;
import oliver.ui.workspace.HmWorkspace;

@SuppressWarnings("serial")
public class Histogram2DDialogUi extends LogicDialog<Histogram2D> {
    /**
     * displayLabel carries the rendered histogram as its icon; colorLegendLabel carries the legend
     * image and doubles as the entry point to the color editors.
     */
    private final JLabel displayLabel = new JLabel();
    private final JLabel colorLegendLabel = new JLabel();
    private final JPanel columnSelectionPanel;
    private final JPanel topPanel;
    /**
     * Both fields hold column indices that are passed to the logic on every edit.
     */
    private final JTextField columnStartIndexField, columnEndIndexField;

    public Histogram2DDialogUi(HeatmapEditorUi hmeParentA, HeatmapEditorUi hmeParentB, HmWorkspace workspaceParent, boolean secondary) {
        super(new Histogram2D(hmeParentA, hmeParentB, secondary), "2D Histogram Dialog", workspaceParent);
        // Any change reported by the logic, whatever triggered it, redraws both images.
        this.logic.addUpdatelistener(() -> updateDisplay());

        this.columnStartIndexField = new JTextField(String.valueOf(this.logic.columnStartIndex));
        this.columnStartIndexField.getDocument().addDocumentListener(new SimpleDocumentListener() {
            @Override
            public void update() {
                // Every keystroke re-parses the field, so typing "12" sends 1 and then 12. Text
                // that is not an integer, such as empty text or a lone "-", throws and is ignored,
                // so the logic keeps the last valid index.
                try {
                    Histogram2DDialogUi.this.logic.updateColumnStartIndex(Integer.parseInt(columnStartIndexField.getText().trim()));
                } catch (Exception e) { }
            }
        });
        this.columnEndIndexField = new JTextField(String.valueOf(this.logic.columnEndIndex));
        this.columnEndIndexField.getDocument().addDocumentListener(new SimpleDocumentListener() {
            @Override
            public void update() {
                try {
                    Histogram2DDialogUi.this.logic.updateColumnEndIndex(Integer.parseInt(columnEndIndexField.getText().trim()));
                } catch (Exception e) { }
            }
        });
        
        // Editing only passes the index to the logic; pressing Enter also forces the histogram to
        // be recomputed and the display redrawn.
        this.columnStartIndexField.addActionListener(e -> {
			this.logic.updateHistogram();
			updateDisplay();
        });
        this.columnEndIndexField.addActionListener(e -> {
			this.logic.updateHistogram();
				updateDisplay();
        });
        
        this.colorLegendLabel.addMouseListener(new MouseAdapter() {
            @Override
            public void mouseClicked(MouseEvent me) {
                openEditorForButton(me);
            }

            @Override
            public void mouseDragged(MouseEvent me) {
                openEditorForButton(me);
            }
            
            // left button opens the color legend editor, right button the palette editor
            public void openEditorForButton(MouseEvent me) {
            			// getButton reports 1 for the primary button and 3 for the secondary one;
            			// the middle button and a report of no button fall to the default case and
            			// do nothing.
            			switch (me.getButton()) {
            			case 1:
            						launchColorLegendEditor();
			            	break;
            			case 3:
            							launchPaletteEditor();
				            	break;
            			default:
            				break;
            			}
            }
        });

        Container contentPane = this.getContentPane();
        contentPane.setLayout(new BorderLayout());

        this.topPanel = new JPanel();
        this.topPanel.setLayout(new BoxLayout(topPanel, BoxLayout.Y_AXIS));
        JPanel firstPanel = new JPanel();
        firstPanel.setLayout(new BoxLayout(firstPanel, BoxLayout.X_AXIS));
        firstPanel.add(new JLabel("showing distribution of selected rows "));
        // A huge width with the field's minimum height lets BoxLayout stretch each strip across
        // the frame without letting it grow taller.
        Dimension stripSize = new Dimension(999999, this.columnStartIndexField.getMinimumSize().height);
        firstPanel.setMaximumSize(stripSize);
        topPanel.add(firstPanel);
        this.columnSelectionPanel = new JPanel();
        this.columnSelectionPanel.setLayout(new BoxLayout(this.columnSelectionPanel, BoxLayout.X_AXIS));
        this.columnSelectionPanel.add(new JLabel("column start index: "));
        this.columnSelectionPanel.add(this.columnStartIndexField);
        this.columnSelectionPanel.add(new JLabel("column end index: "));
        this.columnSelectionPanel.add(this.columnEndIndexField);
        this.columnSelectionPanel.setMaximumSize(stripSize);
        topPanel.add(this.columnSelectionPanel);
        contentPane.add(this.topPanel, BorderLayout.NORTH);

        // CENTER takes whatever space the NORTH strips and SOUTH legend leave, which is the area
        // updateDisplay targets.
        contentPane.add(this.displayLabel, BorderLayout.CENTER);
        contentPane.add(this.colorLegendLabel, BorderLayout.SOUTH);

        JMenuBar bar = new JMenuBar();

        JMenu exportMenu = new JMenu("Export");
        bar.add(exportMenu);

        JMenu settingsMenu = new JMenu("Settings");
        JMenuItem binSettingsItem = new JMenuItem("Bins...");
        binSettingsItem.addActionListener(e -> launchBinSettingsDialog());
        settingsMenu.add(binSettingsItem);
        bar.add(settingsMenu);
        
        JMenu viewMenu = new JMenu("View");
        JMenuItem swapAxisItem = new JMenuItem("Swap Axis");
        swapAxisItem.addActionListener(e -> {
            this.logic.swapAxis();
            updateDisplay();
        });
        viewMenu.add(swapAxisItem);
        JCheckBoxMenuItem columnSelectionPanelToggle = new JCheckBoxMenuItem("Show Column Selection Panel");
        // A new JPanel is visible, so the checkbox starts ticked; unticking hides the index fields
        // and BoxLayout closes the gap.
        columnSelectionPanelToggle.setState(this.columnSelectionPanel.isVisible());
        columnSelectionPanelToggle.addItemListener(e -> {
            this.columnSelectionPanel.setVisible(columnSelectionPanelToggle.isSelected());
        });
        viewMenu.add(columnSelectionPanelToggle);
        JMenuItem animationItem = new JMenuItem("Build Animation...");
        animationItem.addActionListener(e -> this.workspaceParent.add(new AnimationBuilderDialog(this.workspaceParent)));
        animationItem.setEnabled(false);
        viewMenu.add(animationItem);

        // Zoom level 0 stands for the full range and is the initial choice. Item listeners fire on
        // deselection as well as selection, so switching items runs the old item's listener and
        // then the new one's, leaving the new level applied last.
        JRadioButtonMenuItem unzoomItem = new JRadioButtonMenuItem("Show Full Range");
        unzoomItem.setSelected(true);
        unzoomItem.addItemListener(e -> {
        		this.logic.setZoomLevel(0);
        		updateDisplay();
        });
        
        JMenu zoomMenu = new JMenu("Zoom");
        ButtonGroup zoomGroup = new ButtonGroup();
        zoomGroup.add(unzoomItem);
        zoomMenu.add(unzoomItem);
        // Levels run 4 down to 1, so the menu lists the widest zoom first under Full Range. fLevel
        // gives each lambda its own copy of the loop value.
        for (int level = 4; level > 0; level--) {
            final JRadioButtonMenuItem zoomItem = new JRadioButtonMenuItem(MessageFormat.format("Zoom to {0} std", level));
            int fLevel = level;
            zoomItem.addItemListener(e -> {
        				this.logic.setZoomLevel(fLevel);
	        		 	updateDisplay();
            });
            zoomGroup.add(zoomItem);
            zoomMenu.add(zoomItem);
        }
        viewMenu.add(zoomMenu);
        bar.add(viewMenu);
        
        setJMenuBar(bar);
        // The frame opens to the right of the first editor, level with its top.
        setLocation(hmeParentA.getX() + hmeParentA.getWidth(), hmeParentA.getY());
        // Images are sized from the frame's current dimensions, so every resize must re-render
        // them.
        this.addComponentListener(new ComponentAdapter() {
        
        		@Override
        		public void componentResized(ComponentEvent ce) {
        			updateDisplay();
        		}
        });
        // The size is set before the secondary shift so getHeight returns 500 there, stacking a
        // secondary dialog directly below a primary one.
        setSize(700, 500);
        if (secondary) {
            this.setLocation(this.getLocation().x, this.getLocation().y + this.getHeight());
        }
    }

    private void launchColorLegendEditor() {
        // The editor works on the logic's own color mapping, so edits there affect this histogram.
        HmInternalFrame colorMappingDialog = new HmColorMappingDialog(this.logic.getColorMapping(), "Color Editor - " + this.title, this.hmeParent, workspaceParent);
        workspaceParent.add(colorMappingDialog);
    }
    
    private void launchPaletteEditor() {
      	// The palette editor is obtained from the same color mapping and retitled to match this
      	// dialog.
      	PaletteEditorDialogUi paletteEditor = this.logic.getColorMapping().getPaletteEditor(this.workspaceParent);
      	paletteEditor.setTitle("Color Editor - " + this.title);
    			this.workspaceParent.add(paletteEditor);
    }

    /**
     * Built once on first request; later requests reuse the same frame, field and listeners and
     * only refresh its position.
     */
    private HmInternalFrame binSettingsDialog = null;

    private void launchBinSettingsDialog() {
        if (this.binSettingsDialog == null) {
	            this.binSettingsDialog = new HmInternalFrame(this.workspaceParent, "Histogram Bin Settings", false, true, false, false);
	            this.binSettingsDialog.setSize(200, 100);
	            final JTextField binNumberField = new JTextField(String.valueOf(this.logic.getNumBins()));
	            binNumberField.getDocument().addDocumentListener(new SimpleDocumentListener() {
	                @Override
	                public void update() {
	                    // A valid count goes to the logic and triggers a redraw; unparsable text
	                    // prints a stack trace and leaves the bin count unchanged.
	                    try {
	                        int numBins = Integer.parseInt(binNumberField.getText().trim());
	                        Histogram2DDialogUi.this.logic.binNumberChanged(numBins);
	                        updateDisplay();
	                    } catch (Exception e) {
	                        e.printStackTrace();
	                    }
	                    
	                }
	            });
	            JButton lessButton = new JButton("Less");
	            // Less and More write the adjusted count into the field rather than calling the
	            // logic, so the field's listener performs the update and the field always shows
	            // the current value. No range check is applied in this dialog.
	            lessButton.addActionListener(e -> binNumberField.setText(String.valueOf(this.logic.getNumBins()-1)));
	            JButton moreButton = new JButton("More");
	            moreButton.addActionListener(e -> binNumberField.setText(String.valueOf(this.logic.getNumBins()+1)));
	
	            Container mainPanel = this.binSettingsDialog.getContentPane();
	            mainPanel.setLayout(new BoxLayout(mainPanel, BoxLayout.Y_AXIS));
	            mainPanel.add(binNumberField);
	            JPanel bottomPanel = new JPanel();
	            bottomPanel.setLayout(new BoxLayout(bottomPanel, BoxLayout.X_AXIS));
	            bottomPanel.add(lessButton);
	            bottomPanel.add(moreButton);
	            mainPanel.add(bottomPanel);
        }
        // The frame is moved onto this dialog each time it is shown and registered with the
        // workspace through setModalParent, which returns the frame itself.
        this.binSettingsDialog.setLocation(this.getLocation());
        this.workspaceParent.add(this.binSettingsDialog.setModalParent(this));
    }

    /**
     * Returns the histogram image, or null when the frame has not been laid out yet or is too
     * short to draw in.
     */
    private BufferedImage updateDisplay() {
        // The top panel spans the content pane, so its width is the drawing width; it is 0 before
        // the first layout.
        int width = this.topPanel.getWidth();
        if (width <= 0) return null;
        // The 50-pixel legend is rendered before the height check, so it still appears when the
        // histogram cannot be drawn.
        this.colorLegendLabel.setIcon(new ImageIcon(this.logic.buildColorLegendImage(width, 50)));
        // The 200 pixels subtracted leave room for the menu bar, the top strips, the legend and
        // the frame border; a 500-pixel frame gives a 300-pixel-high histogram.
        int height = this.getHeight()-200;
        if (height <= 0) return null;
        BufferedImage histImage = this.logic.buildHistogramImageWithMargins(width, height);
        this.displayLabel.setIcon(new ImageIcon(histImage));
        return histImage;
    }

    private void onUpdateHistogram(ActionEvent e) {
    		this.logic.updateHistogram();
    }
    
    /**
     * Small settings frame with a single button that renders the animation using fixed defaults.
     */
    private class AnimationBuilderDialog extends HmInternalFrame {
        AnimationBuilderDialog(HmWorkspace parent) {
            super(parent, "Animation Settings", false, true, false, false);
            JPanel jp = new JPanel();
            jp.setLayout(new BoxLayout(jp, BoxLayout.Y_AXIS));
            jp.add(new JLabel("<html>sorry, only default settings available for now</html>"));
            JButton goButton = new JButton("Launch Animation");
            goButton.addActionListener(e -> launchAnimation());

            jp.add(goButton);
            setContentPane(jp);
            setSize(200, 200);
            setLocation(Histogram2DDialogUi.this.getLocation());
        }

        private void launchAnimation() {
            try {
                // Renders 200 frames into test.gif in the working directory, then opens that file
                // in a display frame. Any failure is printed and nothing is opened.
                File outputFile = new File("test.gif");
                int numFrames = 200;
                int width = Histogram2DDialogUi.this.topPanel.getWidth();
                int height = this.getHeight()-200;
                Histogram2DDialogUi.this.logic.writeAnimationToFile(outputFile, numFrames, width, height);
                workspaceParent.add(new AnimationDisplayDialog(workspaceParent, outputFile.toURI().toURL()));
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }
}
