package unnamed;

/**
 * Maths that CLDC 1.1 lacks (exp, log, pow, atan, asin) and the small geometry helpers of the map.
 */
public final class GeometryUtils {
   public static final double PI = Math.PI;
   public static final double HALF_PI = Math.PI / 2.0D;
   public static final double DEG_TO_RAD = Math.PI / 180.0D;
   private static final double LN2 = 0.6931471805599453D;

   public static double exp(double x) {
      // x != x holds only for NaN, which is passed through.
      if (x != x) {
         return x;
      }
      // e^709 is about 8.2e307, near the largest double; beyond 745 below zero the result is under
      // the smallest subnormal.
      if (x > 709.0D) {
         return Double.POSITIVE_INFINITY;
      }
      if (x < -745.0D) {
         return 0.0D;
      }
      // x = k * ln2 + r with |r| <= ln2 / 2, then e^x = 2^k * e^r.
      int k = (int)Math.floor(x / LN2 + 0.5D);
      double r = x - k * LN2;
      double term = 1.0D;
      double sum = 1.0D;
      // With |r| at most 0.347, 24 terms of the series suffice.
      for (int i = 1; i < 25; ++i) {
         term *= r / i;
         sum += term;
      }
      // Scales by repeated doubling, up to about a thousand steps near the limits.
      for (; k > 0; --k) {
         sum *= 2.0D;
      }
      for (; k < 0; ++k) {
         sum *= 0.5D;
      }
      return sum;
   }

   public static double log(double x) {
      if (x != x || x < 0.0D) {
         return Double.NaN;
      }
      if (x == 0.0D) {
         return Double.NEGATIVE_INFINITY;
      }
      if (x == Double.POSITIVE_INFINITY) {
         return x;
      }
      // x = m * 2^e with m in [1, 2), then log(m) = 2 * atanh((m - 1) / (m + 1)).
      int e = 0;
      // For x = 10: three halvings give m = 1.25 and e = 3, so z = 0.25 / 2.25 = 1/9.
      while (x >= 2.0D) {
         x *= 0.5D;
         ++e;
      }
      while (x < 1.0D) {
         x *= 2.0D;
         --e;
      }
      double z = (x - 1.0D) / (x + 1.0D);
      double z2 = z * z;
      double power = z;
      double sum = 0.0D;
      for (int i = 1; i < 60; i += 2) {
         sum += power / i;
         power *= z2;
      }
      return e * LN2 + 2.0D * sum;
   }

   /**
    * For a positive base, the only kind the projection (Mercator) passes.
    */
   public static double pow(double base, double exponent) {
      // Exponent 0 gives 1 for any base, even NaN; a zero base otherwise yields 0 or infinity
      // through log.
      if (exponent == 0.0D) {
         return 1.0D;
      }
      return exp(exponent * log(base));
   }

   public static double atan(double x) {
      if (x != x) {
         return x;
      }
      if (x < 0.0D) {
         return -atan(-x);
      }
      if (x > 1.0D) {
         // Above 1 the complement keeps the reduced argument at most 1.
         return HALF_PI - atan(1.0D / x);
      }
      // Two halvings, atan(x) = 2 * atan(x / (1 + sqrt(1 + x^2))), bring x under 0.2.
      double reduced = x / (1.0D + Math.sqrt(1.0D + x * x));
      // For x = 1: tan(pi/8) = 0.414, then tan(pi/16) = 0.199; the sum is multiplied back by 4.
      reduced = reduced / (1.0D + Math.sqrt(1.0D + reduced * reduced));
      double x2 = reduced * reduced;
      double power = reduced;
      double sum = 0.0D;
      for (int i = 1; i < 40; i += 2) {
         // Signs alternate: plus for terms 1, 5, 9, and minus for 3, 7, 11.
         sum += ((i & 2) == 0 ? power : -power) / i;
         power *= x2;
      }
      return 4.0D * sum;
   }

   public static double asin(double x) {
      if (x >= 1.0D) {
         // Exactly 1 is handled here because the division below would be by zero; beyond it there
         // is no real result.
         return x == 1.0D ? HALF_PI : Double.NaN;
      }
      if (x <= -1.0D) {
         return x == -1.0D ? -HALF_PI : Double.NaN;
      }
      return atan(x / Math.sqrt(1.0D - x * x));
   }

   public static long abs(long value) {
      return value < 0L ? -value : value;
   }

   /**
    * The length of (dx, dy), or -1 when it does not fit in an int.
    */
   public static int distance(int dx, int dy) {
      // Squared in double, since 50000 * 50000 already overflows an int.
      double length = Math.sqrt((double)dx * dx + (double)dy * dy);
      return length > Integer.MAX_VALUE ? -1 : (int)length;
   }

   /**
    * Whether the rectangles (x1, y1)-(x2, y2) and (a1, b1)-(a2, b2), given by their corners,
    * share a point; edges count, so a rectangle of one point works too.
    */
   public static boolean intersects(long x1, long y1, long x2, long y2, long a1, long b1, long a2, long b2) {
      return x1 <= a2 && a1 <= x2 && y1 <= b2 && b1 <= y2;
   }

   /**
    * Reads a colour as hexadecimal RGB, with or without a leading '#' or "0x".
    */
   public static int parseColor(String text) {
      text = text.trim();
      if (text.startsWith("#")) {
         text = text.substring(1);
      } else if (text.startsWith("0x") || text.startsWith("0X")) {
         text = text.substring(2);
      }
      // Parsed as a long, so eight digits with the top bit set, such as FF000000, still fit before
      // the cast; empty or bad text throws NumberFormatException.
      return (int)Long.parseLong(text, 16);
   }

   /**
    * A line width from a style, rounded to whole pixels, at least one.
    */
   public static int widthToPixels(float width) {
      // Rounds half up: 1.5 gives 2, and 0.4 gives 0, which is raised to 1.
      int pixels = (int)(width + 0.5F);
      return pixels < 1 ? 1 : pixels;
   }
}
