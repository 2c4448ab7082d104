/*
 * Shows a SaResult as one column per boolean result map plus a combined column. The logic paints
 * each column. Right-click popups and the menu bar open maps as heatmap editors in the workspace,
 * or export values as text or the whole result as an image. A single cumulative plot height is
 * worked out once and handed to every panel, so all cumulative plots share one vertical scale.
 */
package oliver.ui.logicdialog;

import java.awt.Color;
import java.awt.Graphics;
import java.awt.GridLayout;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.io.PrintStream;
import java.util.stream.Collectors;

import javax.swing.BoxLayout;
import javax.swing.JMenu;
import javax.swing.JMenuBar;
import javax.swing.JMenuItem;
import javax.swing.JPanel;
import javax.swing.JPopupMenu;
import javax.swing.border.EmptyBorder;

import oliver.logic.impl.ImageExporter;
import oliver.logic.impl.SaResult;
import oliver.map.Heatmap;
import oliver.ui.components.StringExportMenu;
import oliver.ui.components.TryWithErrorDialog;
import oliver.ui.logicmenu.ImageExporterMenu;
import oliver.ui.mapeditor.HeatmapEditorUi;
import oliver.ui.workspace.HmWorkspace;

public class SaResultDialogUi extends LogicDialog<SaResult> {
	
	public SaResultDialogUi(HmWorkspace parent, SaResult contents) {
		super(contents, contents.title, parent);
		JPanel jp = new JPanel();
		jp.setLayout(new GridLayout(1, 0, 5, 5));
		
		// Stays -1 when there is no combined cumulative series. Otherwise it is the last value of
		// that series when stretching, for example [0, 3, 7] gives 7, or else the combined map's
		// row count.
		double cumulativePlotMaxY = -1;
		if (contents.combinedCumulativeSeries != null)
			if (contents.stretchCumulatives)
				cumulativePlotMaxY = contents.combinedCumulativeSeries[contents.combinedCumulativeSeries.length-1];
			else
				cumulativePlotMaxY = contents.combinedMap.getRowCount();
		
		// Inner classes below can only capture effectively final locals, hence this copy.
		double finalCumulativePlotMaxY = cumulativePlotMaxY;
		
		// One exporter serves every popup and the Export menu; whichever column is clicked, it
		// renders the full results and ignores the format argument.
		ImageExporter resultImageExporter = new ImageExporter(logic.getDefaultExportDim()) {
			@Override
			public void drawImageForExport(Graphics gfx, int width, int height, String exportFormat) {
				logic.renderResultsForExport(gfx, width, height);
			}
		};
		
		// The colour, gravity and threshold lists are read with the same index, so each needs at
		// least as many entries as allBoolResultMaps.
		for (int mapIndex = 0; mapIndex < contents.allBoolResultMaps.size(); mapIndex++) {
			Heatmap boolResultMap = contents.allBoolResultMaps.get(mapIndex);
			Color gravityColor = contents.allGravityColors.get(mapIndex);
			double[] gravitySeries = contents.allGravitySeries.get(mapIndex);
			double[][] lowHiThresholdsByColumn = contents.allLowHiThresholdsByColumn.get(mapIndex);
			// The cumulative list may be shorter than the map list: with 3 maps and 2 cumulative
			// series, the third column gets null, draws without its own cumulative series and
			// offers no cumulative export.
			double[] cumulativeSeries = mapIndex < contents.allCumulativeSeries.size() ? 
					contents.allCumulativeSeries.get(mapIndex) : null;
			
			JPanel mapPanel = new JPanel();
			mapPanel.setLayout(new BoxLayout(mapPanel, BoxLayout.Y_AXIS));
			
			// The instance initializer attaches the popup listener, and the paint override below
			// hands drawing to the logic.
			mapPanel.add(new JPanel() {{
				addMouseListener(new MouseAdapter() {
					public void mouseClicked(MouseEvent me) {
						// Only the right button opens a popup, and it is rebuilt on each click.
						if (me.getButton() != MouseEvent.BUTTON3) return;
						JPopupMenu jpm = new JPopupMenu();
						jpm.add(new JMenuItem("Open as separate heatmap") {{
							HmWorkspace workspace = parent;
							// Locals are copied inside the menu item's initializer for use by the
							// action lambda.
							Heatmap heatmap = boolResultMap;
							addActionListener(e -> workspace.add(new HeatmapEditorUi(heatmap, workspace)));
						}});
						jpm.add(getBooleanMapExportMenu(boolResultMap));
						jpm.add(getGravityPlotExportMenu(boolResultMap, gravitySeries));
						jpm.add(getSignificanceCutoffsExportMenu(boolResultMap, lowHiThresholdsByColumn));
						if (cumulativeSeries != null)
							jpm.add(getCumulativePlotExportMenu(boolResultMap, cumulativeSeries));
						jpm.add(new ImageExporterMenu(
								"Export Result Image", workspaceParent, thisHmif, resultImageExporter));
						jpm.show(me.getComponent(), me.getX(), me.getY());
					}
				});
			}
			
			@Override public void paint(Graphics gfx) {
				logic.drawPanel(gfx, getWidth(), getHeight(), boolResultMap, gravityColor, gravitySeries,
						cumulativeSeries, finalCumulativePlotMaxY);	
			}});

			jp.add(mapPanel);
		}
		
		JPanel mapPanel = new JPanel();
		mapPanel.setLayout(new BoxLayout(mapPanel, BoxLayout.Y_AXIS));
		
		// The combined column's popup works on the combined map and the combined exports instead
		// of one result map.
		mapPanel.add(new JPanel() {{
			addMouseListener(new MouseAdapter() {
				public void mouseClicked(MouseEvent me) {
					if (me.getButton() != MouseEvent.BUTTON3) return;
					JPopupMenu jpm = new JPopupMenu();
					jpm.add(new JMenuItem("Open as separate heatmap") {{
						HmWorkspace workspace = parent;
						SaResult result = contents;
						addActionListener(e ->workspace.add(new HeatmapEditorUi(result.combinedMap, workspace)));
					}});
					
					// Each export entry wraps the chosen output stream in a PrintStream before
					// passing it to the logic.
					jpm.add(new StringExportMenu("combined boolean map values", os -> logic.exportCombinedBooleanSpreadsheet(new PrintStream(os))).buildJMenu());
					jpm.add(new StringExportMenu("combined cumulative plot values", os -> logic.exportCombinedCumulative(new PrintStream(os))).buildJMenu());
					jpm.add(new StringExportMenu("combined gravity plot values", os -> logic.exportCombinedGravity(new PrintStream(os))).buildJMenu());
					jpm.show(me.getComponent(), me.getX(), me.getY());
				}
			});
		}
		
		@Override public void paint(Graphics gfx) {
			logic.drawCombinedPanel(gfx, getWidth(), getHeight(), finalCumulativePlotMaxY);	
		}});

		jp.add(mapPanel);
		
		setJMenuBar(new JMenuBar() {{
			add(new JMenu("Tools") {{
				add(new JMenuItem("Open Combined Heatmap") {{
					HmWorkspace workspace = parent;
					SaResult result = contents;
					addActionListener(e ->workspace.add(new HeatmapEditorUi(result.combinedMap, workspace)));
				}});
				
				add(new JMenuItem("Open All Bool Result Heatmaps") {{
					SaResult result = contents;
					HmWorkspace workspace = parent;
					addActionListener(e -> {
						for (Heatmap map : result.allBoolResultMaps)
							workspace.add(new HeatmapEditorUi(map, workspace));						
					});
				}});
			}});
			add(new JMenu("Export") {{
				add(new JMenuItem("Export all boolean spreadsheets to files...") {{
					// Inside this initializer, this is the menu item itself, so the error dialog
					// is placed relative to the menu item, not the dialog.
					addActionListener(e -> 
							TryWithErrorDialog.tryWithErrorDialog(() -> logic.exportAllBooleanSpreadsheets()
									, this, "Error exporting all boolean spreadhseets to file"));
				}});
				
				SaResult result = contents;
				// Writes every map's gravity series side by side, with the combined map's time
				// labels as rows and the map titles as column names.
				add(new StringExportMenu("all gravity plot values", os -> logic.exportSpreadsheet(
						new PrintStream(os), result.combinedMap.getTimeLabels(),
						result.allBoolResultMaps.stream()
								.map(hm -> hm.getTitle())
								.collect(Collectors.toList()),
						result.allGravitySeries)).buildJMenu());
				
				// This menu item is added only if at least one cumulative series exists.
				if (!contents.allCumulativeSeries.isEmpty())
					add(new StringExportMenu("all cumulative plot values", os -> logic.exportSpreadsheet(
							new PrintStream(os), result.combinedMap.getTimeLabels(),
							result.allBoolResultMaps.stream()
									.map(hm -> hm.getTitle())
									.collect(Collectors.toList()),
							result.allCumulativeSeries)).buildJMenu());	
				
				add(new ImageExporterMenu("Export Result Image", workspaceParent, thisHmif, resultImageExporter));
			}});
		}});
		
		jp.setBorder(new EmptyBorder(10, 10, 10, 10));
		setContentPane(jp);
		setSize(800, 500);
	}
	
	private JMenu getBooleanMapExportMenu(Heatmap boolResultMap) {
		// Title and time labels are read when the popup is built and captured for the later
		// export.
		String title = boolResultMap.getTitle();
		StringExportMenu sem = new StringExportMenu("boolean map values for " + title,
				os -> logic.exportBooleanSpreadsheet(new PrintStream(os), title));
		return sem.buildJMenu();
	}
	
	private JMenu getGravityPlotExportMenu(Heatmap boolResultMap, double[] gravitySeries) {
		String title = boolResultMap.getTitle();
		double[] times = boolResultMap.getTimeLabels();
		StringExportMenu sem = new StringExportMenu("gravity plot values for " + title,
				os -> logic.exportTimesValues(new PrintStream(os), title, times, gravitySeries));
		return sem.buildJMenu();
	}
	
	private JMenu getSignificanceCutoffsExportMenu(Heatmap boolResultMap, double[][] lowHiThresholdsByColumn) {
		String title = boolResultMap.getTitle();
		double[] times = boolResultMap.getTimeLabels();
		StringExportMenu sem = new StringExportMenu("low/hi significance thresholds by column for " + title,
				os -> logic.exportLowHighThresholdsbyColumn(
						new PrintStream(os), title, times, lowHiThresholdsByColumn));
		return sem.buildJMenu();
	}
	
	private JMenu getCumulativePlotExportMenu(Heatmap boolResultMap, double[] cumulativeSeries) {
		String title = boolResultMap.getTitle();
		double[] times = boolResultMap.getTimeLabels();
		StringExportMenu sem = new StringExportMenu("cumulative plot values for " + title,
				os -> logic.exportTimesValues(new PrintStream(os), title, times, cumulativeSeries));
		return sem.buildJMenu();
	}

}
