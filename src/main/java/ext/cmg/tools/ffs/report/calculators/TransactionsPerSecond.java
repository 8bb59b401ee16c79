/*
 * Computes a single transactions-per-second figure from the timestamp column of delimited records.
 * Each call to calculate parses the timestamp: the first parse that succeeds becomes the start,
 * and the latest successful one becomes the end. generateReport divides the record count by the
 * whole seconds between the two.
 */
package ext.cmg.tools.ffs.report.calculators;

import ext.cmg.tools.ffs.report.Config;
import ext.cmg.tools.ffs.report.Report;
import ext.cmg.tools.ffs.report.utils.CalculatorUtil;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Properties;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Calculates transactions per second. Note: Do not calculate tps over a too large period! Preciseness of the result decrease due
 * to all calculations made with long-values.
 */
public class TransactionsPerSecond extends BaseCalculator {

	private int mColumnIndex;
	private String mDelimiter;
	private Report mReport;
	private int mRecords;
	private int mRecordsNotFulfillingCondition;
	/**
	 * Set once by the first successful parse and never changed afterwards.
	 */
	private Date mStartDate = null;
	/**
	 * Overwritten by each record, so this is the last record seen rather than the latest time.
	 */
	private Date mEndDate = null;

	DateFormat df = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS");
	Logger mLogger;

	/**
	 * The date format will default to "yyyy-MM-dd HH:mm:ss.SSS" unless a DateFormat calculationParameter is given
	 * 
	 * @param iConfig
	 * @param iColumnDescription
	 * @param iColumnIndex
	 * @param iCalculationDescription
	 * @param iCalculationArguments
	 *            : can contain:
	 *            <ul>
	 *            <li>DateFormat: Used to parse the dates
	 *            </ul>
	 * @param iLogger
	 */
	public void init(Config iConfig, String iColumnDescription, int iColumnIndex, String iCalculationDescription,
		Properties iCalculationArguments, Logger iLogger) {
		super.commonInit(iCalculationArguments);
		mReport = new Report(iColumnDescription, iColumnIndex, iCalculationDescription);
		mDelimiter = iConfig.getProperty("Delimiter");
		mColumnIndex = iColumnIndex;
		mLogger = iLogger;

		String dateFormat = iCalculationArguments.getProperty("DateFormat");
		if (dateFormat != null) {
			df = new SimpleDateFormat(dateFormat);
		}
	}

	/**
	 * Synchronized so that the shared SimpleDateFormat and the counters are updated by one caller
	 * at a time.
	 */
	public synchronized void calculate(String calculation_data) {
		boolean calculate = true;

		if (super.getColumnConditionExist()) {
			calculate = CalculatorUtil.checkColumnCondition(calculation_data, mDelimiter, super.getColumnIndexCondition(), super
				.getColumnValueCondition());
		}

		if (calculate) {
			try {
				if (mStartDate == null) {
					mStartDate = df.parse(CalculatorUtil.getColumnValue(calculation_data, mDelimiter, mColumnIndex));
				}
				mEndDate = df.parse(CalculatorUtil.getColumnValue(calculation_data, mDelimiter, mColumnIndex));
				// Counted only if the date parses; failures are logged and left out of both
				// counters.
				mRecords++;
			} catch (Exception e) {
				mLogger.log(Level.SEVERE, "Exception during execution in " + this.getClass().getName());
				mLogger.log(Level.SEVERE, e.getMessage());
			}
		} else {
			mRecordsNotFulfillingCondition++;
		}
	}

	public Report generateReport() {
		StringBuffer tmp = new StringBuffer();

		try {
			// Whole seconds truncated from milliseconds, e.g. 1999 ms gives 1 second; the mRecords
			// check avoids dereferencing null dates when nothing was parsed.
			long seconds = (mRecords > 0) ? (mEndDate.getTime() - mStartDate.getTime()) / 1000 : 0;
			if (mRecords > 0 && seconds > 0) {
				// Long division, e.g. 90 records over 40 seconds gives 2, not 2.25.
				long tps = mRecords / seconds;
				tmp.append("\nTransaction per second: " + tps);

				if (super.getColumnConditionExist()) {
					tmp.append("\n\nRecords ignored (Column " + super.getColumnIndexCondition() + " != " + super.getColumnValueCondition() + "): "
						+ mRecordsNotFulfillingCondition);
				}

			} else {
				// Also reached when all records fall within the same second, or when the end
				// precedes the start.
				tmp.append("\nTransaction per second: Not enough transactions to perform a calculation");
			}
			mReport.setResult(Integer.toString(mRecords), tmp.toString());
		} catch (Exception e) {
			mLogger.log(Level.SEVERE, "Failed to generate report for: " + mReport.getCalculationDescription());
			mLogger.log(Level.SEVERE, e.getMessage());
		}

		return mReport;
	}
}
