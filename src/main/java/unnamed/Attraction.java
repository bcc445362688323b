/*
 * Holds the text of one attraction, with every field starting as an empty string; populate
 * overwrites all seven fields in one call.
 */
package unnamed;

/**
 * Attraction - one place of the tourist guide, read from an info record.
 */
public final class Attraction {
    public String title = "";
    public String description = "";
    public String location = "";
    public String operatingHours = "";
    public String gettingThere = "";
    public String phoneNumber = "";
    public String callNumber = "";

    public Attraction() {
    }

    public final void populate(String type, String cat, String desc, String loc,
            String open, String gettingthere, String phoneno) {
        // Delegates with an empty call number, so a callNumber from an earlier populate is cleared
        // rather than kept.
        populate(type, cat, desc, loc, open, gettingthere, phoneno, "");
    }

    public final void populate(String type, String cat, String desc, String loc,
            String open, String gettingthere, String phoneno, String call) {
        // The type argument is not stored; the title comes from cat.
        title = cat;
        description = desc;
        location = loc;
        operatingHours = open;
        gettingThere = gettingthere;
        phoneNumber = phoneno;
        callNumber = call;
    }
}
