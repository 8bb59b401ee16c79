/*
 * Tracks the N largest values of an integer column, where N comes from the Number argument and
 * defaults to 10. It can split records by a group value and skip records that fail a column
 * condition. calculate sends each record to a GroupedMaxValues keyed by its group value or by
 * "Total", and that object keeps an ascending list of at most N values. generateReport walks the
 * groups in sorted key order and prints each list largest first, ten values per line. When a
 * condition is set, it then adds the count of records that failed it.
 */
package ext.cmg.tools.ffs.report.calculators;

import ext.cmg.tools.ffs.report.Config;
import ext.cmg.tools.ffs.report.Report;
import ext.cmg.tools.ffs.report.utils.CalculatorUtil;

import java.util.Collections;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.TreeSet;
import java.util.logging.Logger;

public class MaxValues extends BaseCalculator {

	private int mColumnIndex;
	private String mDelimiter;
	private Report mReport;
	private int mSize = 10;
	/**
	 * One entry is created per group value in calculate. The map keeps insertion order, but the
	 * report sorts the keys again.
	 */
	private Map<String,GroupedMaxValues> mMax = new LinkedHashMap<String,GroupedMaxValues>();

	
	public void init(Config iConfig, String iColumnDescription, int iColumnIndex, String iCalculationDescription, Properties iCalculationArguments, Logger iLogger) {
		
		super.commonInit(iCalculationArguments);
		mReport = new Report(iColumnDescription, iColumnIndex, iCalculationDescription);
		mDelimiter = iConfig.getProperty("Delimiter");
		mColumnIndex = iColumnIndex;
		String number = iCalculationArguments.getProperty("Number"); 
		if (number != null) {
			mSize = Integer.parseInt(number);
		}

	}

	
	public synchronized void calculate(String calculation_data) {

		String groupedByColumn;
		
		if (super.getGroupByColumnExist()) {
			groupedByColumn = CalculatorUtil.getColumnValue(calculation_data, mDelimiter, super.getGroupByColumnIndex());
		} else {
			groupedByColumn = "Total";
		}
				
		GroupedMaxValues groupedMaxValues = mMax.get(groupedByColumn);
		
		if (groupedMaxValues == null) {
			groupedMaxValues = new GroupedMaxValues();
			mMax.put(groupedByColumn, groupedMaxValues);
		}
		groupedMaxValues.execution(calculation_data);
	}
	
	public Report generateReport() {
		
		StringBuffer tmp = new StringBuffer();
		
		// The TreeSet orders the groups by natural string order.
		TreeSet<String> keys = new TreeSet<String>(mMax.keySet());
		Iterator<String> it = keys.iterator();
		
		while (it.hasNext()) {
			int noOfRecords = 1;
			int recordCounter = 1;
			String groupedByColumn = it.next();
			GroupedMaxValues groupedMaxValues = mMax.get(groupedByColumn);
			tmp.append("\n"+groupedByColumn+": Max values of "+groupedMaxValues.getRecords()+" records = ");
			// Reversing a copy keeps the stored list ascending. execution relies on that order,
			// because it treats index 0 as the smallest value kept.
			List<Integer> maxValues = new LinkedList<Integer>(groupedMaxValues.getMaxValues());
			Collections.reverse(maxValues);
			Iterator<Integer> it2 = maxValues.iterator();
			
			while (it2.hasNext()) {
				Integer maxValue = it2.next();
				// Every value except the last is followed by a comma separator.
				if (noOfRecords <= (maxValues.size()-1)) {
					tmp.append(maxValue+", ");
				} else {
					tmp.append(maxValue);
				}
				// recordCounter is reset to 0 and then incremented to 1, so a line break follows
				// every tenth value.
				if (recordCounter == 10) {
					tmp.append("\n");
					recordCounter = 0;
				}
				noOfRecords++;
				recordCounter++;
			}
		}

		if (super.getColumnConditionExist()) {
			tmp.append("\n");
			it = keys.iterator();
			while (it.hasNext()) {
				String groupedByColumn = it.next();
				GroupedMaxValues groupedMaxValues = mMax.get(groupedByColumn);
				tmp.append("\n"+groupedByColumn+": Records ignored (Column "+super.getColumnIndexCondition()+" != "+super.getColumnValueCondition()+")= "+groupedMaxValues.getRecordsNotFulfillingCondition());
			}
		}
		
		mReport.setResult("See below", tmp.toString());
		
		return mReport;
	}
	

	// Inner class GroupedMaxValues
	
	private class GroupedMaxValues extends MaxValues {
			
		private int mRecords = 0;
		private int mRecordsNotFulfillingCondition;
		private List<Integer> mMaxValues = new LinkedList<Integer>();
		
		public void execution(String calculation_data) {
	
			boolean calculate = true;
						
			if (MaxValues.this.getColumnConditionExist()) {
				// Check if column value match condition
				calculate = CalculatorUtil.checkColumnCondition(calculation_data, mDelimiter, MaxValues.this.getColumnIndexCondition(), MaxValues.this.getColumnValueCondition());
			}
	
			// The value column must parse as an int; non-numeric or out-of-range text makes
			// Integer.parseInt throw NumberFormatException.
			if (calculate) {
				// Get Max response time
				int value = Integer.parseInt(CalculatorUtil.getColumnValue(calculation_data, mDelimiter, mColumnIndex));
	 
				// Add value to Max list
				if (mMaxValues.size() < mSize) {
					// Until N values are held, every value is kept, and sorting keeps the list
					// ascending.
					mMaxValues.add(value);
					Collections.sort(mMaxValues);
				} else if (mMaxValues.get(0) < value) {
					// Once the list is full, a value larger than the current smallest is added,
					// the list is sorted again and the smallest is dropped. With N=3, the list [4,
					// 7, 9] and the value 8 become [4, 7, 8, 9] and then [7, 8, 9]. A value equal
					// to the smallest is not added.
					mMaxValues.add(value);
					Collections.sort(mMaxValues);
					mMaxValues.remove(0);

				}
				
				// Counts every accepted record, not only the ones kept in the list, so the report
				// shows how many values the maxima were taken from.
				mRecords++;
				
			} else {
				mRecordsNotFulfillingCondition++;
			}
		}
		
		public List<Integer> getMaxValues() {
			
			return mMaxValues;
		}
		
		public int getRecords() {
			
			return mRecords;
		}
		
		public int getRecordsNotFulfillingCondition() {
			
			return mRecordsNotFulfillingCondition;
		}
		
	}
	
}
