package unnamed;

import java.util.Vector;

/**
 * CompanyDetails - one company found in the Mobile Yellow Pages, with its branches.
 */
public final class CompanyDetails {
    public String name, address, longitude, latitude, phone, fax, website, email,
        paymentType, category, productServices, brands, operatingHours;
    public Vector branches = new Vector();

    public final void addBranch(Branch branch) {
        branches.addElement(branch);
    }
}
