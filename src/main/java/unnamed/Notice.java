package unnamed;

public final class Notice
{
	public int number;
	public int rank;
	public String title;
	public String subtitle;
	public String date;
	public double latitude;
	public double longitude;
	public String venue;
	public String address;
	public String phone;
	public String website;
	public int priority;
	public String summary;
	public double price;
	public String contact;
	public int capacity;
	public double rating;
	public int startHour;
	public int endHour;
	public String notes;

	public Notice() throws Exception
	{
		reset();
	}

	public final void setAll(int number, int rank, String title, String subtitle, String colour, String noticeDate, double latitude, double longitude, String venue, String address, String phone, String website, int priority, double price, String contact, int capacity, double rating, int startHour, int endHour, String notes) throws Exception
	{
		this.number = number;
		this.rank = rank;
		this.title = title;
		this.subtitle = subtitle;
		this.date = noticeDate;
		this.latitude = latitude;
		this.longitude = longitude;
		this.venue = venue;
		this.address = address;
		this.phone = phone;
		this.website = website;
		this.priority = priority;
		this.price = price;
		this.contact = contact;
		this.capacity = capacity;
		this.rating = rating;
		this.startHour = startHour;
		this.endHour = endHour;
		this.notes = notes;
	}

	private void reset() throws Exception
	{
		this.number = 0;
		this.rank = 0;
		this.title = "";
		this.subtitle = "";
		this.date = "";
		this.latitude = 0;
		this.longitude = 0;
		this.venue = "";
		this.address = "";
		this.phone = "";
		this.website = "";
		this.priority = 0;
		this.summary = "";
		this.price = 0.0;
		this.contact = "";
		this.capacity = 0;
		this.rating = 0.0;
		this.startHour = 0;
		this.endHour = 0;
		this.notes = "";
	}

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
