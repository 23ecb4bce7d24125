// Stand-in for javax.microedition.location.Criteria (JSR-179, Location API): the requirements a
// program puts to the phone's location provider. The stand-in provider meets any of them, so only
// the constructor the program calls is here.
package javax.microedition.location;

public class Criteria {
    public Criteria() {
    }
}
