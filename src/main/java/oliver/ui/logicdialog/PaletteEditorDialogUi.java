package oliver.ui.logicdialog;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.util.List;

import javax.swing.BorderFactory;
import javax.swing.BoxLayout;
import javax.swing.JButton;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTextField;
import javax.swing.WindowConstants;
import javax.swing.event.InternalFrameAdapter;
import javax.swing.event.InternalFrameEvent;

import oliver.listener.ColorMapChangeListener;
import oliver.logic.impl.PaletteEditor;
import oliver.ui.components.TryWithErrorDialog;
import oliver.ui.workspace.HmWorkspace;

public class PaletteEditorDialogUi extends LogicDialog<PaletteEditor> {
	/** {@linkplain JTextField}s are laid out per {@linkplain Color} per palette index */
	private final JTextField[][] rgbFieldsByIndex;
	
	/**
	 * indexed by palette index, contains preview {@linkplain JLabel} which uses
	 * {@link JLabel#setBackground(Color)} to display {@linkplain Color} instances
	 * we pass to them
	 */
	private final JLabel[] previewLabelsByIndex;
	
	
	public PaletteEditorDialogUi(HmWorkspace parent,
			List<Color> paletteToEdit) {
		// Without labels, the label column stays empty and nulls are allowed.
		this(parent, paletteToEdit, null);
	}
	
	
	public PaletteEditorDialogUi(
			HmWorkspace parent,
			List<Color> paletteToEdit,
			List<String> paletteLabels) {
		this(parent, paletteToEdit, paletteLabels, true);
	}


	public PaletteEditorDialogUi(
			HmWorkspace parent,
			List<Color> paletteToEdit,
			List<String> paletteLabels,
			boolean allowNulls) {
		super(new PaletteEditor(paletteToEdit, paletteLabels),
			  "Palette Editor",
			  parent);
		
		// There are three text fields per palette index, in red, green, blue order, and
		// updatePaletteEntry relies on that order.
		rgbFieldsByIndex = new JTextField[paletteToEdit.size()][3];
		previewLabelsByIndex = new JLabel[paletteToEdit.size()];
		
		setContentPane(buildPaletteEditorInterface(allowNulls));
		setSize(400, 300);
		// Closing the window goes through closeWithoutApplyingChanges, so pending edits are undone
		// instead of kept.
		setDefaultCloseOperation(WindowConstants.DO_NOTHING_ON_CLOSE);
		addInternalFrameListener(new InternalFrameAdapter() {
			@Override
			public void internalFrameClosing(InternalFrameEvent ife) {
				closeWithoutApplyingChanges();
			}
		});
	} // ctor()
	
	
	public void addChangeListener(ColorMapChangeListener cmcl) {
		logic.addChangeListener(cmcl);
	}


	public void removeChangeListener(ColorMapChangeListener cmcl) {
		logic.removeChangeListener(cmcl);
	}
	
	
	/**
	 * Helper method for {@link #buildPaletteEditorInterface(boolean)}
	 * 
	 * @param gbc
	 *            {@link GridBagConstraints} instance that will be modified and used
	 * @param width
	 *            number of blank {@link JLabel}s added in row 0, at {@code gridx} = 0..{@code width-1}
	 * 
	 * @return {@link JPanel} instance laid out with {@link GridBagLayout} whose first row
	 *         holds blank {@link JLabel}s
	 */
	private JPanel buildGridPanel(GridBagConstraints gbc, int width) {
		gbc.insets = new Insets(2,2,2,2);
		gbc.gridx = 0;
		gbc.fill = GridBagConstraints.HORIZONTAL; //stretch components horizontally within their cells
		
		JPanel result = new JPanel(new GridBagLayout());
		for(int i = 0; i < width; i++) {
			gbc.gridx = i;
			gbc.gridy = 0;
			gbc.gridwidth = 1; //one component per cell of row
			gbc.gridheight = 1;
			
			// Blank labels in row 0 give the grid its column count (10 here), so later rows line
			// up even where a row has fewer cells.
			result.add(new JLabel(), gbc);
		}
		
		return result;
	} // buildGridPanel
	
	
	private JPanel buildPaletteEditorInterface(boolean allowNulls)
	{
		final boolean hasLabels =  logic.hasPaletteLabels();
		
		JLabel filler1 = new JLabel();
		// A filler with maximum preferred size, meant to soak up extra space; it is created but
		// not added anywhere here.
		filler1.setPreferredSize(new Dimension(Integer.MAX_VALUE, Integer.MAX_VALUE));
		
		//Define the scroll-able portion of the interface
		final GridBagConstraints gbc = new GridBagConstraints();
		final JPanel scrollingPanel = buildGridPanel(gbc, 10);
		
		//place the row of headers: columns 2..4 for Red, Green, Blue
		gbc.gridy = 1;
		gbc.gridx = 1; //column 0 holds the palette labels, column 1 the previews
		//Red Green and Blue are made as labels, other fields will be added as text boxes
		gbc.gridx ++;
		scrollingPanel.add(new JLabel("Red"), gbc);
		gbc.gridx ++;
		scrollingPanel.add(new JLabel("Green"), gbc);
		gbc.gridx ++;
		scrollingPanel.add(new JLabel("Blue"), gbc);

		// add a row to editor panel for each RGB triple in palette
		for(int paletteIndex = 0; paletteIndex < logic.paletteSize; paletteIndex ++) {
			gbc.gridy++;
			buildColorEditorRow(scrollingPanel, gbc, paletteIndex, allowNulls, hasLabels);
		}
		
		//Define the entire dialog contents
		final JPanel result = new JPanel();
		result.setLayout(new BoxLayout(result, BoxLayout.Y_AXIS));
		result.add(new JScrollPane(scrollingPanel));
		
		final JButton applyButton = new JButton("Apply");
		applyButton.addActionListener(e -> applyChangesAndClose());
		result.add(applyButton);
		
		result.setBorder(BorderFactory.createEmptyBorder(5,5,5,5));
		return result;
	} // buildPaletteEditorInterface()
	
	
	private void buildColorEditorRow(JPanel toAddTo, GridBagConstraints gbc, int indexToEdit, boolean allowNulls, boolean hasLabels) {
		final Color initCol = logic.getPaletteColor(indexToEdit);
		
		final JLabel jlPreview = new JLabel() {
			@Override
			public void paint(Graphics gfx) {
				// The preview repaints from the palette's current color, not its initial
				// background, so a change shows up after repaint without resetting the label.
				gfx.setColor(logic.getPaletteColor(indexToEdit));
				gfx.fillRect(0, 0, getWidth(), getHeight());
				super.paint(gfx);
			}
		};
		jlPreview.setBackground(initCol);
		jlPreview.setBorder(BorderFactory.createLineBorder(Color.BLACK));
		jlPreview.setPreferredSize(new Dimension(30, 20));
		
		final JTextField jtfRed = new JTextField(initCol == null ? "" : String.valueOf(initCol.getRed()));
		final JTextField jtfGreen = new JTextField(initCol == null ? "" : String.valueOf(initCol.getGreen()));
		final JTextField jtfBlue = new JTextField(initCol == null ? "" : String.valueOf(initCol.getBlue()));
		previewLabelsByIndex[indexToEdit] = jlPreview;
		rgbFieldsByIndex[indexToEdit] = new JTextField[] {jtfRed, jtfGreen, jtfBlue};
		
		for(JTextField f : new JTextField[] {jtfRed, jtfGreen, jtfBlue}) {
			// Pressing Enter in any of the three fields commits only this index.
			f.addActionListener(e -> TryWithErrorDialog.tryWithErrorDialog(() -> updatePaletteEntry(indexToEdit), this, "Invalid color value"));
		}
		
		JButton nullButton = null;
		if(allowNulls) {
			nullButton = new JButton("make null");
			nullButton.addActionListener(e -> {
				// The preview and text fields are not changed here; they show the new state only
				// after a repaint.
				logic.setPaletteColor(indexToEdit, null);
			});
			
			// The first and last entries always keep a color because they are the min and max.
			if(indexToEdit == 0 || indexToEdit == logic.paletteSize - 1) {
				//these can never be unset b/c they are the min and max values
				nullButton.setEnabled(false);
			}
		}
		
		// Based on the above information, fill the gbc'ed JPanel
		gbc.gridx = 0;
		
		if(hasLabels) {
			//add the label for this index in the palette
			String label = logic.getPaletteLabel(indexToEdit);
			final JLabel jlLabel = new JLabel(label == null ? "null" : label);
			toAddTo.add(jlLabel, gbc);
		} // fill out label column
		
		gbc.gridx = 1;
		toAddTo.add(jlPreview, gbc);
		gbc.gridx++;
		toAddTo.add(jtfRed, gbc);
		gbc.gridx++;
		toAddTo.add(jtfGreen, gbc);
		gbc.gridx++;
		toAddTo.add(jtfBlue, gbc);
		if(nullButton != null) {
			gbc.gridx++;
			toAddTo.add(nullButton, gbc);
		}
	} // buildColorEditorRow()
	
	
	/**
	 * Helper method sets values back to how they were when this panel was opened
	 */
	private void closeWithoutApplyingChanges() {
		logic.undoChanges(); //reset values back to how they were upon instantiation
		dispose();
	}
	
	
	/**
	 * Helper method writes the values shown in the UI to the palette, then closes the dialog.
	 */
	private void applyChangesAndClose() {
		//update all colors
		for(int paletteIndex = 0; paletteIndex < logic.paletteSize; paletteIndex++) {
			// Every index is written back before closing. One bad field stops the loop with an
			// error message, and the dialog then stays open.
			final int index = paletteIndex;
			if(!TryWithErrorDialog.tryWithErrorDialog(() -> updatePaletteEntry(index), this, "Invalid color value")) return;
		}
		dispose();
	}
	
	
	/**
	 * Helper method sets a single palette entry to match the {@link Color}
	 * represented by the corresponding text fields. Entries that are
	 * currently {@code null} are left unchanged.
	 * 
	 * @param index palette index to update
	 */
	private void updatePaletteEntry(int index) {
		// A null entry is skipped even if its fields have text, so a nulled color cannot be
		// restored from this dialog.
		if(logic.getPaletteColor(index) == null) {
			//color is unset, nothing to update
			return;
		}
		// Non-numeric text throws NumberFormatException. A value outside 0..255 makes the Color
		// constructor throw IllegalArgumentException.
		logic.setPaletteColor(index, new Color(
			Integer.parseInt(rgbFieldsByIndex[index][0].getText()),
			Integer.parseInt(rgbFieldsByIndex[index][1].getText()),
			Integer.parseInt(rgbFieldsByIndex[index][2].getText()))
		);
		repaint(); //update preview
	} // updatePaletteEntry()
	
} // class PaletteEditorDialogUi
