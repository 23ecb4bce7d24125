package standin;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

/**
 * The search near a point (SearchManager's /searchnearby): addresses and organizations of the
 * place list whose words start with every word of the query, nearest to ll first, a page of
 * results/skip addresses and oresults/oskip organizations (the latter only with "org"); with
 * "gethouses" the street named by the query with its houses. A number in the query picks the
 * house of a street. Gzipped when the request says gzip.
 */
final class Search {
    private final Places places;

    private Search(Places places) {
        this.places = places;
    }

    static void register(StandIn server) {
        Search search = new Search(Places.loadOrFail());
        server.route("/searchnearby", search::answer);
    }

    Answer answer(Request r) throws IOException {
        double[] at = Places.ll(r.param("ll", null));
        Answer answer;
        if (at == null) {
            answer = Answer.xml("<error>ll</error>");
        } else if (r.params.containsKey("gethouses")) {
            answer = Answer.xml(houses(r, at));
        } else {
            answer = Answer.xml(search(r, at));
        }
        return r.params.containsKey("gzip") ? answer.gzip() : answer;
    }

    private String search(Request r, final double[] at) {
        List<String> words = Places.words(r.param("what", ""));
        List<String> text = new ArrayList<String>();
        int number = -1;
        for (String w : words) {
            if (w.matches("\\d+") && number < 0) {
                number = Integer.parseInt(w);
            } else {
                text.add(w);
            }
        }
        // addresses: streets named by the words, or their house when the query holds its number
        List<String[]> addresses = new ArrayList<String[]>();
        if (!text.isEmpty()) {
            for (Places.Street s : places.streets) {
                List<String> own = Places.words(s.name + " " + s.city);
                if (!allMatch(text, own)) {
                    continue;
                }
                if (number > 0 && number <= s.houses) {
                    double[] h = s.house(number);
                    String title = s.name + ", " + number;
                    addresses.add(new String[]{"house", Places.coord(h[0]), Places.coord(h[1]), "16", title, s.city,
                            s.city + ", " + title});
                } else if (number < 0) {
                    double[] m = s.middle();
                    addresses.add(new String[]{"street", Places.coord(m[0]), Places.coord(m[1]), "14", s.name, s.city,
                            s.city + ", " + s.name});
                }
            }
        }
        // organizations: every word starts a word of the name, a rubric or the street, or is the house
        List<Places.Org> orgs = new ArrayList<Places.Org>();
        String rubric = "";
        if (r.params.containsKey("org") && !words.isEmpty()) {
            for (Places.Org o : places.orgs) {
                StringBuilder all = new StringBuilder(o.name).append(' ').append(o.street.name);
                for (String rub : o.rubrics) {
                    all.append(' ').append(rub);
                }
                List<String> own = Places.words(all.toString());
                own.add(String.valueOf(o.house));
                if (allMatch(words, own)) {
                    orgs.add(o);
                    for (String rub : o.rubrics) {
                        if (rubric.length() == 0 && allMatch(text, Places.words(rub)) && !text.isEmpty()) {
                            rubric = rub;
                        }
                    }
                }
            }
        }
        Collections.sort(addresses, new Comparator<String[]>() {
            public int compare(String[] a, String[] b) {
                return Double.compare(away(at, a), away(at, b));
            }
        });
        Collections.sort(orgs, new Comparator<Places.Org>() {
            public int compare(Places.Org a, Places.Org b) {
                return Double.compare(Places.distance(at[0], at[1], a.lat, a.lon), Places.distance(at[0], at[1], b.lat, b.lon));
            }
        });
        StringBuilder x = new StringBuilder("<result><meta><defaultview>")
                .append(rubric.length() > 0 || addresses.isEmpty() ? "organizations" : "addresses")
                .append("</defaultview><showlist>1</showlist></meta><addresses>");
        for (String[] a : page(addresses, r, "results", "skip")) {
            x.append("<object kind=\"").append(a[0]).append("\" ll=\"").append(a[1]).append(',').append(a[2])
                    .append("\" zoomid=\"").append(a[3]).append("\" title=\"").append(Answer.esc(a[4]))
                    .append("\" subtitle=\"").append(Answer.esc(a[5])).append("\"><fullname>").append(Answer.esc(a[6]))
                    .append("</fullname><displayname>").append(Answer.esc(a[4])).append("</displayname></object>");
        }
        x.append("</addresses>");
        if (r.params.containsKey("org")) {
            x.append("<organizations><categories><category>").append(Answer.esc(rubric)).append("</category></categories>");
            for (Places.Org o : page(orgs, r, "oresults", "oskip")) {
                x.append("<object ll=\"").append(Places.coord(o.lat)).append(',').append(Places.coord(o.lon))
                        .append("\" zoomid=\"16\"><address postalCode=\"").append(o.postal).append("\">")
                        .append(Answer.esc(o.street.city + ", " + o.street.name + ", " + o.house)).append("</address><name>")
                        .append(Answer.esc(o.name)).append("</name><categories>");
                for (String rub : o.rubrics) {
                    x.append("<category>").append(Answer.esc(rub)).append("</category>");
                }
                x.append("</categories><phones>");
                for (String[] p : o.phones) {
                    x.append("<phone info=\"").append(Answer.esc(p.length > 1 ? p[1] : "")).append("\">")
                            .append(Answer.esc(p[0])).append("</phone>");
                }
                x.append("</phones>");
                if (o.url.length() > 0) {
                    x.append("<url>").append(Answer.esc(o.url)).append("</url>");
                }
                x.append("<hours>").append(Answer.esc(o.hours)).append("</hours></object>");
            }
            x.append("</organizations>");
        }
        return x.append("</result>").toString();
    }

    /** The street the query names (by its exact name, else the matching one nearest ll) with its houses. */
    private String houses(Request r, double[] at) {
        String what = r.param("what", "");
        Places.Street found = null;
        double best = Double.MAX_VALUE;
        for (Places.Street s : places.streets) {
            double[] m = s.middle();
            double d = s.name.equalsIgnoreCase(what) ? -1 : Places.distance(at[0], at[1], m[0], m[1]);
            if ((d < 0 || allMatch(Places.words(what), Places.words(s.name))) && d < best) {
                best = d;
                found = s;
            }
        }
        StringBuilder x = new StringBuilder("<result><meta><showlist>1</showlist></meta><addresses>");
        if (found != null) {
            double[] m = found.middle();
            x.append("<object kind=\"street\" ll=\"").append(Places.coord(m[0])).append(',').append(Places.coord(m[1]))
                    .append("\" zoomid=\"14\" title=\"").append(Answer.esc(found.name)).append("\" subtitle=\"")
                    .append(Answer.esc(found.city)).append("\"><displayname>").append(Answer.esc(found.name))
                    .append("</displayname><houses zoomid=\"16\">");
            List<Integer> numbers = new ArrayList<Integer>();
            for (int n = 1; n <= found.houses; n++) {
                numbers.add(n);
            }
            for (int n : page(numbers, r, "results", "skip")) {
                double[] h = found.house(n);
                x.append("<house ll=\"").append(Places.coord(h[0])).append(',').append(Places.coord(h[1])).append("\">")
                        .append(n).append("</house>");
            }
            x.append("</houses></object>");
        }
        return x.append("</addresses></result>").toString();
    }

    private static double away(double[] at, String[] a) {
        return Places.distance(at[0], at[1], Double.parseDouble(a[1]), Double.parseDouble(a[2]));
    }

    /** True when each word of the query starts one of the words (or equals a number among them). */
    private static boolean allMatch(List<String> query, List<String> own) {
        for (String q : query) {
            boolean hit = false;
            for (String w : own) {
                if (q.matches("\\d+") ? w.equals(q) : w.startsWith(q)) {
                    hit = true;
                    break;
                }
            }
            if (!hit) {
                return false;
            }
        }
        return true;
    }

    /** The part of the list that the count and offset parameters ask for (10 and 0 when absent). */
    private static <T> List<T> page(List<T> all, Request r, String count, String skip) {
        int from = Math.max(0, (int) r.number(skip, 0));
        int n = Math.max(0, (int) r.number(count, 10));
        return all.subList(Math.min(from, all.size()), Math.min(all.size(), from + n));
    }
}
