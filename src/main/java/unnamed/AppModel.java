/*
 * Builds one StringPair and two arrays of ten ProductInfo and ten Notice objects at construction,
 * so each getter returns a ready object for rows 0 to 9 without creating anything later;
 * detailedCount and expandedCount are not set here and stay zero.
 */
package unnamed;

public final class AppModel
{
	public StringPair report;
	private ProductInfo[] detailed;
	private Notice[] expanded;
	
	public int detailedCount;
	public int expandedCount;
	
	
	public AppModel() throws Exception
	{
		initialize();
	}

	private void initialize() throws Exception
	{
		createReport();
		createDetailed(10);
		createExpanded(10);
	}
	
	private void createReport() throws Exception
	{
		report = new StringPair();
	}

	private void createDetailed(int numberOfElements) throws Exception
	{
		detailed = new ProductInfo[numberOfElements];
		for(int index=0; index<numberOfElements; index++)
			detailed[index] = new ProductInfo();
	}
	
	private void createExpanded(int numberOfElements) throws Exception
	{
		expanded = new Notice[numberOfElements];
		for(int index=0; index<numberOfElements; index++)
			expanded[index] = new Notice();
	}
	
	/**
	 * A row outside 0 to 9 throws ArrayIndexOutOfBoundsException.
	 */
	public final ProductInfo getDetailed(int rowNumber) throws Exception
	{
		return detailed[rowNumber];
	}

	public final Notice getExpanded(int rowNumber) throws Exception
	{
		return expanded[rowNumber];
	}

}
