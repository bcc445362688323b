package unnamed;

public final class ProductInfo {
  public int version;
  // product information
  public String title, code, category, description, imageUrl;
  public double price, rating;
  public String url, dateString, label, type;
  // size information
  public int size, width, depth;
  public double weight, height;
   
  public ProductInfo() throws Exception {
    initDefaults();
  }

  private void initDefaults() throws Exception {
    version = 0;
    title = "";
    code = "";
    category = "";
    description = "";
    imageUrl = "";
    price = 0;
    rating = 0;
    url = "";
    dateString = "";
    label = "";
    type = "";
    size = 0;
    width = 0;
    height = 0;
    depth = 0;
    weight = 0;
   
  }
  
  /** Sets every field in one call. */
  public void populate(
    String itemTitle, int itemVersion, String itemCode, String itemDateString,
    String itemUrl,  String itemDescription,
    String itemCategory, String itemType,
    double itemPrice, double itemRating, String itemImageUrl,
    String itemLabel,
    int itemSize, double itemWeight, double itemHeight, 
    int itemWidth, int itemDepth)  throws Exception {
    title           = itemTitle;
    version         = itemVersion;
    code            = itemCode;
    dateString      = itemDateString;
    url             = itemUrl;
    description     = itemDescription;
    category        = itemCategory;
    type            = itemType;
    price           = itemPrice;
    rating          = itemRating;
    imageUrl        = itemImageUrl;
    label           = itemLabel;
    size            = itemSize;
    weight          = itemWeight;
    height          = itemHeight;
    width           = itemWidth;
    depth           = itemDepth;
  }
  
  public int parseDayCode() throws Exception {
    return Integer.parseInt(dateString.substring(8, 10));
  }
}
