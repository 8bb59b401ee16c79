/*
 * Holds the optional filter condition and the optional group-by column that the calculators share,
 * both read from the calculation arguments. Subclasses call commonInit at the start of init and
 * then read the getters while they process records. Until commonInit runs, both features read as
 * absent.
 */
package ext.cmg.tools.ffs.report.calculators;

import ext.cmg.tools.ffs.report.Config;
import ext.cmg.tools.ffs.report.Report;

import java.util.Properties;
import java.util.logging.Logger;

public abstract class BaseCalculator implements Calculators {

	private boolean mColumnConditionExist = false;
	private int mColumnIndexCondition;
	private String mColumnValueCondition;
	private int mGroupByColumnIndex;
	private boolean mGroupByColumnExist = false;


	public abstract void init(Config iConfig, String iColumnDescription, int iColumnIndex, String iCalculationDescription, Properties iCalculationArguments, Logger iLogger);

	public abstract void calculate(String calculation_data);

	public abstract Report generateReport();
	
	
	protected void commonInit(Properties iCalculationArguments) {
		
		String columnIndexCondition = iCalculationArguments.getProperty("ColumnIndexCondition");
		String columnValueCondition = iCalculationArguments.getProperty("ColumnValueCondition");
		// The condition is turned on only when both ColumnIndexCondition and ColumnValueCondition
		// are present; one of them alone is ignored. A non-numeric index makes Integer.parseInt
		// throw NumberFormatException.
		if (columnIndexCondition != null && columnValueCondition != null) {
			mColumnIndexCondition = Integer.parseInt(columnIndexCondition);
			mColumnValueCondition = columnValueCondition;
			mColumnConditionExist = true;
		}

		String groupByColumnIndex = iCalculationArguments.getProperty("GroupByColumn");
		// GroupByColumn is used as a column index into each record, so it must be an integer
		// string.
		if (groupByColumnIndex != null) {
			mGroupByColumnIndex = Integer.parseInt(groupByColumnIndex);
			mGroupByColumnExist = true;
		}
		
	}
	

	protected boolean getColumnConditionExist() {
		return mColumnConditionExist;
	}
	
	protected int getColumnIndexCondition() {
		return mColumnIndexCondition;
	}

	protected String getColumnValueCondition() {
		return mColumnValueCondition;
	}

	protected boolean getGroupByColumnExist() {
		return mGroupByColumnExist;
	}
	
	protected int getGroupByColumnIndex() {
		return mGroupByColumnIndex;
	}
	
}
