/*
 * Edits an ImageExporter's output size and its launch-after-export flag, plus the color legend and
 * row label options when the exporter is a HeatmapImageExporter. Controls start from the logic's
 * current values and sit as label/control pairs in a two-column grid. Apply writes them back and
 * closes the dialog.
 */
package oliver.ui.logicdialog;

import java.awt.Dimension;
import java.awt.GridLayout;

import javax.swing.BorderFactory;
import javax.swing.BoxLayout;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTextField;

import oliver.logic.impl.HeatmapImageExporter;
import oliver.logic.impl.ImageExporter;
import oliver.ui.HmInternalFrame;
import oliver.ui.workspace.HmWorkspace;

public class ImageExporterDialog extends LogicDialog<ImageExporter>
{
    private final JTextField jtfWidth;
    private final JTextField jtfHeight;
    private final JCheckBox jcbLaunch;
    private final JButton jbApply;

    private final JCheckBox jcbColorLegend;
    private final JCheckBox jcbRowLabels;

    public ImageExporterDialog( HmWorkspace workspaceParent, HmInternalFrame frameParent,ImageExporter logic )
    {
        super(logic,"Image Export Settings",workspaceParent);

        jtfWidth=new JTextField(""+logic.getImageSize().width);
        jtfHeight=new JTextField(""+logic.getImageSize().height);
        jcbLaunch=new JCheckBox("",logic.getLaunchAfterExport());
        jbApply=new JButton("Apply");
        jbApply.addActionListener(e->applySettingsAndDispose());

        // For any other exporter the two extra checkboxes stay null; every later use repeats this
        // instanceof check, so they are only touched when they were created.
        if (logic instanceof HeatmapImageExporter)
        {
            jcbColorLegend=new JCheckBox("",((HeatmapImageExporter)logic).getIncludeColorLegend());
            jcbRowLabels=new JCheckBox("",((HeatmapImageExporter)logic).getIncludeRowLabels());
        }
        else
        {
            jcbColorLegend=null;
            jcbRowLabels=null;
        }

        JPanel mp=new JPanel();
        mp.setLayout(new BoxLayout(mp,BoxLayout.Y_AXIS));
        // Zero rows lets the grid grow to however many pairs are added, always in two columns.
        JPanel jp=new JPanel(new GridLayout(0,2,5,5));
        jp.add(new JLabel("Width (pixels)"));
        jp.add(jtfWidth);
        jp.add(new JLabel("Height (pixels)"));
        jp.add(jtfHeight);
        jp.add(new JLabel("Show output after exporting to file"));
        jp.add(jcbLaunch);
        if (logic instanceof HeatmapImageExporter)
        {
            jp.add(new JLabel("Include Color Legend"));
            jp.add(jcbColorLegend);
            jp.add(new JLabel("Include Row Labels"));
            jp.add(jcbRowLabels);
        }

        jp.setBorder(BorderFactory.createEmptyBorder(5,5,5,5));
        mp.setBorder(BorderFactory.createEmptyBorder(5,5,5,5));
        mp.add(jp);
        mp.add(jbApply);
        setContentPane(mp);

        pack();
        // Opens at the location of the frame passed in.
        setLocation(frameParent.getLocation());
    }

    private void applySettingsAndDispose()
    {
        // Both sizes are parsed before any setter runs, so a non-integer entry throws and leaves
        // the exporter unchanged and the dialog open.
        int exportImageWidth=Integer.parseInt(jtfWidth.getText());
        int exportImageHeight=Integer.parseInt(jtfHeight.getText());

        logic.setImageSize(new Dimension(exportImageWidth,exportImageHeight));
        logic.setLaunchAfterExport(jcbLaunch.isSelected());
        if (logic instanceof HeatmapImageExporter)
        {
            ((HeatmapImageExporter)logic).setIncludeColorLegend(jcbColorLegend.isSelected());
            ((HeatmapImageExporter)logic).setIncludeRowLabels(jcbRowLabels.isSelected());
        }

        dispose();
    }
}
