/*
 * Edits a caller-supplied color list in place, keeping an unmodifiable snapshot taken at
 * construction so undoChanges can restore it. Every change, including undo, notifies all
 * registered ColorMapChangeListeners. Optional labels, one per color, are copied once and never
 * change.
 */
package oliver.logic.impl;

import java.awt.Color;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import oliver.listener.ColorMapChangeListener;
import oliver.logic.Logic;

public class PaletteEditor extends Logic {

	// * * * * * * * * * * * * * * * *
	// Fields

	private final List<Color> originalPalette;
	private final List<Color> paletteToEdit;
	private final List<String> paletteLabels;
	private final List<ColorMapChangeListener> changeListeners = new ArrayList<>();
	/**
	 * Fixed at construction; setPaletteColor replaces entries by index and never changes the
	 * list's length.
	 */
	public final int paletteSize;

	// * * * * * * * * * * * * * * * *
	// Public methods

	public PaletteEditor(List<Color> paletteToEdit, List<String> paletteLabels) {
		this.paletteToEdit = paletteToEdit;
		originalPalette = Collections.unmodifiableList(new ArrayList<>(paletteToEdit));
		if(paletteLabels != null) {
			if(paletteLabels.size() != paletteToEdit.size())
				throw new Error(MessageFormat.format(
					"Mistake in source code! Cannot create a PaleteEditor with {0} colors and {1} labels. "
					+ "Labels must be null or have the same size as the palette.",
					paletteToEdit.size(),
					paletteLabels.size()));
			this.paletteLabels = Collections.unmodifiableList(new ArrayList<>(paletteLabels));
		} else
			this.paletteLabels = null;
		paletteSize = paletteToEdit.size();
	}

	/**
	 * Clears and refills the same list object rather than replacing it, so anyone holding that
	 * list sees the restored colors.
	 */
	public void undoChanges() {
		paletteToEdit.clear();
		paletteToEdit.addAll(originalPalette);
		changeListeners.stream().forEach(lsnr -> lsnr.colorMapChanged());
	}

	public void setPaletteColor(int index, Color color) {
		paletteToEdit.set(index, color);
		changeListeners.stream().forEach(lsnr -> lsnr.colorMapChanged());
	}

	public Color getPaletteColor(int index) {
		return paletteToEdit.get(index);
	}

	/**
	 * Requires labels; call hasPaletteLabels first, since paletteLabels is null when none were
	 * given.
	 */
	public String getPaletteLabel(int index) {
		return paletteLabels.get(index);
	}

	public boolean hasPaletteLabels() {
		return paletteLabels != null;
	}

	public void addChangeListener(ColorMapChangeListener cmcl) {
		changeListeners.add(cmcl);
	}

	public void removeChangeListener(ColorMapChangeListener cmcl) {
		changeListeners.remove(cmcl);
	}
}
