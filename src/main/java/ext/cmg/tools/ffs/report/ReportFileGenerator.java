/*
 * Builds one report file, in text or HTML, that gathers the per-calculation reports of every
 * configured column after a calculation run. The constructor reads the output path, format and
 * columns from the config, and the setters supply the run's start and end times, request count and
 * input file name. generateCalculatorReports then opens a new timestamped file, builds the whole
 * report as one string, writes it, and finally deletes earlier output files. Those earlier file
 * names wait in a concurrent queue, so older reports are removed only after a new one has been
 * written.
 */
package ext.cmg.tools.ffs.report;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Iterator;
import java.util.List;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * The class generates reports based on the information provided by Report object for each
 * Calculation object of the configured columns
 *
 * The general layout of report is list of generated reports for each calculation object
 * and the reports are taken from "Report" class per calculation instance
 *
 * The name of the report is based on the report label + timestamp when the File
 * is created.
 *
 * The current supported formats are HTML and text
 *
 *
 */
public class ReportFileGenerator {


    /**
     * HTML fragment placed first in the report body. Its size and absolute position come from the
     * .logo rule in the stylesheet below.
     */
    private final static String logo = "<div class=\"logo\">\n" +
            "	<img src=\"http://intranet.example/wps/themes/html/emasthead-sprite.gif\" border=0>\n" +
            "</div>\n";

    /**
     * Stylesheet embedded in the head of every HTML report. The box, top_box_header, content and
     * title classes match the markup built in generateHtmlReport. The gradients are given in
     * several vendor forms so that different browsers can render them.
     */
    private final static String css = "<style type=\"text/css\">\n" +
            "	.logo {\n" +
            "		width: 38px;\n" +
            "		height: 45px;\n" +
            "		overflow: hidden;\n" +
            "		position: absolute;\n" +
            "		top: 0px;\n" +
            "		left: 15px;\n" +
            "	}\n" +
            "	table {\n" +
            "		width: 100%;\n" +
            "		font-size: 14px;\n" +
            "	}\n" +
            "	th	{\n" +
            "		background: -webkit-gradient(linear, left top, left bottom, from(#7c9ab5), to(#fff));\n" +
            "		background: -moz-linear-gradient(top,  #7c9ab5,  #FFF);\n" +
            "		*filter: progid:DXImageTransform.Microsoft.gradient(startColorstr='#7c9ab5', endColorstr='#FFFFFF');\n" +
            "		color: #003258;\n" +
            "		text-transform:uppercase;\n" +
            "		font-size: 20px;\n" +
            "		font-family: \"Arial Narrow\", Arial, sans-serif;\n" +
            "		letter-spacing: 0.3ex;\n" +
            "	}\n" +
            "	h3 	{\n" +
            "		font-size: 16px;\n" +
            "		text-decoration: underline;\n" +
            "		font-weight: bold;\n" +
            "		margin: 10px 0 5px 0;\n" +
            "	}\n" +
            "	pre	{\n" +
            "		margin: 0;\n" +
            "	}\n" +
            "	td	{\n" +
            "		padding-bottom: 2px;\n" +
            "	}\n" +
            "	.box {\n" +
            "		border: 1px solid gray;\n" +
            "		margin-bottom: 5px;\n" +
            "	}\n" +
            "	.top_box_header {\n" +
            "		background: -webkit-gradient(linear, left top, left bottom, from(#FFF), to(#C1D1E0));\n" +
            "		background: -moz-linear-gradient(top,  #FFF,  #C1D1E0);\n" +
            "		*filter: progid:DXImageTransform.Microsoft.gradient(startColorstr='#FFFFFF', endColorstr='#d7dee5');\n" +
            "	}\n" +
            "	.content {\n" +
            "		width: 100%;\n" +
            "	}\n" +
            "	.title {\n" +
            "		width: 180px;\n" +
            "	}\n" +
            "	body {\n" +
            "		font-family: Arial, Helvetica, sans-serif;\n" +
            "	}\n" +
            "</style>\n";

    /**
     * Printed in the report header. When it equals ReportEngine.FILE_MODE, an input file row is
     * added as well.
     */
    private String mMode;
    /**
     * Joined directly in front of "Report-" with no separator, so it must end with a path
     * separator for reports to land inside a directory.
     */
    private String mReportFilePath;
    private String mReportLabel;
    /**
     * Picks the generator by a case-insensitive match on "txt" or "html". It is also used
     * unchanged as the file extension.
     */
    private String mReportFormat;
    private String mInputFileName;
    /**
     * Full path of the most recently created report. It is null until the first generation.
     */
    private String mOutputFileName;
    /**
     * Paths of earlier reports that still have to be deleted. A path whose deletion fails stays
     * queued and is retried on every later run.
     */
    private ConcurrentLinkedQueue<String> mOldOutputFiles = new ConcurrentLinkedQueue<String>();

    private List<Column> mListOfColumns;

    /**
     * Gives a 14-digit timestamp from year down to second for file names, so names sort in
     * creation order.
     */
    private SimpleDateFormat mFileNameDateFormat;
    /**
     * The leading and trailing spaces are part of the pattern, so every formatted date is padded
     * in the report text.
     */
    private SimpleDateFormat mFileDateFormat;

    private java.util.Date mCalculationStartTime;
    private java.util.Date mCalculationEndTime;
    private int mNoOfRequest;

    private Logger mLogger;


    public ReportFileGenerator(Config iConfig, String iReportLabel, String iMode){
        mReportFilePath = iConfig.getProperty("ReportFilePath");
        mReportFormat = iConfig.getProperty("ReportFormat");
        mMode = iMode;
        mListOfColumns = iConfig.getColumns();
        mReportLabel = iReportLabel;

        mFileNameDateFormat = new SimpleDateFormat("yyyyMMddHHmmss");
        mFileDateFormat = new SimpleDateFormat(" yyyy-MM-dd HH:mm:ss ");

        mLogger = Logger.getLogger("ffs.logfile");
    }

    /**
     * The start time, and the end time set below, are formatted without a null check. Both must
     * therefore be set before generateCalculatorReports is called.
     */
    public void setCalculationStartTime(java.util.Date iCalculationStartTime){
        mCalculationStartTime = iCalculationStartTime;
    }


    public void setCalculationEndTime(java.util.Date iCalculationEndTime){
        mCalculationEndTime = iCalculationEndTime;
    }

    public void setInputFileName(String iInputFileName){
        mInputFileName = iInputFileName;
    }

    public void setNoOfRequests(int iNoOfRequest){
        mNoOfRequest = iNoOfRequest;
    }

    /**
     * Steps run in a fixed order: queue the previous file name, create the new file, render, write
     * and close, then purge old files. Any exception is logged here and never reaches the caller.
     */
    public void generateCalculatorReports(){

        try{

            mLogger.log(Level.FINE, "Start generating reports");

            BufferedWriter outputFile;
            String reportContent;

            // Must happen before createReportFile overwrites mOutputFileName, or the previous
            // report's path would be lost and its file never deleted.
            if(mOutputFileName != null){
                mOldOutputFiles.add(mOutputFileName);
            }

            outputFile = createReportFile();

            // Any format other than txt or html falls back to text. The file extension still uses
            // the configured value, e.g. "csv" produces a text report named ".csv".
            if(mReportFormat.toLowerCase().equals("txt")){
                reportContent = generateTxtReport();
            }else if(mReportFormat.toLowerCase().equals("html")){
                reportContent = generateHtmlReport();
            }else{
                mLogger.log(Level.WARNING, "Unsupported report format defined " + mReportFormat+" using text");
                reportContent = generateTxtReport();
            }

            outputFile.write(reportContent);
            outputFile.close();

            mLogger.log(Level.FINE, "Reports generated successfully and written to " + mOutputFileName);

            // Runs only after the new report is written and closed, so a failed write leaves
            // earlier reports in place.
            removeOldReportFiles();

        }catch (Exception e){
            mLogger.log(Level.SEVERE, "Exception during report generation!");
            mLogger.log(Level.SEVERE, e.getMessage());
        }


    }

    /**
     * Returns true only when a file was actually deleted. A null name, a directory, a missing file
     * or one without write permission returns false without trying.
     */
    public static  boolean removeFile(String iFileName){

        boolean response = false;
        File f;

        if(iFileName != null){
            f = new File(iFileName);
            if (!f.isDirectory() && f.exists() && f.canWrite()){
                response = f.delete();
            }
        }
        return response;
    }

    private BufferedWriter createReportFile() throws IOException {

        // An empty label gives "<path>Report-<timestamp>.<format>". Otherwise the label goes in
        // between, e.g. path "out/", label "daily", format "html" gives "out/Report-daily-<14
        // digits>.html".
        if(mReportLabel != null && mReportLabel.equals("")){
            mOutputFileName = mReportFilePath+"Report"+"-" + mFileNameDateFormat.format(new java.util.Date())+"."+mReportFormat;
        }else{
            mOutputFileName = mReportFilePath+"Report"+"-"+ mReportLabel + "-" + mFileNameDateFormat.format(new java.util.Date())+"."+mReportFormat;
        }

        // FileWriter creates the file, or truncates it if a file of that name already exists.
        FileWriter fstream = new FileWriter(mOutputFileName);
        BufferedWriter out = new BufferedWriter(fstream);

        return out;
    }

    /**
     * Fixed header block with run metadata, followed by each calculation's text report separated
     * by blank lines.
     */
    private String generateTxtReport(){

        StringBuilder txtString = new StringBuilder();

        txtString.append("=========================================================================");
        txtString.append("\nREPORT "+mReportLabel);
        txtString.append("\n=========================================================================");
        txtString.append("\nRequests sent:        "+mNoOfRequest);
        txtString.append("\nReport date:         "+mFileDateFormat.format(new Date()));
        txtString.append("\nMode:                 "+mMode);
        txtString.append("\nCalculation started: "+mFileDateFormat.format(mCalculationStartTime));
        txtString.append("\nCalculation ended:   "+mFileDateFormat.format(mCalculationEndTime));

        // The input file row appears only in file mode, where an input file name is meaningful.
        if(mMode.equals(ReportEngine.FILE_MODE)){
            txtString.append("\nInput file:           "+mInputFileName);
        }

        txtString.append("\n=========================================================================");

        Report tmpReport;
        List<Calculation> calculators;

        // Reports follow column order, then calculation order within each column. A calculation
        // that throws is logged and skipped, so the remaining reports still appear.
        for(Column column : mListOfColumns){

            calculators = column.getCalculations();

            for(Calculation calculator : calculators){
                try {
                    tmpReport = calculator.getCalculator().generateReport();
                    txtString.append("\n\n"+tmpReport.getTxtReport());
                }catch(Exception e){
                    mLogger.log(Level.SEVERE, "Failed to generate report for "+calculator.getCalculationDescription());
                    mLogger.log(Level.SEVERE, e.getMessage());
                }
            }
        }

        return txtString.toString();
    }

    /**
     * Outer one-cell table holding a metadata box, followed by each calculation's HTML fragment
     * appended in the same cell.
     */
    private String generateHtmlReport(){

        StringBuilder htmlString = new StringBuilder();

        htmlString.append("<html>" +"\n");
        htmlString.append("<head>"+"\n"+css+"</head>"+"\n");
        htmlString.append("<body>"+"\n");
        htmlString.append(logo+"<br><br>"+"\n");
        htmlString.append("<table>"+"\n");
        htmlString.append("	<tr>"+"\n");
        htmlString.append("		<td>"+"\n");
        htmlString.append("			<table class=\"box\"\n>");
        htmlString.append("				<th> Report: "+mReportLabel+"<th>"+"\n");
        htmlString.append("				<tr>"+"\n");
        htmlString.append("					<td class=\"top_box_header\">"+"\n");
        htmlString.append("						<h3> General meta data </h3>"+"\n");
        htmlString.append("						<table class=\"content\">"+"\n");
        htmlString.append("							<tr><td class=\"title\"><b>Report date: </b></td><td>"+mFileDateFormat.format(new Date())+"</td></tr>"+"\n");
        htmlString.append("							<tr><td class=\"title\"><b>Number of records: </b></td><td>"+mNoOfRequest+"</td></tr>"+"\n");
        htmlString.append("							<tr><td class=\"title\"><b>Mode: </b></td><td>"+mMode+"</td></tr>"+"\n");
        htmlString.append("							<tr><td class=\"title\"><b>Calculation started: </b></td><td>"+mFileDateFormat.format(mCalculationStartTime)+"</td></tr>"+"\n");
        htmlString.append("							<tr><td class=\"title\"><b>Calculation ended: </b></td><td>"+mFileDateFormat.format(mCalculationEndTime)+"</td></tr>"+"\n");

        // Same file-mode rule as in the text report.
        if(mMode.equals(ReportEngine.FILE_MODE)){
            htmlString.append("							<tr><td class=\"title\"><b>Input file: </b></td><td>"+mInputFileName+"</td></tr>"+"\n");
        }

        htmlString.append("						</table>"+"\n");
        htmlString.append("					</td>"+"\n");
        htmlString.append("			</table>"+"\n");

        List<Calculation> calculators;
        Report tmpReport;

        // Same order and per-calculation error handling as in the text report. Each fragment is
        // inserted as given, so it must be valid markup for a table cell.
        for(Column column : mListOfColumns){

            calculators = column.getCalculations();

            for(Calculation calculator : calculators){
                try {
                    tmpReport = calculator.getCalculator().generateReport();
                    htmlString.append(tmpReport.getHtmlReport());
                }catch(Exception e){
                    mLogger.log(Level.SEVERE, "Failed to generate report for "+calculator.getCalculationDescription());
                    mLogger.log(Level.SEVERE, e.getMessage());
                }
            }
        }

        // Closes the cell, row and outer table opened before the metadata box.
        htmlString.append("		</td>"+"\n");
        htmlString.append("	</tr>"+"\n");
        htmlString.append("</table>"+"\n");
        htmlString.append("</body>"+"\n");
        htmlString.append("</html>"+"\n");

        return htmlString.toString();
    }


    /**
     * Walks the queue and dequeues names that are either the current report or deleted
     * successfully. The queue's iterator is weakly consistent, so removing entries while iterating
     * does not throw.
     */
    private void removeOldReportFiles(){


        try{
            String fileName = "";
            Iterator<String> iterator = mOldOutputFiles.iterator();

            while (iterator.hasNext()){

                fileName = iterator.next();
                // The current file name is dequeued without deletion, so the report just written
                // is never removed here.
                if(fileName.equals(mOutputFileName) || removeFile(fileName)){
                    mOldOutputFiles.remove(fileName);
                }else{
                    mLogger.log(Level.WARNING, "Failed to remove old report file: "+fileName);
                }
            }
        }catch (Exception e){
            mLogger.log(Level.SEVERE, "Exception during removal of old report file");
            mLogger.log(Level.SEVERE, e.getMessage());
        }


    }
}
