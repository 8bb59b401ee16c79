/*
 * Diagnostic calculator that prints its arguments and every input record to standard output. It
 * counts the records and keeps the last one for its report.
 */
package ext.cmg.tools.ffs.report.calculators;

import ext.cmg.tools.ffs.report.Config;
import ext.cmg.tools.ffs.report.Report;

import java.util.Enumeration;
import java.util.Properties;
import java.util.logging.Logger;

public class Dummy extends BaseCalculator{

	private Report mReport;
	private int mNoOfRecords;
	private String mLastValue;
	
	public void init(Config iConfig, String iColumnDescription, int iColumnIndex, String iCalculationDescription, Properties iCalculationArguments, Logger iLogger) {
		
		super.commonInit(iCalculationArguments);
		
		System.out.println("DUMMY: Dummy plugin initated");
		mReport = new Report(iColumnDescription, iColumnIndex, "Dummy");
		
		// Prints every argument name and value, including the condition and grouping arguments
		// already read by commonInit.
		Enumeration<?> e = iCalculationArguments.propertyNames();
		while (e.hasMoreElements()) {
		 	String key = (String) e.nextElement();
		 	System.out.println("DUMMY: Dummy argument name="+key+" value="+iCalculationArguments.getProperty(key));
		}

	}


	public synchronized void calculate(String calculation_data) {
		
		System.out.println("DUMMY: Dummy plugins execution method invoked with input: "+calculation_data);
		mLastValue = calculation_data;
		mNoOfRecords++;
	}


	public Report generateReport() {

		System.out.println("DUMMY: Report generated from Dummy plugin.");
		// The record count becomes the result value. If calculate was never called, mLastValue is
		// still null and the text ends in "null".
		mReport.setResult(Integer.toString(mNoOfRecords), "\nLast value to Dummy plugin was: "+mLastValue);
		
		return mReport;
	}

}
