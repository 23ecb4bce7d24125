package standin;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.zip.GZIPOutputStream;

/** An answer: status, content type and body. */
public final class Answer {
    public final int status;
    public final String contentType;
    public final byte[] body;

    public Answer(int status, String contentType, byte[] body) {
        this.status = status;
        this.contentType = contentType;
        this.body = body;
    }

    public static Answer status(int status) {
        return new Answer(status, "text/plain", new byte[0]);
    }

    /** An XML document in UTF-8 with its declaration, which the program's readers take as is. */
    public static Answer xml(String content) {
        return new Answer(200, "text/xml; charset=utf-8",
                ("<?xml version=\"1.0\" encoding=\"utf-8\"?>\n" + content).getBytes(StandardCharsets.UTF_8));
    }

    public static Answer bytes(String contentType, byte[] body) {
        return new Answer(200, contentType, body);
    }

    /** The same answer, gzipped (the program inflates every answer that is not plain XML). */
    public Answer gzip() throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        GZIPOutputStream gz = new GZIPOutputStream(out);
        gz.write(body);
        gz.close();
        return new Answer(status, "application/gzip", out.toByteArray());
    }

    /** Escapes text for an XML attribute or element. */
    public static String esc(String s) {
        return s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
    }
}
