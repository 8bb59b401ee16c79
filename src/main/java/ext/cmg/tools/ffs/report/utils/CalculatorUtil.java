/*
 * Static helpers for report text: they pick out or test one field of a delimited row, and format a
 * ratio of two longs as a two-decimal percentage or a whole quotient in the default locale.
 */
package ext.cmg.tools.ffs.report.utils;

import java.text.NumberFormat;

abstract public class CalculatorUtil {
	
	// iDelimiter is a regular expression, iIndex is 1-based
	public static String getColumnValue(String iStr, String iDelimiter, int iIndex){
		String response="";
		// String.split drops trailing empty fields, so an index past the last non-empty field
		// throws ArrayIndexOutOfBoundsException.
		String[] rowSplited=iStr.split(iDelimiter);
		response=rowSplited[iIndex-1];		
		return response;
	}
	
	public static boolean checkColumnCondition(String iStr, String iDelimiter,int iColumnIndexCondition, String iColumnValueCondition){
		boolean response=true;		
		// The length check returns false for rows too short, instead of throwing; the index must
		// still be at least 1.
		if(iStr.split(iDelimiter).length<iColumnIndexCondition){
			return false;
		}
		String fieldValue=getColumnValue(iStr, iDelimiter, iColumnIndexCondition);		
		if(!fieldValue.equals(iColumnValueCondition)){
			response=false;			
		}		
		return response;
	}
	
	public static String getPercentage(long numerator, long denominator){
		String response="";
		NumberFormat nf = NumberFormat.getNumberInstance();
		nf.setGroupingUsed(false);
		nf.setMaximumFractionDigits(2);
		nf.setMinimumFractionDigits(2);
		float numeratorValue 	= numerator;
		float denominatorValue	= denominator;
		// Float division: 1/3 gives "33.33%", and a zero denominator gives the locale's infinity
		// or NaN symbol.
		float percentage = (numeratorValue/denominatorValue) * 100;
		response=nf.format(percentage)+"%";
		return response;
	}
	
	public static String getQuota(long numerator, long denominator){
		String response="";
		NumberFormat nf = NumberFormat.getNumberInstance();
		nf.setGroupingUsed(false);
		nf.setMaximumFractionDigits(0);
		nf.setMinimumFractionDigits(0);
		float numeratorValue 	= numerator;
		float denominatorValue	= denominator;
		float quota = (numeratorValue/denominatorValue);
		// Rounding is half-even, so 7/2 gives "4" but 5/2 gives "2".
		response=nf.format(quota);		
		return response;
	}
	
}
