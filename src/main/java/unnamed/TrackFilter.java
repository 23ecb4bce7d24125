/*
 * Estimates heading in degrees and a smoothed speed from fixes given as a projected point plus
 * latitude, longitude and time. addSample keeps two windows of at most 12: every fix, for an
 * instant speed, and only points that differ from the last kept one. recompute fits a line to the
 * newest windowSize kept points, reads direction from their order, caps turns at 40 degrees,
 * blends speeds and sets the next window size. windowSize is static, shared by all instances.
 */
package unnamed;

import java.util.Random;
import java.util.Vector;

public final class TrackFilter {
  private Random random;

  private Vector samples;
  private Vector sampleLats;
  private Vector sampleLons;
  private Vector sampleTimes;
  private Vector windowLats;
  private Vector windowLons;
  private Vector windowTimes;

  /**
   * Only recompute changes it, keeping it between 3 and the number of kept samples.
   */
  private static int windowSize = 3;    // adaptive number of tracks to analyze
  private int heading = 0;  // 0..360
  private float speed = 0;
  private float instantSpeed = 0;
  /**
   * Consecutive fixes equal to the last kept point; 2 or more turns off the average-speed blend.
   */
  private int repeatCount = 0;
  /**
   * Whether the last direction was flipped by 180 degrees; reused when point order gives no
   * direction.
   */
  private boolean reversed = false;
  private boolean headingSet = false;

  // cached arrays
  private long[] xs = new long[6];
  private long[] ys = new long[6];
  private int[] indices = new int[6];
  private long[] xsCandidates = new long[12];
  private long[] ysCandidates = new long[12];
  private int[] candidateCounts = new int[12];
  private TextUtil[] candidates = new TextUtil[12];

  public TrackFilter() {
    random = new Random();
    samples = new Vector(13);
    sampleLats = new Vector(13);
    sampleLons = new Vector(13);
    sampleTimes = new Vector(13);
    windowLats = new Vector(13);
    windowLons = new Vector(13);
    windowTimes = new Vector(13);
  }

  public final void addSample(Point p, double lat, double lon, long time) {
    windowLats.addElement(new Double(lat));
    windowLons.addElement(new Double(lon));
    windowTimes.addElement(new Long(time));

    if (windowTimes.size() > 12) {
      windowLats.removeElementAt(0);
      windowLons.removeElementAt(0);
      windowTimes.removeElementAt(0);
    }

    // Instant speed is the distance from the oldest raw fix, times 3600, divided by the time
    // elapsed since that fix.
    if (windowTimes.size() > 1) {
      double distance = Mercator.distance(((Double) windowLats.elementAt(0)).doubleValue(),
              ((Double) windowLons.elementAt(0)).doubleValue(), lat, lon) * 3600;

      instantSpeed = (float) (distance / (time - ((Long) windowTimes.elementAt(0)).longValue()));
    }

    // A repeat of the last kept point is only counted, so the kept window holds distinct
    // consecutive positions.
    if (samples.size() > 0) {
      Point q = (Point) samples.lastElement();
      if (p.x == q.x && p.y == q.y) {
        repeatCount++;
        return;
      }
    }

    repeatCount = 0;
    samples.addElement(p);
    sampleLats.addElement(new Double(lat));
    sampleLons.addElement(new Double(lon));
    sampleTimes.addElement(new Long(time));

    // All four vectors drop their oldest entry together to stay aligned by index.
    if (samples.size() > 12) {
      samples.removeElementAt(0);
      sampleLats.removeElementAt(0);
      sampleLons.removeElementAt(0);
      sampleTimes.removeElementAt(0);
    }
  }

  public final boolean hasEnoughSamples() {
    return samples.size() >= 3;
  }

  /**
   * Points at least this far from the line are skipped when reading direction; in the random fit,
   * points up to it count as inliers.
   */
  private final static int RESIDUAL_THRESHOLD = 4225;

  public final synchronized void recompute() {
    if (samples.size() < 3) {
      return;
    }

    long[] xs = this.xs;
    long[] ys = this.ys;
    int[] indices = this.indices;

    TextUtil line;
    int size;
    int i;
    // The newest windowSize points are stored newest first.
    if (TrackFilter.windowSize <= xs.length) {   // fit all points at once
      size = TrackFilter.windowSize;
      xs = this.xs;
      ys = this.ys;
      indices = this.indices;
      int offset = samples.size() - 1;
      for (i = 0; i < size; i++) {
        Point p = (Point) samples.elementAt(offset);
        xs[i] = p.x;
        ys[i] = p.y;
        indices[i] = offset;  // remember indices so we can exclude these pts if sample window is longer
        offset--;
      }

      line = fitLine(xs, ys, size);
    } else {  // fit least points and test other points
      size = TrackFilter.windowSize;
      int offset = samples.size() - TrackFilter.windowSize;
      // Each trial fits 3 points drawn at random from the window, with repeats allowed.
      int maxCandidate = indices.length / 2;
      int numCandidates = 0;
      int t = 0;
      while (t < size) {
        int k = 0;
        while (k < maxCandidate) {
          int j = random.nextInt(TrackFilter.windowSize) + offset;
          Point p = (Point) samples.elementAt(j);
          xs[k] = p.x;
          ys[k] = p.y;
          indices[k] = j;
          k++;
        }
        TextUtil l2 = fitLine(xs, ys, maxCandidate);
        int inCount = 0;
        k = offset;
        // Other window points within the limit of the trial line are gathered and refitted when
        // there are at least 2.
        while (k < offset + TrackFilter.windowSize) {
          Point p = (Point) samples.elementAt(k);
          boolean skipPoint = false;
          for (int i2 : indices) {
            if (i2 != k) continue;
            skipPoint = true;
            break;
          }
          if (!skipPoint && residual(l2, p.x, p.y) <= RESIDUAL_THRESHOLD) {
            xsCandidates[inCount] = p.x;
            ysCandidates[inCount] = p.y;
            ++inCount;
          }
          ++k;
        }
        if (inCount >= 2) {
          candidates[numCandidates] = fitLine(xsCandidates, ysCandidates, inCount);
          candidateCounts[numCandidates] = inCount;
          ++numCandidates;
        }
        ++t;
      }
      // The candidate with the most inliers wins; ties keep the earliest.
      i = 0;
      maxCandidate = 0;
      int[] cc = candidateCounts;
      for (t = 0; t < numCandidates; t++) {
        if (cc[t] <= maxCandidate) continue;
        i = t;
        maxCandidate = cc[t];
      }
      if (numCandidates == 0) {
        for (t = 0; t < size; t++) {
          Point p = (Point) samples.elementAt(offset + t);
          xsCandidates[t] = p.x;
          ysCandidates[t] = p.y;
        }
        line = fitLine(xsCandidates, ysCandidates, size);
      } else {
        line = candidates[i];
      }
    }

    int dx = 0;
    int dy = 0;
    long x = 0;
    long y = 0;

    double startLat = 0;
    double startLon = 0;
    double endLat = 0;
    double endLon = 0;
    long startTime = 0;
    long endTime = 0;

    size = samples.size();
    Point p;
    // Walk the window oldest to newest over inliers only; x == 0 marks that no inlier has been
    // seen yet.
    for (i = size - TrackFilter.windowSize; i < size; i++) {
      p = (Point) samples.elementAt(i);

      if (residual(line, p.x, p.y) >= RESIDUAL_THRESHOLD) continue;

      // dx counts steps where x falls minus steps where it rises, and dy does the same for y; e.g.
      // x 100, 90, 80 gives dx = 2.
      if (x != 0) {
        if (x > p.x) {
          dx++;
        } else {
          dx--;
        }

        if (y > p.y) {
          dy++;
        } else {
          dy--;
        }
      }

      // The first inlier sets the start position and time, and each later one moves the end.
      if (x == 0) {
        startLat = ((Double) sampleLats.elementAt(i)).doubleValue();
        startLon = ((Double) sampleLons.elementAt(i)).doubleValue();
        startTime = ((Long) sampleTimes.elementAt(i)).longValue();
        endLat = startLat;
        endLon = startLon;
        endTime = startTime;
      } else {
        endLat = ((Double) sampleLats.elementAt(i)).doubleValue();
        endLon = ((Double) sampleLons.elementAt(i)).doubleValue();
        endTime = ((Long) sampleTimes.elementAt(i)).longValue();
      }

      x = p.x;
      y = p.y;
    }

    // Turns the slope into a direction, e.g. an angle term of -45 gives 135.
    int regDirection = 90 - (int) Mercator.toDegrees(-GeometryUtils.atan(line.lon));

    // With no order votes an earlier flip is kept; otherwise the direction flips by 180 only when
    // x falls and y changes as the slope predicts.
    if (dx == 0 && dy == 0 && reversed) {
      regDirection += 180;
    } else if (dx > 0) {
      if (dy < 0 && line.lon < 0) {
        regDirection += 180;
        reversed = true;
      } else if (dy > 0 && line.lon > 0) {
        regDirection += 180;
        reversed = true;
      } else {
        reversed = false;
      }
    } else {
      reversed = false;
    }

    // compute heading
    int absDx = dx >= 0 ? dx : -dx;
    int absDy = dy >= 0 ? dy : -dy;
    int dSum = absDx + absDy;

    // Heading moves only when the order votes reach windowSize; the first time, it takes the line
    // direction outright.
    if (dSum >= TrackFilter.windowSize) {
      if (!headingSet) {
        headingSet = true;
        heading = regDirection;
      }

      // compare to previous heading
      int deltaDirection = regDirection - heading;

      if (deltaDirection > 180) {
        deltaDirection -= 360;
      } else if (deltaDirection < -180) {
        deltaDirection += 360;
      }

      // Turns over 40 degrees are capped, e.g. heading 350 and a difference of 60 give 30.
      if (deltaDirection > 40) {
        int newDirection = heading + 40;
        if (newDirection >= 360) {
          newDirection -= 360;
        }
        heading = newDirection;
      } else if (deltaDirection < -40) {
        int newDirection = heading - 40;
        if (newDirection < 0) {
          newDirection += 360;
        }
        heading = newDirection;
      } else {
        heading = regDirection;
      }
    }

    // compute average speed and smooth it out
    if (dSum >= TrackFilter.windowSize && (endTime != startTime) && repeatCount < 2) {
      double distance = Mercator.distance(endLat, endLon, startLat, startLon) * 3600;
      float avgSpeed = (float) (distance / (endTime - startTime));
      speed = (avgSpeed + instantSpeed) * 0.5f;
    } else {
      speed = instantSpeed;
    }

    // adjust window size
    int windowSize;
    // Slower movement uses a longer window, e.g. speed 15 gives 6.
    if (speed < 10) {
      windowSize = 12;
    } else if (speed < 25) {
      windowSize = 6;
    } else if (speed < 45) {
      windowSize = 3;
    } else {
      windowSize = 2;
    }

    // sanitize window size
    if (windowSize < 3) windowSize = 3;
    if (windowSize > samples.size()) windowSize = samples.size();
    TrackFilter.windowSize = windowSize;
  }

  public final int getHeading() {
    return heading;
  }

  public final float getSpeed() {
    return speed;
  }

  /**
   * Least-squares fit of y = lat + lon·x; e.g. points (0,0), (1,2), (2,4) give denom 6, slope 2
   * and intercept 0.
   */
  private static TextUtil fitLine(long[] xs, long[] ys, int size) {
    double sumXY = 0;
    double sumX = 0;
    double sumY = 0;
    double sumXX = 0;

    for (int i = 0; i < size; i++) {
      long x = xs[i];
      long y = ys[i];
      sumX += x;
      sumY += y;
      sumXY += x * y;
      sumXX += x * x;
    }

    double lon;
    double denom = size * sumXX - sumX * sumX;
    // Equal x values give a zero denominator; a fixed slope of 100000 then makes a nearly vertical
    // line.
    if (denom == 0) {
      lon = 100000;
    } else {
      lon = (size * sumXY - sumX * sumY) / denom;
    }

    double lat = (sumY - lon * sumX) / size;

    return new TextUtil(lat, lon);
  }

  /**
   * Perpendicular distance |lon·x - y + lat| / sqrt(lon² + 1), truncated; e.g. slope 0, intercept
   * 0 and point (3,4) give 4.
   */
  private static int residual(TextUtil line, long x, long y) {
    double d = line.lon * x - y + line.lat;
    return (int) (Math.abs(d) / Math.sqrt(line.lon * line.lon + 1));
  }
}
