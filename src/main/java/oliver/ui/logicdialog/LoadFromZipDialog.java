/*
 * Shows the valid entries of a zip as checkboxes, mirrors each check into the LoadFromZip logic,
 * and on Load runs an action supplied by the caller before closing. Callers read the result
 * through getSelectedEntries and getInputStreamForEntry, which delegate to the logic. If the
 * entries cannot be read, the dialog shows only a red error message.
 */
package oliver.ui.logicdialog;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Dimension;
import java.io.File;
import java.io.InputStream;
import java.net.URL;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.List;

import javax.swing.BoxLayout;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollPane;

import net.lingala.zip4j.model.FileHeader;

import oliver.logic.impl.LoadFromZip;
import oliver.ui.workspace.HmWorkspace;

public class LoadFromZipDialog extends LogicDialog<LoadFromZip>
{

    private final List<JCheckBox> entryBoxes = new ArrayList<>();
    /**
     * Set by the caller through setOkayAction; if it is still null when Load is clicked, the
     * dialog just closes.
     */
    private Runnable okayAction = null;

    public LoadFromZipDialog(HmWorkspace parent, File zip) throws Exception
    {
        super(new LoadFromZip(zip), "Load Heatmaps From Zip", parent);
        init(zip.getName());
    }

    public LoadFromZipDialog(HmWorkspace parent, URL zip) throws Exception
    {
        this(parent, zip, zip.getPath());
    }

    /**
     * Creates the dialog with a given title for the zip, displayed instead of the URL path.
     *
     * @param parent 			the parent workspace
     * @param zip    			the URL holding the zip
     * @param zipTitle 			a title representing the zip
     * @throws Exception 		if an error occurs reading the zip
     */
    public LoadFromZipDialog(HmWorkspace parent, URL zip, String zipTitle) throws Exception
    {
        super(new LoadFromZip(zip, zipTitle), "Load Heatmaps From Zip", parent);
        init(zipTitle);
    }

    /**
     * Shared by all constructors once the logic is built; zipTitle is used only in the error
     * message.
     */
    private void init(String zipTitle)
    {
        final List<FileHeader> zipEntries;
        try
        {
            zipEntries = logic.getValidEntries();
        }catch(Exception e)
        {
            JPanel jp = new JPanel();
            jp.setLayout(new BorderLayout());
            jp.add(new JLabel(MessageFormat.format("There was an error reading zip entries from \"{0}\"", zipTitle)){{
                setForeground(Color.RED);
            }}, BorderLayout.CENTER);
            setContentPane(jp);
            return;
        }

        final DialogComps comps = initComps(zipEntries);
        // Copied into the field because the Select/Deselect All listener reads the outer
        // entryBoxes, not the DialogComps list.
        entryBoxes.addAll(comps.entryBoxes);
        final JPanel layout = layoutComps(comps);

        setContentPane(layout);
        setSize(400, 400);
    }

    private DialogComps initComps(List<FileHeader> zipEntries)
    {
        final DialogComps result = new DialogComps();

        result.entryBoxes = new ArrayList<>();
        for (FileHeader entry : zipEntries)
            result.entryBoxes.add(new JCheckBox(entry.getFileName())
            {{
                // The logic's selection follows each box through its item listener, which also
                // fires on programmatic setSelected calls such as those in selectAllEntries.
                addItemListener(e -> logic.setSelected(entry, isSelected()));
            }});

        result.jbSelectAll = new JButton("Select/Deselect All")
        {{
            addActionListener(e ->
            {
                // Toggles based on the first box: with boxes on, off, on, all become off, and with
                // the first box off, all become on. An empty list yields false and the loop does
                // nothing.
                boolean selected = entryBoxes.size() > 0 && !entryBoxes.get(0).isSelected();

                for(JCheckBox jcb : entryBoxes)
                    jcb.setSelected(selected);
            });
        }};

        result.jbLoad = new JButton("Load Heatmaps")
        {{
           addActionListener(e ->
           {
               if(okayAction != null)
                   okayAction.run();

               // The okay action runs first and the dialog closes afterwards, whether or not an
               // action was set.
               dispose();
           });
        }};

        return result;
    }

    private JPanel layoutComps(DialogComps comps)
    {
        final JPanel result = new JPanel();
        result.setLayout(new BoxLayout(result, BoxLayout.Y_AXIS));

        final JPanel entryPanel = new JPanel();
        entryPanel.setLayout(new BoxLayout(entryPanel, BoxLayout.Y_AXIS));
        for(JCheckBox jcb : comps.entryBoxes)
            entryPanel.add(jcb);

        result.add(new JScrollPane(entryPanel));

        final JPanel bottomPanel = new JPanel();

        // Fixing the height at 30 keeps the button row from growing in the vertical BoxLayout and
        // leaves the extra height to the scroll pane.
        bottomPanel.setMinimumSize(new Dimension(Integer.MAX_VALUE, 30));
        bottomPanel.setMaximumSize(new Dimension(Integer.MAX_VALUE, 30));

        bottomPanel.setLayout(new BoxLayout(bottomPanel, BoxLayout.X_AXIS));
        bottomPanel.add(comps.jbSelectAll);
        bottomPanel.add(comps.jbLoad);
        result.add(bottomPanel);
        return result;
    }

    /**
     * Goes through setSelected, so the item listeners update the logic as well.
     */
    public void selectAllEntries()
    {
        entryBoxes.forEach(jcb -> jcb.setSelected(true));
    }

    public List<FileHeader> getSelectedEntries()
    {
        return logic.getSelectedEntries();
    }

    public InputStream getInputStreamForEntry(FileHeader header) throws Exception
    {
        return logic.getInputStreamForEntry(header);
    }

    public void setOkayAction(Runnable action)
    {
        this.okayAction = action;
    }

    private class DialogComps
    {
        List<JCheckBox> entryBoxes;
        JButton jbSelectAll;
        JButton jbLoad;
    }
}
