/*
 * Computes the mean of a numeric column. It can split the records into groups by another column's
 * value, and it can skip records that fail a column condition. Each record passed to calculate
 * goes to a GroupedAverage keyed by its group value, or by "Total" when no grouping is set, and
 * that object keeps its own sum and counts. generateReport walks the groups in sorted key order
 * and writes each group's average, its count of zero-value records and its count of condition
 * misses. init must run first, because it sets the delimiter, the value column and the inherited
 * condition and grouping settings.
 */
package ext.cmg.tools.ffs.report.calculators;

import ext.cmg.tools.ffs.report.Config;
import ext.cmg.tools.ffs.report.Report;
import ext.cmg.tools.ffs.report.utils.CalculatorUtil;

import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Properties;
import java.util.TreeSet;
import java.util.logging.Logger;

public class Average extends BaseCalculator {

	private int mColumnIndex;
	private String mDelimiter;
	private Report mReport;
	/**
	 * Holds one accumulator per group value. Entries are created in calculate the first time a
	 * group value appears and are never removed, so later records keep adding to the same group.
	 */
	private Map<String,GroupedAverage> mAverages = new LinkedHashMap<String,GroupedAverage>();
	private Logger mLogger;

	
	public void init(Config iConfig, String iColumnDescription, int iColumnIndex, String iCalculationDescription, Properties iCalculationArguments, Logger iLogger) {
		
		super.commonInit(iCalculationArguments);
		mReport = new Report(iColumnDescription, iColumnIndex, iCalculationDescription);
		mDelimiter = iConfig.getProperty("Delimiter");
		mColumnIndex = iColumnIndex;
		mLogger = iLogger;

	}

	
	public synchronized void calculate(String calculation_data) {

		String groupedByColumn;
		
		// Without a GroupByColumn argument, every record lands in the single "Total" group.
		if (super.getGroupByColumnExist()) {
			groupedByColumn = CalculatorUtil.getColumnValue(calculation_data, mDelimiter, super.getGroupByColumnIndex());
		} else {
			groupedByColumn = "Total";
		}
				
		GroupedAverage groupedAverage = mAverages.get(groupedByColumn);
		
		if (groupedAverage == null) {
			groupedAverage = new GroupedAverage();
			mAverages.put(groupedByColumn, groupedAverage);
		}
		groupedAverage.execution(calculation_data);
	}


	public Report generateReport() {
		
		StringBuffer tmp = new StringBuffer();
		
		// Copying the keys into a TreeSet orders the groups by natural string order rather than by
		// first appearance, so groups seen as "b" then "a" print as "a" then "b".
		TreeSet<String> keys = new TreeSet<String>(mAverages.keySet());
		Iterator<String> it = keys.iterator();
		
		while (it.hasNext()) {
			String groupedByColumn = it.next();
			GroupedAverage groupedAverage = mAverages.get(groupedByColumn);
			tmp.append("\n"+groupedByColumn+": Average response time ("+groupedAverage.getRecords()+" records) = "+groupedAverage.getAverage());
		}
		tmp.append("\n");
		
		it = keys.iterator();
		while (it.hasNext()) {
			String groupedByColumn = it.next();
			GroupedAverage groupedAverage = mAverages.get(groupedByColumn);
			tmp.append("\n"+groupedByColumn+": Records ignored (response time=0) = "+groupedAverage.getRecordsWithZeroValue());
		}
		// This section appears only when both condition arguments were supplied to commonInit.
		if (getColumnConditionExist()) {
			it = keys.iterator();
			while (it.hasNext()) {
				String groupedByColumn = it.next();
				GroupedAverage groupedAverage = mAverages.get(groupedByColumn);
				tmp.append("\n"+groupedByColumn+": Records ignored (Column "+super.getColumnIndexCondition()+" != "+super.getColumnValueCondition()+")= "+groupedAverage.getRecordsNotFulfillingCondition());
			}
		}

		mReport.setResult("See below", tmp.toString());
		
		return mReport;
	}
	
	
	// Inner class GroupedAverage
	
	private class GroupedAverage extends Average {
		
		private Long totalValue = new Long(0);
		private int mRecords = 0;
		private int mRecordsWithZeroValue = 0;
		private int mRecordsNotFulfillingCondition;

	
		public void execution(String calculation_data) {
			
			boolean calculate = true;
						
			if (Average.this.getColumnConditionExist()) {
				// Check if column value match condition
				calculate = CalculatorUtil.checkColumnCondition(calculation_data, mDelimiter, Average.this.getColumnIndexCondition(), Average.this.getColumnValueCondition());
			}
			

			
			// The value column must parse as a long; non-numeric text makes new Long throw
			// NumberFormatException out of calculate. Values of zero or below go into the ignored
			// count and are kept out of both the sum and the record count.
			if (calculate) {
				// Get response time
				Long value = new Long(CalculatorUtil.getColumnValue(calculation_data, mDelimiter, mColumnIndex));
				
				if (value > 0) {
					// Increase number of records
					mRecords++;
	
					// Add value to total amount
					totalValue+=value;
				} else {
					mRecordsWithZeroValue++;			
				}
			
			} else {
				mRecordsNotFulfillingCondition++;
			}

		}
		
		
		public Long getAverage() {
			
			// This guard covers a group whose records were all non-positive or all failed the
			// condition, so the division below never divides by zero.
			if (mRecords == 0) {
				return 0L;
			}
			// Integer division truncates the result: a total of 10 over 3 records gives 3.
			return (totalValue/mRecords);
		}
		
		public int getRecords() {
			return mRecords;
		}
		
		public int getRecordsWithZeroValue () {
			return mRecordsWithZeroValue;
		}
		
		public int getRecordsNotFulfillingCondition() {
			return mRecordsNotFulfillingCondition;
		}
		
	}

}
