package ext.cmg.tools.ffs.report;

import java.util.LinkedList;
import java.util.List;

/**
 * One dataset column from the config: its 1-based index, its description, and the calculations to
 * run on it in config order.
 */
public class Column {

    /**
     * The description of this column to use in a report file
     */
    String mColumnDescription;
    /**
     * The dataset column index (from 1-n)
     */
    int mColumnIndex;
    /**
     * A List of calculations to make for this column
     */
    List<Calculation> mCalculations = new LinkedList<Calculation>();
    
    public Column(String iColumnDescription, int iColumnIndex, List<Calculation> iCalculations) {
        mColumnDescription = iColumnDescription;
        mColumnIndex = iColumnIndex;
        // The caller's list replaces the empty default and is shared rather than copied.
        mCalculations = iCalculations;
    }
    
    /**
     * Returns the dataset column index (from 1-n)
     */
    public int getColumnIndex() {
        return mColumnIndex;
    }

    /**
     * Returns a List of calculations to make for this column
     */
    public List<Calculation> getCalculations() {
        return mCalculations;
    }

    /**
     * Returns the description of this column to use in a report file
     */
    public String getColumnDescription() {
        return mColumnDescription;
    }

    public String toString() {
        StringBuilder sms = new StringBuilder();
        sms.append("\nINFO: ColumnDescription=" + mColumnDescription);
        sms.append("\nINFO: ColumnIndex=" + mColumnIndex);
        for (Calculation listOfCalculations : mCalculations) {
            sms.append(listOfCalculations.toString());
        }
        sms.append("\n");
        
        return sms.toString();
    }
    
}
