package oliver.color;

import java.awt.Color;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

import oliver.listener.ColorMapChangeListener;
import oliver.logic.Logic;
import oliver.ui.logicdialog.PaletteEditorDialogUi;
import oliver.ui.workspace.HmWorkspace;

/**
 * Maps a data value (a map cell's Double, or any extra column / extra row value, possibly null) to
 * a colour, and tells its listeners when the mapping changes. Subclasses must stay serializable,
 * since heatmaps and their row renderers are saved with their mappings.
 */
public abstract class ColorMapping extends Logic implements Serializable
{
    /** the listeners are usually lambdas, so they are not saved; readObject rebuilds the list */
    protected transient List<ColorMapChangeListener> changeListeners = new ArrayList<>();

    protected ColorMapping()
    {

    }

    /**
     * defaultReadObject leaves the transient list null. Without the new list, addChangeListener
     * would throw NullPointerException. Listeners from before saving are gone, so owners must add
     * theirs again.
     */
    private void readObject(ObjectInputStream in) throws IOException, ClassNotFoundException
    {
        in.defaultReadObject();
        this.changeListeners = new ArrayList<>();
    }

    public void addChangeListener(ColorMapChangeListener l)
    {
        this.changeListeners.add(l);
    }

    /** Iterates over a copy, so a listener may add or remove listeners. */
    public void dispatchUpdate()
    {
        new ArrayList<>(this.changeListeners).forEach(l -> l.colorMapChanged());
    }

    /**
     * Implementations must accept null, which an extra column or extra row can hold.
     */
    public abstract Color getColor(Serializable value);

    /** Returns an editor that writes back into this mapping, or null if there is nothing to edit. */
    public abstract PaletteEditorDialogUi getPaletteEditor(HmWorkspace workspaceParent);
}
