package unnamed;

/**
 * Branch - a branch of a Yellow Pages company; details holds its address.
 */
public final class Branch {
    public String name, description, details, phone, fax;
}
