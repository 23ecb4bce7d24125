package standin;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

/**
 * The small place list of stubs/standin/places.txt that the search and the user points answer
 * from: streets with their houses laid out evenly between the street's two ends, organizations
 * placed at their house, the user point categories and the points there at the start.
 */
final class Places {
    static final class Street {
        String name, city;
        double lat1, lon1, lat2, lon2;
        int houses;

        /** House n (1..houses) on the line from the street's start to its end. */
        double[] house(int n) {
            double t = houses <= 1 ? 0.5 : (n - 1) / (double) (houses - 1);
            return new double[]{lat1 + (lat2 - lat1) * t, lon1 + (lon2 - lon1) * t};
        }

        double[] middle() {
            return new double[]{(lat1 + lat2) / 2, (lon1 + lon2) / 2};
        }
    }

    static final class Org {
        String name, postal, url, hours;
        Street street;
        int house;
        String[] rubrics;
        String[][] phones;
        double lat, lon;
    }

    static final class Category {
        int id;
        String name;
        boolean show, editable;
        int color;
    }

    static final class Poi {
        String id, comment, author = "";
        int category;
        double lat, lon;
        long time;
    }

    final List<Street> streets = new ArrayList<Street>();
    final List<Org> orgs = new ArrayList<Org>();
    final List<Category> categories = new ArrayList<Category>();
    final List<Poi> points = new ArrayList<Poi>();

    /** The list, or an error that stops the server's start when the file cannot be read. */
    static Places loadOrFail() {
        try {
            return load();
        } catch (IOException e) {
            throw new java.io.UncheckedIOException(e);
        }
    }

    static Places load() throws IOException {
        Places p = new Places();
        for (String line : Files.readAllLines(new File("stubs/standin/places.txt").toPath(), StandardCharsets.UTF_8)) {
            if (line.startsWith("#") || line.trim().length() == 0) {
                continue;
            }
            String[] f = line.split("\t", -1);
            if (f[0].equals("street")) {
                Street s = new Street();
                s.name = f[1];
                double[] a = ll(f[2]), b = ll(f[3]);
                s.lat1 = a[0];
                s.lon1 = a[1];
                s.lat2 = b[0];
                s.lon2 = b[1];
                s.houses = Integer.parseInt(f[4]);
                s.city = f[5];
                p.streets.add(s);
            } else if (f[0].equals("org")) {
                Org o = new Org();
                o.name = f[1];
                o.street = p.street(f[2]);
                o.house = Integer.parseInt(f[3]);
                o.postal = f[4];
                o.rubrics = f[5].split(";");
                String[] phones = f[6].length() == 0 ? new String[0] : f[6].split(";");
                o.phones = new String[phones.length][];
                for (int i = 0; i < phones.length; i++) {
                    o.phones[i] = phones[i].split("\\|", -1);
                }
                o.url = f[7];
                o.hours = f[8];
                double[] at = o.street.house(o.house);
                o.lat = at[0];
                o.lon = at[1];
                p.orgs.add(o);
            } else if (f[0].equals("cat")) {
                Category c = new Category();
                c.id = Integer.parseInt(f[1]);
                c.name = f[2];
                c.show = f[3].equals("1");
                c.editable = f[4].equals("1");
                c.color = Integer.parseInt(f[5], 16);
                p.categories.add(c);
            } else if (f[0].equals("poi")) {
                Poi o = new Poi();
                o.id = f[1];
                o.category = Integer.parseInt(f[2]);
                double[] at = ll(f[3]);
                o.lat = at[0];
                o.lon = at[1];
                o.comment = f[4];
                o.time = System.currentTimeMillis();
                p.points.add(o);
            }
        }
        return p;
    }

    Street street(String name) {
        for (Street s : streets) {
            if (s.name.equals(name)) {
                return s;
            }
        }
        throw new IllegalArgumentException("no street " + name);
    }

    Category category(int id) {
        for (Category c : categories) {
            if (c.id == id) {
                return c;
            }
        }
        return null;
    }

    /** "lat,lon" as two numbers, or null when it is not that. */
    static double[] ll(String s) {
        int comma = s == null ? -1 : s.indexOf(',');
        if (comma < 0) {
            return null;
        }
        try {
            return new double[]{Double.parseDouble(s.substring(0, comma).trim()), Double.parseDouble(s.substring(comma + 1).trim())};
        } catch (NumberFormatException e) {
            return null;
        }
    }

    /** Distance in metres between two points (spherical earth). */
    static double distance(double lat1, double lon1, double lat2, double lon2) {
        double p1 = Math.toRadians(lat1), p2 = Math.toRadians(lat2);
        double dp = p2 - p1, dl = Math.toRadians(lon2 - lon1);
        double a = Math.sin(dp / 2) * Math.sin(dp / 2) + Math.cos(p1) * Math.cos(p2) * Math.sin(dl / 2) * Math.sin(dl / 2);
        return 2 * 6371000 * Math.asin(Math.min(1, Math.sqrt(a)));
    }

    static String coord(double v) {
        return String.format(Locale.ROOT, "%.6f", v);
    }

    /** Lower case with ё as е, split into words of letters and digits. */
    static List<String> words(String s) {
        List<String> out = new ArrayList<String>();
        for (String w : s.toLowerCase(Locale.ROOT).replace('ё', 'е').split("[^\\p{L}\\p{N}]+")) {
            if (w.length() > 0) {
                out.add(w);
            }
        }
        return out;
    }
}
