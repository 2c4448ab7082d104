/*
 * Shows one heatmap in an internal frame and routes every edit back into that Heatmap. The
 * constructor builds the selection state, the extra-column panels, the display panes and the
 * layout. It then adds key bindings, tooltips, one shared mouse adapter and six menus, and each
 * helper receives this editor. Selection lives in an HmeSelection whose mode decides whether it is
 * read as a contiguous block or as a list of indices. Edits change the map, then alert the
 * listener lists and call doRepaint. The peer methods copy color maps, row order, extra columns
 * and selections from another editor, matching rows by their labels with placeholders.
 */
package oliver.ui.mapeditor;

import java.awt.AWTEvent;
import java.awt.Color;
import java.awt.Component;
import java.awt.Container;
import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.Toolkit;
import java.awt.event.AWTEventListener;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.io.File;
import java.io.Serializable;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.SortedMap;
import java.util.TreeMap;
import java.util.function.Predicate;
import java.util.stream.Collectors;

import javax.swing.JCheckBoxMenuItem;
import javax.swing.JMenuBar;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.SwingUtilities;
import javax.swing.event.InternalFrameAdapter;
import javax.swing.event.InternalFrameEvent;
import javax.swing.plaf.basic.BasicInternalFrameUI;

import oliver.color.CategoricalColorMap;
import oliver.color.ColorMapping;
import oliver.color.HmColorMapping;
import oliver.color.InherentColorMap;
import oliver.io.FileChooserUtil;
import oliver.listener.ExtraColumnAddRemoveListener;
import oliver.listener.ExtraColumnChangeListener;
import oliver.listener.RowOrderChangeListener;
import oliver.listener.SelectionChangeListener;
import oliver.logic.LogicalBranchingInterface;
import oliver.logic.impl.ExtraColumnAdder;
import oliver.logic.impl.HeatmapImageExporter;
import oliver.logic.impl.Sorting;
import oliver.map.AveragedHeatmap;
import oliver.map.Heatmap;
import oliver.map.HeatmapRow;
import oliver.scripting.ScriptRunner;
import oliver.ui.HmInternalFrame;
import oliver.ui.components.ImageToolTipJPanel;
import oliver.ui.components.TooltipComp;
import oliver.ui.components.TryWithErrorDialog;
import oliver.ui.logicdialog.HmColorMappingDialog;
import oliver.ui.logicdialog.SearchDialogUi;
import oliver.ui.logicdialog.SortingDialogUi;
import oliver.ui.workspace.HmWorkspace;
import oliver.util.GeneIdentifier;

/**
 * Internal frame for showing and editing of Heatmaps; see {@link HeatmapImageExporter} for module for exporting images from this
 */
public class HeatmapEditorUi extends HmInternalFrame {

	static final Color defaultSelectionCol = Color.BLUE;
	static final Color defaultInsertionCol = Color.RED;

	/**
	 * Pixel height of each visible extra row drawn above the map rows. It is multiplied by
	 * countVisibleExtraRows to get the vertical offset used in mouseMoved and
	 * getRowPositionOnWorkspace.
	 */
	static final int extraRowHeight = 50;
	private final static boolean debug_PanelFrames = false;
	private final static boolean debug_LabelFrames = false;

	public final static Dimension defaultFrameSize = new Dimension(700,600);

	//not sure if there is there are any reasons to have this be false
	static final boolean defaultMinimalistView = false;

	/**
	 * Fixed width in pixels of each extra-column panel. The frame grows by this much per added
	 * column, and getRowPositionOnWorkspace widens its rectangle by this much per panel.
	 */
	private static final int extraColumnPanelWidth = 30;

	/**
	 * The map all edits are applied to; the constructor tests it for null before building the
	 * selection and extra-column panels.
	 */
	final Heatmap mapToEdit;
	HeatmapEditorUi d2Map = null;

	final JPanel rightPane = new JPanel() {{ setName("rightPane");}};

	/**
	 * Holds one panel per extra column, appended in addExtraColumnDisplayPanel and taken out in
	 * removeExtraColumn.
	 */
	final JPanel leftPane = new JPanel() {{setName("leftPane");}};

	final HmeDisplays displays;

	private final JCheckBoxMenuItem sortOnlySelectionCheckBox; //convenience final var

	/**
	 * Panels keyed by extra-column label, so removeExtraColumn can find the component to take out
	 * of leftPane.
	 */
	final SortedMap<String,JPanel> extraColumnPanels = new TreeMap<>();

	/**
	 * Set only when a heatmap was given; otherwise null.
	 */
	final HmeSelection selection;

	/**
	 * Color mapping per extra-column label; its type also decides whether
	 * getPossibleNeuralNetworkInputs accepts the column.
	 */
	final Map<String,ColorMapping> extraColumnColorMaps = new HashMap<>();

	private final  List<SelectionChangeListener> selectionListeners = new ArrayList<>();

	private final List<ExtraColumnAddRemoveListener> extraColumnAddRemoveListeners = new ArrayList<>();

	private final List<ExtraColumnChangeListener> extraColumnChangeListeners = new ArrayList<>();

	private final List<RowOrderChangeListener> rowOrderChangeListeners = new ArrayList<>();

	final HeatmapImageExporter mapImageExporter;

	final HmeTooltips tooltips;

	private final HmeMouseAdapter mouseAdapter;

	public HeatmapEditorUi(Heatmap toEdit, HmWorkspace parent) {
		// An empty title is used when there is no map to read one from.
		super(parent,
				toEdit==null ? "" : toEdit.getTitle(),
						true,//resizable
						true, //use closable
						true, //maximizable
						true, //minimizable
						true //normal visibility on startup
				);

		mapToEdit = toEdit;

		if(mapToEdit!=null) {
			// super.setTitle is used because the overridden setTitle would write the title back
			// into the map it was just read from.
			super.setTitle(mapToEdit.getTitle());

			selection = new HmeSelection();
			// Insertion point and second selection both start at the middle row, e.g. 101 rows
			// gives row 50.
			selection.insertionRowIndex = mapToEdit.getRowCount()/2;
			selection.secondSelectionRowIndex = selection.insertionRowIndex;

			// These panels are built before displays exists; their paint method reaches displays
			// only when Swing paints them, after construction.
			for(String label : mapToEdit.getExtraColumnLabels())
				addExtraColumnDisplayPanel(label);

		} else {
			selection = null;
		}

		displays = new HmeDisplays(this, parent);

		mapImageExporter = new HeatmapImageExporter(
				mapToEdit,
				mapToEdit.getRecommendedImageExportDimension());

		// Layout runs after displays and the extra-column panels exist, so it can place them.
		new HmeLayout(this, workspaceParent).layoutComponents();

		new HmeKeybindings(this, workspaceParent).initKeyBindings();

		tooltips = new HmeTooltips(this, workspaceParent);

		mouseAdapter = new HmeMouseAdapter(this, workspaceParent);

		// The same adapter instance serves all five panes, so selection by mouse behaves alike on
		// each.
		for(JPanel jp : new JPanel[]{leftPane, displays.mapPane, displays.selectionPane, displays.cursorPane, displays.colorLegendPane}) {
			jp.addMouseListener(mouseAdapter);
			jp.addMouseMotionListener(mouseAdapter);
		}

		//forward clicks on this editor's title bar, which has no listener of its own, to its mouse adapter
		AWTEventListener titleBarClickForwarder = new AWTEventListener() {
			@Override
			public void eventDispatched(AWTEvent e) {
				if(e instanceof MouseEvent) {
					MouseEvent me = (MouseEvent)e;
					// The Toolkit listener sees mouse events from the whole application, so only
					// clicks whose source is this frame's title pane (the north pane of the
					// BasicInternalFrameUI) are forwarded.
					if(me.getID()==MouseEvent.MOUSE_CLICKED && me.getSource()==((BasicInternalFrameUI)getUI()).getNorthPane()) {
						mouseAdapter.mouseClicked(me);
					}
				}

			}};
		// Registering with the Toolkit makes the listener global; the close handler below removes
		// it again.
		Toolkit.getDefaultToolkit().addAWTEventListener(titleBarClickForwarder, AWTEvent.MOUSE_EVENT_MASK);
		// a closed editor is disposed for good, so the forwarder goes with it
		addInternalFrameListener(new InternalFrameAdapter() {
			@Override
			public void internalFrameClosed(InternalFrameEvent ife) {
				Toolkit.getDefaultToolkit().removeAWTEventListener(titleBarClickForwarder);
			}
		});

		HmeReorderMenu reorderMenu = new HmeReorderMenu(this, workspaceParent);
		// Kept so the sort methods can check whether sorting is limited to the selection.
		sortOnlySelectionCheckBox = reorderMenu.sortOnlySelectionCheckBox; //convenience var

		// The menus are built after reorderMenu exists because it is reused here rather than
		// created anew.
		setJMenuBar(new JMenuBar() {{
			add(new HmeFileMenu(mapImageExporter, HeatmapEditorUi.this, workspaceParent));
			add(reorderMenu);
			add(new HmeSelectionMenu(HeatmapEditorUi.this,workspaceParent));
			add(new HmeToolsMenu(HeatmapEditorUi.this, workspaceParent));
			add(new HmeExtraDataMenu(HeatmapEditorUi.this, workspaceParent));
			add(new HmeViewMenu(HeatmapEditorUi.this, workspaceParent));
		}});

		setSize(defaultFrameSize);
		setDefaultCloseOperation(DISPOSE_ON_CLOSE);

		{
			//collects all nested children of the given type, so the default background can be applied to every panel

			class ChildFinder<E extends Component> {
				/**
				 * Walks the tree recursively: a matching component is collected and, if it is
				 * itself a container, its children are searched too.
				 */
				private final Container parent;
				private final Class<E> type;

				ChildFinder(Container parent, Class<E> type){
					this.parent = parent;
					this.type = type;
				}

				List<E> listChildren(){
					List<E> result = new ArrayList<>();
					for(Component c : parent.getComponents()) {
						if(type.isAssignableFrom(c.getClass()))
							result.add(type.cast(c));
						if(Container.class.isAssignableFrom(c.getClass())) {
							result.addAll(new ChildFinder<E>((Container)c, type).listChildren());
						}
					}
					return result;
				}
			}

			// Runs after layout and menu setup, so it covers every JPanel present at that point;
			// panels added later by addExtraColumnDisplayPanel are not reached here.
			for(JPanel jp : new ChildFinder<>(this,JPanel.class).listChildren())
				jp.setBackground(HmeDisplays.defaultBackgroundCol);
		}

	}

	/**
	 * Chooses a color mapping from the column's set of distinct values through ExtraColumnAdder,
	 * then registers the panel.
	 */
	public void addExtraColumnDisplayPanel(String label) {
		Set<Serializable> domain = mapToEdit.getExtraColumnDomain(label);
		ColorMapping colorMapping = ExtraColumnAdder.pickColorMappingForExtraColumnDomain(domain);
		addExtraColumnDisplayPanel(label,colorMapping);
	}
	public void addExtraColumnDisplayPanel(String label, ColorMapping colorMapping) {
		// The mapping is stored before the panel is built and the listeners are told, so the
		// column is fully registered when they react. Listeners are iterated over a copy, so one
		// may add or remove listeners during the call.
		extraColumnColorMaps.put(label,colorMapping);
		JPanel jp = buildExtraColumnPanel(label);
		extraColumnPanels.put(label,jp);
		leftPane.add(jp);
		for(ExtraColumnAddRemoveListener ecal : new ArrayList<>(extraColumnAddRemoveListeners))
			ecal.extraColumnAddedOrRemoved(label,true);
		// Widens the frame by one column width, 30 pixels, to make room for the new panel.
		setSize(getWidth()+extraColumnPanelWidth, getHeight());
	}

	/**
	 * The handle is derived from the current title, and unbindFromScriptRunner derives it the same
	 * way, so the title must not change between binding and unbinding or a different handle is
	 * removed.
	 */
	public void bindToScriptRunner(ScriptRunner sr) {
		String handle = ScriptRunner.getValidHandle(title);
		sr.addScriptableMember(handle,mapToEdit);
	}
	public void unbindFromScriptRunner(ScriptRunner sr) {
		String handle = ScriptRunner.getValidHandle(title);
		sr.removeScriptableMember(handle);
	}

	@Override
	public void setTitle(String title) {
		super.setTitle(title);
		mapToEdit.setTitle(title);
	}

	@Override
	public String toString() {
		return this.getTitle();
	}

	public HmColorMapping getColorMapping() {
		return mapToEdit.getColorMapping();
	}

	public void drawSingleRow(int rowIndex, Graphics gfx, int width, int height) {
		mapToEdit.drawSingleRow(rowIndex, gfx, width, height);
	}

	public void addSelectionListener(SelectionChangeListener scl) {
		selectionListeners.add(scl);
		// The new listener is called at once so it starts in step with the current selection.
		scl.selectionChanged();
	}
	public void removeSelectionListener(SelectionChangeListener scl) {
		selectionListeners.remove(scl);
	}

	/**
	 * Accepts extra columns whose mapping is neither an InherentColorMap nor a categorical map
	 * with too many categories. It shows one dialog listing the rejected fields, then an error
	 * dialog and an Error if fewer than two inputs remain.
	 */
	List<String> getPossibleNeuralNetworkInputs() {
		List<String> result = new ArrayList<>();
		List<String> rejectionMessages = new ArrayList<>();

		// Added unconditionally, so the rejection dialog below is shown on every call.
		rejectionMessages.add("Map values: series data is not supported, only catagorical or numerical extra columns");


		for(String inputLabel : extraColumnColorMaps.keySet()) {
			ColorMapping cm = extraColumnColorMaps.get(inputLabel);
			if(cm instanceof InherentColorMap) {
				rejectionMessages.add(inputLabel+": this extra column contains purely color data, not numbers or catagories");
			} else if (cm instanceof CategoricalColorMap) {
				//reject any categorical extra column that has more unique catagories than half the number of rows
				List<Serializable> uniqueCatagories = new ArrayList<>();
				// Distinct values are found by equals through List.contains, which costs quadratic
				// time in the row count.
				for(Serializable ser : mapToEdit.getExtraColumnValues(inputLabel))
					if(!uniqueCatagories.contains(ser))
						uniqueCatagories.add(ser);
				int numUniqueCatagories = uniqueCatagories.size();

				// With 100 rows, 51 distinct categories is rejected and 50 is accepted.
				if(numUniqueCatagories > 0.5*mapToEdit.getRowCount())
					rejectionMessages.add(inputLabel+": this extra column is catagorical and contains too many unique catagories (more than 50% of the total number of rows)");
				else
					result.add(inputLabel);
			}  else {
				result.add(inputLabel);
			}
		}



		if(!rejectionMessages.isEmpty()) {
			String report = "The following fields cannot be used as inputs for the neural network:";
			for(String msg : rejectionMessages) {
				report += "\n" + msg;
			}
			JOptionPane.showMessageDialog(this, report);
		}

		if(result.size()<2) {
			String message = "Cannot build neural network because there are fewer than two valid inputs";
			JOptionPane.showMessageDialog(this, message, "Cannot build neural nework", JOptionPane.ERROR_MESSAGE);
			// Thrown after the dialog, so callers stop here rather than receiving a short list.
			throw new Error(message);
		}
		return result;
	}

	public int getColumnCount() {
		return mapToEdit.numColumns;
	}

	public int getSelectionRowCount() {
		return selection.selectionSize;
	}

	/** this returns the indices of the selected rows (the second selection, if present, is ignored) */
	public List<Integer> getSelectionRowIndices() {
		List<Integer> indices = new ArrayList<>();
		// In both block modes the indices are consecutive from selectionRowIndex, e.g. index 5 and
		// size 3 give 5, 6, 7. In discontinuous mode the stored list is returned in its stored
		// order.
		switch(selection.mode) {
		case Two_Selections:
		case Single_Selection_and_Insert:
			for(int selInd=0; selInd<selection.selectionSize; selInd++)
				indices.add(selection.selectionRowIndex+selInd);
			break;
		case Discontinuous_Selection:
			for(int rowIndex : selection.discontinuousIndices)
				indices.add(rowIndex);
			break;
		default:
			throw new Error("unrecognized selection mode");
		}

		return indices;
	}

	/** note that this returns an empty list and not null if there is no (or a nonexistand) second selection  */
	public List<Integer> getSecondSelectionRowIndices() {
		List<Integer> indices = new ArrayList<>();
		// A secondSelectionSize of zero gives an empty list.
		for(int selInd=0; selInd<selection.secondSelectionSize; selInd++)
			indices.add(selection.secondSelectionRowIndex+selInd);
		return indices;
	}


	public HeatmapRow getRow(int index) {
		return mapToEdit.getRow(index);
	}

	public HeatmapRow getRowByLabel(String label) {
		// A row matches if either its label with placeholders or its label without them equals the
		// given label; the first match wins.
		for(int rowIndex=0; rowIndex<mapToEdit.getRowCount(); rowIndex++)
			if(mapToEdit.getRowLabel(rowIndex, true).equals(label)
					|| mapToEdit.getRowLabel(rowIndex, false).equals(label))
				return mapToEdit.getRow(rowIndex);

		return null;
	}

	HeatmapRow getFirstSelectedRow() {
		// Block modes read selectionRowIndex even when the block size is zero; discontinuous mode
		// returns null for an empty list.
		switch(selection.mode) {
		case Two_Selections:
		case Single_Selection_and_Insert:
			return mapToEdit.getRow(selection.selectionRowIndex);
		case Discontinuous_Selection:
			if(selection.discontinuousIndices.isEmpty())
				return null;
			else
				return mapToEdit.getRow(selection.discontinuousIndices.get(0));
		default:
			throw new Error(MessageFormat.format("unrecognized selection mode \"{0}\"", selection.mode));
		}
	}

	public List<HeatmapRow> getSelectionRows(){
		List<HeatmapRow> selectedRows = new ArrayList<>();
		switch(selection.mode) {
		case Two_Selections:
		case Single_Selection_and_Insert:
			for(int i=0; i<selection.selectionSize; i++)
				selectedRows.add(mapToEdit.getRow(selection.selectionRowIndex + i));
			break;
		case Discontinuous_Selection:
			for(int rowIndex : selection.discontinuousIndices)
				selectedRows.add(mapToEdit.getRow(rowIndex));
			break;
		default:
			throw new Error(MessageFormat.format("unrecognized selection mode \"{0}\"", selection.mode));
		}
		return selectedRows;
	}

	/**
	 * Same index walk as getSelectionRows, with each row's label taken with or without
	 * placeholders as asked.
	 */
	public List<String> getSelectionRowLabels(boolean includePlaceholders){
		List<String> selectedRowLabels = new ArrayList<>();
		switch(selection.mode) {
		case Two_Selections:
		case Single_Selection_and_Insert:
			for(int i=0; i<selection.selectionSize; i++)
				selectedRowLabels.add(mapToEdit.getRow(selection.selectionRowIndex + i).getLabel(includePlaceholders));
			break;
		case Discontinuous_Selection:
			for(int rowIndex : selection.discontinuousIndices)
				selectedRowLabels.add(mapToEdit.getRow(rowIndex).getLabel(includePlaceholders));
			break;
		default:
			throw new Error("unrecognized selection mode");
		}
		return selectedRowLabels;
	}

	/** returns an empty list, *not* null, if there is no second selection  */
	public List<HeatmapRow> getSecondSelectionRows(){
		List<HeatmapRow> selectedRows = new ArrayList<>();
		for(int i=0; i<selection.secondSelectionSize; i++)
			selectedRows.add(mapToEdit.getRow(selection.secondSelectionRowIndex + i));
		return selectedRows;
	}

	public Heatmap getHeatmap() {
		return mapToEdit;
	}

	public void addExtraColumnAddRemoveListener(ExtraColumnAddRemoveListener ecal){
		extraColumnAddRemoveListeners.add(ecal);
	}
	public void removeExtraColumnAddRemoveListener(ExtraColumnAddRemoveListener ecal) {
		extraColumnAddRemoveListeners.remove(ecal);
	}

	public void addExtraColumnChangeListener(ExtraColumnChangeListener eccl) {
		extraColumnChangeListeners.add(eccl);
	}
	public void removeExtraColumnChangeListener(ExtraColumnChangeListener eccl) {
		extraColumnChangeListeners.remove(eccl);
	}
	/**
	 * Iterates the live list, unlike the add and remove notifications, which iterate a copy.
	 */
	void alertExtraColumnChangeListeners(String ecLabel) {
		for(ExtraColumnChangeListener eccl : extraColumnChangeListeners)
			eccl.extraColumnChanged(ecLabel);
	}

	public void addRowOrderChangeListener(RowOrderChangeListener rocl) {
		rowOrderChangeListeners.add(rocl);
	}
	/**
	 * Row-order listeners run first, then selection listeners, since indices now point at other
	 * rows. The cached grid image is then cleared so the next paint redraws the grid in the new
	 * order.
	 */
	public void alertRowOrderChange() {
		for(RowOrderChangeListener rocl : rowOrderChangeListeners)
			rocl.rowOrderChanged();
		updateSelectionListeners();
		mapToEdit.preRendereredGridImage = null;
		doRepaint();
	}


	void chooseOrderFromFile() {
		File inputFile;
		// Cancelling the file chooser returns silently without touching the map.
		try {
			inputFile = FileChooserUtil.browseToLoadSingleFile("Choose Text File for Row Order", FileChooserUtil.ffText);
		} catch (LogicalBranchingInterface.UserCanceledException e) {
			return;
		}

		TryWithErrorDialog.tryWithErrorDialog(
				() -> {
					mapToEdit.readOrderFromFile(inputFile);
					// Inside the lambda, this runs only if reading the order succeeded; any
					// exception goes to an error dialog instead.
					alertRowOrderChange();
				}						
				, this, "Exception while loading order");


	}

	/** returns the color-mapping associated with the given label, or null if not found */
	public ColorMapping getExtraColumnColorMap(String label) {
		return extraColumnColorMaps.get(label);
	}

	public void setColorMapFromPeer(HeatmapEditorUi peer, boolean rescale) {
		//TODO - callback so that when the color map of the selected map is changed in any way, this one is as well?
		mapToEdit.setColorMap(peer.mapToEdit.getColorMapping(), rescale);
		doRepaint();
	}

	public void setOrderFromPeer(HeatmapEditorUi peer) {
		mapToEdit.setRowOrderFromPeer(peer.mapToEdit);
		doRepaint();
	}

	/**
	 * Existing extra columns are removed before the peer's columns are added and shown. Values are
	 * copied by row label into this map's row order, null where the peer has no such row.
	 */
	public void setExtraColumnsFromPeer(HeatmapEditorUi peer) throws Exception {
		ExtraColumnAdder eca = new ExtraColumnAdder(mapToEdit);
		// a copy, since removing a column changes the live label set
		for(String label : new ArrayList<>(getExtraColumnLabels()))
			removeExtraColumn(label);
		// These peer labels are index-aligned with the peer's column values; if the peer repeats a
		// label, the later row's value wins in the lookup map.
		String[] peerRowLabels = peer.mapToEdit.getRowLabels(true);
		for(String label : peer.getExtraColumnLabels()) {
			Serializable[] peerValues = peer.getExtraColumnValues(label);
			Map<String, Serializable> valuesByRowLabel = new HashMap<>();
			for(int i = 0; i < peerRowLabels.length; i++)
				valuesByRowLabel.put(peerRowLabels[i], peerValues[i]);
			// Values are laid out in this map's row order, e.g. rows A, B, C against a peer with
			// B, C, D give null, vB, vC.
			eca.addExtraColumn(label, Arrays.stream(mapToEdit.getRowLabels(true)).map(valuesByRowLabel::get).toArray(Serializable[]::new));
			// One adder is reused, and its label and mapping after each add are what the new panel
			// is registered with.
			addExtraColumnDisplayPanel(eca.getLabel(), eca.getColorMapping());
		}
		doRepaint();
	}
	/**
	 * Union keeps the labels of both selections in one list. A row in both is selected once, as
	 * repeated indices are dropped when the labels are resolved.
	 */
	void unionSelectionFromPeer(HeatmapEditorUi peer) {
		List<String> rowLabels = getSelectionRows().stream().map(hmr -> hmr.getLabel(true)).collect(Collectors.toList());
		peer.getSelectionRows().forEach(hmr -> rowLabels.add(hmr.getLabel(true)));
		setSelectionFromRowLabelList(rowLabels);
	}
	void intersectSelectionFromPeer(HeatmapEditorUi peer) {
		List<String> rowLabels = getSelectionRows().stream().map(hmr -> hmr.getLabel(true)).collect(Collectors.toList());
		// retainAll keeps this editor's labels that also occur in the peer's selection, in this
		// editor's order.
		rowLabels.retainAll(peer.getSelectionRows().stream().map(hmr -> hmr.getLabel(true)).collect(Collectors.toList()));
		setSelectionFromRowLabelList(rowLabels);
	}

	/**
	 * Labels missing from this map are dropped. indexOf returns the first matching row, and a label
	 * repeated in the list adds its index only once.
	 */
	private void setSelectionFromRowLabelList(List<String> rowLabels) { //this must be labels *with* placeholders
		List<String> allLabels = Arrays.asList(mapToEdit.getRowLabels(true));
		// Filtering before indexOf means no -1 index reaches the selection.
		setDiscontinuousSelection(
				rowLabels.stream()
				.filter(allLabels::contains)
				.map(allLabels::indexOf)
				.distinct()
				.collect(Collectors.toList()));
	}

	/**
	 * Sorts the caller's list in place, so it must be modifiable. Consecutive indices such as 3,
	 * 4, 5 become a block starting at 3 of size 3; a gap or a repeated index, e.g. 3, 5 or 3, 3,
	 * gives a discontinuous selection. An empty list counts as a block, and indices.get(0) then
	 * throws.
	 */
	public void setArbitraryRowSelection(List<Integer> indices) {
		boolean block = true;
		indices.sort(Integer::compare);
		for(int i=0; i+1<indices.size(); i++)
			if(indices.get(i)+1 != indices.get(i+1)) {
				block = false;
				break;
			}

		if(block) {
			if(getSelectionMode() == HmeSelection.Mode.Discontinuous_Selection) setSelectionMode(HmeSelection.Mode.Single_Selection_and_Insert);
			setSelectionBlockIndexAndSize(indices.get(0),indices.size());
		} else
			setDiscontinuousSelection(indices);
	}

	public void setRowSelectionFromPeer(HeatmapEditorUi peer) {
		List<String> allLabels = Arrays.asList(mapToEdit.getRowLabels(true));
		// Peer rows are matched by label with placeholders, and labels absent here are dropped.
		// Unlike setSelectionFromRowLabelList there is no distinct step, so repeated peer labels
		// give repeated indices.
		List<Integer> selectionIndices = peer.getSelectionRows()
				.stream().map(hmr -> hmr.getLabel(true))
				.map(label -> allLabels.indexOf(label))
				.filter(index -> index >= 0)
				.collect(Collectors.toList());

		setDiscontinuousSelection(selectionIndices);
		doRepaint();

	}


	public void sortRowsByExtraColumn(String extraColumnLabel) {
		// When limited to the selection, the block's start and start plus size are passed, e.g. 10
		// and 15 for a block at row 10 of size 5; these come from the block fields whatever the
		// mode.
		if(sortOnlySelectionCheckBox.isSelected())
			mapToEdit.sortRowsByExtraColumn(extraColumnLabel, selection.selectionRowIndex, selection.selectionRowIndex+selection.selectionSize);
		else
			mapToEdit.sortRowsByExtraColumn(extraColumnLabel);
		alertRowOrderChange();
	}

	void launchSortingDialog(Sorting.SortingMode mode) {
		// The dialog receives getSelectionRowIndices, which follows the current selection mode.
		if(sortOnlySelectionCheckBox.isSelected())
			new SortingDialogUi(workspaceParent, mapToEdit, this, mode,getSelectionRowIndices());
		else
			new SortingDialogUi(workspaceParent, mapToEdit, this, mode);
	}

	void sortRowsByLabel() {
		if(sortOnlySelectionCheckBox.isSelected())
			mapToEdit.sortRowsByLabel(selection.selectionRowIndex, selection.selectionRowIndex+selection.selectionSize);
		else
			mapToEdit.sortRowsByLabel();
		alertRowOrderChange();
	}

	void launchSearchDialog(String extaColumnLabel) {
		SearchDialogUi sd = new SearchDialogUi(extaColumnLabel, HeatmapEditorUi.this, mapToEdit, workspaceParent);
		workspaceParent.add(sd);
		// Each search dialog opens at this editor's top-left corner on the workspace.
		sd.setLocation((int)getLocation().getX(),(int)getLocation().getY());
	}

	void launchSearchDialog(GeneIdentifier.Header infoHeader) {
		SearchDialogUi sd = new SearchDialogUi(infoHeader, HeatmapEditorUi.this, mapToEdit, workspaceParent);
		workspaceParent.add(sd);
		sd.setLocation((int)getLocation().getX(),(int)getLocation().getY());
	}

	void launchAdvancedSearchDialog( ) {
		SearchDialogUi sd = new SearchDialogUi(GeneIdentifier.Header.values(), mapToEdit.getExtraColumnLabels(), this, mapToEdit, workspaceParent);
		workspaceParent.add(sd);
		sd.setLocation((int)getLocation().getX(),(int)getLocation().getY());
	}

	public void launchSubMap(List<Integer> rowIndices) {
		// Errors while building or opening the submap are shown in a dialog instead of being
		// thrown.
		TryWithErrorDialog.tryWithErrorDialog(() -> {
			Heatmap subMap = mapToEdit.getSubMap(rowIndices);
			HeatmapEditorUi sub = new HeatmapEditorUi(subMap, workspaceParent);
			// Goes through the overridden setTitle, so the submap's Heatmap is renamed too.
			sub.setTitle("submap of "+title);
			workspaceParent.add(sub);
			sub.show();
		}, this, "Error opening submap");

	}

	public void launchExtraColumnColorMapEditor(String extraColumnLabel) {
		// The cast assumes this column's mapping is an HmColorMapping; the extra-row variant below
		// checks the type before casting.
		HmColorMapping colorMap = (HmColorMapping)extraColumnColorMaps.get(extraColumnLabel);
		Serializable[] serVals = getExtraColumnValues(extraColumnLabel);
		launchColorMapEditor(extraColumnLabel, serVals, colorMap);
	}

	public void launchExtraRowColorMapEditor(String extraRowLabel) {
		ColorMapping colorMap = mapToEdit.getExtraRowColorMap(extraRowLabel);
		if(!(colorMap instanceof HmColorMapping)) {
			JOptionPane.showMessageDialog(this, "Cannot edit colors for this type of color-mapping", "Not Available", JOptionPane.ERROR_MESSAGE);
			return;
		}
		Serializable[] serVals = mapToEdit.getExtraRowValues(extraRowLabel);
		launchColorMapEditor(extraRowLabel, serVals, (HmColorMapping)colorMap);
	}

	/**
	 * Opens the color editor to the right of this frame. Its histogram is filled by casting every
	 * value to Double; a null or non-Double value throws, which is printed, and the histogram is
	 * then skipped. The repaint listener is still added either way.
	 */
	private void launchColorMapEditor(String label, Serializable[] serVals, HmColorMapping colorMap) {
		HmInternalFrame cme = new HmColorMappingDialog(colorMap,"Color Editor - "+label,HeatmapEditorUi.this, workspaceParent);
		if(cme instanceof HmColorMappingDialog) {
			try {
				double[] numVals = new double[serVals.length];
				for(int i=0; i<numVals.length; i++)
					numVals[i] = (Double)serVals[i];
				((HmColorMappingDialog)cme).setValuesForHistogram(new double[][]{numVals});
			} catch (Exception e) { e.printStackTrace(); }
			// Each launch adds another repaint listener to the same color map.
			colorMap.addChangeListener(() -> doRepaint());
		}

		cme.setLocation(getX()+ getWidth(), getY());
		workspaceParent.add(cme);
	}

	public void launchExtraColumnPalletteEditor(String extraColumnLabel) {
		ColorMapping colorMap = extraColumnColorMaps.get(extraColumnLabel);
		HmInternalFrame cme = colorMap.getPaletteEditor(workspaceParent);
		// A mapping that offers no palette editor gets an error dialog instead.
		if(cme==null) {
			JOptionPane.showMessageDialog(this, MessageFormat.format("Palette editor is not available for extra column \"{0}\"",extraColumnLabel), "Error", JOptionPane.ERROR_MESSAGE);
			return;
		}
		cme.setTitle("Color Editor - " + extraColumnLabel);
		cme.setLocation(getX()+ getWidth(), getY());
		colorMap.addChangeListener(() -> doRepaint());
		workspaceParent.add(cme);
	}

	public int getSelectionRowIndex() {
		return selection.selectionRowIndex;
	}

	public Serializable[] getExtraColumnValues(String label){
		return mapToEdit.getExtraColumnValues(label);
	}

	public Set<String> getExtraColumnLabels(){
		// Labels come from row 0's extra-column key set, which assumes at least one row and the
		// same keys on every row. The set is the live key set, which is why
		// setExtraColumnsFromPeer copies it before removing columns.
		return mapToEdit.getRow(0).extraColumnValues.keySet();
	}
	public HmeSelection.Mode getSelectionMode() {
		return selection.mode;
	}
	void setSelectionMode(HmeSelection.Mode mode) {
		// The repaint is requested before listeners are told.
		selection.mode = mode;
		doRepaint();
		updateSelectionListeners();
	}

	public void setSelectionBlockIndexAndSize(int index, int size) {
		// Only discontinuous mode is switched, to Single_Selection_and_Insert; Two_Selections is
		// kept. Index and size are stored without range checks.
		if(selection.mode == HmeSelection.Mode.Discontinuous_Selection) selection.mode = HmeSelection.Mode.Single_Selection_and_Insert;

		selection.selectionRowIndex = index;
		selection.selectionSize = size;

		updateSelectionListeners();
		doRepaint();
	}

	/** this should be the row indices *without* the place-holders. Repaint() will be called */
	public void setDiscontinuousSelection(List<Integer> selectionIndices) {
		selection.mode = HmeSelection.Mode.Discontinuous_Selection;
		selection.discontinuousIndices.clear();
		// The given list is copied into the selection, and the size is set to its count.
		selection.discontinuousIndices.addAll(selectionIndices);
		selection.selectionSize = selection.discontinuousIndices.size();
		doRepaint();
		updateSelectionListeners();
	}

	private ImageToolTipJPanel buildExtraColumnPanel(String label) {
		// paint is replaced wholesale, so the panel shows only what displays draws for this label.
		ImageToolTipJPanel jp = new ImageToolTipJPanel() {

			@Override
			public void paint(Graphics gfx) {
				displays.drawExtraColumnImage(label, gfx, getWidth(),getHeight());
			}
		};
		MouseAdapter ma = new MouseAdapter() {
			@Override
			public void mouseMoved(MouseEvent me) {
				// The row is computed against the map pane height, less the visible extra rows
				// above the rows, so the extra column stays aligned with the map rows.
				int offsetY = extraRowHeight * mapToEdit.countVisibleExtraRows();
				if(me.getY() < offsetY) return; // beside the extra rows there is no row
				int rowIndex = mapToEdit.getRowIndexForYPosition(me.getY()-offsetY,displays.mapPane.getHeight()-offsetY);
				Serializable hoverValue = mapToEdit.getExtraColumnValues(label)[rowIndex];
				jp.setToolTipImage(TooltipComp.getImageForText(label + ": " + hoverValue));
			}
			
			@Override
			public void mouseClicked(MouseEvent me) {
				// Clicks, presses and drags are forwarded to the shared adapter, so the selection
				// can be made from an extra column as from the map.
				mouseAdapter.mouseClicked(me);
			}
			@Override
			public void mouseDragged(MouseEvent me) {
				mouseAdapter.mouseDraggedForSelection(me);
			}
			@Override
			public void mousePressed(MouseEvent me) {
				mouseAdapter.mousePressedForSelection(me);
			}
		};
		jp.addMouseListener(ma);
		jp.addMouseMotionListener(ma);
		// Width is fixed at one column width, while the height may stretch from 0 up to
		// Integer.MAX_VALUE.
		jp.setMaximumSize(new Dimension(extraColumnPanelWidth,Integer.MAX_VALUE));
		jp.setPreferredSize(new Dimension(extraColumnPanelWidth,Integer.MAX_VALUE));
		jp.setMinimumSize(new Dimension(extraColumnPanelWidth,0));

		return jp;
	}

	/**
	 * A column is deleted only if the predicate holds for every row, e.g. a NaN test removes
	 * columns made wholly of NaN. With zero rows, every column qualifies.
	 */
	public void deleteExclusiveColumns(Predicate<Double> pred) {
		double[][] allVals = mapToEdit.getValueMatrix();
		int numCols = mapToEdit.numColumns;
		int numRows = mapToEdit.getRowCount();

		List<Integer> columnIndicesToDelete = new ArrayList<>();
		for(int col=0; col<numCols; col++) {
			boolean exclusive = true;
			for(int row=0; row<numRows; row++)
				if(!pred.test(allVals[row][col])) {
					exclusive = false;
					break;
				}
			if(exclusive)
				columnIndicesToDelete.add(col);
		}


		mapToEdit.removeColumns(columnIndicesToDelete);

		doRepaint();
	}
	public void removeExtraColumn(String label) {
		// The map column is removed first, then the panel, its lookup entry and its color mapping.
		// Listeners are notified over a copy of the listener list.
		mapToEdit.removeExtraColumn(label);
		leftPane.remove(extraColumnPanels.get(label));
		extraColumnPanels.remove(label);
		extraColumnColorMaps.remove(label);
		for(ExtraColumnAddRemoveListener ecal : new ArrayList<>(extraColumnAddRemoveListeners))
			ecal.extraColumnAddedOrRemoved(label, false);
		doRepaint();
	}

	void doRepositioning() {
		// The block is moved to the insertion row only in Single_Selection_and_Insert mode, but
		// listeners are alerted and the view repainted in every mode.
		if(selection.mode==HmeSelection.Mode.Single_Selection_and_Insert)
			mapToEdit.repositionBlock(selection.selectionRowIndex, selection.selectionSize, selection.insertionRowIndex);
		alertRowOrderChange();
	}

	public void updateSelectionListeners() {
		if(!selectionListeners.isEmpty())
			for(SelectionChangeListener lis : selectionListeners) {
				// Each listener is guarded on its own, so one that throws does not stop the rest.
				try {
					lis.selectionChanged();
				} catch (Exception e) {e.printStackTrace();}
			}
	}

	//TODO this can be made more complicated to pick up ortholgs using GUI input
	public void getMatchStrengthByRowIndex(GeneIdentifier.Header matchScheme, String value, double[] output) {
		int numRows = mapToEdit.getRowCount();
		if(mapToEdit instanceof AveragedHeatmap) {
			for(int rowIndex = 0; rowIndex<numRows; rowIndex++) {
				AveragedHeatmap.AveragedHeatmapRow ahmr = (AveragedHeatmap.AveragedHeatmapRow) mapToEdit.getRow(rowIndex);
				int count = 0;
				for(HeatmapRow original : ahmr.originals)
					if(GeneIdentifier.lookupInfoSingle(original,matchScheme).equals(value))
						count++;
				output[rowIndex] += (double)count / ahmr.originals.size() ;
			}
		} else {
			for(int rowIndex = 0; rowIndex<numRows; rowIndex++) {
				HeatmapRow hmr = mapToEdit.getRow(rowIndex);
				if(GeneIdentifier.lookupInfoSingle(hmr,matchScheme).equals(value)) {
					output[rowIndex]++;
				}
			}
		}
	}

	public Rectangle getRowPositionOnWorkspace(HeatmapRow hmr) {
		return getRowPositionOnWorkspace(mapToEdit.getRowIndex(hmr));
	}

	public Rectangle getRowPositionOnWorkspace(int rowIndex) {
		// Rows start below the visible extra rows, so that offset is added to each row position
		// and taken out of the height used to place rows.
		int extraRowOffset = (extraRowHeight * mapToEdit.countVisibleExtraRows());
		int mapHeight = displays.mapPane.getHeight()-extraRowOffset;
		Point top = new Point(0, extraRowOffset+(int)mapToEdit.getRowPosition(rowIndex, mapHeight));
		Point bottom = new Point(0, extraRowOffset+(int)mapToEdit.getRowPosition(rowIndex+1, mapHeight));
		// Both points go to screen coordinates and are then shifted by the workspace content
		// pane's screen origin, giving workspace coordinates.
		SwingUtilities.convertPointToScreen(top,displays.mapPane);
		SwingUtilities.convertPointToScreen(bottom,displays.mapPane);
		Point offset = workspaceParent.getContentPane().getLocationOnScreen();
		top.move(top.x-offset.x, top.y-offset.y);
		bottom.move(bottom.x-offset.x, bottom.y-offset.y);
		int ecWidth=0;
		if(leftPane.isVisible())
			ecWidth += extraColumnPanelWidth*extraColumnPanels.size();
		// x moves left by the extra-column widths when leftPane is visible; y is the row's
		// vertical middle, not its top. For example, top 200 and bottom 210 give y 205 and height
		// 10.
		return new Rectangle(top.x-ecWidth, top.y+(bottom.y-top.y)/2,displays.mapPane.getWidth()+ecWidth,bottom.y-top.y);
	}


	public void doRepaint() { 
		// The current size is re-applied before repaint().
		setSize(getSize());
		repaint(); 
	}

	/**
	 * Callback that yields the search term for a given row.
	 */
	public static interface SearchTermGetter {

		public String getSearchTerm(HeatmapRow hm);

	}

}
