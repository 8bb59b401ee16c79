/*
 * Counts how often each distinct value of a column occurs, after the optional column condition has
 * filtered the records. calculate increments a counter for each value and a total of accepted
 * records. generateReport lists each value in sorted string order with its count and its
 * percentage of that total. When a condition is set, it also adds the number of records that were
 * filtered out.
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

public class NumberOccurence extends BaseCalculator {

	private int mColumnIndex;
	private String mDelimiter;
	private Report mReport;
	private long mRecords;
	private long mRecordsNotFulfillingCondition;
	/**
	 * Maps each column value to its count, and only values that have occurred appear in it.
	 */
	private Map<String,Integer> numberOccurence = new LinkedHashMap<String,Integer>();

	
	public void init(Config iConfig, String iColumnDescription, int iColumnIndex, String iCalculationDescription, Properties iCalculationArguments, Logger iLogger) {
		
		super.commonInit(iCalculationArguments);
		mReport = new Report(iColumnDescription, iColumnIndex, iCalculationDescription);
		mDelimiter = iConfig.getProperty("Delimiter");
		mColumnIndex = iColumnIndex;

	}

	
	public synchronized void calculate(String calculation_data) {
		
		boolean calculate = true;
		
		if (super.getColumnConditionExist()) {
			// Check if column value match condition
			calculate = CalculatorUtil.checkColumnCondition(calculation_data, mDelimiter, super.getColumnIndexCondition(), super.getColumnValueCondition());
		}

		if (calculate) {
			// Get StatusCode value
			String value = CalculatorUtil.getColumnValue(calculation_data, mDelimiter, mColumnIndex);
			Integer counter;
			// A first occurrence starts at 1. A repeat unboxes the stored count and increments it,
			// and the put below replaces the old entry.
			if (numberOccurence.containsKey(value)) {
				counter = numberOccurence.get(value);
				counter++;
			} else {
				counter = 1;
			}
		
			// Add number occurence to Map
			numberOccurence.put(value, counter);

			// Increase number of records
			mRecords++;
		} else {
			mRecordsNotFulfillingCondition++;
		}
	}
	
	public Report generateReport() {
		
		StringBuffer tmp = new StringBuffer();

		// Keys sort as strings, not as numbers, so "10" is listed before "9".
		TreeSet<String> keys = new TreeSet<String>(numberOccurence.keySet());
		Iterator<String> it = keys.iterator();
		
		while (it.hasNext()) {
			String status = it.next();
			long occurencies = numberOccurence.get(status);
			tmp.append("\n"+status+": "+occurencies+"("+CalculatorUtil.getPercentage(occurencies, mRecords)+")");
		}
		
		if (super.getColumnConditionExist()) {
			tmp.append("\n\nRecords ignored (Column "+super.getColumnIndexCondition()+" != "+super.getColumnValueCondition()+"): "+mRecordsNotFulfillingCondition);
		}
		
		// The result value is the number of accepted records; the ignored records appear only in
		// the detail text.
		mReport.setResult(Long.toString(mRecords), tmp.toString());
		
		return mReport;
	}
	
}
