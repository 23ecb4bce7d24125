/*
 * Declares one comparison of the implementer against an arbitrary object, returning an int.
 */
package unnamed;

public interface IndexResolver {
    public int compareTo(Object item);
}
