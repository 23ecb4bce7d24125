package unnamed;

import java.util.Vector;

/**
 * The pages of one search's results, ten to a page: organizations (Placemark) and addresses
 * (PlaceInfo) are paged apart. Pages already fetched are kept, so paging back needs no request;
 * orgPage and addrPage are the pages shown.
 */
public final class ResultPages {
    /** Fetched organization pages in order, each a Placemark[]. */
    public Vector organizations;
    /** Fetched address pages in order, each a PlaceInfo[]. */
    public Vector addresses;
    public int orgPage;
    public int addrPage;

    /**
     * A new search starts from cleared pages, so the first page set becomes page 0; each later one
     * is the page after the last fetched, and becomes the page shown.
     */
    public final void setOrganizations(Placemark[] page) {
        // Pages are only ever added; clear() is what starts a new search.
        if (this.organizations == null) {
            this.organizations = new Vector();
        }
        this.organizations.addElement(page);
        // The newest page is the one shown. For example, after three organization pages, orgPage
        // is 2.
        this.orgPage = this.organizations.size() - 1;
    }

    public final void setAddresses(PlaceInfo[] page) {
        if (this.addresses == null) {
            this.addresses = new Vector();
        }
        this.addresses.addElement(page);
        this.addrPage = this.addresses.size() - 1;
    }

    public final boolean hasOrgPage(int page) {
        // Out-of-range pages give false, so the accessors return null and the counts return 0
        // instead of throwing.
        return this.organizations != null && page >= 0 && page < this.organizations.size();
    }

    public final boolean hasAddrPage(int page) {
        return this.addresses != null && page >= 0 && page < this.addresses.size();
    }

    /**
     * The organizations of the page shown, or null when there are none.
     */
    public final Placemark[] organizationArray() {
        if (!this.hasOrgPage(this.orgPage)) {
            return null;
        }
        return (Placemark[]) this.organizations.elementAt(this.orgPage);
    }

    /**
     * The addresses of the page shown, or null when there are none.
     */
    public final PlaceInfo[] addressArray() {
        if (!this.hasAddrPage(this.addrPage)) {
            return null;
        }
        return (PlaceInfo[]) this.addresses.elementAt(this.addrPage);
    }

    public final int orgCount() {
        Placemark[] page = this.organizationArray();
        return page == null ? 0 : page.length;
    }

    public final int addressCount() {
        PlaceInfo[] page = this.addressArray();
        return page == null ? 0 : page.length;
    }

    /**
     * Item i of the organization page shown, or null when out of range.
     */
    public final Placemark getOrganization(int i) {
        Placemark[] page = this.organizationArray();
        if (page == null || i < 0 || i >= page.length) {
            return null;
        }
        return page[i];
    }

    public final PlaceInfo getAddress(int i) {
        PlaceInfo[] page = this.addressArray();
        if (page == null || i < 0 || i >= page.length) {
            return null;
        }
        return page[i];
    }

    public final void clear() {
        this.organizations = null;
        this.addresses = null;
        // With the vectors gone, every accessor returns null or 0 until the next page is set.
        this.orgPage = 0;
        this.addrPage = 0;
    }
}
