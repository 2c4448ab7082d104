/*
 * Defers a two-set test until the user presses Update. setData only stores the lists and marks the
 * results stale, and draw then shows a grey "not up-to-date" overlay instead of the diagram. The
 * button runs updateMasterListAndBounds and then doTest on a new thread, after which it marks the
 * results current and redraws.
 */
package oliver.statistics;

import java.awt.Color;
import java.awt.Graphics2D;
import java.util.List;

import javax.swing.JButton;

public abstract class ManualUpdateTwoSetTest extends TwoSetTest{
	
	private JButton updateButton = null;
	
	private boolean upToDate = true;
	
	@Override
	public JButton[] getControlButtons(){
		// Created once and reused, so every call returns the same button with one listener.
		if(updateButton == null){
			updateButton = new JButton("Update");
			updateButton.addActionListener(e -> new Thread(() -> updateButtonAction()).start());
		}
		return new JButton[]{updateButton};
	}

	@Override
	public void setData(List<Double> firstSet, List<Double> secondSet) {
		firstDataset = firstSet;
		secondDataset = secondSet;

		// The test is not rerun here; the results wait until the next Update.
		upToDate = false;
	}
	
	@Override
	public void draw(Graphics2D gfx, int width, int height){
		if(upToDate)
			super.draw(gfx, width, height);
		else{
			gfx.setColor(new Color(100, 100, 100, 100));
			
			gfx.fillRect(0, 0, width, height);
			
			gfx.setColor(Color.BLACK);
			drawStringCentered("Results not up-to-date", gfx, width / 2, height / 2);
		}
	}
	
	private void updateButtonAction(){
		
		// Without data the test is skipped, but the flag below is still set and the stale overlay
		// goes away.
		if(haveData()){			
			updateButton.setText("Updating...");
			updateButton.setEnabled(false);

			long startTime = System.currentTimeMillis();

			// Runs before doTest, in the same order MultipleKsTest uses for its inner test.
			updateMasterListAndBounds();
			
			doTest();
			
			long duration = System.currentTimeMillis() - startTime;
			// Integer division gives whole seconds.
			updateButton.setText("Update (took " + (duration / 1000) + " seconds last time)");
			updateButton.setEnabled(true);
		}

		upToDate = true;
		dialogParent.updateDisplay();
	}	
}
