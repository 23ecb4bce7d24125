/*
 * Three mutable int fields, low, mid and high, without behaviour.
 */
package unnamed;

final class Triplet {
   int low;
   int mid;
   int high;
}
