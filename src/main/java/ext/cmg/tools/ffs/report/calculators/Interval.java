/*
 * Represents one half-open bucket from start up to start plus size, which counts matching values
 * and can accumulate a sum. Its static helpers place a value onto a grid of equal-sized buckets.
 */
package ext.cmg.tools.ffs.report.calculators;

public class Interval {

	private long mStartValue;
	private long mEndValue;
	private long mIntervalSize;
	private long mCounter = 0;
	private long mSum = 0;
	
	public Interval(long iStartValue, long iIntervalSize) {
		
		mStartValue = iStartValue;
		mIntervalSize = iIntervalSize;
		mEndValue = iStartValue+mIntervalSize;
		
	}

	public long getCounter() {
		
		return mCounter;
	}
	
	
	public long getSum() {
		
		return mSum;
	}
	
	
	public long getStartValue() {
		
		return mStartValue;
	}
	
	
	public long getEndValue() {
		
		return mEndValue;
	}
	
	public long getIntervalSize() {
		
		return mIntervalSize;
		
	}
	
	public void increaseCounter() {

		mCounter++;
	}
	
	
	public void addToSum(long iSum) {
		
		mSum += iSum; 
	}


	public boolean matchInterval(long iValue) {
			
		boolean response = false;
		
		// The end is exclusive, so with start 500 and size 500 the value 1000 falls in the next
		// bucket.
		if ((iValue >= mStartValue) && (iValue < mEndValue)) {

			response = true;
		}
		
		return response;
	}


	public static long getIntervalStartValue(long iIntervalsStartValue, long iIntervalsSize, long iValue) {
		
		long tmpStartValue = iIntervalsStartValue;
		
		boolean startValueFound = false;
	
		// Steps down or up by one size at a time from the base until the value fits and expects a
		// positive size. For example, base 0, size 500 and value 1234 visit 0, 500 and 1000 and
		// return 1000, while value -30 returns -500.
		while (!startValueFound) {
			
			if ((iValue >= tmpStartValue) && (iValue < (tmpStartValue+iIntervalsSize))) {

				startValueFound = true;
			
			} else if (iValue < tmpStartValue) {
				
				tmpStartValue -= iIntervalsSize;
				
			} else {
				
				tmpStartValue += iIntervalsSize;
				
			}
		
		}
		
		return tmpStartValue;
	}
	
	
	public static long getNextIntervalStartValue(long iIntervalStartValue, long iIntervalSize) {
		
		return iIntervalStartValue+iIntervalSize;
	}
}
