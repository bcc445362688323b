package unnamed;

public final class EventRecord {

    public EventRecord() throws Exception {
        initialize("", "", "", "", "", 0, 0, 0, "");
    }

    public final void update(String _name, String _street, String _town,
            String _phone, String _website, int _rating, int _reviews,
            int _visits, String _i) throws Exception {
        name = _name;
        street = _street;
        town = _town;

        normalizePhone(_phone);

        website = _website;
        rating = _rating;
        reviews = _reviews;
        visits = _visits;

    }

    private void initialize(String _name, String _street, String _town,
            String _phone, String _website, int _rating, int _reviews,
            int _visits, String _i) throws Exception {
        name = _name;
        street = _street;
        town = _town;

        normalizePhone(_phone);

        website = _website;

        rating = _rating;
        reviews = _reviews;
        visits = _visits;

    }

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

    public String town;

    public String phone;

    public String website;

    public int rating;

    public int reviews;

    public int visits;
}
