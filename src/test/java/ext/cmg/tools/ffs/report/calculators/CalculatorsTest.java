/*
 * Tests each calculator class directly, without the engine. run builds a config with one column
 * whose calculations are given as XML, then calls init, calculate for every record and
 * generateReport on each calculator in that order. The text reports are joined into one string for
 * the assertions. The mReports field lets a test request earlier reports whose output is thrown
 * away, to check that a later report still shows the same totals. Trend results are checked in the
 * single PerformanceTrend file each such calculator writes to the temporary folder.
 */
package ext.cmg.tools.ffs.report.calculators;

import static ext.cmg.tools.ffs.report.ReportEngineTest.RECORDS;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import ext.cmg.tools.ffs.report.Calculation;
import ext.cmg.tools.ffs.report.Column;
import ext.cmg.tools.ffs.report.Config;
import ext.cmg.tools.ffs.report.ReportEngine;
import ext.cmg.tools.ffs.report.ReportEngineTest;

import java.io.File;
import java.nio.file.Files;
import java.util.logging.Logger;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class CalculatorsTest {

	@Rule
	public TemporaryFolder mFolder = new TemporaryFolder();

	/**
	 * Total number of generateReport calls per calculation; only the last one's text is returned.
	 */
	private int mReports = 1;

	/**
	 * Loads a config with one column, inits, calculates and reports its calculations as ReportEngine does.
	 */
	private String run(int iColumnIndex, String iCalculations, String... iRecords) throws Exception {
		String column = "<column description=\"Tested\" index=\"" + iColumnIndex + "\">" + iCalculations + "</column>";
		Config config = new Config(ReportEngine.FFS_MODE);
		// Properties are empty, so the calculators see only the input file, delimiter and report
		// path set by writeConfig.
		config.loadConfig(ReportEngineTest.writeConfig(mFolder.getRoot(), "", column));
		StringBuilder report = new StringBuilder();
		for (Column tested : config.getColumns()) {
			for (Calculation calculation : tested.getCalculations()) {
				// init must come before calculate; it hands over the column index and the
				// arguments parsed from the config.
				calculation.getCalculator().init(config, tested.getColumnDescription(), tested.getColumnIndex(), calculation.getCalculationDescription(), calculation.getCalculationArguments(), Logger.getLogger("ffs.logfile"));
				for (String record : iRecords) {
					calculation.getCalculator().calculate(record);
				}
				// With mReports = 2 one report is made and discarded, so the returned report shows
				// the state after an earlier report.
				for (int i = 1; i < mReports; i++) {
					calculation.getCalculator().generateReport();
				}
				report.append(calculation.getCalculator().generateReport().getTxtReport());
			}
		}
		return report.toString();
	}

	private String calculation(String iClass, String iArguments) {
		// The description repeats the class name, and the class is looked up in this package.
		return "<calculation description=\"" + iClass + "\" class=\"ext.cmg.tools.ffs.report.calculators." + iClass + "\">" + iArguments + "</calculation>";
	}

	private String argument(String iName, String iValue) {
		return "<argument name=\"" + iName + "\" value=\"" + iValue + "\"/>";
	}

	private String readTrendFile() throws Exception {
		File[] files = mFolder.getRoot().listFiles((dir, name) -> name.startsWith("PerformanceTrend-"));
		assertEquals(1, files.length);
		return new String(Files.readAllBytes(files[0].toPath()));
	}

	@Test
	public void averagePerGroupIgnoresZeroResponseTime() throws Exception {
		// Grouped by name. Login has 200 and 400, giving 300. Search has 0, 600 and 900; the 0 is
		// ignored, giving (600+900)/2 = 750.
		String report = run(3, calculation("Average", argument("GroupByColumn", "2")), RECORDS);
		assertTrue(report, report.contains("login: Average response time (2 records) = 300"));
		assertTrue(report, report.contains("search: Average response time (2 records) = 750"));
		assertTrue(report, report.contains("search: Records ignored (response time=0) = 1"));
	}

	@Test
	public void maxValuesListsLargestFirst() throws Exception {
		// Of 200, 0, 600, 400 and 900, the two largest are listed largest first; the count of 5
		// includes the zero.
		String report = run(3, calculation("MaxValues", argument("Number", "2")), RECORDS);
		assertTrue(report, report.endsWith("Total: Max values of 5 records = 900, 600"));
	}

	@Test
	public void maxValuesListsLargestFirstInNextReport() throws Exception {
		mReports = 2;
		String report = run(3, calculation("MaxValues", argument("Number", "2")), RECORDS);
		assertTrue(report, report.endsWith("Total: Max values of 5 records = 900, 600"));
	}

	@Test
	public void numberOccurenceCountsEachValue() throws Exception {
		// Column 4 holds 200 three times and 404 and 500 once each, which is 60, 20 and 20
		// percent.
		String report = run(4, calculation("NumberOccurence", ""), RECORDS);
		assertTrue(report, report.contains("\n200: 3(60.00%)\n404: 1(20.00%)\n500: 1(20.00%)"));
	}

	@Test
	public void intervalDistributionOrdersBuckets() throws Exception {
		// With size 250: 200 and 0 fall in 0-250, 400 in 250-500, 600 in 500-750 and 900 in
		// 750-1000. Zero is counted here, unlike in Average.
		String report = run(3, calculation("IntervalDistribution", argument("IntervalSize", "250")), RECORDS);
		assertTrue(report, report.contains("\n0-250: 2 (40.00%)\n250-500: 1 (20.00%)\n500-750: 1 (20.00%)\n750-1000: 1 (20.00%)\n"));
	}

	@Test(timeout = 10000)
	public void intervalDistributionPlacesNegativeValueBelowZero() throws Exception {
		// The timeout fails the test if placing -1 does not finish; -1 must land in the bucket
		// just below zero.
		String report = run(3, calculation("IntervalDistribution", argument("IntervalSize", "250")), "a;b;100", "a;b;-1");
		assertTrue(report, report.contains("\n-250-0: 1 (50.00%)\n0-250: 1 (50.00%)\n"));
	}

	@Test
	public void transactionsPerSecondUsesDateFormat() throws Exception {
		// Six records over the seconds 00, 01 and 02, parsed with the given pattern rather than
		// the default one, are expected to give 3.
		String report = run(1, calculation("TransactionsPerSecond", argument("DateFormat", "dd/MM/yyyy HH:mm:ss")),
			"01/12/2026 10:00:00;a", "01/12/2026 10:00:00;a", "01/12/2026 10:00:01;a", "01/12/2026 10:00:02;a", "01/12/2026 10:00:02;a", "01/12/2026 10:00:02;a");
		assertTrue(report, report.contains("Number of records:        6"));
		assertTrue(report, report.contains("Transaction per second: 3"));
	}

	@Test
	public void transactionsPerSecondWithoutAcceptedRecordSaysNotEnough() throws Exception {
		// No record has 999 in column 4, so nothing is accepted and the calculator reports that it
		// cannot compute a rate.
		String condition = argument("ColumnIndexCondition", "4") + argument("ColumnValueCondition", "999");
		String report = run(1, calculation("TransactionsPerSecond", condition), RECORDS);
		assertTrue(report, report.contains("Number of records:        0"));
		assertTrue(report, report.contains("Transaction per second: Not enough transactions to perform a calculation"));
	}

	@Test
	public void tpsAndAverageOverTimeDefaultsToFiveMinuteIntervals() throws Exception {
		String[] records = new String[600];
		for (int i = 0; i < records.length; i++) {
			// 100 records per second over six seconds with alternating 100 and 300 response times.
			// All 600 fit one default interval of 300 seconds, so tps is 600/300 = 2 and the
			// average is 200.
			records[i] = String.format("2026-12-01 10:00:%02d.%03d;a;%d", i / 100, i % 100 * 10, i % 2 == 0 ? 100 : 300);
		}
		run(1, calculation("TPSandAverageOverTime", argument("ResponseTimeColumnIndex", "3")), records);
		assertEquals("Interval start;Interval end;tps;average response time;no of records\n"
			+ "2026-12-01 10:00:00;2026-12-01 10:05:00;2;200;600\n", readTrendFile());
	}

	@Test
	public void tpsAndAverageOverTimeReportInSameSecondKeepsTrendFile() throws Exception {
		mReports = 2;
		run(1, calculation("TPSandAverageOverTime", argument("ResponseTimeColumnIndex", "3")), RECORDS);
		// After two reports the single trend file ends with the 525 average over the 4 non-zero
		// records.
		assertTrue(readTrendFile().endsWith(";525;4\n"));
	}

	@Test
	public void dummyCountsRecordsAndKeepsLastValue() throws Exception {
		String report = run(2, calculation("Dummy", ""), RECORDS);
		assertTrue(report, report.contains("Number of records:        5"));
		// The last value is the whole last record, not just column 2.
		assertTrue(report, report.contains("Last value to Dummy plugin was: " + RECORDS[4]));
	}

	@Test
	public void columnConditionFiltersAndCountsIgnoredRecords() throws Exception {
		String condition = argument("ColumnIndexCondition", "4") + argument("ColumnValueCondition", "200");
		// Only records with status 200 pass: response times 200, 600 and 900, a third each. The
		// two others are counted as ignored, one under each name in the grouped MaxValues.
		String report = run(3, calculation("NumberOccurence", condition) + calculation("MaxValues", argument("GroupByColumn", "2") + condition), RECORDS);
		assertTrue(report, report.contains("\n200: 1(33.33%)\n600: 1(33.33%)\n900: 1(33.33%)\n\nRecords ignored (Column 4 != 200): 2"));
		assertTrue(report, report.contains("login: Max values of 1 records = 200\nsearch: Max values of 2 records = 900, 600\n"));
		assertTrue(report, report.contains("login: Records ignored (Column 4 != 200)= 1"));
		assertTrue(report, report.contains("search: Records ignored (Column 4 != 200)= 1"));
	}

	@Test
	public void columnConditionIgnoresRecordWithoutThatColumn() throws Exception {
		String condition = argument("ColumnIndexCondition", "4") + argument("ColumnValueCondition", "200");
		// The empty record has no column 4, so it is ignored rather than accepted.
		String report = run(1, calculation("TransactionsPerSecond", condition), RECORDS[0], "", RECORDS[2], RECORDS[4]);
		assertTrue(report, report.contains("Number of records:        3"));
		assertTrue(report, report.contains("Records ignored (Column 4 != 200): 1"));
	}

	@Test
	public void tpsAndAverageOverTimeKeepsStartEndDateWindow() throws Exception {
		// One-second intervals from 10:00:01 to 10:00:03. The records at 00 and 04 are outside the
		// window (2 invalid dates) and the one at 01 has response time 0, leaving 600 and 400.
		// Rows run through the end second.
		String arguments = argument("ResponseTimeColumnIndex", "3") + argument("IntervalSize", "1")
			+ argument("StartDate", "2026-12-01 10:00:01.000") + argument("EndDate", "2026-12-01 10:00:03.000");
		String report = run(1, calculation("TPSandAverageOverTime", arguments), RECORDS);
		assertTrue(report, report.contains("Number of records:        2"));
		assertTrue(report, report.contains("Records ignored (response time=0) = 1\nRecords ignored (invalid request date) = 2"));
		assertEquals("Interval start;Interval end;tps;average response time;no of records\n"
			+ "2026-12-01 10:00:01;2026-12-01 10:00:02;0;0;0\n"
			+ "2026-12-01 10:00:02;2026-12-01 10:00:03;1;600;1\n"
			+ "2026-12-01 10:00:03;2026-12-01 10:00:04;1;400;1\n", readTrendFile());
	}

	@Test(timeout = 10000)
	public void tpsAndAverageOverTimeStartDateAloneIgnoresEarlierRecords() throws Exception {
		// The record at 00 counts as an invalid date. The record at 01 is counted under response
		// time 0 rather than as a date, leaving 3 records.
		String arguments = argument("ResponseTimeColumnIndex", "3") + argument("IntervalSize", "1") + argument("StartDate", "2026-12-01 10:00:02.000");
		String report = run(1, calculation("TPSandAverageOverTime", arguments), RECORDS);
		assertTrue(report, report.contains("Number of records:        3"));
		assertTrue(report, report.contains("Records ignored (response time=0) = 1\nRecords ignored (invalid request date) = 1"));
	}
}
