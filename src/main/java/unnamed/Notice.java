/*
 * Holds one day's weather values as public fields; reset sets them to zero or empty strings at
 * construction and setAll overwrites them. formatDate, getMonthName and getDay parse the date
 * field by fixed character positions, so it must hold the YYYY-MM-DD form. The empty value left by
 * reset makes those three methods throw StringIndexOutOfBoundsException.
 */
package unnamed;

public final class Notice
{
	public int daySequence;
	public int dayOfWeek;
	public String weekday;
	public String daylight;
	public String date;
	public double maxTemp;
	public double minTemp;
	public String sky;
	public String precip;
	public String air;
	public String forecastText;
	public int uvIndex;
	public String summary;
	public double windSpeed;
	public String windDirection;
	public int humidity;
	public double rainfall;
	public int precipitation;
	public int iconCode;
	public String beaufortDescription;

	public Notice() throws Exception
	{
		reset();
	}

	/**
	 * displayDate is not stored; date takes the iso8601Date argument instead. summary is not a
	 * parameter, so it keeps its previous value.
	 */
	public final void setAll(int daySequence, int dayOfWeek, String weekday, String daylight, String displayDate, String iso8601Date, double maxTemp, double minTemp, String sky, String precip, String air, String forecastText, int uvIndex, double windSpeed, String windDirection, int humidity, double rainfall, int precipitation, int iconCode, String beaufortDescription) throws Exception
	{
		this.daySequence = daySequence;
		this.dayOfWeek = dayOfWeek;
		this.weekday = weekday;
		this.daylight = daylight;
		this.date = iso8601Date;
		this.maxTemp = maxTemp;
		this.minTemp = minTemp;
		this.sky = sky;
		this.precip = precip;
		this.air = air;
		this.forecastText = forecastText;
		this.uvIndex = uvIndex;
		this.windSpeed = windSpeed;
		this.windDirection = windDirection;
		this.humidity = humidity;
		this.rainfall = rainfall;
		this.precipitation = precipitation;
		this.iconCode = iconCode;
		this.beaufortDescription = beaufortDescription;
	}

	private void reset() throws Exception
	{
		this.daySequence = 0;
		this.dayOfWeek = 0;
		this.weekday = "";
		this.daylight = "";
		this.date = "";
		this.maxTemp = 0;
		this.minTemp = 0;
		this.sky = "";
		this.precip = "";
		this.air = "";
		this.forecastText = "";
		this.uvIndex = 0;
		this.summary = "";
		this.windSpeed = 0.0;
		this.windDirection = "";
		this.humidity = 0;
		this.rainfall = 0.0;
		this.precipitation = 0;
		this.iconCode = 0;
		this.beaufortDescription = "";
	}

	/**
	 * Reads year, month and day from positions 0-4, 5-7 and 8-10. Month digits 03 become index 2
	 * and "Mar", and day digits 07 parse to 7, so the day has no leading zero. A month outside 01
	 * to 12 leaves the name empty, and non-digit text throws NumberFormatException.
	 */
	public final String formatDate() throws Exception
	{
		int displayYear = Integer.parseInt(date.substring(0, 4));
		int displayMonth = Integer.parseInt(date.substring(5, 7)) - 1;
		int displayDay = Integer.parseInt(date.substring(8, 10));
		String displayMonthName = "";
		switch(displayMonth)
		{
			case 0:  displayMonthName = "Jan"; break;
			case 1:  displayMonthName = "Feb"; break;
			case 2:  displayMonthName = "Mar"; break;
			case 3:  displayMonthName = "Apr"; break;
			case 4:  displayMonthName = "May"; break;
			case 5:  displayMonthName = "Jun"; break;
			case 6:  displayMonthName = "Jul"; break;
			case 7:  displayMonthName = "Aug"; break;
			case 8:  displayMonthName = "Sep"; break;
			case 9:  displayMonthName = "Oct"; break;
			case 10: displayMonthName = "Nov"; break;
			case 11: displayMonthName = "Dec"; break;
		}
		String result = displayDay+" "+displayMonthName+" "+displayYear;
		return result;
	}

	/**
	 * Also parses the year and day, so a bad year or day still throws even though only the month
	 * name is returned.
	 */
	public final String getMonthName() throws Exception
	{
		int displayYear = Integer.parseInt(date.substring(0, 4));
		int displayMonth = Integer.parseInt(date.substring(5, 7)) - 1;
		int displayDay = Integer.parseInt(date.substring(8, 10));
		String displayMonthName = "";
		switch(displayMonth)
		{
			case 0:  displayMonthName = "Jan"; break;
			case 1:  displayMonthName = "Feb"; break;
			case 2:  displayMonthName = "Mar"; break;
			case 3:  displayMonthName = "Apr"; break;
			case 4:  displayMonthName = "May"; break;
			case 5:  displayMonthName = "Jun"; break;
			case 6:  displayMonthName = "Jul"; break;
			case 7:  displayMonthName = "Aug"; break;
			case 8:  displayMonthName = "Sep"; break;
			case 9:  displayMonthName = "Oct"; break;
			case 10: displayMonthName = "Nov"; break;
			case 11: displayMonthName = "Dec"; break;
		}
		return displayMonthName;
	}

	public final int getDay() throws Exception
	{
		int displayDay = Integer.parseInt(date.substring(8, 10));
		return displayDay;
	}

}
