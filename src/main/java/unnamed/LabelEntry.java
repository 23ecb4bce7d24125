/*
 * Holds a label and its details together with a start and an end time.
 */
package unnamed;

final class LabelEntry {
  public String label, details;
  public long startTime, endTime;

  LabelEntry(String label, String details, long startTime, long endTime) {
    this.label = label;
    this.details = details;
    this.startTime = startTime;
    this.endTime = endTime;
  }
}
