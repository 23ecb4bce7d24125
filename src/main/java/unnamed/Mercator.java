package unnamed;

/**
 * Converts between world pixel Points and latitude and longitude through an ellipsoidal Mercator
 * projection in metres, and measures ground distances in metres. toPoint and toGeo share one pixel
 * scale and one half-circumference offset, with y negated so pixel y grows southward. distance and
 * segmentArea both scale a central angle by a radius of curvature built from meridian and
 * prime-vertical radii, using safeDivide so a zero denominator never yields an infinite value.
 */
public final class Mercator {
   private static final double eccentricity = Math.sqrt(0.00669437999014133);

   /**
    * A zero denominator yields 1 when the numerator is also zero and 0 otherwise, instead of
    * dividing.
    */
   private static double safeDivide(double numerator, double denominator) {
      if (denominator != 0.0) {
         return numerator / denominator;
			} else if (numerator == 0.0) {
         return 1.0;
			} else {
         return 0.0;
			}
   }

   public static double distance(double lat1, double lon1, double lat2, double lon2) {
      // Identical points return 0 at once, which also keeps sin(centralAngle) below from being
      // zero.
      if (lat1 != lat2 || lon1 != lon2) {
         double dLon = (lon1 - lon2) * GeometryUtils.DEG_TO_RAD;
         double dLat = (lat1 - lat2) * GeometryUtils.DEG_TO_RAD;
         double sinMidLat = Math.sin((lat1 + lat2) * 0.5D * GeometryUtils.DEG_TO_RAD);
         double denom = 1.0D - sinMidLat * sinMidLat * 0.006705621329494961D;
         double meridian = safeDivide(6.3353676284903595E6D, GeometryUtils.pow(denom, 1.5D));
         double primeVertical = safeDivide(6378137.0D, Math.sqrt(denom));
         double sinHalfDLat = Math.sin(dLat * 0.5D);
         double sinHalfDLon = Math.sin(dLon * 0.5D);
         double chord;
         // Rounding can push the haversine term past 1, so it is clamped before asin.
         if ((chord = Math.sqrt(sinHalfDLat * sinHalfDLat + Math.cos(lat2 * GeometryUtils.DEG_TO_RAD) * Math.cos(lat1 * GeometryUtils.DEG_TO_RAD) * sinHalfDLon * sinHalfDLon)) < -1.0D) {
            chord = -1.0D;
         }

         if (chord > 1.0D) {
            chord = 1.0D;
         }

         double centralAngle = 2.0D * GeometryUtils.asin(chord);
         double sinAzimuth;
         if ((sinAzimuth = Math.cos(lat2 * GeometryUtils.DEG_TO_RAD) * Math.sin(dLon) / Math.sin(centralAngle)) < -1.0D) {
            sinAzimuth = -1.0D;
         }

         if (sinAzimuth > 1.0D) {
            sinAzimuth = 1.0D;
         }

         double sinSq = sinAzimuth * sinAzimuth;
         // The central angle in radians times the radius for the travel direction, M·N/(M·sin²α +
         // N·cos²α), gives the length.
         return centralAngle * safeDivide(meridian * primeVertical, meridian * sinSq + primeVertical * (1.0D - sinSq));
      } else {
         return 0.0;
			}
   }

   public static double toDegrees(double rad) {
      return rad * (180.0D / GeometryUtils.PI);
   }

   /**
    * Returns the ground length of an east-west span of x pixels at the latitude of pixel row y; a
    * zero span returns 0 before any trigonometry.
    */
   public static double segmentArea(long x, long y) {
      if (x == 0L) {
         return 0.0;
			}
      double lat;
      double latCorr = (lat = GeometryUtils.HALF_PI - 2.0D * GeometryUtils.atan(1.0D / GeometryUtils.exp((long)((double)(-y) / 53.5865939582453D + 2.0037508342789244E7D) / 6378137.0D)))
         + 0.003356551468879694D * Math.sin(lat * 2.0D)
         + 6.57187271079536e-06D * Math.sin(lat * 4.0D)
         + 1.764564338702e-08D * Math.sin(lat * 6.0D)
         + 5.328478445e-11D * Math.sin(lat * 8.0D);
      // The divisor is about 53.5865939582453 × 6378137, so this turns a pixel span straight into
      // radians of longitude.
      double dLon = (double)x / 3.417826376290608E8D;
      double sinLat = Math.sin(latCorr);
      double denom = 1.0D - sinLat * 0.006705621329494961D * sinLat;
      double meridian = safeDivide(6.3353676284903595E6D, GeometryUtils.pow(denom, 1.5D));
      double primeVertical = safeDivide(6378137.0D, Math.sqrt(denom));
      double cos;
      double halfChord;
      // With both ends on one latitude, the haversine term reduces to |cos φ · sin(Δλ/2)|.
      if ((halfChord = Math.abs((cos = Math.cos(latCorr)) * Math.sin(dLon * 0.5D))) < -1.0D) {
         halfChord = -1.0D;
      }

      if (halfChord > 1.0D) {
         halfChord = 1.0D;
      }

      double angle = 2.0D * GeometryUtils.asin(halfChord);
      double ratio;
      if ((ratio = cos * Math.sin(dLon) / Math.sin(angle)) < -1.0D) {
         ratio = -1.0D;
      }

      if (ratio > 1.0D) {
         ratio = 1.0D;
      }

      double sq = ratio * ratio;
      // Uses (1.0 - sq), as distance does.
      return angle * safeDivide(meridian * primeVertical, meridian * sq + primeVertical * (1.0D - sq));
   }

   public static GeoPoint toGeo(Point point) {
      // Example: x equal to 53.5865939582453 × 2.0037508342789244E7 gives mercX 0 and longitude 0,
      // while x of 0 gives mercX -2.0037508342789244E7, which is -π radians or -180 degrees.
      long mercX = (long)(point.x / 53.5865939582453D - 2.0037508342789244E7D);
      long mercY = (long)((double)(-point.y) / 53.5865939582453D + 2.0037508342789244E7D);
		double lat;
      // A spherical inverse gives a first latitude, which the sine series then corrects toward the
      // ellipsoidal one.
      double latCorr = (lat = GeometryUtils.HALF_PI
                 - 2.0D * GeometryUtils.atan(1.0D / GeometryUtils.exp((double)mercY / 6378137.0D)))
          + 0.003356551468879694D * Math.sin(lat * 2.0D)
          + 6.57187271079536e-06D * Math.sin(lat * 4.0D)
          + 1.764564338702e-08D * Math.sin(lat * 6.0D)
          + 5.328478445e-11D * Math.sin(lat * 8.0D);
      double lon = (double)mercX / 6378137.0D;
      // Results beyond ±90 or ±180 degrees are clamped.
      double clampedLat = Math.abs(latCorr) > GeometryUtils.HALF_PI ? GeometryUtils.HALF_PI : latCorr;
		double clampedLon = Math.abs(lon) > GeometryUtils.PI ? GeometryUtils.PI : lon;
		double latDeg = clampedLat * (180.0D / GeometryUtils.PI);
		double lonDeg = clampedLon * (180.0D / GeometryUtils.PI);
		GeoPoint geoPoint;
      (geoPoint = new GeoPoint()).lat = latDeg;
		geoPoint.lon = lonDeg;
		return geoPoint;
   }

   public static Point toPoint(GeoPoint geo) {
      double lat = geo.lat;
		double lon = geo.lon;
      // Limiting latitude to ±89.3 degrees keeps the log-tan term below finite.
      if (lat > 89.3D) {
         lat = 89.3D;
			} else if (lat < -89.3D) {
         lat = -89.3D;
			}

      if (lon > 180.0D) {
         lon = 180.0D;
			} else if (lon < -180.0D) {
         lon = -180.0D;
			}

      double latRad = lat * GeometryUtils.DEG_TO_RAD;
      double lonRad = lon * GeometryUtils.DEG_TO_RAD;
      double esin = eccentricity * Math.sin(latRad);
      long mercY = (long)(6378137.0D
                 * GeometryUtils.log(Math.tan(GeometryUtils.PI * 0.25D + latRad * 0.5D)
                      / GeometryUtils.pow(Math.tan(GeometryUtils.PI * 0.25D + GeometryUtils.asin(esin) * 0.5D), eccentricity)));
      long mercX = (long)(lonRad * 6378137.0D);
      // Y is negated so pixel y grows southward; example: latitude 0 and longitude 0 give mercX
      // and mercY 0, so both pixel coordinates equal 53.5865939582453 × 2.0037508342789244E7.
      long pixY = (long)(-53.5865939582453D * (double)(mercY - 2.0037508342789244E7D));
      Point point;
      (point = new Point()).x = (long)(53.5865939582453D * (double)(mercX + 2.0037508342789244E7D));
      point.y = pixY;
      return point;
   }
}
