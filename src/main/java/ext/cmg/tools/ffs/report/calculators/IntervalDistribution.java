/*
 * Builds a histogram of a numeric column using fixed-width buckets laid on multiples of
 * IntervalSize from zero, with a default size of 500. calculate checks each record against the
 * optional condition, then increments the bucket that holds its value, or creates that bucket and
 * inserts it in start order. generateReport lists the buckets in ascending order with their counts
 * and their share of the accepted records.
 */
package ext.cmg.tools.ffs.report.calculators;

import ext.cmg.tools.ffs.report.Config;
import ext.cmg.tools.ffs.report.Report;
import ext.cmg.tools.ffs.report.utils.CalculatorUtil;

import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Properties;
import java.util.logging.Logger;

public class IntervalDistribution extends BaseCalculator {

	private int mColumnIndex;
	private String mDelimiter;
	private long mRecordsNotFulfillingCondition;
	private Report mReport;
	private long mRecords;
	/**
	 * addIntervalToList keeps this list sorted by start value, so the report prints buckets in
	 * ascending order without sorting them.
	 */
	private List<Interval> mIntervals = new LinkedList<Interval>();
	private long mIntervalSize = 500;
	
	public void init(Config iConfig, String iColumnDescription, int iColumnIndex, String iCalculationDescription, Properties iCalculationArguments, Logger iLogger) {
		
		super.commonInit(iCalculationArguments);
		
		mReport = new Report(iColumnDescription, iColumnIndex, iCalculationDescription);
		mDelimiter = iConfig.getProperty("Delimiter");
		mColumnIndex = iColumnIndex;
		if (iCalculationArguments.getProperty("IntervalSize") != null) {
			mIntervalSize =  Long.parseLong(iCalculationArguments.getProperty("IntervalSize"));
		}
		
	}

	public synchronized void calculate(String calculation_data) {
		
		boolean calculate = true;
		boolean intervalUpdated = false;
		
		if (super.getColumnConditionExist()) {
			// Check if column value match condition
			calculate = CalculatorUtil.checkColumnCondition(calculation_data, mDelimiter, super.getColumnIndexCondition(), super.getColumnValueCondition());
		}

		if (calculate) {
			
			// A non-numeric value makes Long.parseLong throw NumberFormatException before any
			// counter changes.
			long value = Long.parseLong(CalculatorUtil.getColumnValue(calculation_data, mDelimiter, mColumnIndex));

			Iterator<Interval> it = mIntervals.iterator();
	
			// The whole list is scanned even after a match. All buckets lie on one grid and do not
			// overlap, so at most one of them matches.
			while (it.hasNext()) {
				
				Interval interval = it.next();
				if (interval.matchInterval(value)) {
					interval.increaseCounter();
					intervalUpdated = true;
				}
			}
			
			// New interval has to be created and added to list
			if (!intervalUpdated) {
				
				// Starting from 0 keeps each new bucket on the same grid as the existing ones;
				// with size 500, value 1234 creates the bucket 1000-1500.
				long newStartValue = Interval.getIntervalStartValue(0, mIntervalSize, value);
				
				// Add a new interval and update the counter
				Interval newInterval = new Interval(newStartValue,mIntervalSize);
				newInterval.increaseCounter();
				addIntervalToList(newInterval);
			}
			// Only records that passed the condition are counted here, and the report's
			// percentages are relative to this count.
			mRecords++;
		} else {
			
			mRecordsNotFulfillingCondition++;
		}
	}

	public Report generateReport() {

		// Write report
		StringBuffer tmp = new StringBuffer();
		
		tmp.append("\nInterval distribution:\n");
		
		Iterator<Interval> it = mIntervals.iterator();

		while (it.hasNext()) {
			Interval interval = it.next();
			tmp.append(interval.getStartValue()+"-"+interval.getEndValue()+": "+interval.getCounter()+" ("+CalculatorUtil.getPercentage(interval.getCounter(), mRecords)+")\n");
		}
		
		if (super.getColumnConditionExist()) {
			tmp.append("\nRecords ignored (Column "+super.getColumnIndexCondition()+" != "+super.getColumnValueCondition()+"): "+mRecordsNotFulfillingCondition);
		}

		mReport.setResult(Long.toString(mRecords), tmp.toString());
		
		return mReport;
	}

	private void addIntervalToList(Interval iInterval) {
		
		// Finds the index of the first bucket with a larger start. With buckets starting at 0 and
		// 1000, a new bucket at 500 stops at i=1 and goes between them, while one at 2000 reaches
		// i equal to the size and is appended.
		if (mIntervals.size()!=0) {

			int i=0;
			Iterator<Interval> it = mIntervals.iterator();
			while (it.hasNext()) {
				Interval interval = it.next();
				if (iInterval.getStartValue() < interval.getStartValue()) {
					break;
				}
				i++;
			}
			if (i == mIntervals.size()) {
				mIntervals.add(iInterval);
			} else {
				mIntervals.add(i,iInterval);
			}
		} else {
			mIntervals.add(iInterval);
		}
	}

}
