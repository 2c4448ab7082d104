/*
 * Runs a two-set statistical test on two histogram dialogs and shows the test's drawing and text
 * report. The chosen test and the two histograms are kept on the StatisticalTests logic object.
 * setTester and setHistograms store their arguments and then recompute and redraw. This dialog
 * registers as a change listener on the chosen histograms, so any change to them repeats the same
 * recompute and redraw. The Settings menu lets the user pick either histogram from the open
 * dialogs and switch to any listed test class.
 */
package oliver.ui.logicdialog;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Container;
import java.awt.Dimension;
import java.awt.Graphics2D;
import java.awt.Point;
import java.awt.event.ActionEvent;
import java.awt.event.ComponentAdapter;
import java.awt.event.ComponentEvent;
import java.awt.image.BufferedImage;
import java.util.List;

import javax.swing.BoxLayout;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JLabel;
import javax.swing.JMenu;
import javax.swing.JMenuBar;
import javax.swing.JMenuItem;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;
import javax.swing.event.MenuEvent;
import javax.swing.event.MenuListener;

import oliver.listener.HistogramChangeListener;
import oliver.logic.impl.StatisticalTests;
import oliver.statistics.OverlapTest;
import oliver.statistics.TwoSetTest;
import oliver.ui.workspace.HmWorkspace;

public class StatisticalTestsDialogUi extends LogicDialog<StatisticalTests> implements HistogramChangeListener
{
	private static final Color bgCol = Color.LIGHT_GRAY;
	/**
	 * Gap in pixels between the window's edge and the image, and again between the image and the
	 * tester's drawing area.
	 */
	private static final int margin = 5;
	
	private final JLabel displayLabel = new JLabel();
	private final JTextArea reportArea = new JTextArea();
	private final JScrollPane reportPane = new JScrollPane(reportArea);
	private final JPanel testerButtonPanel = new JPanel();
	
	private final JMenu firstHistogramMenu = new JMenu("First Histogram Not Set");
	private final JMenu secondHistogramMenu = new JMenu("Second Histogram Not Set");
	
	
	public StatisticalTestsDialogUi(HmWorkspace parent)
	{
		super(new StatisticalTests(), "Statistical Tests", parent);
		
		setSize(500, 500);
		// After setSize(500, 500) the window is large enough that this first setTester call
		// already draws an image.
		setTester(new OverlapTest());
		setTitle("Statistical Tests - " + logic.tester.getClass().getSimpleName());
		final Container contentPane = getContentPane();
		contentPane.setLayout(new BorderLayout());
		add(testerButtonPanel, BorderLayout.NORTH);
		add(displayLabel, BorderLayout.CENTER);
		add(reportPane, BorderLayout.SOUTH);
		
		final List<HistogramDialogUi> allDialogs = HistogramDialogUi.getAllDialogs();
		// Takes the first two open histogram dialogs in list order; with fewer than two open, the
		// missing slots stay null and the menus show "Not Set".
		setHistograms(
			allDialogs.size() > 0 ? allDialogs.get(0) : null,
			allDialogs.size() > 1 ? allDialogs.get(1) : null);
		
		// In the SOUTH slot only the preferred height counts, so the report strip is 50 pixels
		// tall; the width is stretched by BorderLayout anyway.
		reportPane.setPreferredSize(new Dimension(999999, 50));
		
		final JMenu settingsMenu = new JMenu("Settings");
			firstHistogramMenu.addMenuListener(new MenuListener(){
				public void menuSelected(MenuEvent me)
				{
					// The items are rebuilt each time the menu opens, so they match the histogram
					// dialogs open now.
					firstHistogramMenu.removeAll();
					for(final HistogramDialogUi hd : HistogramDialogUi.getAllDialogs())
					{
						if(hd == null) continue;
						final JMenuItem selectItem = new JMenuItem("select histogram " + hd.indexNumber);
						// Replaces only the first histogram and keeps whichever second histogram
						// is current when the item is clicked.
						selectItem.addActionListener((ActionEvent ae) -> setHistograms(hd, logic.secondHist));
						firstHistogramMenu.add(selectItem);
					}
				}
				public void menuDeselected(MenuEvent me) {}
				public void menuCanceled(MenuEvent me) {}
			});
			settingsMenu.add(firstHistogramMenu);
			secondHistogramMenu.addMenuListener(new MenuListener(){
				public void menuSelected(MenuEvent me)
				{
					// Rebuilt in the same way as the first-histogram menu, but its items replace
					// the second histogram.
					secondHistogramMenu.removeAll();
					for(final HistogramDialogUi hd : HistogramDialogUi.getAllDialogs())
					{
						if(hd == null) continue;
						final JMenuItem selectItem = new JMenuItem("select histogram " + hd.indexNumber);
						selectItem.addActionListener((ActionEvent ae) -> setHistograms(logic.firstHist, hd));
						secondHistogramMenu.add(selectItem);
					}
				}
				public void menuDeselected(MenuEvent me) {}
				public void menuCanceled(MenuEvent me) {}
			});
			settingsMenu.add(secondHistogramMenu);
			
			
			final JMenu testMenu = new JMenu("Using Test:" + logic.tester.getClass().getSimpleName());
				// Each listed class is built by reflection and needs a no-argument constructor; if
				// that fails, the stack trace is printed, the old tester stays, and the menu label
				// is still refreshed.
				for(final Class impl : TwoSetTest.allImplimentations)
				{
					final JMenuItem testItem = new JMenuItem(impl.getSimpleName());
					testItem.addActionListener((ActionEvent ae) -> {
						try
						{
							setTester((TwoSetTest)impl.newInstance());
						}
						
						catch(Exception ex)
						{
							ex.printStackTrace();
						}
						
						testMenu.setText("Using Test: " + logic.tester.getClass().getSimpleName());
					});
					
					testMenu.add(testItem);
				}
			settingsMenu.add(testMenu);
			
			
		final JMenuBar bar = new JMenuBar();
			bar.add(settingsMenu);
		setJMenuBar(bar);
		
		addComponentListener(new ComponentAdapter(){
			@Override
			public void componentResized(ComponentEvent ce)
			{
				updateDisplay();
			}
		});
	}
	
	
	private void setTester(TwoSetTest tst)
	{
		logic.tester = tst;
		// Clears the previous tester's control buttons before adding the new tester's buttons,
		// then revalidates so the row is laid out again.
		testerButtonPanel.removeAll();
		
		testerButtonPanel.setLayout(new BoxLayout(testerButtonPanel, BoxLayout.X_AXIS));
		for(final JButton jb : tst.getControlButtons())
		{
			// A very large maximum width lets the X-axis BoxLayout stretch the buttons to share
			// the whole row.
			jb.setMaximumSize(new Dimension(999999, 50));
			testerButtonPanel.add(jb);
		}
		testerButtonPanel.revalidate();
		testerButtonPanel.repaint();
		
		setTitle("Statistical Tests - " + tst.getClass().getSimpleName());
		
		final String note = tst.getNote();
		// A non-empty note opens in its own dialog placed at this window's right edge; a window at
		// x=100 that is 500 wide puts the note at x=600.
		if(note != null && !note.isEmpty())
		{
			final NoteDialogUi nd = new NoteDialogUi(workspaceParent, note, true);
			final Point loc = getLocation();
			loc.x += getWidth();
			nd.setLocation(loc);
			workspaceParent.add(nd);
		}
		
		updateStatistics();
		updateDisplay();
	}
	
	
	private void setHistograms(HistogramDialogUi firstHist, HistogramDialogUi secondHist)
	{
		logic.firstHist = firstHist;
		logic.secondHist = secondHist;
		// Registration makes histogramChanged fire when a chosen histogram changes; a null slot is
		// skipped.
		if(firstHist != null) firstHist.addChangeListener(this);
		if(secondHist != null) secondHist.addChangeListener(this);
		
		updateStatistics();
		updateDisplay();
		
		firstHistogramMenu.setText(firstHist == null ? "First Histogram Not Set" : "First Histogram: #" + firstHist.indexNumber);
		secondHistogramMenu.setText(secondHist == null ? "Second Histogram Not Set" : "Second Histogram: #" + secondHist.indexNumber);
	}
	
	
	public void updateStatistics()
	{
		// The tester needs this dialog as its parent before it recomputes (OverlapTest reads the
		// histograms through it).
		logic.tester.setDialogParent(this);
		logic.updateStatistics();
	}
	
	
	public void updateDisplay()
	{
		// A 500x500 window gives a 490x350 image; after the 5-pixel shift the tester draws in
		// 480x340 on the grey background.
		final int
			dw = getWidth() - margin * 2,
			dh = getHeight() - 150;
		
		if(dw > 0 && dh > 0)
		{
			final BufferedImage bi = new BufferedImage(dw, dh, BufferedImage.TYPE_INT_RGB);
				final Graphics2D gfx = bi.createGraphics();
				gfx.setColor(bgCol);
				gfx.fillRect(0, 0, dw, dh);
				gfx.translate(margin, margin);
				logic.tester.draw(gfx, dw - margin * 2, dh - margin * 2);
				gfx.translate(-margin, -margin);
			displayLabel.setIcon(new ImageIcon(bi));
		}
		
		else displayLabel.setIcon(null);
		
		
		// The report is refreshed even when no image could be drawn.
		reportArea.setText(logic.tester.getReport());
	}
	
	
	/**
	 * Called by the histogram dialogs this one is registered with, so the statistics follow edits
	 * to either histogram.
	 */
	@Override public void histogramChanged()
	{
		updateStatistics();
		updateDisplay();
	}
	public HistogramDialogUi getFirstHist(){ return logic.firstHist; }
	public HistogramDialogUi getSecondHist(){ return logic.secondHist; }
}
