package oliver.ui.components;

import java.awt.Component;
import java.awt.datatransfer.DataFlavor;
import java.awt.dnd.DnDConstants;
import java.awt.dnd.DropTarget;
import java.awt.dnd.DropTargetDropEvent;
import java.io.File;
import java.util.List;
import java.util.function.Consumer;

/**
 * A drop target that accepts dropped files and hands them to a callback.
 */
public class DragAndDropFiles extends DropTarget {
	private final Consumer<List<File>> onDrop;

	public DragAndDropFiles(Component target, Consumer<List<File>> onDrop) {
		// There is no separate listener; drops arrive through the overridden drop method.
		super(target, null);
		this.onDrop = onDrop;
	}

	/**
	 * The drop is completed before the callback runs, so dialogs it shows do not hold up the drag
	 * source.
	 */
	@Override
	@SuppressWarnings("unchecked")
	public synchronized void drop(DropTargetDropEvent dtde) {
		if (!dtde.isDataFlavorSupported(DataFlavor.javaFileListFlavor)) {
			dtde.rejectDrop();
			return;
		}
		// Accepted before reading, as the transfer data may only be fetched after acceptDrop.
		dtde.acceptDrop(DnDConstants.ACTION_COPY);
		List<File> files;
		try {
			files = (List<File>) dtde.getTransferable().getTransferData(DataFlavor.javaFileListFlavor);
		} catch (Exception e) {
			e.printStackTrace();
			// Every accepted drop is completed, also when reading its data failed.
			dtde.dropComplete(false);
			return;
		}
		dtde.dropComplete(true);
		onDrop.accept(files);
	}
}
