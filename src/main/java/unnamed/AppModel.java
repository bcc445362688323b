package unnamed;

public final class AppModel
{
	public StringPair config;
	private ProductInfo[] sections;
	private Notice[] notices;
	
	public int sectionIndex;
	public int noticeIndex;
	
	
	public AppModel() throws Exception
	{
		initialize();
	}

	private void initialize() throws Exception
	{
		createConfig();
		createSections(10);
		createNotices(10);
	}
	
	private void createConfig() throws Exception
	{
		config = new StringPair();
	}

	private void createSections(int numberOfElements) throws Exception
	{
		sections = new ProductInfo[numberOfElements];
		for(int index=0; index<numberOfElements; index++)
			sections[index] = new ProductInfo();
	}
	
	private void createNotices(int numberOfElements) throws Exception
	{
		notices = new Notice[numberOfElements];
		for(int index=0; index<numberOfElements; index++)
			notices[index] = new Notice();
	}
	
	public final ProductInfo getSection(int rowNumber) throws Exception
	{
		return sections[rowNumber];
	}

	public final Notice getNotice(int rowNumber) throws Exception
	{
		return notices[rowNumber];
	}

}
