/*
 * Contract for a report calculator: configure it once with init, pass each delimited record line
 * to calculate, then collect the results with generateReport.
 */
package ext.cmg.tools.ffs.report.calculators;

import ext.cmg.tools.ffs.report.Config;
import ext.cmg.tools.ffs.report.Report;

import java.util.Properties;
import java.util.logging.Logger;

public interface Calculators {

	public void init(Config iConfig, String iColumnDescription, int iColumnIndex, String iCalculationDescription, Properties iCalculationArguments, Logger iLogger);
	
	public void calculate(String calculation_data);
	
	public Report generateReport();
	
}
