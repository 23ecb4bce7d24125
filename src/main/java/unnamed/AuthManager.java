/*
 * Runs a token-based login session against the auth server and keeps credentials in a record store
 * between runs. A login, or a restore at startup, first fetches a one-time key. That key encrypts
 * the credentials, which are posted to get a token, and other code appends the token to its
 * queries through tokenQuery. All session state lives in static fields; a lazily created instance
 * acts as the HTTP callback listener and matches each response to its request by comparing loader
 * ids with stored handles. The calls run in order requestKey, parseKeyResponse, requestToken,
 * parseTokenResponse, with onRequestError re-sending the failed step, and release persists the
 * credentials and drops the instance.
 */
package unnamed;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.InputStream;

import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;

import yandexmaps.YandexMapsMidlet;

/**
 * Session data is static and survives release, while the request handles and retry flags belong to
 * the instance, so each new instance starts with a fresh retry count.
 */
public final class AuthManager extends XmlUtils implements CommandListener2 {
    /**
     * Set back to null by release, so the next getInstance builds a new listener.
     */
    private static AuthManager instance = null;
    /**
     * keyId and keySecret come from splitting the key response and are joined again with '#' to
     * key the cipher in requestToken.
     */
    private static String keyId;
    private static String keySecret;
    private static String requestId;
    private static boolean remember;
    /**
     * An empty string, not null, means no session; hasToken, tokenQuery and loadCredentials all
     * test against "".
     */
    private static String token = "";
    private static String login = "";
    private static String password = "";
    /**
     * True only for a restore started by loadCredentials, so a successful token response reports
     * status 2 instead of 0.
     */
    private static boolean tokenPending;
    /**
     * Set before the key request and cleared when key parsing fails, when a token response is
     * parsed, or when error handling gives up.
     */
    private static boolean requestInFlight;
    private long keyRequestHandle;
    private long logoutRequestHandle;
    private long tokenRequestHandle;
    /**
     * Together with retryPending this forms a three-step retry state; see onRequestError.
     */
    private boolean retried = false;
    private boolean retryPending = false;

    public static AuthManager getInstance() {
        if (instance == null) {
            instance = new AuthManager();
        }

        return instance;
    }

    /**
     * Credentials are saved even after a failed login; case 1 clears the password first, so an
     * empty password is what gets stored then.
     */
    private static void release() {
        if (instance != null) {
            saveCredentials();
            instance = null;
        }

    }

    public static void clearPassword() {
        password = "";
    }

    public static boolean isRequestInFlight() {
        return requestInFlight;
    }

    public static boolean hasToken() {
        if (!token.equals("")) {
            return true;
        } else {
            return false;
        }
    }

    public static String getToken() {
        return token;
    }

    /**
     * The result starts with '&' so it can follow existing query parameters; token "abc" gives
     * "&token=abc", and no token gives "".
     */
    public static String tokenQuery() {
        StringBuffer buffer = new StringBuffer();
        if (!token.equals("")) {
            buffer.append("&token=");
            buffer.append(token);
        }

        return buffer.toString();
    }

    public static void setToken(String token) {
        AuthManager.token = token;
    }

    public static String getLogin() {
        return login;
    }

    public static String getPassword() {
        return password;
    }

    public static void clearRemember() {
        remember = false;
    }

    /**
     * Clearing tokenPending makes a successful result count as an interactive login (status 0),
     * which shows a message and saves credentials.
     */
    public final void login(String l, String p, boolean r) {
        login = l;
        password = p;
        remember = r;
        tokenPending = false;
        requestKey();
    }

    /**
     * Runs only when no token is held. Record 1 holds a boolean remember flag, the login as UTF,
     * and the XOR-masked password bytes as a UTF string. An empty store or any exception sets
     * remember to false but leaves login and password as they were.
     */
    public static void loadCredentials() {
        if (!hasToken()) {
            RecordStore store = null;

            try {
                store = RecordStore.openRecordStore("YaMap_auth", true);
                if (0 != store.getNumRecords()) {
                    byte[] data = store.getRecord(1);
                    ByteArrayInputStream in = new ByteArrayInputStream(data);
                    DataInputStream reader = new DataInputStream(in);
                    remember = reader.readBoolean();
                    login = reader.readUTF();
                    // ISO-8859-1 maps each byte to one char and back, so the masked bytes survive
                    // the UTF round trip made in saveCredentials.
                    byte[] encryptedPassword = reader.readUTF().getBytes("ISO-8859-1");
                    password =
                            new String(MiscUtil.xorWithKey(encryptedPassword, "XOR_KEY_PLACEHOLDER".getBytes()));
                    reader.close();
                } else {
                    remember = false;
                }
            } catch (Exception e) {
                remember = false;
            } finally {
                if (store != null) {
                    try {
                        store.closeRecordStore();
                    } catch (RecordStoreException e) {
                    }
                }

            }

            token = "";
            // An automatic re-login starts only when a non-empty password was stored with remember
            // set.
            if (password != null && password.length() > 0 && remember) {
                tokenPending = true;
                getInstance().requestKey();
            }
        }
    }

    public static boolean isRemembered() {
        return remember;
    }

    private void requestKey() {
        StringBuffer buffer = new StringBuffer();
        buffer.append(StartupConfig.authHost);
        buffer.append("/yarsa_key/");
        buffer.append("?").append(StartupConfig.buildUuidParams());
        // Marked in flight before enqueueing; the handle is read back from the loader so
        // onRequestComplete can tell this response from the others.
        requestInFlight = true;
        HttpLoader loader = new HttpLoader(buffer.toString(), this, (byte) 32);
        YandexMapsMidlet.mainController.enqueue(loader);
        this.keyRequestHandle = loader.id;
    }

    // Returns true when the key response could not be used.
    private boolean parseKeyResponse(byte[] data) {
        // True means failure here, so a missing parser or a response with neither tag counts as
        // unusable.
        boolean success = true;

        XmlParser parser = this.createParser(data);
        if (parser != null) {
            try {
                for (String tag = findFirstText(parser); tag != null;
                     tag = this.findFirstText(parser)) {
                    if (tag.compareTo("error") == 0) {
                        return true;
                    }

                    if (tag.compareTo("response") == 0) {
                        for (String respTag = this.findTextUntil(tag, parser);
                             respTag != null;
                             respTag = this.findTextUntil(tag, parser)) {
                            if (respTag.compareTo("key") == 0) {
                                String keyPart = readTextAfter(parser);
                                // The key text splits at its first '#': "ab#cd" gives keyId "ab"
                                // and keySecret "cd". Without a '#', substring throws and the
                                // catch marks failure.
                                int sep = keyPart.indexOf('#');
                                keyId = keyPart.substring(0, sep);
                                keySecret = keyPart.substring(sep + 1, keyPart.length());
                                // Either tag on its own marks the response usable.
                                success = false;
                            } else if (respTag.compareTo("request_id") == 0) {
                                requestId = this.readTextAfter(parser);
                                success = false;
                            }
                        }
                    }
                }
            } catch (Exception e) {
                success = true;
            }
        }

        if (!success) {
            // On success the token request follows at once, and requestInFlight stays true until
            // the token response is parsed.
            this.requestToken();
        } else {
            requestInFlight = false;
        }

        return success;
    }

    private void requestToken() {
        // Login and password go into the XML unescaped. The XML is encrypted with the key and
        // base64-encoded; if encryption throws, an empty credentials value is still sent.
        String credentialsXml =
                new StringBuffer("<credentials login=\"").append(login).append("\" password=\"").append(password)
                        .append("\"/>")
                        .toString();
        String keyCombined = new StringBuffer(keyId).append("#").append(keySecret).toString();
        String encryptedCredentials = "";
        ChunkedCipher decoder = new ChunkedCipher();

        try {
            decoder.setKey(keyCombined);
            byte[] encrypted = decoder.encrypt(credentialsXml);
            encryptedCredentials = RmsStorage.base64EncodeBytes(encrypted, encrypted.length);
        } catch (Exception | Error e) {
        }

        // Parallel arrays: name i pairs with value i in both sending branches.
        String[] fieldNames = new String[]{"credentials", "request_id", "uuid"};

        byte[][] fieldValues =
                new byte[][]{encryptedCredentials.getBytes(), requestId.getBytes(), StartupConfig.uuid.getBytes()};
        boolean isFirst = true;
        StringBuffer urlBuffer = new StringBuffer(StartupConfig.authHost).append("/yarsa_token/");
        HttpLoader loader;
        // Attempts before a second transient failure send the values as request fields. useProxy
        // follows retryPending, so the first retry goes out with it set.
        if (!retried) {
            loader = new HttpLoader(urlBuffer.toString(), this, (byte) 33);

            for (int i = 0; i < fieldNames.length; i++) {
                String fieldName = fieldNames[i];
                byte[] fieldContent = fieldValues[i];
                loader.addField(fieldName, "", fieldContent);
            }

            loader.useProxy = this.retryPending;
        } else {
            // Fallback: send the fields as URL query parameters
            for (int i = 0; i < fieldNames.length; i++) {
                String fieldName = fieldNames[i];
                byte[] fieldValue = fieldValues[i];
                urlBuffer.append(isFirst ? "?" : "&").append(fieldName).append("=")
                        .append(UrlEncoder.encode(new String(fieldValue)));
                isFirst = false;
            }

            loader = new HttpLoader(urlBuffer.toString(), this, (byte) 33);
        }

        YandexMapsMidlet.mainController.enqueue(loader);
        this.tokenRequestHandle = loader.id;
    }

    // Returns 0 on login, 1 on failure, 2 on a remembered re-login.
    private static byte parseTokenResponse(byte[] data) {
        // Defaults to failure, so a response with no token element returns 1.
        byte result = 1;

        XmlParser parser = createParser(data);
        if (parser != null) {
            try {
                for (String tag = findFirstText(parser); tag != null; tag = findFirstText(parser)) {
                    // A top-level error returns at once and clears the in-flight flag there,
                    // because the final clear is skipped.
                    if (tag.compareTo("error") == 0) {
                        requestInFlight = false;
                        result = 1;
                        return result;
                    }

                    if (tag.compareTo("response") == 0) {
                        for (String respTag = findTextUntil(tag, parser);
                             respTag != null;
                             respTag = findTextUntil(tag, parser)) {
                            if (respTag.compareTo("token") == 0) {
                                int attrs = parser.attributeCount;

                                // attributes are inspected but not used
                                for (int i = 0; i < attrs; ++i) {
                                    parser.getAttributeName(i).equals("valid_till");
                                }

                                token = readTextAfter(parser);
                                // The token is stored before the caller acts on the status, so
                                // tokenQuery already includes it.
                                result = tokenPending ? (byte) 2 : 0;
                            } else if (respTag.compareTo("error") == 0) {
                                int attrCount = parser.attributeCount;

                                for (int i = 0; i < attrCount; ++i) {
                                    String attrName = parser.getAttributeName(i);
                                    if (!attrName.equals("retry_time")) {
                                        attrName.equals("code");
                                    }
                                }

                                // The nested error's text is read so iteration moves past the
                                // element; the result is left unchanged.
                                readTextAfter(parser);
                            }
                        }
                    }
                }
            } catch (Exception e) {
            }
        }

        requestInFlight = false;
        return result;
    }

    /**
     * With no token, tokenQuery adds nothing and the URL runs straight from "logout=yes" into the
     * uuid parameters.
     */
    public final void logout() {
        StringBuffer buffer = new StringBuffer();
        buffer.append(StartupConfig.authHost);
        buffer.append("/yarsa_logout/?logout=yes");
        buffer.append(tokenQuery());
        buffer.append("&").append(StartupConfig.buildUuidParams());
        HttpLoader loader = new HttpLoader(buffer.toString(), this, (byte) 34);
        YandexMapsMidlet.mainController.enqueue(loader);
        this.logoutRequestHandle = loader.id;
    }

    /**
     * Only the completion and error callbacks drive the login flow.
     */
    public final void onProgress(HttpLoader loader) {
    }

    public final void onRequestComplete(HttpLoader loader) {
        byte[] data = loader.getData();
        if (loader.id == this.keyRequestHandle) {
            // A true result means the key was unusable: the user is prompted to retry and the
            // instance is released.
            if (this.parseKeyResponse(data)) {
                LoginScreen.login("Внимание", "Ошибка авторизации.\nПопробовать еще раз?");
                release();
            }
        } else if (loader.id == this.logoutRequestHandle) {
            // The token is cleared whatever the logout response holds. The session reset runs only
            // if the manager already exists, so none is created here.
            token = "";
            if (ClubMoodManager.isCreated()) {
                ClubMoodManager.getInstance().resetSession();
            }

            release();
        } else if (loader.id == this.tokenRequestHandle) {
            byte status = parseTokenResponse(data);
            // Status 0 confirms, saves and loads user prefs. Status 1 clears the password,
            // destroys the manager and re-prompts. Status 2 (restore) only loads prefs. Every
            // branch then releases.
            switch (status) {
                case 0:
                    MapScreen.getInstance()
                            .showMessage("", "Вы успешно\nавторизовались.");
                    saveCredentials();
                    ClubMoodManager.getInstance().requestUserPrefs();
                    break;
                case 1:
                    password = "";
                    ClubMoodManager.destroy();
                    LoginScreen.login("Ошибка", "Неправильная пара логин-пароль.\nПопробовать еще раз?");
                    break;
                case 2:
                    ClubMoodManager.getInstance().requestUserPrefs();
            }

            release();
        }
    }

    public final void onRequestError(int errorCode, HttpLoader loader) {
        // A 401 ends the attempt at once; error codes other than 5, 1 or 4 get no handling here.
        if (loader.getResponseCode() == 401) {
            requestInFlight = false;
            LoginScreen.login("Ошибка",
                    "Неправильная пара логин-пароль.\nПопробовать еще раз?");
            release();
        } else if (errorCode == 5 || errorCode == 1 || errorCode == 4) {
            boolean retry = true;
            // First transient error: retryPending is set and the step is re-sent. Second: retried
            // is set, so a token request moves its fields to the URL. Third: the attempt is
            // abandoned.
            if (!this.retryPending && !this.retried) {
                this.retryPending = true;
            } else if (this.retryPending && !this.retried) {
                this.retryPending = false;
                this.retried = true;
            } else {
                retry = false;
            }

            if (retry) {
                // The failed loader picks the step to repeat; any loader other than the key
                // request re-sends the token request.
                if (loader.id == this.keyRequestHandle) {
                    this.requestKey();
                } else {
                    this.requestToken();
                }
            } else {
                requestInFlight = false;
                LoginScreen.login("Внимание", "Ошибка авторизации.\nПопробовать еще раз?");
                release();
            }
        }

    }

    public final boolean handleStream(HttpLoader loader, int index, InputStream stream) {
        return false;
    }

    public final boolean canHandle(HttpLoader loader) {
        return false;
    }

    public final void onComplete(HttpLoader loader) {
    }

    /**
     * Deleting first leaves a single record after the rewrite. Exceptions are swallowed, so a
     * failed write can leave the store empty or missing.
     */
    private static void saveCredentials() {
        try {
            RecordStore.deleteRecordStore("YaMap_auth");
        } catch (Exception e) {
        }

        RecordStore store = null;

        try {
            store = RecordStore.openRecordStore("YaMap_auth", true);
            ByteArrayOutputStream baos = new ByteArrayOutputStream();
            DataOutputStream writer = new DataOutputStream(baos);
            writer.writeBoolean(remember);
            writer.writeUTF(login);
            byte[] encryptedPassword = MiscUtil.xorWithKey(password.getBytes(), "XOR_KEY_PLACEHOLDER".getBytes());
            writer.writeUTF(new String(encryptedPassword, "ISO-8859-1"));
            writer.close();
            byte[] dataBytes = baos.toByteArray();
            // A freshly created store has no records, so addRecord makes record 1; setRecord
            // covers a store left behind by a failed delete.
            if (store.getNumRecords() > 0) {
                store.setRecord(1, dataBytes, 0, dataBytes.length);
            } else {
                store.addRecord(dataBytes, 0, dataBytes.length);
            }
        } catch (Exception e) {
        } finally {
            if (store != null) {
                try {
                    store.closeRecordStore();
                } catch (RecordStoreException e) {
                }
            }

        }

    }
}
