package standin;

import java.awt.Color;
import java.awt.Font;
import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Base64;
import java.util.List;

import javax.imageio.ImageIO;

/** The communities and friends of stubs/standin/social.txt, which Clubs, Friends and Navigator start from. */
final class Social {
    static final class Club {
        int id, version, color;
        String name;
    }

    static final class Mood {
        int id, color;
        String text;
    }

    static final class Member {
        String login, note;
        int club, mood;
        double lat, lon;
    }

    static final class Friend {
        String id, nick, phone, description = "", date = "";
        int color, status, radius;
        boolean located;
        double lat, lon;
    }

    final List<Club> clubs = new ArrayList<Club>();
    final List<Mood> moods = new ArrayList<Mood>();
    final List<Member> members = new ArrayList<Member>();
    final List<Friend> friends = new ArrayList<Friend>();
    String subscriber = "", subscriberPassword = "";
    double selfLat, selfLon;
    int selfRadius;
    String selfDescription = "";

    static Social load() {
        Social s = new Social();
        try {
            for (String line : Files.readAllLines(new File("stubs/standin/social.txt").toPath(), StandardCharsets.UTF_8)) {
                if (line.startsWith("#") || line.trim().length() == 0) {
                    continue;
                }
                String[] f = line.split("\t", -1);
                if (f[0].equals("club")) {
                    Club c = new Club();
                    c.id = Integer.parseInt(f[1]);
                    c.version = Integer.parseInt(f[2]);
                    c.name = f[3];
                    c.color = Integer.parseInt(f[4], 16);
                    s.clubs.add(c);
                } else if (f[0].equals("mood")) {
                    Mood m = new Mood();
                    m.id = Integer.parseInt(f[1]);
                    m.text = f[2];
                    m.color = Integer.parseInt(f[3], 16);
                    s.moods.add(m);
                } else if (f[0].equals("member")) {
                    Member m = new Member();
                    m.login = f[1];
                    m.club = Integer.parseInt(f[2]);
                    String[] at = f[3].split(",");
                    m.lat = Double.parseDouble(at[0]);
                    m.lon = Double.parseDouble(at[1]);
                    m.mood = Integer.parseInt(f[4]);
                    m.note = f[5];
                    s.members.add(m);
                } else if (f[0].equals("friend")) {
                    Friend fr = new Friend();
                    fr.id = f[1];
                    fr.nick = f[2];
                    fr.phone = f[3];
                    fr.color = Integer.parseInt(f[4]);
                    fr.status = Integer.parseInt(f[5]);
                    if (f.length > 6) {
                        String[] at = f[6].split(",");
                        fr.lat = Double.parseDouble(at[0]);
                        fr.lon = Double.parseDouble(at[1]);
                        fr.radius = Integer.parseInt(f[7]);
                        fr.description = f[8];
                        fr.date = f[9];
                        fr.located = true;
                    }
                    s.friends.add(fr);
                } else if (f[0].equals("subscriber")) {
                    s.subscriber = f[1];
                    s.subscriberPassword = f[2];
                } else if (f[0].equals("self")) {
                    String[] at = f[1].split(",");
                    s.selfLat = Double.parseDouble(at[0]);
                    s.selfLon = Double.parseDouble(at[1]);
                    s.selfRadius = Integer.parseInt(f[2]);
                    s.selfDescription = f[3];
                }
            }
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
        return s;
    }

    /**
     * A round icon of the colour, size x size pixels, as Base64 PNG text: with the letter in white,
     * or, when letter is null, a white spot.
     */
    static String icon(int color, int size, String letter) {
        BufferedImage img = new BufferedImage(size, size, BufferedImage.TYPE_INT_ARGB);
        Graphics2D g = img.createGraphics();
        g.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
        g.setColor(new Color(color));
        g.fillOval(0, 0, size - 1, size - 1);
        g.setColor(Color.WHITE);
        if (letter == null) {
            g.fillOval(size / 4, size / 4, size / 3, size / 3);
        } else {
            g.setFont(new Font(Font.SANS_SERIF, Font.BOLD, size * 2 / 3));
            int w = g.getFontMetrics().stringWidth(letter);
            g.drawString(letter, (size - w) / 2, size / 2 + g.getFontMetrics().getAscent() / 3);
        }
        g.dispose();
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        try {
            ImageIO.write(img, "png", out);
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
        return Base64.getEncoder().encodeToString(out.toByteArray());
    }
}
