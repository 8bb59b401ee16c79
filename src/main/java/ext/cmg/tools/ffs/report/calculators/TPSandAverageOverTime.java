/*
 * Groups delimited log records into fixed-length time intervals and writes one CSV row per
 * interval with throughput, average response time and record count. After init has read the
 * configuration, each call to calculate parses the date and response-time columns of one record,
 * filters it, and adds it to the newest interval or to a later one appended on demand.
 * generateReport later walks the shared interval list, writes a new timestamped CSV file, deletes
 * earlier files it produced, and returns a summary Report. Intervals only grow forward in time, so
 * records older than the current interval start are rejected.
 */
package ext.cmg.tools.ffs.report.calculators;

import ext.cmg.tools.ffs.report.Config;
import ext.cmg.tools.ffs.report.Report;
import ext.cmg.tools.ffs.report.ReportFileGenerator;
import ext.cmg.tools.ffs.report.utils.CalculatorUtil;

import java.io.BufferedWriter;
import java.io.FileWriter;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Properties;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.logging.Level;
import java.util.logging.Logger;

public class TPSandAverageOverTime extends BaseCalculator {

	private int mColumnIndex;
	private String mDelimiter;
	private int mResponseTimeColumnIndex;
	private Report mReport;
	private long mRecords;
	private long mRecordsNotFulfillingCondition;
	private long mRecordsWithZeroValue;
	private long mRecordsWithInvalidRequestDate;
	/**
	 * Kept in time order: each new interval is appended after the last, and calculate only ever
	 * tests the final element.
	 */
	private List<Interval> mIntervals = new LinkedList<Interval>();
	private long mFirstRequestDate;
	private long mLastRequestDate;
	/**
	 * Default 300 000 ms, that is five-minute intervals; IntervalSize overrides it in seconds.
	 */
	private long mIntervalSizeInMilliseconds = 300 * 1000;
	private String mOutputFileNamePrefix = "PerformanceTrend-";
	private String mOutputFile = null;
	/**
	 * Names of CSV files written by earlier generateReport calls, kept until they are deleted.
	 */
	private ConcurrentLinkedQueue<String> mOldOutputFiles = new ConcurrentLinkedQueue<String>();
	private String mReportFilePath;
	private long mDefinedRequestStartValue = 0;
	/**
	 * Start of the newest interval, and the lower bound that validateValueAgainstLastInterval
	 * applies to incoming dates.
	 */
	private long mStepStartValue = 0;
	private long mDefinedRequestEndValue = 0;

	/**
	 * Also used to parse StartDate and EndDate in init, so those must be in the same pattern as
	 * the data column.
	 */
	private DateFormat mDf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS");
	private Logger mLogger;

	/**
	 * @param iConfig
	 * @param iColumnDescription
	 * @param iColumnIndex
	 * @param iCalculationDescription
	 * @param iCalculationArguments
	 *            requires ResponseTimeColumnIndex; optional are DateFormat, IntervalSize in seconds, Outfile (prefix for
	 *            output file with results), StartDate and EndDate
	 * @param iLogger
	 */
	public void init(Config iConfig, String iColumnDescription, int iColumnIndex, String iCalculationDescription,
		Properties iCalculationArguments, Logger iLogger) {

		super.commonInit(iCalculationArguments);
		mReport = new Report(iColumnDescription, iColumnIndex, iCalculationDescription);
		mDelimiter = iConfig.getProperty("Delimiter");
		mReportFilePath = iConfig.getProperty("ReportFilePath");
		mColumnIndex = iColumnIndex;
		mLogger = iLogger;

		String tmpResponseTimeColumnIndex = iCalculationArguments.getProperty("ResponseTimeColumnIndex");
		if (tmpResponseTimeColumnIndex != null) {
			mResponseTimeColumnIndex = Integer.parseInt(tmpResponseTimeColumnIndex);
		}

		// optional
		String tmpDateFormat = iCalculationArguments.getProperty("DateFormat");
		// Replaced before StartDate and EndDate are parsed below, so both use the configured
		// pattern.
		if (tmpDateFormat != null) {
			mDf = new SimpleDateFormat(tmpDateFormat);
		}

		String tmpIntervalSize = iCalculationArguments.getProperty("IntervalSize");
		if (tmpIntervalSize != null) {
			// Seconds to milliseconds, e.g. IntervalSize=60 gives 60 000.
			mIntervalSizeInMilliseconds = Integer.parseInt(tmpIntervalSize) * 1000;
		}

		String tmpOutputfile = iCalculationArguments.getProperty("Outfile");
		if (tmpOutputfile != null) {
			mOutputFileNamePrefix = tmpOutputfile;
		}

		// A parse failure here is only logged; the affected bound stays 0, and 0 disables date
		// filtering.
		try {
			String tmpStartDate = iCalculationArguments.getProperty("StartDate");
			if (tmpStartDate != null) {
				mDefinedRequestStartValue = getDateInMilliSeconds(mDf.parse(tmpStartDate));
				// Makes records earlier than StartDate fail validateValueAgainstLastInterval even
				// before the first interval exists.
				mStepStartValue = mDefinedRequestStartValue;
			}

			String tmpEndDate = iCalculationArguments.getProperty("EndDate");
			if (tmpEndDate != null) {
				mDefinedRequestEndValue = getDateInMilliSeconds(mDf.parse(tmpEndDate));
			}
		} catch (Exception e) {
			mLogger.log(Level.SEVERE, "Could not parse dates in " + this.getClass().getName());
			mLogger.log(Level.SEVERE, e.getMessage());
		}
	}

	/**
	 * Synchronized because the SimpleDateFormat and the interval list are shared mutable state.
	 */
	public synchronized void calculate(String calculation_data) {

		boolean calculate = true;
		boolean matchingIntervalFound = false;

		if (super.getColumnConditionExist()) {
			calculate = CalculatorUtil.checkColumnCondition(calculation_data, mDelimiter, super.getColumnIndexCondition(), super
				.getColumnValueCondition());
		}

		if (calculate) {
			try {
				Date requestDate = mDf.parse(CalculatorUtil.getColumnValue(calculation_data, mDelimiter, mColumnIndex));
				long requestDateInMilliSeconds = getDateInMilliSeconds(requestDate);
				long readResponseTime = Long.parseLong(CalculatorUtil.getColumnValue(calculation_data, mDelimiter, mResponseTimeColumnIndex));

				// Response time must be positive; a zero value is counted separately, and any
				// other rejection falls into the invalid-date counter.
				if (validValue(requestDateInMilliSeconds) && readResponseTime > 0) {

					// Find correct interval
					int intervalsLength = mIntervals.size();
					Interval interval;

					// The first accepted record opens the first interval, at StartDate if one was
					// configured or else at the record's own time.
					if (intervalsLength == 0) {
						if (mDefinedRequestStartValue > 0) {
							mStepStartValue = mDefinedRequestStartValue;
						} else {
							mStepStartValue = requestDateInMilliSeconds;
						}
						interval = new Interval(mStepStartValue, mIntervalSizeInMilliseconds);
						mIntervals.add(interval);
						mFirstRequestDate = requestDateInMilliSeconds;
						mLastRequestDate = requestDateInMilliSeconds;
					} else {
						interval = mIntervals.get(intervalsLength - 1);
						mLastRequestDate = requestDateInMilliSeconds;
					}

					// Appends successive intervals, each starting at the value from
					// Interval.getNextIntervalStartValue, until one matches the date; gaps with no
					// traffic therefore stay in the list as empty intervals.
					while (!matchingIntervalFound) {
						if (interval.matchInterval(requestDateInMilliSeconds)) {
							interval.increaseCounter();
							interval.addToSum(readResponseTime);
							matchingIntervalFound = true;
						} else {
							mStepStartValue = Interval.getNextIntervalStartValue(mStepStartValue, mIntervalSizeInMilliseconds);
							interval = new Interval(mStepStartValue, mIntervalSizeInMilliseconds);
							mIntervals.add(interval);
						}
					}

					mRecords++;
				} else if (readResponseTime == 0) {
					mRecordsWithZeroValue++;
				} else {
					mRecordsWithInvalidRequestDate++;
				}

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
		SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
		SimpleDateFormat fileSuffixFormat = new SimpleDateFormat("yyyyMMddHHmmss");

		// Create the output file
		if (mOutputFile != null) {
			// The previous file is queued for deletion, which happens only after the new file has
			// been written.
			mOldOutputFiles.add(mOutputFile);
		}
		// Report path, prefix, a hyphen and the current time, so each call produces a new file
		// name.
		mOutputFile = mReportFilePath + mOutputFileNamePrefix + "-" + fileSuffixFormat.format(new Date()) + ".csv";

		try {
			// Create file at target location
			FileWriter fstream = new FileWriter(mOutputFile);
			BufferedWriter out = new BufferedWriter(fstream);

			out.write("Interval start;Interval end;tps;average response time;no of records\n");

			for (Interval interval : mIntervals) {
				String tps = "0";
				long responseTime = 0;
				Date startDate = getMilliSecondsInDate(interval.getStartValue());
				Date endDate = getMilliSecondsInDate(interval.getEndValue());
				long counter = interval.getCounter();

				if (counter > 0) {
					// Passes the count and the interval length in seconds to
					// CalculatorUtil.getQuota; empty intervals keep "0".
					tps = CalculatorUtil.getQuota(counter, mIntervalSizeInMilliseconds / 1000);
					// Integer division truncates the average, e.g. a sum of 1050 ms over 4 records
					// gives 262.
					responseTime = interval.getSum() / interval.getCounter();
				}

				out.write(dateFormat.format(startDate) + ";" + dateFormat.format(endDate) + ";" + tps + ";" + responseTime + ";"
					+ interval.getCounter() + "\n");
			}

			out.close();
			removeOldReportFiles();
			mLogger.log(Level.FINEST, "Reports generated successfully and written to " + mOutputFile);
		} catch (Exception e) {
			mLogger.log(Level.SEVERE, "Exception during report generation!");
			mLogger.log(Level.SEVERE, e.getMessage());
		}

		tmp.append("\nResult stored to:      " + mOutputFile);
		tmp.append("\nDate of first request: " + dateFormat.format(getMilliSecondsInDate(mFirstRequestDate)));
		tmp.append("\nDate of last request:  " + dateFormat.format(getMilliSecondsInDate(mLastRequestDate)));

		tmp.append("\n\nRecords ignored (response time=0) = " + mRecordsWithZeroValue);
		tmp.append("\nRecords ignored (invalid request date) = " + mRecordsWithInvalidRequestDate);

		if (super.getColumnConditionExist()) {
			tmp.append("\nRecords ignored (Column " + super.getColumnIndexCondition() + " != " + super.getColumnValueCondition() + "): "
				+ mRecordsNotFulfillingCondition);
		}

		// The headline result is the number of records that were placed in an interval.
		mReport.setResult(Long.toString(mRecords), tmp.toString());

		return mReport;
	}

	//-----------------------------------------------------------------------------
	// Private methods
	//-----------------------------------------------------------------------------

	private void removeOldReportFiles() {
		try {
			String fileName = "";
			// The queue's weakly consistent iterator allows removal during iteration without a
			// ConcurrentModificationException; files that cannot be deleted stay queued and are
			// retried after the next report.
			Iterator<String> iterator = mOldOutputFiles.iterator();

			while (iterator.hasNext()) {
				fileName = iterator.next();
				if (fileName.equals(mOutputFile) || ReportFileGenerator.removeFile(fileName)) {
					mOldOutputFiles.remove(fileName);
				} else {
					mLogger.log(Level.WARNING, "Failed to remove old report file: " + fileName);
				}
			}
		} catch (Exception e) {
			mLogger.log(Level.SEVERE, "Exception during removal of old report file");
			mLogger.log(Level.SEVERE, e.getMessage());
		}
	}

	private boolean validValue(long iRequestDateInMilliSeconds) {
		boolean response = true;

		if (!validateValueAgainstDefinedStartEndValue(iRequestDateInMilliSeconds) || !validateValueAgainstLastInterval(iRequestDateInMilliSeconds)) {
			response = false;
		}

		return response;
	}

	private boolean validateValueAgainstDefinedStartEndValue(long iRequestDateInMilliSeconds) {
		boolean response = true;

		// The range filter applies only when both StartDate and EndDate are set; with only one of
		// them, no record is excluded here.
		if (mDefinedRequestStartValue > 0 && mDefinedRequestEndValue > 0
			&& (iRequestDateInMilliSeconds < mDefinedRequestStartValue || iRequestDateInMilliSeconds > mDefinedRequestEndValue)) {
			response = false;
		}

		return response;
	}

	private boolean validateValueAgainstLastInterval(long iRequestDateInMilliSeconds) {
		boolean response = true;

		// Before any interval exists, mStepStartValue is 0 unless StartDate was given, so the
		// first record passes.
		if (iRequestDateInMilliSeconds < mStepStartValue) {
			mLogger.log(Level.INFO, "Request ignored since the request date was less then then last intervals start date!");
			response = false;
		}

		return response;
	}

	private long getDateInMilliSeconds(Date iDate) {
		Calendar date = Calendar.getInstance();
		date.setTime(iDate);

		return date.getTimeInMillis();
	}

	private Date getMilliSecondsInDate(long iMilliSeconds) {
		return new Date(iMilliSeconds);
	}
}
