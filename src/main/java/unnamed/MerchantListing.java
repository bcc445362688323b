/*
 * Holds one merchant outlet's listing as plain public fields. The strings default to empty and
 * status, fee and bookDate default to zero. The full constructor fills every field except coupon,
 * and sets the phone through setPhone.
 */
package unnamed;

/**
 * MerchantListing - one merchant outlet of the Wine & Dine and Shopping listings.
 * active is "1" for a promoted listing; coupon holds the saved coupon image as Base64.
 */
public final class MerchantListing {
    public String id = "", group = "", category = "", location = "", name = "", description = "",
        address = "", postcode = "", phone = "", fax = "", type = "", url = "", hours = "",
        latitude = "", longitude = "", email = "", coupon = "", tier = "", active = "";
    public int status;
    public int fee;
    public long bookDate;

    /**
     * Leaves every string empty and every number zero, so the caller can fill the fields one by
     * one.
     */
    public MerchantListing() {
    }

    public MerchantListing(String id, String group, String category, String location, String name,
            String description, String address, String postcode, String phone, String fax, String type,
            String url, String hours, String latitude, String longitude, String email, int status,
            int fee, String tier, long bookDate) {
        this.id = id;
        this.group = group;
        this.category = category;
        this.location = location;
        this.name = name;
        this.description = description;
        this.address = address;
        this.postcode = postcode;
        // setPhone only assigns the field, so this has the same effect as a direct assignment.
        setPhone(phone);
        this.fax = fax;
        this.type = type;
        // active takes the same value as type, so the two fields start out equal until one is
        // changed.
        this.active = type;
        this.url = url;
        this.hours = hours;
        this.latitude = latitude;
        this.longitude = longitude;
        this.email = email;
        this.status = status;
        this.fee = fee;
        this.tier = tier;
        this.bookDate = bookDate;
    }

    public final void setPhone(String phone) {
        this.phone = phone;
    }
}
