/*
 * Reads an XML config file into two structures: a set of named string properties and an ordered
 * map of report columns, each holding its configured calculations. Call loadConfig before any
 * getter; it parses the document, fills the properties first and then the columns, and then writes
 * a summary either to the log or to standard output, depending on the mode. The getters hand these
 * structures to the calling engine.
 */
package ext.cmg.tools.ffs.report;

import ext.cmg.tools.ffs.report.utils.XmlUtils;

import java.util.Enumeration;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

public class Config {
      
    /**
     * Keyed by each column's index attribute and kept in the order the columns appear in the file;
     * a repeated index replaces the earlier column but keeps its first position.
     */
    private Map<Integer, Column> mColumns = new LinkedHashMap<Integer, Column>();
    private Properties mProperties = new Properties();
    private Element mRoot;
    private Document mDoc;
    private Logger mLogger;
    private String mMode;
    
    public Config(String iMode) {
        mLogger = Logger.getLogger("ffs.logfile");
        mMode = iMode;
    }

    /**
     * Any parse, class-loading or number error is rethrown as a RuntimeException, so when this
     * method returns at all it returns true.
     */
    public boolean loadConfig(String configfile) {
        Boolean response = false;
        mLogger.log(Level.FINE, "Start loading configfile: " + configfile);
        try {
            // Load document
            mDoc = XmlUtils.createDocument(configfile);
            mRoot = mDoc.getDocumentElement();
            // Load the properties
            loadProperties();
            mLogger.log(Level.FINE, "Properties loaded");
            // Load the columns
            loadColumns();
            mLogger.log(Level.FINE, "Columns loaded");
            mLogger.log(Level.FINE, "Configfile loaded successfully");
            response = true;
        } catch (Exception e) {
            throw new RuntimeException("Failed to load configfile!", e );
        }
        // Compared against ReportEngine.FFS_MODE; any other mode, such as FILE, prints the summary
        // to standard output instead of the log.
        if (mMode.equals(ReportEngine.FFS_MODE)) {
            mLogger.log(Level.FINE, this.toString());
        } else {
            System.out.println(this.toString());
        }
        return response;
    }
    
    /**
     * Returns null for a key that no property element defined.
     */
    public String getProperty(String key) {
        return mProperties.getProperty(key);
    }
    
    /**
     * Indexes come back in map order, so a file listing columns 3 then 1 yields [3, 1].
     */
    public List<Integer> getListOfColumnIndex() {
        List<Integer> listOfColumnIndex = new LinkedList<Integer>();
        Iterator<?> it = mColumns.entrySet().iterator();
        while (it.hasNext()) {
            Map.Entry pairs = (Map.Entry) it.next();
            listOfColumnIndex.add((Integer) pairs.getKey());
        }
        return listOfColumnIndex;
    }
    
    /**
     * An index with no configured column makes mColumns.get return null, so this call throws
     * NullPointerException.
     */
    public List<Calculation> getListOfColumnCalculations(int iColumnIndex) {
        return mColumns.get(iColumnIndex).getCalculations();
    }
    
    public List<Column> getColumns() {
        List<Column> listOfColumns = new LinkedList<Column>();
        Iterator<?> it = mColumns.entrySet().iterator();
        while (it.hasNext()) {
            Map.Entry pairs = (Map.Entry) it.next();
            listOfColumns.add((Column)pairs.getValue());
        }
        return listOfColumns;
    }
    
    public String toString() {
        StringBuilder sms = new StringBuilder();
        sms.append("---------------- Loaded Report Settings ----------------");
        Enumeration<?> e = mProperties.propertyNames();
        while (e.hasMoreElements()) {
            String key = (String) e.nextElement();
            sms.append("\nINFO: Property name=" + key + " value=" + mProperties.getProperty(key));
        }
        sms.append("\n");
        Iterator<?> it = mColumns.entrySet().iterator();
        while (it.hasNext()) {
            Map.Entry pairs = (Map.Entry) it.next();
            sms.append(((Column)pairs.getValue()).toString());
        }
        sms.append("\n---------------- Loaded Report Settings ---------------- \n");
        return sms.toString(); 
    }
    
    /**
     * Every properties element under the root is read, and a later property with the same name
     * overwrites an earlier one.
     */
    private void loadProperties() {
        List<Element> propertiesElementList = XmlUtils.getChildElementListByTagname("properties", mRoot);
        for (Element propertiesElement : propertiesElementList) {
            List<Element> propertyElementList = XmlUtils.getChildElementListByTagname("property", propertiesElement);
            for (Element propertyElement : propertyElementList) {
                // A missing name or value attribute is stored as an empty string, as DOM
                // getAttribute returns "" for absent attributes.
                mProperties.put(propertyElement.getAttribute("name"), propertyElement.getAttribute("value"));
            }
        }
    }
    
    /**
     * A column's calculations are built in document order, and each Calculation loads and
     * instantiates its class here, so a bad class name aborts the whole load.
     */
    private void loadColumns() throws IllegalAccessException, InstantiationException, ClassNotFoundException {
        List<Element> columnElementList = getListOfColumnElements();
        for (Element columnElement : columnElementList) {
            String columnDescription = columnElement.getAttribute("description");
            String columnIndex = columnElement.getAttribute("index");
            List<Element> calculationElementList = XmlUtils.getChildElementListByTagname("calculation", columnElement);
            List<Calculation> listOfCalculations = new LinkedList<Calculation>();
            for (Element calculationElement : calculationElementList) {
                String calculationDescription = calculationElement.getAttribute("description");
                String calculationClass = calculationElement.getAttribute("class");
                List<Element> calculationArgumentsElementList = XmlUtils.getChildElementListByTagname("argument", calculationElement);
                Properties calculationArguments = new Properties();
                for (Element calculationArgumentsElement : calculationArgumentsElementList) {
                    calculationArguments.setProperty(calculationArgumentsElement.getAttribute("name"), calculationArgumentsElement.getAttribute("value"));
                }
                Calculation calculation = new Calculation(calculationDescription, calculationClass, calculationArguments);
                listOfCalculations.add(calculation);
            }
            // A missing or non-numeric index throws NumberFormatException here, which loadConfig
            // wraps; index="3" becomes key 3.
            Column column = new Column(columnDescription, Integer.parseInt(columnIndex), listOfCalculations);
            mColumns.put(column.getColumnIndex(), column);
        }
    }
    
    /**
     * Flattens the column elements from every columns block under the root into one list, in
     * document order.
     */
    private List<Element> getListOfColumnElements() {
        List<Element> response = new LinkedList<Element>();
        List<Element> columnsElementList = XmlUtils.getChildElementListByTagname("columns", mRoot);
        for (Element columnsElement : columnsElementList) {
            List<Element> columnElementList = XmlUtils.getChildElementListByTagname("column", columnsElement);
            for (Element columnElement : columnElementList) {
                response.add(columnElement);
            }
        }
        return response;
    }
}
