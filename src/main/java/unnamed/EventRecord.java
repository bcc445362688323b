/*
 * Holds one place record: name, street and address, a phone number stripped of spaces, dashes and
 * parentheses, a category, x and y coordinates and a distance. The constructor sets empty strings
 * and zeros through initialize, and update overwrites every field at once.
 */
package unnamed;

public final class EventRecord {

    public EventRecord() throws Exception {
        initialize("", "", "", "", "", 0, 0, 0, "");
    }

    public final void update(String _name, String _street, String _address,
            String _phone, String _category, int _x, int _y,
            int _distance, String _i) throws Exception {
        name = _name;
        street = _street;
        address = _address;

        normalizePhone(_phone);

        category = _category;
        x = _x;
        y = _y;
        distance = _distance;

    }

    private void initialize(String _name, String _street, String _address,
            String _phone, String _category, int _x, int _y,
            int _distance, String _i) throws Exception {
        name = _name;
        street = _street;
        address = _address;

        normalizePhone(_phone);

        category = _category;

        x = _x;
        y = _y;
        distance = _distance;

    }

    /**
     * A null phone stays null; otherwise space, dash and both parentheses are each passed to
     * MiscUtils.replaceAll with an empty replacement.
     */
    private void normalizePhone(String outlet) throws Exception {

        if (outlet != null) {
            String phone = MiscUtils.replaceAll(outlet, " ", "");
            phone = MiscUtils.replaceAll(phone, "-", "");
            phone = MiscUtils.replaceAll(phone, "(", "");
            phone = MiscUtils.replaceAll(phone, ")", "");
            this.phone = phone;
        } else {
            this.phone = outlet;
        }
    }

    public String name;

    public String street;

    public String address;

    public String phone;

    public String category;

    public int x;

    public int y;

    public int distance;
}
