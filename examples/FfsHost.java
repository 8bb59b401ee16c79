/*
 * Stand-in for the FFS host: the FFS load tool's prompt, which is not part of this project.
 * It does the host's part and no more: makes the engine in FFS mode, loads the config,
 * starts the calculation, passes each line of standard input to calculate and stops the calculation.
 *
 * Run: java -cp target/report.jar examples/FfsHost.java -config <configfile> -label <label> < records
 */
import ext.cmg.tools.ffs.report.ReportEngine;

import java.io.BufferedReader;
import java.io.InputStreamReader;

public class FfsHost {

    public static void main(String[] args) throws Exception {
        String configFile = "";
        String label = "";
        for (int i = 0; i + 1 < args.length; i++) {
            if (args[i].toLowerCase().equals("-config")) {
                configFile = args[i + 1];
            } else if (args[i].toLowerCase().equals("-label")) {
                label = args[i + 1];
            }
        }
        ReportEngine re = new ReportEngine(label, ReportEngine.FFS_MODE);
        if (re.loadConfig(configFile)) {
            re.startFFSCalculation();
            BufferedReader br = new BufferedReader(new InputStreamReader(System.in));
            String record;
            while ((record = br.readLine()) != null) {
                re.calculate(record);
            }
            re.stopFFSCalculation();
        }
    }
}
