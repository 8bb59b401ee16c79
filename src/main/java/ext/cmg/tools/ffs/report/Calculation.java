package ext.cmg.tools.ffs.report;

import ext.cmg.tools.ffs.report.calculators.Calculators;

import java.util.Enumeration;
import java.util.Properties;

/**
 * One configured calculation: its report description, its arguments, and a calculator object
 * created by reflection from a class name.
 */
public class Calculation {
    
    /**
     * The description of this calculation to use in a report file
     */
    String mCalculationDescription;
    /**
     * The arguments to use in the calculation
     */
    Properties mCalculationArguments = new Properties();
    /**
     * The calculation object to call
     */
    Calculators mCalculator;
    
    public Calculation(String iCalculationDescription, String iCalculationClass, Properties iCalculationArguments) throws IllegalAccessException, InstantiationException, ClassNotFoundException {
        mCalculationDescription = iCalculationDescription;
        // The caller's Properties object replaces the empty default and is shared rather than
        // copied.
        mCalculationArguments = iCalculationArguments;
        // The class name comes from the config file. It must have a public no-argument constructor
        // and implement Calculators, or the cast below throws ClassCastException.
        Class<?> classDefinition = Class.forName(iCalculationClass);
        mCalculator = (Calculators) classDefinition.newInstance();
    }
    
    /**
     * Return all properties (arguments) specified for the calculation
     */
    public Properties getCalculationArguments() {
        return mCalculationArguments;
    }

    /**
     * Returns the description of this calculation (used for the report file)
     */
    public String getCalculationDescription() {
        return mCalculationDescription;
    }

    /**
     * Returns the calculator for this calculation.
     */
    public Calculators getCalculator() {
        return mCalculator;
    }

    public String toString() {
        StringBuilder sms = new StringBuilder();
        sms.append("\n  INFO: CalcuationDescription=" + mCalculationDescription);
        sms.append("\n  INFO: Calculation class=" + mCalculator.getClass().getName());
        Enumeration<?> e = mCalculationArguments.propertyNames();
        while (e.hasMoreElements()) {
            String key = (String) e.nextElement();
            sms.append("\n  INFO: Calculation argument name=" + key + " value=" + mCalculationArguments.getProperty(key));
        }  
        
        return sms.toString();
    }
    
}
