/*
 * Shows, in a Swing internal frame, a histogram of the values in the heatmap editor's selected
 * rows, either map values or one extra column. The Histogram logic object computes it and renders
 * it into an image label. Every dialog is registered in a static list, and with linkAllDialogs set
 * each dialog's peer list is that same list. Any change (selection, combo, column indices, bins,
 * zoom) therefore queues every dialog for one deferred pass: recompute, call spreadRangeToFitPeer
 * against each peer, redraw, and notify its change listeners. Pinned copies and a single shared
 * bin-settings frame hang off the same logic.
 */
package oliver.ui.logicdialog;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Container;
import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.GridLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ComponentAdapter;
import java.awt.event.ComponentEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.image.BufferedImage;
import java.io.PrintStream;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.List;

import javax.swing.BoxLayout;
import javax.swing.ButtonGroup;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JCheckBoxMenuItem;
import javax.swing.JComboBox;
import javax.swing.JLabel;
import javax.swing.JMenu;
import javax.swing.JMenuBar;
import javax.swing.JMenuItem;
import javax.swing.JPanel;
import javax.swing.JPopupMenu;
import javax.swing.JRadioButtonMenuItem;
import javax.swing.JTextField;
import javax.swing.SwingUtilities;
import javax.swing.event.DocumentEvent;
import javax.swing.event.DocumentListener;
import javax.swing.event.InternalFrameAdapter;
import javax.swing.event.InternalFrameEvent;

import oliver.listener.ExtraColumnAddRemoveListener;
import oliver.listener.HistogramChangeListener;
import oliver.listener.SelectionChangeListener;
import oliver.listener.SimpleDocumentListener;
import oliver.logic.impl.Histogram;
import oliver.map.Heatmap;
import oliver.map.HeatmapRow;
import oliver.ui.HmInternalFrame;
import oliver.ui.components.StringExportMenu;
import oliver.ui.mapeditor.HeatmapEditorUi;
import oliver.ui.workspace.HmWorkspace;
import oliver.util.HistogramDrawer;

@SuppressWarnings("serial")
public class HistogramDialogUi extends LogicDialog<Histogram> implements ExtraColumnAddRemoveListener, SelectionChangeListener {
	
	/**
	 * Background fill and inset used by PinnedDialog; the drawer gets the label size minus twice
	 * the margin per axis, so a 300x200 label yields a 290x190 drawing area.
	 */
	public static final Color bgCol = Color.LIGHT_GRAY;
	public static final Color lineAtZeroColor = Color.BLACK;
	public static final int margin = 5;
	
	private static final boolean autoUpdate = true;
	/**
	 * Placeholder for the pin label field; launchPinnedHistogram leaves the frame's default title
	 * while the text still equals this string.
	 */
	private static final String defaultLabelText = "enter a label here";
	/**
	 * When true, each dialog's linkedDialogs is the static allDialogs list itself, not a copy, so
	 * dialogs opened later or removed on close are seen by every dialog.
	 */
	private static final boolean linkAllDialogs = true;
	
	/**
	 * Dialogs are added in the constructor and removed on close; getAllDialogs hands out a copy so
	 * callers can iterate while dialogs open or close.
	 */
	private static final List<HistogramDialogUi> allDialogs = new ArrayList<HistogramDialogUi>();
	public static List<HistogramDialogUi> getAllDialogs() {
		return new ArrayList<HistogramDialogUi>(allDialogs);
	}
	
	/**
	 * Only queues both dialogs for an update; it adds neither to the other's peer list.
	 */
	public static void createLink(HistogramDialogUi h1, HistogramDialogUi h2) {
		h1.queueForRangeSpreadingAndDisplayUpdate();
		h2.queueForRangeSpreadingAndDisplayUpdate();
	}
	
	/**
	 * Index in allDialogs right after registering, so closed dialogs make numbers repeat: with #0
	 * and #1 open, closing #0 and opening a new one gives another #1.
	 */
	public final int indexNumber;
	
	private final JComboBox combo;
	private final JLabel displayLabel = new JLabel();
	
	private final JPanel columnSelectionPanel;
	private final JTextField columnStartIndexField, columnEndIndexField;
	
	private final List<HistogramDialogUi> linkedDialogs;
	
	/**
	 * Chooses the editor's second selection instead of the first, is passed to Histogram, and
	 * shifts the window down by its own height.
	 */
	private final boolean secondary;
	
	public HistogramDialogUi(Heatmap map, HeatmapEditorUi hmeParent, HmWorkspace workspaceParent, int numColumns, boolean secondary) {
		super(new Histogram(numColumns, map, secondary), "Histogram Dialog", hmeParent, workspaceParent);
		linkedDialogs = linkAllDialogs ? allDialogs : new ArrayList<HistogramDialogUi>();
		
		this.secondary = secondary;
		
		allDialogs.add(this);
		
		indexNumber = allDialogs.indexOf(this);
		
		setTitle(getTitle()+" #"+indexNumber);
		
		combo = new JComboBox();
		combo.addItem("map values");
		
		// Must equal the combo's first item, since the combo listener only fires on a later
		// change.
		logic.selectedItem = "map values";
		
		for(String label : hmeParent.getExtraColumnLabels()) {
			combo.addItem(label);
		}
		
		combo.addActionListener(e -> {
			logic.selectedItem = (String)combo.getSelectedItem();
			logic.updateHistogram();
			updateLinkedDialogsAndUpdateDisplay();
		});
		
		columnStartIndexField = new JTextField(String.valueOf(logic.columnStartIndex));
		// Fires on every keystroke; partial or non-numeric text throws and is ignored, so the
		// logic keeps the last valid index, e.g. clearing "12" leaves 12 until new digits are
		// typed.
		columnStartIndexField.getDocument().addDocumentListener(new SimpleDocumentListener() {
			@Override public void update() {
				try {
					logic.updateColumnStartIndex(Integer.parseInt(columnStartIndexField.getText().trim()));
					updateLinkedDialogsAndUpdateDisplay();
				} catch(Exception e) {
					//ignore
				}
			}
		});
		columnEndIndexField = new JTextField(String.valueOf(logic.columnEndIndex));
		columnEndIndexField.getDocument().addDocumentListener(new SimpleDocumentListener() {
			@Override public void update() {
				try {
					logic.updateColumnEndIndex(Integer.parseInt(columnEndIndexField.getText().trim()));
					updateLinkedDialogsAndUpdateDisplay();
				} catch(Exception e) {
					//ignore
				}
			}
		});
		
		Container contentPane = getContentPane();
		contentPane.setLayout(new BorderLayout());
		
		JPanel topPanel = new JPanel();
		topPanel.setLayout(new BoxLayout(topPanel, BoxLayout.Y_AXIS));
		
		JPanel firstPanel = new JPanel();
		firstPanel.setLayout(new BoxLayout(firstPanel, BoxLayout.X_AXIS));
		firstPanel.add(new JLabel("showing distribution of selected rows "));
		firstPanel.add(combo);
		
		// Huge width but height fixed to the combo's minimum, so the vertical BoxLayout does not
		// stretch the strips when the window grows.
		Dimension stripSize = new Dimension(999999, combo.getMinimumSize().height);
		firstPanel.setMaximumSize(stripSize);
		topPanel.add(firstPanel);
		
		columnSelectionPanel = new JPanel();
		columnSelectionPanel.setLayout(new BoxLayout(columnSelectionPanel, BoxLayout.X_AXIS));
		columnSelectionPanel.add(new JLabel("column start index: "));
		columnSelectionPanel.add(columnStartIndexField);
		columnSelectionPanel.add(new JLabel("column end index: "));
		columnSelectionPanel.add(columnEndIndexField);
		columnSelectionPanel.setMaximumSize(stripSize);
		topPanel.add(columnSelectionPanel);
		
		add(topPanel, BorderLayout.NORTH);
		add(displayLabel, BorderLayout.CENTER);

		JButton pinButton = new JButton("pin this histogram with label -> ");
		JTextField labelField = new JTextField(defaultLabelText);
		pinButton.addActionListener(e -> {
			launchPinnedHistogram(labelField.getText());
		});
		JPanel bottomPanel = new JPanel();
		bottomPanel.setLayout(new BoxLayout(bottomPanel, BoxLayout.X_AXIS));
		bottomPanel.add(pinButton);
		bottomPanel.add(labelField);
		
		add(bottomPanel, BorderLayout.SOUTH);
		
		// A fresh export menu is built per right-click because adding its items to the popup moves
		// them out of their menu; reusing the menu-bar Export menu would empty it.
		displayLabel.addMouseListener(new MouseAdapter() {
			@Override
			public void mouseClicked(MouseEvent me) {
				if(me.getButton() != MouseEvent.BUTTON3) return;
				
				JPopupMenu jpm = new JPopupMenu();
				for(Component comp : buildExportMenu().getMenuComponents()) {
					if(comp instanceof JMenuItem) {
						jpm.add((JMenuItem)comp);
					}
				}
				jpm.show(me.getComponent(), me.getX(), me.getY());
			}
		});
		
		JMenuBar bar = new JMenuBar();
		
		bar.add(buildExportMenu());
		
		JMenu settingsMenu = new JMenu("Settings");
		JMenuItem binSettingsItem = new JMenuItem("Bins...");
		binSettingsItem.addActionListener(e -> {
			launchBinSettingsDialog();
		});
		settingsMenu.add(binSettingsItem);
		bar.add(settingsMenu);
		
		JMenu viewMenu = new JMenu("View");
		
		JCheckBoxMenuItem columnSelectionPanelToggle = new JCheckBoxMenuItem("Show Column Selection Panel"); {
			columnSelectionPanelToggle.setState(columnSelectionPanel.isVisible());
			columnSelectionPanelToggle.addItemListener(e -> columnSelectionPanel.setVisible(columnSelectionPanelToggle.isSelected()));
			viewMenu.add(columnSelectionPanelToggle);
		}
		
		JCheckBoxMenuItem lineAtZeroToggle = new JCheckBoxMenuItem("Show Vertical Line at Zero"); {
			lineAtZeroToggle.setState(logic.drawLineAtZero);
			lineAtZeroToggle.addItemListener(e -> {
				logic.drawLineAtZero = lineAtZeroToggle.isSelected();
				updateDisplay();
			});
			viewMenu.add(lineAtZeroToggle);
		}
		
		// Radio items are exclusive: level 0 shows the full range, 4 to 1 zoom in standard
		// deviations. Item listeners also run on deselection, and the queued-update flag folds the
		// resulting calls into one pass per dialog.
		ButtonGroup zoomGroup = new ButtonGroup();
		
		
		JRadioButtonMenuItem unzoomItem = new JRadioButtonMenuItem("Show Full Range");
			unzoomItem.setSelected(true);
			unzoomItem.addItemListener(e -> {
				logic.setZoomLevel(0);
				updateLinkedDialogsAndUpdateDisplay();
			});
		zoomGroup.add(unzoomItem);
		
		JMenu zoomMenu = new JMenu("Zoom"); {
			zoomMenu.add(unzoomItem);
			for(int level=4; level>0; level--) {
				JRadioButtonMenuItem zoomItem = new JRadioButtonMenuItem(MessageFormat.format("Zoom to {0} std", level));
				final int fLevel = level;
				zoomItem.addItemListener(e -> {
					logic.setZoomLevel(fLevel);
					updateLinkedDialogsAndUpdateDisplay();
				});
				zoomGroup.add(zoomItem);
				zoomMenu.add(zoomItem);
			}
			viewMenu.add(zoomMenu);
		}
		
		bar.add(viewMenu);
		
		setJMenuBar(bar);
		
		
		setSize(700, 400);
		// Opens beside the editor's right edge; a secondary dialog is then moved below by its own
		// height.
		setLocation(hmeParent.getX()+hmeParent.getWidth(), hmeParent.getY());
		
		if(secondary) {
			setLocation(getLocation().x, getLocation().y + getHeight());
		}
		
		// The image is built at the label's pixel size, so each resize must rebuild it.
		addComponentListener(new ComponentAdapter() {
			@Override
			public void componentResized(ComponentEvent ce) {
				updateDisplay();
			}
		});
		
		// Removal happens before the update so the closed dialog no longer takes part in range
		// spreading, and the editor stops sending it events.
		this.addInternalFrameListener(new InternalFrameAdapter() {
			@Override
			public void internalFrameClosed(InternalFrameEvent ife) {
				// Removal happens before the update so the closed dialog no longer takes part in
				// range spreading; the editor lets go of the closed dialog.
				allDialogs.remove(HistogramDialogUi.this);
				hmeParent.removeExtraColumnAddRemoveListener(HistogramDialogUi.this);
				hmeParent.removeSelectionListener(HistogramDialogUi.this);
				updateLinkedDialogsAndUpdateDisplay();
			}
		});
		
		// Registration runs later on the event queue, so the editor's callbacks reach this dialog
		// only after the constructor has finished.
		SwingUtilities.invokeLater(() -> {
			hmeParent.addSelectionListener(this);
			hmeParent.addExtraColumnAddRemoveListener(this);
		});
	}

	/**
	 * Export actions read the logic when the item is used, not when the menu is built.
	 */
	private JMenu buildExportMenu() {
		JMenu exportMenu = new JMenu("Export");
		
		exportMenu.add(new StringExportMenu("sample values", os -> logic.exportSampleValues(new PrintStream(os))).buildJMenu());
		
		exportMenu.add(new StringExportMenu("bin centers/frequencies", os -> logic.exportBinCentersFreqs(new PrintStream(os))).buildJMenu());
	
		return exportMenu;
	}
	
	/**
	 * Walks allDialogs rather than linkedDialogs; the queue flag keeps each dialog to one pending
	 * pass however many requests arrive.
	 */
	private void updateLinkedDialogsAndUpdateDisplay() {
		for(HistogramDialogUi hd : allDialogs) {
			hd.queueForRangeSpreadingAndDisplayUpdate();
		}
	}
	
	public double[][] getAllConsideredValues() {
		return logic.getAllValues();
	}
	
	public Color getForegroundColor() {
		return logic.fgCol;
	}
	
	public HeatmapEditorUi getHmeParent() {
		return hmeParent;
	}
	
	public double[] getBinCenters() {
		return logic.getBinCenters();
	}
	
	public double[][] getAllMapValuesInColumnSelection() {
		return logic.getAllMapValuesInColumnSelection();
	}
	
	public double[] getDensitiesByBin() {
		return logic.getDensitiesByBin();
	}
	
	public void addChangeListener(HistogramChangeListener listener) {
		logic.addChangeListener(listener);
	}
	
	/**
	 * Created once, then assigned to every linked dialog, so opening bin settings from any dialog
	 * reuses one frame.
	 */
	private HmInternalFrame binSettingsDialog = null;
	private void launchBinSettingsDialog() {
		
		if(binSettingsDialog == null) {
			binSettingsDialog = new HmInternalFrame(workspaceParent, "Histogram Bin Settings", false, true, false, false);
			binSettingsDialog.setSize(200, 100);
			JTextField jtf = new JTextField(String.valueOf(logic.getNumBins()));
			jtf.getDocument().addDocumentListener(new DocumentListener() {
				@Override public void insertUpdate(DocumentEvent de) {
					update();
				}
				
				@Override public void removeUpdate(DocumentEvent de) {
					update();
				}
				
				@Override public void changedUpdate(DocumentEvent de) {
					update();
				}
				
				private void update() {
					try {
						// Applies the count to this logic and then to each linked one; with
						// linkAllDialogs that list also holds this dialog, so its logic gets the
						// call twice. Parse failures are only printed.
						int numBins = Integer.parseInt(jtf.getText().trim());
						logic.binNumberChanged(numBins);
						for(HistogramDialogUi linked : linkedDialogs) {
							linked.logic.binNumberChanged(numBins);
						}
						updateLinkedDialogsAndUpdateDisplay();
					} catch(Exception e) {
						e.printStackTrace();
					}
				}
			});
			JButton lessButton = new JButton("Less");
			lessButton.addActionListener(e -> {
				// Steps from the logic's current count, e.g. 10 bins gives "9"; setting the text
				// fires the document listener, which applies the count everywhere.
				jtf.setText(String.valueOf(logic.getNumBins()-1));
			});
			JButton moreButton = new JButton("More");
			moreButton.addActionListener(e -> {
				jtf.setText(String.valueOf(logic.getNumBins()+1));
			});
			JButton okayButton = new JButton("Okay");
			okayButton.addActionListener(e -> {
				binSettingsDialog.dispose();
			});
			Container mainPanel = binSettingsDialog.getContentPane();
			mainPanel.setLayout(new GridLayout(0,1));
			mainPanel.add(jtf);
			
			JPanel bottomPanel = new JPanel();
			bottomPanel.setLayout(new BoxLayout(bottomPanel, BoxLayout.X_AXIS));
			bottomPanel.add(lessButton);
			bottomPanel.add(moreButton);
			mainPanel.add(bottomPanel);
			mainPanel.add(okayButton);
		}
		for(HistogramDialogUi hd : linkedDialogs) {
			hd.binSettingsDialog = binSettingsDialog;
			binSettingsDialog.setModalParent(hd);
		}
		
		// Placed over this dialog and added to the workspace on every launch.
		binSettingsDialog.setLocation(getLocation());
		workspaceParent.add(binSettingsDialog);
	}
	
	private void launchPinnedHistogram(String label) {
		// Takes the current drawer and foreground colour; the pinned frame paints with them from
		// then on.
		PinnedDialog pd = new PinnedDialog(workspaceParent, logic.getDrawer(), logic.fgCol);
		pd.setSize(getSize());
		if(!label.equals(defaultLabelText)) {
			pd.setTitle(label);
		}
		workspaceParent.add(pd);
	}

	@Override
	public void selectionChanged() {
		// Secondary dialogs follow the editor's second selection.
		List<HeatmapRow> selectedRows = secondary ? hmeParent.getSecondSelectionRows() : hmeParent.getSelectionRows();
		
		// Clear then addAll replaces the row list in place rather than merging into it.
		logic.selectedRows.clear();
		logic.selectedRows.addAll(selectedRows);
		logic.updateHistogram();
		
		updateLinkedDialogsAndUpdateDisplay();
	}
	
	private boolean rangeSpreadQueued = false;
	/**
	 * The flag folds repeated requests into one deferred run per dialog. That run recomputes,
	 * spreads the range against every peer (itself included), redraws, then notifies listeners.
	 * The flag is cleared last, so requests raised by those listeners during the run are dropped.
	 */
	private void queueForRangeSpreadingAndDisplayUpdate() {
		if(rangeSpreadQueued) return;
		
		rangeSpreadQueued = true;
		SwingUtilities.invokeLater(() -> {
			System.out.println("range spreading based on histogram #"+indexNumber);
			logic.updateHistogram();
			
			for(HistogramDialogUi ld : linkedDialogs) {
				logic.spreadRangeToFitPeer(ld.logic);
			}
			
			updateDisplay();
			
			for(HistogramChangeListener listener : logic.changeListeners) {
				listener.histogramChanged();
			}
			
			rangeSpreadQueued = false;
		});
	}
	
	private void updateDisplay() {
		int width = displayLabel.getWidth();
		int height = displayLabel.getHeight();
		// Before layout the label has zero size, and an image of that size cannot be built; the
		// resize listener redraws once it has real bounds.
		if(width <= 0 || height <= 0) return;
		
		BufferedImage bi = logic.buildDisplayImage(width, height);
		displayLabel.setIcon(new ImageIcon(bi));
		repaint();
	}

	@Override
	public void extraColumnAddedOrRemoved(String label, boolean added) {
		if(added) {
			this.combo.addItem(label);
		} else {
			this.combo.removeItem(label);
		}
	}
	
	private void refreshHistogramOnAction(ActionEvent e) {
		logic.updateHistogram();
	}
	
	/**
	 * Paints through the label's overridden paint, so each repaint redraws the drawer at the
	 * label's current size.
	 */
	private static class PinnedDialog extends HmInternalFrame {
		
		final HistogramDrawer pinnedDrawer;
		final Color fgCol;
		
		private PinnedDialog(HmWorkspace parent, HistogramDrawer pinnedDrawer, Color fgCol) {
			super(parent, "Pinned Dialog", true, true, true, true);
			
			JLabel displayLabel = new JLabel() {
				@Override public void paint(Graphics gfx) {
					drawDisplay(gfx, getWidth(), getHeight());
				}
			};
			add(displayLabel);
			
			this.pinnedDrawer = pinnedDrawer;
			this.fgCol = fgCol;
		}
		
		void drawDisplay(Graphics gfx, int width, int height) {
			gfx.setColor(bgCol);
			gfx.fillRect(0, 0, width, height);
			if(pinnedDrawer != null) {
				gfx.setColor(fgCol);
				// Translating by the margin and back restores the Graphics origin for any later
				// painting.
				gfx.translate(margin, margin);
				pinnedDrawer.draw(gfx, width-2*margin, height-2*margin);
				gfx.translate(-margin, -margin);
			}
		}
	}
}
