/*
 * Holds shared string keys and fixed lookup tables, all set once by the static initializer when
 * the class is first used; the key fields are not final, so any code can reassign them afterwards.
 */
package unnamed;

public final class Constants {
    public static String foodDbLookupKey;
    public static String shopDbLookupKey;
    public static String merchantFoodDbKey;
    public static String merchantShopDbKey;
    public static String merchantXmlVersionKey;
    public static String foodLoadDataKey;
    public static String shopLoadDataKey;
    public static String settingsKey;
    public static String foodPrefDbKey;
    /**
     * landmarkNames, landmarkLatitudes and landmarkLongitudes are parallel arrays of five entries
     * each, so index 1 gives "Sentosa" at 1.264424, 103.822533; adding a landmark means inserting
     * into all three at the same position.
     */
    public static final String[] landmarkNames;
    public static final double[] landmarkLatitudes;
    public static final double[] landmarkLongitudes;
    /**
     * Only the array reference is final; any of its 29 entries can still be overwritten by other
     * code.
     */
    public static final String[] cuisineTypes;

    static {
        Constants.foodDbLookupKey = "FoodDBLookUP";
        Constants.shopDbLookupKey = "ShopDBLookUP";
        Constants.merchantFoodDbKey = "MerchantFoodDB";
        Constants.merchantShopDbKey = "MerchantShopDB";
        Constants.merchantXmlVersionKey = "MerchantXMLVersion";
        Constants.foodLoadDataKey = "FoodLoadData";
        Constants.shopLoadDataKey = "ShopLoadData";
        Constants.settingsKey = "Settings";
        Constants.foodPrefDbKey = "FoodPREFDB";
        landmarkNames = new String[]{"Singapore Flyer", "Sentosa", "Imbiah LookOut, Sentosa", "Singapore Zoo", "Jurong Bird Park"};
        landmarkLatitudes = new double[]{1.289238, 1.264424, 1.252746, 1.4043, 1.3204};
        landmarkLongitudes = new double[]{103.863438, 103.822533, 103.818405, 103.7916, 103.7063};
        cuisineTypes = new String[]{"Bars/ Pubs", "Brazilian", "Cafe", "Chinese", "Clubs", "Fastfood", "French", "Fusion", "German", "Halal", "Indian", "Indonesian", "Italian", "Japanese", "Korean", "KTVs", "Local Cuisine", "Mediterranean", "Mexican", "Middle Eastern", "Mongolian", "Nepalese", "Seafood", "Spanish", "Thai/ Viet", "Turkish", "Vegetarian", "Western", "Wine Bars"};
    }
}
