/*
 * Tests the report engine end to end. Each test writes a semicolon-delimited data file and an XML
 * config into its own temporary folder. It then drives the engine either through main, in file
 * mode, or through loadConfig, startFFSCalculation, calculate and stopFFSCalculation, in FFS mode.
 * Finally it reads back the single report file written for the label "test". RECORDS and
 * writeConfig are public so the calculator tests reuse the same data and config layout.
 */
package ext.cmg.tools.ffs.report;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.text.SimpleDateFormat;
import java.util.Date;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class ReportEngineTest {

    /**
     * Fields are date;name;response time;status, which the config addresses as column indexes 1 to
     * 4. The response times are 200, 0, 600, 400 and 900.
     */
    public static final String[] RECORDS = {
        "2026-12-01 10:00:00.000;login;200;200",
        "2026-12-01 10:00:01.000;search;0;500",
        "2026-12-01 10:00:02.000;search;600;200",
        "2026-12-01 10:00:03.000;login;400;404",
        "2026-12-01 10:00:04.000;search;900;200"};

    /**
     * Averages column 3; the zero response time is left out, so the expected value is
     * (200+600+400+900)/4 = 525.
     */
    private static final String AVERAGE = "<column description=\"Response time\" index=\"3\">"
        + "<calculation description=\"Average\" class=\"ext.cmg.tools.ffs.report.calculators.Average\"/></column>";

    /**
     * Each test gets an empty directory of its own, so the one-report-file check never sees files
     * left by another test.
     */
    @Rule
    public TemporaryFolder mFolder = new TemporaryFolder();

    /**
     * Writes the records to data.log and a config reading it to config.xml in iDir, the reports go to iDir.
     */
    public static String writeConfig(File iDir, String iProperties, String iColumns, String... iRecords) throws IOException {
        // Records are joined without a trailing newline; with no records data.log is empty, which
        // suits FFS-mode tests that pass records through calculate instead.
        Files.write(new File(iDir, "data.log").toPath(), String.join("\n", iRecords).getBytes());
        // ReportFilePath ends with the separator so reports land inside iDir, where readOnlyReport
        // looks; iProperties and iColumns are spliced in as ready XML.
        String config = "<report><properties>"
            + "<property name=\"InputFile\" value=\"" + new File(iDir, "data.log") + "\"/>"
            + "<property name=\"Delimiter\" value=\";\"/>"
            + "<property name=\"ReportFilePath\" value=\"" + iDir + File.separator + "\"/>"
            + iProperties + "</properties><columns>" + iColumns + "</columns></report>";
        File configFile = new File(iDir, "config.xml");
        Files.write(configFile.toPath(), config.getBytes());
        return configFile.getPath();
    }

    private String readOnlyReport(File iDir) throws IOException {
        // Every test uses the label "test". Exactly one matching file is required, so a second
        // report written to a new file fails here.
        File[] reports = iDir.listFiles((dir, name) -> name.startsWith("Report-test-"));
        assertEquals(1, reports.length);
        return new String(Files.readAllBytes(reports[0].toPath()));
    }

    private String runFile(String iFormat, String iColumns) throws Exception {
        File dir = mFolder.getRoot();
        String config = writeConfig(dir, "<property name=\"ReportFormat\" value=\"" + iFormat + "\"/>", iColumns, RECORDS);
        // Takes the same arguments as the FFS host; the Mode: FILE assertion checks that main
        // reads data.log in file mode.
        ReportEngine.main(new String[] {"-config", config, "-label", "test"});
        return readOnlyReport(dir);
    }

    @Test
    public void fileModeWritesTxtReportOfInputFile() throws Exception {
        String report = runFile("txt", AVERAGE);
        assertTrue(report, report.contains("Requests sent:        5"));
        assertTrue(report, report.contains("Mode:                 FILE"));
        assertTrue(report, report.contains("Total: Average response time (4 records) = 525"));
    }

    @Test
    public void fileModeWritesHtmlReport() throws Exception {
        String report = runFile("html", "<column description=\"Status\" index=\"4\">"
            + "<calculation description=\"Status codes\" class=\"ext.cmg.tools.ffs.report.calculators.NumberOccurence\"/></column>");
        assertTrue(report, report.startsWith("<html>"));
        assertTrue(report, report.contains("<b>Number of records: </b></td><td>5</td>"));
        // Status 200 occurs in 3 of the 5 records, and 3/5 = 60.00%.
        assertTrue(report, report.contains("200: 3(60.00%)"));
    }

    @Test
    public void unknownCalculationClassFailsLoadConfig() throws Exception {
        String column = "<column description=\"Status\" index=\"4\">"
            + "<calculation description=\"Missing\" class=\"ext.cmg.tools.ffs.report.calculators.NoSuchCalculator\"/></column>";
        String config = writeConfig(mFolder.getRoot(), "", column, RECORDS);
        try {
            new ReportEngine("test", ReportEngine.FILE_MODE).loadConfig(config);
            // AssertionError is not a RuntimeException, so it escapes the catch below and fails
            // the test if loadConfig returns normally.
            throw new AssertionError("loadConfig accepted an unknown calculation class");
        } catch (RuntimeException e) {
            assertTrue(e.getCause() instanceof ClassNotFoundException);
        }
    }

    private String runFFS(String iWarmup, String... iRecords) throws Exception {
        File dir = mFolder.getRoot();
        String properties = "<property name=\"ReportFormat\" value=\"txt\"/><property name=\"ReportInterval\" value=\"300\"/>"
            + "<property name=\"Warm-up\" value=\"" + iWarmup + "\"/>";
        ReportEngine engine = new ReportEngine("test", ReportEngine.FFS_MODE);
        engine.loadConfig(writeConfig(dir, properties, AVERAGE));
        // Keeps the host's order: start before any calculate, and stop last, after which the
        // report is read.
        engine.startFFSCalculation();
        for (String record : iRecords) {
            engine.calculate(record);
        }
        engine.stopFFSCalculation();
        return readOnlyReport(dir);
    }

    @Test
    public void ffsModeReportsRecordsAtStop() throws Exception {
        String report = runFFS("0", RECORDS);
        assertTrue(report, report.contains("Mode:                 FFS"));
        assertTrue(report, report.contains("Requests sent:        5"));
        assertTrue(report, report.contains("Total: Average response time (4 records) = 525"));
    }

    @Test
    public void ffsModeSkipsRecordsWithinWarmup() throws Exception {
        SimpleDateFormat df = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS");
        long now = System.currentTimeMillis();
        String during = df.format(new Date(now));
        String after = df.format(new Date(now + 10000));
        // The two 5000 records stamped now fall inside the warm-up value of 5 and are dropped. The
        // two stamped 10 seconds later count, giving 2 requests and (100+300)/2 = 200.
        String report = runFFS("5", during + ";a;5000;200", during + ";a;5000;200",
            after + ";a;100;200", after + ";a;300;200");
        assertTrue(report, report.contains("Requests sent:        2"));
        assertTrue(report, report.contains("Total: Average response time (2 records) = 200"));
    }

    @Test
    public void ffsReportInSameSecondKeepsReportFile() throws Exception {
        File dir = mFolder.getRoot();
        Config config = new Config(ReportEngine.FFS_MODE);
        config.loadConfig(writeConfig(dir, "<property name=\"ReportFormat\" value=\"txt\"/>", ""));
        ReportFileGenerator generator = new ReportFileGenerator(config, "test", ReportEngine.FFS_MODE);
        generator.setNoOfRequests(5);
        generator.setCalculationStartTime(new Date());
        generator.setCalculationEndTime(new Date());
        // Two reports in immediate succession, normally within one second, must leave one report
        // file that still holds the request count.
        generator.generateCalculatorReports();
        generator.generateCalculatorReports();
        String report = readOnlyReport(dir);
        assertTrue(report, report.contains("Requests sent:        5"));
    }
}
