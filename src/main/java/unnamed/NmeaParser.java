package unnamed;

/**
 * Reads one NMEA 0183 sentence of a GPS receiver into an ItemInfo. Only RMC sentences ($GPRMC and
 * the other talkers' RMC) carry what the tracker needs; they get sentenceKind 0, every other
 * sentence or one whose checksum does not match keeps sentenceKind -1.
 */
public final class NmeaParser {

    /**
     * For "$GPRMC,123519,A,4807.038,N,01131.000,E,022.4,084.4,230394,003.1,W*6A" it fills
     * latitude "4807.0380", longitude "01131.0000", course "084.4", speed "022.4", fixTime
     * "12:35:19/23.03.94", and noFix false (it is true when the status is not A, i.e. no fix).
     */
    public static void parse(String line, ItemInfo item) {
        line = line.trim();
        int star = line.indexOf('*');
        // A line without '*' is taken with no checksum check at all.
        if (star != -1) {
            int sum = 0;
            // XOR of every character between the leading '$' and '*', both excluded.
            for (int i = 1; i < star; i++) {
                sum ^= line.charAt(i);
            }
            try {
                // Fewer than two characters after '*', non-hex digits or a mismatch reject the
                // line and leave item untouched.
                if (star + 3 > line.length() || Integer.parseInt(line.substring(star + 1, star + 3), 16) != sum) {
                    return;
                }
            } catch (NumberFormatException e) {
                return;
            }
            // Cut the checksum off so it does not stick to the last field.
            line = line.substring(0, star);
        }
        // The closing comma lets the tokenizer hand out the last field too.
        CommaTokenizer tokens = new CommaTokenizer(line + ",");
        String type = tokens.next();
        // Counts the '$': "$GPRMC" is six characters, so any two-letter talker ending in RMC
        // passes.
        if (type.length() != 6 || !type.endsWith("RMC")) {
            return;
        }
        String time = tokens.next();
        String status = tokens.next();
        String latitude = tokens.next();
        // The N/S and E/W fields are skipped, so latitude and longitude carry no hemisphere.
        tokens.next();
        String longitude = tokens.next();
        tokens.next();
        item.speed = tokens.next();
        item.course = tokens.next();
        String date = tokens.next();
        item.noFix = !status.equals("A");
        item.latitude = fixedMinutes(latitude);
        item.longitude = fixedMinutes(longitude);
        // With an empty time or date, fixTime keeps its earlier value.
        if (time.length() >= 6 && date.length() >= 6) {
            item.fixTime = time.substring(0, 2) + ":" + time.substring(2, 4) + ":" + time.substring(4, 6) + "/"
                    + date.substring(0, 2) + "." + date.substring(2, 4) + "." + date.substring(4, 6);
        }
        item.sentenceKind = 0;
    }

    /**
     * Gives the minutes of an angle exactly four decimals, e.g. "4807.038" becomes "4807.0380",
     * since the tracker reads the digits by position.
     */
    private static String fixedMinutes(String angle) {
        int dot = angle.indexOf('.');
        if (dot == -1) {
            return angle;
        }
        StringBuffer sb = new StringBuffer(angle);
        // "4807.038" has dot 4 and three decimals, so one '0' is appended.
        while (sb.length() - dot - 1 < 4) {
            sb.append('0');
        }
        // Cuts longer fractions to four decimals, e.g. "4807.03812" becomes "4807.0381".
        sb.setLength(dot + 5);
        return sb.toString();
    }
}
