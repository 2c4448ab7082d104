/*
 * Maps the arrow keys, W, A, S, D and ENTER on the editor to changes of the shared selection
 * state. Once initKeyBindings has been called, each key reaches doKeyAction through an action
 * named after that key. doKeyAction changes a selection field, or repositions on ENTER, and then
 * bounds the cursors, notifies selection listeners and repaints.
 */
package oliver.ui.mapeditor;

import java.awt.event.ActionEvent;

import javax.swing.AbstractAction;
import javax.swing.ActionMap;
import javax.swing.InputMap;
import javax.swing.KeyStroke;

import oliver.ui.workspace.HmWorkspace;

class HmeKeybindings extends HmeHelper {

    HmeKeybindings(HeatmapEditorUi parent, HmWorkspace workspace) {
        super(parent, workspace);
    }

    void initKeyBindings() {
        InputMap im = parent.getInputMap();
        ActionMap am = parent.getActionMap();
        for (String s : new String[]{"LEFT", "RIGHT", "UP", "DOWN", "A", "D", "W", "S", "ENTER"}) {
            // The same string is used as the KeyStroke spec and as the action-map key, which ties
            // the input map entry to its action.
            im.put(KeyStroke.getKeyStroke(s), s);
            am.put(s, new HmKeyAction(s));
        }
    }

    private void doKeyAction(String keyCode) {
        switch (keyCode) {
            case "LEFT": parent.selection.selectionSize--;        break;
            case "RIGHT": parent.selection.selectionSize++;       break;
            case "UP": parent.selection.selectionRowIndex--;      break;
            case "DOWN": parent.selection.selectionRowIndex++;    break;
            case "A": parent.selection.secondSelectionSize--;     break;
            case "D": parent.selection.secondSelectionSize++;     break;
            // W and S move the insertion row and the second selection row together, so the two
            // stay the same distance apart.
            case "W": parent.selection.insertionRowIndex--;
                      parent.selection.secondSelectionRowIndex--; break;
            case "S": parent.selection.insertionRowIndex++;
                      parent.selection.secondSelectionRowIndex++; break;
            case "ENTER": parent.doRepositioning();               break;
            default:
        }
        // Bounding comes after the change, so a raw field may pass the edge for a moment, for
        // example UP at row 0 gives -1. Every key, ENTER included, then notifies and repaints.
        parent.selection.keepCursorsBounded(heatmap.getRowCount());
        parent.updateSelectionListeners();
        parent.doRepaint();
    }

    @SuppressWarnings("serial")
    private class HmKeyAction extends AbstractAction {
        private final String keyCode;

        public HmKeyAction(String keyCode) {
            this.keyCode = keyCode;
        }

        @Override
        public void actionPerformed(ActionEvent ae) {
            doKeyAction(keyCode);
        }
    }

}
