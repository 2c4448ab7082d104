/*
 * Passes the considered values and foreground colors of two histogram dialogs to a two-set test;
 * updateStatistics does nothing until both dialogs are assigned, and tester must already be set.
 */
package oliver.logic.impl;

import oliver.logic.Logic;
import oliver.statistics.TwoSetTest;
import oliver.ui.logicdialog.HistogramDialogUi;

public class StatisticalTests extends Logic {

	public HistogramDialogUi firstHist = null;
	public HistogramDialogUi secondHist = null;
	
	public TwoSetTest tester;
	
	public void updateStatistics() {
		if (firstHist == null || secondHist == null) {
			return;
		}
		
		tester.setData(firstHist.getAllConsideredValues(), secondHist.getAllConsideredValues());
		tester.setColors(firstHist.getForegroundColor(), secondHist.getForegroundColor());
	}

}
