/*
 * Shows and edits an HmColorMapping as a curve: each mapped raw value sits on the horizontal axis
 * at the height of its adjusted value, with a color swatch beside the vertical axis. Left presses
 * add or grab points and drags move them vertically, while other buttons remove them; the two
 * raw-bound endpoints are never added, moved or removed. paintPanel stores the axis origin and
 * size in fields that the four coordinate conversions and the hover test read, so those
 * conversions follow the layout of the last paint. Each edit calls dispatchUpdate on the logic,
 * and the change listener added in the constructor repaints the dialog.
 */
package oliver.ui.logicdialog;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Graphics;
import java.awt.Insets;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.text.DecimalFormat;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import javax.swing.BoxLayout;
import javax.swing.JButton;
import javax.swing.JLabel;
import javax.swing.JMenuBar;
import javax.swing.JMenuItem;
import javax.swing.JPanel;
import javax.swing.JTextField;

import oliver.color.HmColorMapping;
import oliver.ui.components.TryWithErrorDialog;
import oliver.ui.mapeditor.HeatmapEditorUi;
import oliver.ui.workspace.HmWorkspace;
import oliver.util.HistogramDrawer;

public class HmColorMappingDialog extends LogicDialog<HmColorMapping>
{
    /**
     * Writes up to three fraction digits with no trailing zeros, so 2.5 prints as "2.5" and
     * 2.34567 as "2.346".
     */
    public static final DecimalFormat numFormat = new DecimalFormat("###.###");//for displaying the value indices

    //internal parameters for drawing/layout
    private final int tickLength=3;
    /**
     * These six layout fields are rewritten on every paint and read by the coordinate conversions
     * and hover test, so they stay 0 until the panel has painted once.
     */
    private int drawWidth=0,drawHeight=0;
    private int axisWidth=0,axisHeight=0;
    private int axisX=0,axisY=0;
    private int boxSize=20;

    /**
     * Drawn behind the axes when set; stays null until setValuesForHistogram succeeds.
     */
    private HistogramDrawer hd=null;

    /**
     * Set on left press over a point, or to the key of a newly added point, and cleared on
     * release. Dragging changes only that key's adjusted value, never its raw key.
     */
    Double draggingEntryKey=null;//key of the point currently being dragged, null if none

    private JPanel mainPanel;
    private JPanel bottomPanel;
    private JTextField jtfMin;
    private JTextField jtfMax;
    private JButton jbRescale;

    public HmColorMappingDialog( HmColorMapping logic, String title, HeatmapEditorUi hmeParent, HmWorkspace workspaceParent )
    {
        super(logic,title,hmeParent,workspaceParent);
        // Repaints on any change to the mapping, including the updates this dialog dispatches
        // itself.
        logic.addChangeListener(()->repaint());
        initComponents();
        layoutComponents();
    }

    /**
     * One adapter serves as both the mouse listener and the motion listener on the plot panel.
     */
    private final MouseAdapter ma=new MouseAdapter(){
        @Override
        public void mousePressed( MouseEvent me )
        {
            Double hoverEntryKey=getHoverEntryKey(me);
            // An endpoint under the cursor blocks every button, so endpoints can be neither
            // grabbed nor removed.
            if (isTerminal(hoverEntryKey)) return;//can't add/remove endpoints

            if (me.getButton()==MouseEvent.BUTTON1)
            {
                // Pressing on an existing point only grabs it; the move itself happens in
                // mouseDragged.
                if (hoverEntryKey!=null) draggingEntryKey=hoverEntryKey;
                else
                {
                    double xval=getValueForXPos(me.getX());
                    double yval=getValueForYPos(me.getY());
                    // A press left or right of the plot adds nothing; above or below it the value
                    // is clamped to the adjusted bounds, as a drag is.
                    double[] valueXBounds=logic.getRawValueBounds();
                    // Keeping the new key strictly inside the raw bounds means it can never
                    // overwrite an endpoint.
                    if (xval<=valueXBounds[0] || xval>=valueXBounds[1]) return;
                    double[] valueYBounds=logic.getAdjustedValueBounds();
                    if (yval>valueYBounds[1]) yval=valueYBounds[1];
                    if (yval<valueYBounds[0]) yval=valueYBounds[0];
                    logic.putValueMapping(xval,yval);
                    // Grabbing the new point at once lets the same press-and-drag place it.
                    draggingEntryKey=xval;
                    logic.dispatchUpdate();
                }
            }
            else
            {
                // Non-left buttons remove the point under the cursor; on empty space they do
                // nothing.
                if (hoverEntryKey!=null)
                {
                    logic.removeValueMapping(hoverEntryKey);
                    logic.dispatchUpdate();
                    draggingEntryKey=null;
                }
            }
        }
        @Override
        public void mouseReleased( MouseEvent me )
        {
            draggingEntryKey=null;//a later press on an endpoint or empty space drags nothing
        }
        @Override
        public void mouseDragged( MouseEvent me )
        {
            if (draggingEntryKey==null) return;

            double[] valueYBounds=logic.getAdjustedValueBounds();

            if (isTerminal(draggingEntryKey)) return;//don't allow dragging endpoints

            double yval=getValueForYPos(me.getY());
            // Clamped so a drag past the top or bottom pins the point to the adjusted bounds.
            if (yval>valueYBounds[1]) yval=valueYBounds[1];
            if (yval<valueYBounds[0]) yval=valueYBounds[0];

            logic.putValueMapping(draggingEntryKey,yval);//keep raw value/key the same, just adjust color picker

            logic.updateLegendBounds();

            logic.dispatchUpdate();
        }
    };

    /**
     * Compares with == against the current raw bounds, so only a key exactly equal to a bound
     * counts; null, meaning no point, is never terminal.
     */
    private boolean isTerminal( Double entryKey)
    {
        if (null==entryKey) return false;
        double[] valueXBounds=logic.getRawValueBounds();
        return entryKey.doubleValue()==valueXBounds[0] || entryKey.doubleValue()==valueXBounds[1];
    }

    private void initComponents()
    {
        mainPanel=new JPanel(){
            @Override
            public void paint( Graphics gfx )
            {
                // Painting goes entirely through paintPanel, which also refreshes the layout
                // fields.
                paintPanel(gfx,getWidth(),getHeight());
            }
        };
        mainPanel.addMouseListener(ma);
        mainPanel.addMouseMotionListener(ma);

        {//menu bar and items
            JMenuBar menuBar=new JMenuBar();

            JMenuItem paletteItem=new JMenuItem("Edit Palette...");
            paletteItem.addActionListener(e->workspaceParent.add(logic.getPaletteEditor(workspaceParent)));
            menuBar.add(paletteItem);

            setJMenuBar(menuBar);
        }

        double[] valueXBounds=logic.getRawValueBounds();

        // Prefilled with the raw bounds at construction; a rescale does not rewrite these fields.
        jtfMin=new JTextField(String.valueOf(valueXBounds[0]));
        jtfMax=new JTextField(String.valueOf(valueXBounds[1]));

        jbRescale=new JButton("Rescale Range");
        jbRescale.addActionListener(e-> TryWithErrorDialog.tryWithErrorDialog(()->{
            String strMin=jtfMin.getText().trim();
            String strMax=jtfMax.getText().trim();

            // Both fields are parsed before anything changes, so a bad entry leaves the mapping
            // untouched and its exception goes to TryWithErrorDialog.
            double newMin=tryParseFiniteDouble(strMin,"minimum value");
            double newMax=tryParseFiniteDouble(strMax,"maximum value");

            // Equal bounds are rejected as well as reversed ones, so an accepted range always has
            // positive width.
            if (newMin>=newMax) throw new Exception(MessageFormat.format("Invalid min/max values. the given minimum ({0}) is greater than the given mximum ({1}).",newMin,newMax));

            logic.rescaleRanges(newMin,newMax);
            logic.updateLegendBounds();

            // The heatmap's pre-rendered grid image is cleared after the ranges change and before
            // the editor repaints below.
            hmeParent.getHeatmap().preRendereredGridImage=null;

            logic.dispatchUpdate();

            hmeParent.repaint();
            // Inside the lambda, this is the dialog, not the button.
            this.repaint();
        },HmColorMappingDialog.this,"Error rescaling ranges"));
    }

    private void layoutComponents()
    {
        bottomPanel=new JPanel();
        bottomPanel.setLayout(new BoxLayout(bottomPanel,BoxLayout.X_AXIS));
        for (Component c : new Component[]{new JLabel("min: "),jtfMin,
                new JLabel("max: "),jtfMax,jbRescale}) bottomPanel.add(c);

        JPanel jp=new JPanel();
        jp.setLayout(new BorderLayout());
        jp.add(mainPanel,BorderLayout.CENTER);
        jp.add(bottomPanel,BorderLayout.SOUTH);

        setContentPane(jp);
        setSize(400,400);
    }

    /**
     * Returns the first mapped key whose boxSize square, centred on the point's drawn position and
     * inclusive at its edges, holds the mouse; with boxSize 20 that is 10 pixels each way.
     * Positions come from the layout of the last paint.
     */
    private Double getHoverEntryKey( MouseEvent me)
    {
        for (double xval : logic.getMappedRawValues())
        {
            int xpos=getXposForValue(xval);
            int ypos=getYposForValue(logic.getAdjustedValue(xval));

            if (me.getX()>=xpos-boxSize/2 && me.getX()<=xpos+boxSize/2 && me.getY()>=ypos-boxSize/2 && me.getY()<=ypos+boxSize/2)
            {
                return xval;
            }
        }
        return null;
    }

    /**
     * parseDouble accepts text such as "NaN" and "Infinity", so the finiteness check is needed
     * besides the parse; both failures throw an Exception whose message names the field.
     */
    private double tryParseFiniteDouble( String toParse,String meaning ) throws Exception
    {
        double result=0;
        try{result=Double.parseDouble(toParse);}
        catch (Exception ex) {
            throw new Exception(MessageFormat.format("could not parse a valid {0} from input text \"{1}\"",meaning,toParse));}
        if (!Double.isFinite(result)) throw new Exception(MessageFormat.format("the given {0} ({1}) is invalid. Must be a finite number.",meaning,result));
        return result;
    }

    /**
     * The histogram spans the raw bounds at call time; if the drawer cannot be built, the
     * histogram is dropped, the trace is printed, and painting goes on without it.
     */
    public void setValuesForHistogram( double[][] vals)
    {
        double[] valueXBounds=logic.getRawValueBounds();
        try{ hd=new HistogramDrawer(vals,valueXBounds[0],valueXBounds[1]);}
        catch (Exception e) {
            hd=null;
            e.printStackTrace();
        }
    }

    private void paintPanel( Graphics gfx,int width,int height )
    {
        gfx.setColor(getBackground());//probably grey, whatever it is
        gfx.fillRect(0,0,width,height);

        // Margins come from this dialog's border insets, while width and height are the plot
        // panel's own size.
        Insets margins=getBorder().getBorderInsets(HmColorMappingDialog.this);

        drawWidth=width-margins.left-margins.right;
        drawHeight=height-margins.bottom-margins.top;

        // Example: a 400 by 300 drawing area with zero insets gives axes 360 by 260, starting at
        // (20, 20).
        axisWidth=drawWidth-40;
        axisHeight=drawHeight-40;//leaves a 20 pixel margin on each side of the axes

        axisX=margins.left+20;
        axisY=margins.top+20;

        if (hd!=null)
        {
            // Translating lets the histogram draw in axis-relative coordinates; the reverse
            // translate restores the origin for the rest of the paint.
            gfx.translate(axisX,axisY);
            gfx.setColor(Color.LIGHT_GRAY);
            hd.drawWithoutLabels(gfx,axisWidth,axisHeight);
            gfx.translate(-axisX,-axisY);
        }

        gfx.setColor(Color.BLACK);
        // Baselines sit at the top axis edge and one line below it, centred over the horizontal
        // axis.
        drawStringCentered(gfx,"click/drag to add/move points",axisX+axisWidth/2,axisY);
        drawStringCentered(gfx,"right click to remove points",axisX+axisWidth/2,axisY+gfx.getFontMetrics().getHeight()+1);

        gfx.drawLine(axisX,axisY,axisX,axisY+axisHeight);//vertical axis
        // Vertical axis: each mapped value gets a swatch filled with the color interpolated for
        // its adjusted value, placed 3 pixels left of the axis, plus a tick.
        for (double rawValue : logic.getMappedRawValues())
        {
            double adjusted=logic.getAdjustedValue(rawValue);
            int ypos=getYposForValue(adjusted);
            Color color=logic.interpolateColorForAdjustedValue(adjusted);

            gfx.setColor(color);
            gfx.fillRect(axisX-boxSize-3,ypos-boxSize/2,boxSize,boxSize);

            gfx.setColor(Color.BLACK);
            gfx.drawLine(axisX,ypos,axisX-tickLength,ypos);//tick
        }

        gfx.drawLine(axisX,axisY+axisHeight,axisX+axisWidth,axisY+axisHeight);//horizontal axis
        // Horizontal axis: each mapped raw value gets a label boxSize pixels below the axis and a
        // tick.
        for (double rawValue : logic.getMappedRawValues())
        {
            int xpos=getXposForValue(rawValue);
            drawStringCentered(gfx,numFormat.format(rawValue),xpos,axisY+axisHeight+boxSize);
            gfx.drawLine(xpos,axisY+axisHeight,xpos,axisY+axisHeight+tickLength);//tick
        }

        List<double[]> points=new ArrayList<>();
        for (double rawValue : logic.getMappedRawValues())
        {
            points.add(new double[]{rawValue,logic.getAdjustedValue(rawValue)});
        }
        // Sorted by raw value so the curve joins points left to right, whatever order
        // getMappedRawValues returns.
        Collections.sort(points,(o1,o2)->Double.compare(o1[0],o2[0]));

        // Expects at least one mapping; seeding with the first point makes the first segment
        // zero-length, so only neighbours in raw order are joined.
        int prevX=getXposForValue(points.get(0)[0]);
        int prevY=getYposForValue(points.get(0)[1]);
        for (double[] e : points)
        {
            int xpos=getXposForValue(e[0]);
            int ypos=getYposForValue(e[1]);
            gfx.drawRect(xpos-boxSize/2,ypos-boxSize/2,boxSize,boxSize);
            gfx.drawLine(prevX,prevY,xpos,ypos);
            prevX=xpos;
            prevY=ypos;
        }
    }

    /**
     * Inverse of getXposForValue. With raw bounds [0, 10], axisX 20 and axisWidth 200, x = 120
     * gives (120 - 20) * 10 / 200 + 0 = 5.
     */
    private double getValueForXPos( int xpos)
    {
        double[] valueXBounds=logic.getRawValueBounds();
        double result=xpos-axisX;
        result*=valueXBounds[1]-valueXBounds[0];
        result/=axisWidth;
        result+=valueXBounds[0];
        return result;
    }

    /**
     * Inverse of getYposForValue, negated because screen y grows downward. With adjusted bounds
     * [0, 1], axisY 20 and axisHeight 300, y = 245 gives 75 * 1 / 300 + 0 = 0.25.
     */
    private double getValueForYPos( int ypos)
    {
        double[] valueYBounds=logic.getAdjustedValueBounds();
        double result=-(ypos-axisY-axisHeight);
        result*=valueYBounds[1]-valueYBounds[0];
        result/=axisHeight;
        result+=valueYBounds[0];
        return result;
    }

    /**
     * Linear map from the raw bounds onto the axis width, truncated to int; with the numbers
     * above, 5 maps to 120.
     */
    private int getXposForValue( double val)
    {
        double[] valueXBounds=logic.getRawValueBounds();
        val-=valueXBounds[0];
        val/=valueXBounds[1]-valueXBounds[0];
        val*=axisWidth;
        return (int)val+axisX;
    }

    /**
     * Maps the adjusted bounds onto the axis height, measured up from its bottom; with the numbers
     * above, 0.25 gives 20 + 300 - 75 = 245.
     */
    private int getYposForValue( double val)
    {
        double[] valueYBounds=logic.getAdjustedValueBounds();
        val-=valueYBounds[0];
        val/=valueYBounds[1]-valueYBounds[0];
        val*=axisHeight;
        return axisY+axisHeight-(int)val;
    }

    /**
     * Centres horizontally only; ypos is the text baseline.
     */
    private void drawStringCentered( Graphics gfx,String str,int xpos,int ypos)
    {
        int sw=gfx.getFontMetrics().stringWidth(str);
        gfx.drawString(str,xpos-sw/2,ypos);
    }
}
