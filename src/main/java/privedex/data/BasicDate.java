package privedex.data;

/**
 * Simplest class to store Date
 */
public class BasicDate {
	
	/**
	 * Day starts with 1, normal (for humans) range is 1..31 depending on
	 * month
	 */
	public byte day;
	
	/**
	 * Hour in 24-hours format, range 0..23
	 */
	public byte hour;
	
	/**
	 * Milliseconds, range 0..999
	 */
	public short mills; 
	
	/**
	 * Minute, range 0..59
	 */
	public byte minutes;
	
	/**
	 * Month starts with 1, normal (for humans) range 1..12
	 */
	public byte month;
	
	/**
	 * Seconds, range 0..59
	 */
	public byte seconds;
	
	/**
	 * Normal gregorian calendar year (2007 will be 2007)
	 */
	public int year;
}
