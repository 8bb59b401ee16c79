/*
 * Holds the metadata and result text for one calculation on one column, and renders them as a
 * plain-text block or as an HTML table. The constructor fixes the column and calculation details,
 * and setResult supplies the record count and result body that both renderers print.
 */
package ext.cmg.tools.ffs.report;

public class Report {
    
    String mColumnDescription;
    int mColumnIndex;
    String mCalculationDescription;
    String mNoOfRecords;
    String mResult;
    
    public Report(String iColumnDescription, int iColumnIndex, String iCalculationDescription) {
        mColumnDescription = iColumnDescription;
        mColumnIndex = iColumnIndex;
        mCalculationDescription = iCalculationDescription;
    }

    public String getCalculationDescription() {
        return mCalculationDescription;
    }

    /**
     * Both values are kept as strings; if this is never called, the renderers print "null" for
     * them.
     */
    public void setResult(String iNoOfRecords, String iResult) {
        mNoOfRecords = iNoOfRecords;
        mResult = iResult;
    }
    
    /**
     * The header uses the calculation description, followed by the column details and record
     * count, each between separator lines.
     */
    public String getTxtReport() {
        StringBuffer response = new StringBuffer();
        response.append("\n===========================================");
        response.append("\n" + mCalculationDescription);
        response.append("\n===========================================");
        response.append("\nColumn description:       " + mColumnDescription);
        response.append("\nColumn index:             " + mColumnIndex);
        response.append("\nNumber of records:        " + mNoOfRecords);
        response.append("\n===========================================");
        response.append("\nRESULT");
        response.append("\n===========================================");
        // The result is appended right after the last separator line with no newline inserted
        // between them.
        response.append(mResult);
        return response.toString();
    }

    /**
     * Builds an outer table with class box that holds a metadata table with class content and
     * title cells, then the result inside a pre block.
     */
    public String getHtmlReport() {
        StringBuffer response = new StringBuffer();
        response.append("<table class=\"box\">\n");
        response.append("\t<th>Report: " + mCalculationDescription + "</th>\n");
        response.append("\t<tr>\n");
        response.append("\t\t<td>\n");
        response.append("\t\t<h3>Report meta data</h3>\n");
        response.append("\t\t\t<table class=\"content\">\n");
        response.append("\t\t\t\t<tr><td class=\"title\"><b>Column description: </b></td><td>" + mColumnDescription + "</td></tr>\n");
        response.append("\t\t\t\t<tr><td class=\"title\"><b>Column index: </b></td><td>" + mColumnIndex + "</td></tr>\n");
        response.append("\t\t\t\t<tr><td class=\"title\"><b>Number of records: </b></td><td>" + mNoOfRecords + "</td></tr>\n");
        response.append("\t\t\t</table>\n");
        response.append("\t\t</td>\n");
        response.append("\t</tr>\n");
        response.append("\t<tr>\n");
        response.append("\t\t<td>\n");
        response.append("\t\t<h3>Result</h3>\n");
        response.append("\t\t<pre\n>");
        response.append(mResult);
        response.append("\t\t</pre>\n");
        response.append("\t</td>\n");
        response.append("\t</tr>\n");
        response.append("</table>\n");
        return response.toString();
    }

}
