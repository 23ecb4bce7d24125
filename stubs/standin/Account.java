package standin;

import java.io.File;
import java.io.IOException;
import java.math.BigInteger;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.SecureRandom;
import java.util.Base64;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * The sign-in (AuthManager): /yarsa_key/ hands out a fresh RSA public key "modulus#exponent" (hex)
 * with a request id, /yarsa_token/ takes the credentials encrypted with that key (ChunkedCipher's
 * blocks, Base64), decrypts them with the private key and gives a token when they name the one
 * account of stubs/standin/account.txt, and /yarsa_logout/ drops the token. The other answers
 * ask {@link #loginOf} whether a token is live.
 */
public final class Account {
    private static final SecureRandom RANDOM = new SecureRandom();
    private static final BigInteger E = BigInteger.valueOf(65537);
    /** request id -> {n, d} of the key handed out under it. */
    private static final Map<String, BigInteger[]> keys = new ConcurrentHashMap<String, BigInteger[]>();
    /** token -> login. */
    private static final Map<String, String> tokens = new ConcurrentHashMap<String, String>();

    static void register(StandIn server) {
        server.route("/yarsa_key", Account::key);
        server.route("/yarsa_token", Account::token);
        server.route("/yarsa_logout", Account::logout);
    }

    /** The login a live token belongs to, or null. */
    public static String loginOf(String token) {
        return token == null ? null : tokens.get(token);
    }

    static Answer key(Request r) {
        BigInteger p, q, n, phi;
        do {
            p = BigInteger.probablePrime(512, RANDOM);
            q = BigInteger.probablePrime(512, RANDOM);
            n = p.multiply(q);
            phi = p.subtract(BigInteger.ONE).multiply(q.subtract(BigInteger.ONE));
        } while (!phi.gcd(E).equals(BigInteger.ONE));
        String id = new BigInteger(64, RANDOM).toString(16);
        keys.put(id, new BigInteger[]{n, E.modInverse(phi)});
        return Answer.xml("<response><key>" + n.toString(16) + "#" + E.toString(16) + "</key><request_id>" + id
                + "</request_id></response>");
    }

    static Answer token(Request r) throws IOException {
        String credentials = field(r, "credentials");
        BigInteger[] key = keys.remove(field(r, "request_id"));
        String[] account = account();
        String text = key == null || credentials.length() == 0 ? "" : decrypt(Base64.getDecoder().decode(credentials), key);
        Matcher m = Pattern.compile("<credentials login=\"(.*)\" password=\"(.*)\"/>").matcher(text);
        System.out.println("sign-in " + (m.matches() ? "of " + m.group(1) + (m.group(2).equals(account[1]) ? ", password right" : ", password wrong") : "unreadable"));
        if (m.matches() && m.group(1).equals(account[0]) && m.group(2).equals(account[1])) {
            String token = new BigInteger(128, RANDOM).toString(16);
            tokens.put(token, account[0]);
            return Answer.xml("<response><token valid_till=\"" + (System.currentTimeMillis() / 1000 + 86400) + "\">" + token
                    + "</token></response>");
        }
        return Answer.xml("<response><error code=\"" + (key == null ? 2 : 3) + "\" retry_time=\"0\"/></response>");
    }

    static Answer logout(Request r) {
        tokens.remove(r.param("token", ""));
        return Answer.xml("<response><logout>ok</logout></response>");
    }

    /** A field of the multipart POST, or the query parameter of the same name (the GET retry). */
    private static String field(Request r, String name) {
        byte[] v = r.fields.get(name);
        return v != null ? new String(v, StandardCharsets.ISO_8859_1) : r.param(name, "");
    }

    /**
     * Undoes ChunkedCipher.encrypt: per block the plain size and the cipher size (2 bytes each,
     * low byte first), then the cipher bytes; a block after the first was XORed with the
     * previous block's cipher bytes before it was encrypted.
     */
    static String decrypt(byte[] data, BigInteger[] key) {
        StringBuilder plain = new StringBuilder();
        byte[] previous = null;
        for (int pos = 0; pos + 4 <= data.length; ) {
            int size = (data[pos] & 255) | (data[pos + 1] & 255) << 8;
            int length = (data[pos + 2] & 255) | (data[pos + 3] & 255) << 8;
            byte[] block = new byte[length];
            System.arraycopy(data, pos + 4, block, 0, length);
            pos += 4 + length;
            byte[] m = new BigInteger(1, block).modPow(key[1], key[0]).toByteArray();
            byte[] chunk = new byte[size];
            int n = Math.min(size, m.length);
            System.arraycopy(m, m.length - n, chunk, size - n, n);
            for (int i = 0; previous != null && i < size; i++) {
                chunk[i] ^= previous[i];
            }
            plain.append(new String(chunk, StandardCharsets.UTF_8));
            previous = block;
        }
        return plain.toString();
    }

    /** {login, password} from the account file. */
    static String[] account() throws IOException {
        for (String line : Files.readAllLines(new File("stubs/standin/account.txt").toPath(), StandardCharsets.UTF_8)) {
            if (!line.startsWith("#") && line.indexOf('\t') > 0) {
                return line.split("\t", 2);
            }
        }
        throw new IOException("no account in stubs/standin/account.txt");
    }
}
