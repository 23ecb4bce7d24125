package unnamed;

/**
 * One phone of an organization found by the search: the number that is dialed and the info text
 * shown beside it (for example "fax"); info starts empty.
 */
public final class Phone {

    /**
     * Starts as an empty string rather than null, like info.
     */
    public String number = "";

    public String info = "";
}
