package ext.cmg.tools.ffs.report;

import ext.cmg.tools.ffs.report.utils.CalculatorUtil;

import java.io.BufferedReader;
import java.io.DataInputStream;
import java.io.FileInputStream;
import java.io.InputStreamReader;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Runs every configured calculator over records. In FILE mode it reads the records from the input
 * file; in FFS mode calculate receives them one at a time. Its own thread prints progress in FILE
 * mode and writes periodic reports in FFS mode.
 */
public class ReportEngine extends Thread {

    public final static String FILE_MODE = "FILE";
    public final static String FFS_MODE = "FFS";
    private Boolean mRunThread;
    private Config mConfig;
    private String mLabel;
    private ReportFileGenerator mReportFileGenerator;
    private int mNoOfRecordsExecuted;
    private Date mCalculationStartTime;
    private Date mCalculationEndTime;
    private long mWarmupTime;
    /**
     * Starts true so every record counts when no warm-up is set; startFFSCalculation sets it false
     * when a warm-up is configured.
     */
    private boolean mWarmupTimeExpired = true;
    private String mMode;
    private Logger mLogger;
    
    public ReportEngine(String iLabel, String iMode) {
        mRunThread = true;
        mLabel = iLabel;
        mMode = iMode;
        mConfig = new Config(iMode);
        mLogger = Logger.getLogger("ffs.logfile");
    }
    
    public boolean loadConfig(String configfile) {
        return mConfig.loadConfig(configfile);
    }
    
    /**
     * Calculates one record of data in FFS mode.
     * 
     * Will loop thru all columns/calculations and call each calculator.
     */
    public void calculate(String calculation_data) {
        // The record's first delimited column must be a timestamp in this pattern, with
        // milliseconds; it becomes the calculation end time.
        DateFormat df = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS");
        try {
            mCalculationEndTime = df.parse(CalculatorUtil.getColumnValue(calculation_data, mConfig.getProperty("Delimiter"), 1));
        } catch (Exception e) {
            mLogger.log(Level.SEVERE, "Failed to read last request date, using current Date as default.");
            mLogger.log(Level.SEVERE, e.getMessage());
            // On a parse failure the wall-clock time is used instead, so warm-up and report times
            // then mix record time and real time.
            mCalculationEndTime = new Date();
        }
        
        // Records that arrive during warm-up are neither calculated nor counted.
        if (warmupInactive()) {
            // Loop thru all columns
            List<Integer> listOfColumnIndex = mConfig.getListOfColumnIndex();
            for (Integer columnIndex : listOfColumnIndex) {
                // Loop thru all calculations for this column
                List<Calculation> calculations = mConfig.getListOfColumnCalculations(columnIndex);
                for (Calculation calculation : calculations) {
                    // Call the calculator with the record
                    calculation.getCalculator().calculate(calculation_data);
                }
            }
            mNoOfRecordsExecuted++;
        }
    }
    
    /**
     * This method is called from FFS prompt to start the calculation.
     */
    public void startFFSCalculation() {
        // The warm-up settings and start time must be set before records arrive, because
        // warmupInactive subtracts mCalculationStartTime.
        try {
            // check if warmup time are defined
            String warmupTime = mConfig.getProperty("Warm-up");
            // A missing value or "0" means no warm-up. The value is in seconds, e.g. 30 becomes
            // 30000 ms. A non-numeric value throws here and aborts startup through the catch
            // below.
            if (warmupTime != null && !warmupTime.equals("0")) {
                mWarmupTime = Long.parseLong(warmupTime) * 1000l;
                mWarmupTimeExpired = false;
            }
            // Start initiate all calculators
            initCalculators();
            // Create the report file generator
            mReportFileGenerator = new ReportFileGenerator(mConfig, mLabel, ReportEngine.FFS_MODE);
            // Set calculation time
            mCalculationStartTime = new Date();
            // Start this Engine thread
            startThread();
        } catch (Exception e) {
            mLogger.log(Level.SEVERE, "Exception during report initiation!");
            mLogger.log(Level.SEVERE, e.getMessage());
            mRunThread = false;
            interrupt();
        }
    }

    /**
     * This method is called from FFS prompt to stop the calculation.
     */
    public void stopFFSCalculation() {
        // The periodic loop is stopped before the final report is written. The stop wait gives up
        // after about 2 seconds.
        try {
            // Stop this Engine thread
            stopThread();
            // Generate all the reports
            generateCalculatorReports();
        } catch (Exception e) {
            mLogger.log(Level.WARNING, "Exception during report cleanup!");
            e.printStackTrace();
            // Interrupt thread sleep to stop thread
            mRunThread = false;
            interrupt();
        } 
    }

    /**
     * This method is called from stand-alone execution.
     * 
     * Calculate data loaded
     */
    public void startFileCalculation() {
        // In file mode the report generator exists only after the whole file is read, so the
        // thread only prints progress. Reports are written before the thread is stopped, so
        // progress output continues while they are generated.
        try {
            // Start initiate all calculators
            System.out.println("FINE Start initiating calculators");
            initCalculators();
            System.out.println("FINE Calculators initiated successfully");
            // Start this Engine thread
            startThread();
            // Call the file calculation method that will loop thru all records in the file
            fileCalculation();
            // Create the report file generator
            mReportFileGenerator = new ReportFileGenerator(mConfig, mLabel, ReportEngine.FILE_MODE);
            // Set calculation data file name
            mReportFileGenerator.setInputFileName(mConfig.getProperty("InputFile"));
            // All records in the file are executed, print the report file
            generateCalculatorReports();
            // Stop this Engine thread
            stopThread();
        } catch (Exception e) {
            System.out.println("SEVERE Exception during report calculation!");
            e.printStackTrace();
            // Interrupt thread sleep to stop thread
            mRunThread = false;
            interrupt();
        }
    }
    
    /**
     * The counter counts sleeps. In FFS mode a report is written after every ReportInterval
     * one-second sleeps, with a default of 300 when the value is missing or non-numeric. In FILE
     * mode the record count prints after five 5-second sleeps, about every 25 s.
     */
    public void run() {
        int counter = 0;
        int report_trigger = 300;
        if (mMode.equals(ReportEngine.FFS_MODE)) {
            try {
                report_trigger = Integer.parseInt(mConfig.getProperty("ReportInterval"));
            } catch (NumberFormatException e) {
                mLogger.log(Level.WARNING, "Could not parse 'ReportInterval' as a Number, using default value: " + report_trigger);
            }
        }
        // An interrupt from stopThread ends the current sleep early, and the loop then re-checks
        // mRunThread.
        while (mRunThread) {
            try {
                // Standalone startup
                if (mMode.equals(ReportEngine.FILE_MODE)) {
                    // Every fifth round print the number of executed records
                    if (counter == 5) {
                        System.out.print(mNoOfRecordsExecuted + " records executed");
                        counter = 0;
                    } else {
                        System.out.print(".");
                        sleep(5000);
                        counter++;
                    }
                } else if (mMode.equals(ReportEngine.FFS_MODE)) {
                    // FFS startup
                    // Every report_trigger seconds generate the reports
                    if (counter == report_trigger) {
                        generateCalculatorReports();
                        counter = 0;
                    } else {
                        sleep(1000);
                        counter++;
                    }
                }
            } catch (InterruptedException ie) {
                // Will occur when thread is interrupted.
            } catch (Exception e) {
                mLogger.log(Level.SEVERE, "Exception during report creation!");
                mLogger.log(Level.SEVERE, e.getMessage());
            }
        }
    }
    
    /**
     * In FFS mode the times come from record timestamps. Once elapsed time exceeds the warm-up,
     * the start time moves to that record's time so the reported period excludes warm-up. The
     * record that ends the warm-up is itself calculated.
     */
    private boolean warmupInactive() {
        // check warmup time
        if (!mWarmupTimeExpired) {
            long elapsedTime = mCalculationEndTime.getTime() - mCalculationStartTime.getTime();
            // check if warmup time has expired
            if (elapsedTime > mWarmupTime) {
                mWarmupTimeExpired = true;
                mCalculationStartTime = mCalculationEndTime;
            } 
        }
        return mWarmupTimeExpired;
    }
    
    private void generateCalculatorReports() {
        // Null until a start method creates the generator, so earlier calls do nothing.
        if (mReportFileGenerator == null) return;
        // check if warmup time has expired
        if (mWarmupTimeExpired) {
            mReportFileGenerator.setNoOfRequests(mNoOfRecordsExecuted);
            mReportFileGenerator.setCalculationStartTime(mCalculationStartTime);
            mReportFileGenerator.setCalculationEndTime(mCalculationEndTime);
            mReportFileGenerator.generateCalculatorReports();
        }
    }

    /**
     * Starts this engine as a separate thread
     */    
    private void startThread() {
        // Thread.start throws IllegalThreadStateException on a second call, so an engine instance
        // can be started only once.
        try {
            mRunThread = true;
            start();
        } catch (Exception e) {
            mLogger.log(Level.SEVERE, "Exception when starting ReportEngine thread!");
            mLogger.log(Level.SEVERE, e.getMessage());
            mRunThread = false;
            interrupt();
        }
    }
    
    /**
     * Stops this engine as a separate thread
     */
    private void stopThread() {
        // Waits at most 200 × 10 ms = 2 s and then returns even if the thread is still alive.
        // Thread.sleep is static, so it pauses the calling thread.
        try {
            // Tell thread to stop
            mRunThread = false;
            // Interrupt thread sleep to stop thread
            interrupt();
            // Wait up to 2 seconds for the thread to end, then continue
            for (int i = 0; i < 200; i++) {
                if (!this.isAlive()) break;
                sleep(10);
            }
        } catch (Exception e) {
            mLogger.log(Level.WARNING, "Exception when stopping ReportEngine thread!");
            e.printStackTrace();
            // Interrupt thread sleep to stop thread
            mRunThread = false;
            interrupt();
        }
    }

    /**
     * This method will run thru all the loaded columns and initiate all the calculators defined.
     */
    private void initCalculators() {
        // Every calculator is initialised with its column and arguments; this must happen before
        // any calculate call.
        mLogger.log(Level.FINE, "Start initiating calculators");
        // Loop thru all columns
        List<Column> listOfColumns = mConfig.getColumns();
        for (Column column : listOfColumns) {
            // Get all calculators for this column
            List<Calculation> calculators = column.getCalculations();
            for (Calculation calculator : calculators) {
                // Init the calculator
                calculator.getCalculator().init(mConfig, column.getColumnDescription(), column.getColumnIndex(), calculator.getCalculationDescription(), calculator.getCalculationArguments(), mLogger);
                mLogger.log(Level.FINE, "Calculator \"" + calculator.getCalculationDescription() + "\" initiated.");
            }
        }
        mLogger.log(Level.FINE, "Calculators initiated successfully");
    }

    /**
     * This method reads the input file given in the configfile line by line.
     * 
     *  For each record it will:
     *  1. Loop thru all columns given in the configfile
     *  2. Loop thru all calculators given for each column in the configfile
     *  3. Call all each calculators calculate method
     */
    private void fileCalculation() {
        System.out.println("FINE Start executing calculators");
        try {
            // Open the input data file
            FileInputStream fstream = new FileInputStream(mConfig.getProperty("InputFile"));
            DataInputStream in = new DataInputStream(fstream);
            BufferedReader br = new BufferedReader(new InputStreamReader(in));
            String strLine;
            // Set calculation time
            mCalculationStartTime = new Date();
            // Read file line by line
            while ((strLine = br.readLine()) != null) {
                // Loop thru all columns
                List<Integer> listOfColumnIndex = mConfig.getListOfColumnIndex();
                for (Integer columnIndex : listOfColumnIndex) {
                    // Loop thru all calculations for this column
                    List<Calculation> calculations = mConfig.getListOfColumnCalculations(columnIndex);
                    for (Calculation calculation : calculations) {
                        // Call the calculator with the record
                        calculation.getCalculator().calculate(strLine);
                    }
                }
                mNoOfRecordsExecuted++;
            }
            // Set calculation time
            mCalculationEndTime = new Date();
            mLogger.log(Level.FINE, "Calculators executed successfully");
            mLogger.log(Level.FINE, mNoOfRecordsExecuted + " records executed");
            // Close the input data file
            in.close();
        } catch (Exception e) {
            mLogger.log(Level.SEVERE, "Exception during calculation executions!");
            mLogger.log(Level.SEVERE, e.getMessage());
        }
    }


    /**
     * <p>This method runs when calling: java ReportEngine, with the arguments: 
     *      <br><b>config</b> - File path to configfile.
     *      <br><b>label</b> - Optional. Label used in the report.
     *      </p>
     *      
     * The input file defined in the configfile will be read and
     * the reports of the calculated results will be generated.
     */
    public static void main(String[] args) {
    
        String configFile = "";
        String label = "";
    
        // Fewer than two arguments prints usage. Option names match case-insensitively, unknown
        // arguments are ignored, and a repeated option keeps its last value. An option given as
        // the last argument has no value and throws ArrayIndexOutOfBoundsException.
        if (args.length < 2) {
            System.out.println("ERROR: Configfile was not defined in the arguments!!");
            System.out.println("To start run \"java -jar report.jar -config <configfile> -label <label>\" ");
            System.out.println("-config = path to configuration file.");
            System.out.println("-label  = label used in report (Optional).");
        } else {
            // Parse input params
            for (int i = 0; i < args.length; i++) {
                if (args[i].toLowerCase().equals("-config")) {
                    configFile = args[i + 1];
                } else if (args[i].toLowerCase().equals("-label")) {
                    label = args[i + 1];
                }
            }
            // Create the engine
            ReportEngine re = new ReportEngine(label, ReportEngine.FILE_MODE);
            // Load the configfile
            if (re.loadConfig(configFile)) {
                // Start the calculation 
                re.startFileCalculation();
            }
        }
    }
}
