/*
 * Splits a millisecond timestamp into the calendar fields of a BasicDate.
 */
package privedex.tools;

import privedex.data.BasicDate;

public final class Calendar {
	
	private Calendar() {		
	}
	
	/**
	 * Fields follow the default time zone used by Calendar.getInstance, so the same instant can
	 * give different dates on devices set to different zones.
	 */
	public static BasicDate GetDate(long _mills) {
	    final java.util.Calendar cal = java.util.Calendar.getInstance();
	    cal.setTimeInMillis(_mills);
	    
	    final BasicDate res = new BasicDate();
	    res.year = cal.get(java.util.Calendar.YEAR);
	    // java.util.Calendar counts months from 0, so January (0) is stored as 1.
	    res.month = (byte)(cal.get(java.util.Calendar.MONTH)+1);
	    res.day = (byte)cal.get(java.util.Calendar.DAY_OF_MONTH);
	    res.hour = (byte)cal.get(java.util.Calendar.HOUR_OF_DAY);
	    res.minutes = (byte)cal.get(java.util.Calendar.MINUTE);
	    res.seconds = (byte)cal.get(java.util.Calendar.SECOND);
	    res.mills = (short)cal.get(java.util.Calendar.MILLISECOND);
	    
	    return res;
	}
}
