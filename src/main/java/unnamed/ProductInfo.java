/*
 * Holds one forecast entry as public fields: the constructor sets every string to empty and every
 * number to zero, populate overwrites all of them at once, and getDay reads the day number from
 * the date string.
 */
package unnamed;

public final class ProductInfo {
  public int dayOfWeek;
  public String daySegment, dayName, air, precip, beaufortDescription;
  public double maxTemp, windSpeed;
  public String sky, date, windDirection, forecastText;
  public int humidity, precipitation, iconCode;
  public double visibility, rainfall;
   
  public ProductInfo() throws Exception {
    // Defaults avoid null strings for entries that are never populated.
    initDefaults();
  }

  private void initDefaults() throws Exception {
    dayOfWeek = 0;
    daySegment = "";
    dayName = "";
    air = "";
    precip = "";
    beaufortDescription = "";
    maxTemp = 0;
    windSpeed = 0;
    sky = "";
    date = "";
    windDirection = "";
    forecastText = "";
    humidity = 0;
    precipitation = 0;
    rainfall = 0;
    iconCode = 0;
    visibility = 0;
   
  }
  
  /** Sets every field in one call. */
  public void populate(
    String itemDaySegment, int itemDayOfWeek, String itemDayName, String itemDate,
    String itemSky,  String itemPrecip,
    String itemAir, String itemForecastText,
    double itemMaxTemp, double itemWindSpeed, String itemBeaufortDescription,
    String itemWindDirection,
    int itemHumidity, double itemVisibility, double itemRainfall, 
    int itemPrecipitation, int itemIconCode)  throws Exception {
    // Assignments are plain copies of the arguments, with no checks, so null strings passed in
    // stay null.
    daySegment          = itemDaySegment;
    dayOfWeek           = itemDayOfWeek;
    dayName             = itemDayName;
    date                = itemDate;
    sky                 = itemSky;
    precip              = itemPrecip;
    air                 = itemAir;
    forecastText        = itemForecastText;
    maxTemp             = itemMaxTemp;
    windSpeed           = itemWindSpeed;
    beaufortDescription = itemBeaufortDescription;
    windDirection       = itemWindDirection;
    humidity            = itemHumidity;
    visibility          = itemVisibility;
    rainfall            = itemRainfall;
    precipitation       = itemPrecipitation;
    iconCode            = itemIconCode;
  }
  
  public int getDay() throws Exception {
    // Reads the ninth and tenth characters of date, so "07" there gives 7; a shorter date throws
    // StringIndexOutOfBoundsException and non-digits throw NumberFormatException.
    return Integer.parseInt(date.substring(8, 10));
  }
}
