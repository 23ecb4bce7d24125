/*
 * Builds a modal dialog that shows the application title with build and platform text. It then
 * collects digits from keys or from taps on a 3x3 grid and passes the growing digit string to
 * processInput, which opens hidden info or prompt dialogs and switches AppConfig.betaServer. The
 * constructor must finish layout first, because onRelease maps taps using the dialog's final x, y,
 * width and height. input is never cleared here, so every check compares everything typed since
 * the dialog was created.
 */
package unnamed;

public final class AboutScreen extends Screen {

    /**
     * Digits typed so far. onClick and onRelease append to it, and processInput matches the whole
     * string.
     */
    private StringBuffer input = new StringBuffer();
    /**
     * Digit suffix built from StartupConfig.uuid the first time the 8521 sequence is matched. It
     * forms part of the longer sequences that switch servers.
     */
    private String secretCode = "";
    /**
     * Last chosen beta state. The 9637 sequence restores it into AppConfig.betaServer, because
     * processInput clears that flag on every digit.
     */
    private boolean betaEnabled = false;

    public AboutScreen() {
        super("О программе");
        setBackCommandLabel("Закрыть");
        StringBuffer buffer = new StringBuffer(LabelTable.appTitle);
        buffer.append(" (")
                .append("2188")
                .append(" ");
        // Platform text is appended only when it is non-empty. A value starting with "midp" loses
        // its first five characters, so "midp-2.0" becomes "2.0".
        if (!StartupConfig.platform.equals("")) {
            if (StartupConfig.platform.startsWith("midp")) {
                buffer.append(StartupConfig.platform.substring(5));
            } else {
                buffer.append(StartupConfig.platform);
            }
        }
        buffer.append(")\n");
        buffer.append("от ").append("7 декабря 2010 года").append('\n');

        buffer.append("для платформы j2me\n\n");

        buffer.append("copyright © 2004-2010 \"<color=ff0000>П</color>ример\"\n");
        buffer.append("© Роскартография\n");
        buffer.append("© ЗАО <Геоцентр-Консалтинг>\n");
        buffer.append("© Донгеоинформатика");

        // The text is wrapped to 17/20 of the screen width, e.g. 204 px on a 240 px screen.
        TextItem text = TextItem.create(buffer.toString(), -1, (FormManager.instance.size.width * 17) / 20, true, -1);

        ListView list = new ListView();
        // Setting the selection colour to the background colour keeps the single text item from
        // looking highlighted.
        list.selectionColor = list.backColor;
        list.addChild(text);
        // List width is the text width plus padding, border and two extra pixels. The height then
        // follows from the list's preferred height.
        list.setWidth(text.getWidth() + padding + border + 2);
        list.setHeight(list.preferredHeight());
        list.onDestroy();
        setContent(list);

        FormManager app = FormManager.instance;
        // The margin is 1/22 of the screen width, for example 10 px at 240. The dialog is centred
        // in the height above SoftKeyController.barHeight.
        int margin = app.size.width / 22;
        // Space left for content is the screen height minus the soft-key bar, both margins,
        // padding plus border on both sides, and the title height if there is one. Content is
        // capped to this so a long text cannot push the dialog past the bar.
        int spare = app.size.height - SoftKeyController.barHeight - (margin << 1) - ((padding + border) << 1);
        if (titleItem != null) {
            spare -= titleItem.getHeight();
        }
        content.setHeight(Math.min(content.preferredHeight(), spare));
        // Dialog height is content plus frame plus title, capped at the area above the bar less
        // both margins.
        int contentHeight = content.getHeight() + ((padding + border) << 1);
        int available = app.size.height - SoftKeyController.barHeight;
        if (titleItem != null) {
            contentHeight += titleItem.getHeight();
        }
        setHeight(Math.min(contentHeight, available - (margin << 1)));
        // Width is the screen less both margins, e.g. 240 - 20 = 220 px, placed at x = 10.
        setWidth(app.size.width - (margin << 1));
        setX((app.size.width - getWidth()) / 2);
        setY((app.size.height - SoftKeyController.barHeight - getHeight()) / 2);
        // The current server flag is saved last, so processInput can restore it.
        betaEnabled = AppConfig.betaServer;
    }

    public final boolean onClick(int keyCode, int hAlign) {
        // Content sees the key first. Only keys it does not handle reach the map overlay and then
        // the digit check.
        if (content == null || !content.onClick(keyCode, hAlign)) {
            if (overlayEnabled) {
                if (MapScreen.getInstance().onClick(keyCode, hAlign)) {
                    return true;
                }
            }
            // digit keys 0..9
            if (keyCode >= 12 && keyCode <= 21) {
                // keyCode 12 maps to digit 0, so for example 15 appends 3.
                input.append(keyCode - 12);
                processInput();
            }
            // Returns false even after taking a digit, so the caller treats the key as not
            // handled.
            return false;
        }
        return true;
    }

    public final boolean onRelease(int x, int y) {
        if (content == null || !content.onRelease(x, y)) {
            if (overlayEnabled) {
                Rect bounds = new Rect();
                fillBounds(bounds);
                // With the overlay on, taps outside the dialog are offered to the map screen. The
                // release is reported as handled whether or not the map takes it.
                if (!Rect.containsPoint(x, y, bounds)) {
                    if (MapScreen.getInstance().onRelease(x, y)) {
                        return true;
                    }
                }
                return true;
            } else {
                // Without the overlay the dialog is split into a 3x3 grid laid out like a phone
                // keypad. grid is indexed [column][row], so the top row reads 1, 2, 3. On a 220 px
                // wide dialog cells are 73 px wide, and a tap 150 px from the left in the middle
                // row gives grid[2][1] = 6.
                int cellWidth = getWidth() / 3;
                int cellHeight = getHeight() / 3;
                int[][] grid = {{1, 4, 7},
                {2, 5, 8},
                {3, 6, 9}};
                int col = (x - getX()) / cellWidth;
                int row = (y - getY()) / cellHeight;
                // A tap beyond the third column or row, such as in the pixels left over by the
                // integer division, appends 0.
                int digit = 0;
                if (col < grid.length && row < grid[0].length) {
                    digit = grid[col][row];
                }
                input.append(digit);
                processInput();
                return false;
            }
        }
        return true;
    }

    /**
     * Checks the whole accumulated input after every digit. Each digit first clears
     * AppConfig.betaServer, and only 9637 or the beta code sets it back.
     */
    private void processInput() {
        AppConfig.betaServer = false;
        String code = input.toString();
        // This sequence opens a text prompt prefilled with AppConfig.clientId, left empty when
        // that id is -1.
        if (code.equals("34")) {
            String id = String.valueOf(AppConfig.clientId);
            Screen.promptText(id.equals("-1") ? "" : id, "CLID");
            return;
        }
        if (code.equals("8521")) {
            // secretCode is built only once. Scanning back from the last character, stopping
            // before index 0, it keeps up to two digits. Scanning forward from the start, it then
            // adds digits until there are four. Non-digits are skipped through the caught parse
            // failure. For "a1b2c3" the back scan yields 3 and 2 and the forward scan 1 and 2,
            // giving "3212".
            if (secretCode.length() == 0) {
                StringBuffer digits = new StringBuffer(4);
                String uuid = StartupConfig.uuid;
                int len = uuid.length();
                for (int i = len - 1; i > 0; i--) {
                    if (digits.length() < 2) {
                        try {
                            digits.append(Integer.parseInt(String.valueOf(uuid.charAt(i))));
                        } catch (Exception e) {
                        }
                    }
                }
                for (int i = 0; i < len; i++) {
                    if (digits.length() < 4) {
                        try {
                            digits.append(Integer.parseInt(String.valueOf(uuid.charAt(i))));
                        } catch (Exception e) {
                        }
                    }
                }
                secretCode = digits.toString();
            }
            // The dialog shows the full uuid, not the derived code.
            Screen.confirmOk("Информация", StartupConfig.uuid);
            return;
        }
        if (code.equals("9637")) {
            // Restores the flag cleared at the top, so this sequence only reports the remembered
            // server choice and keeps it; the report shows "b" or "p".
            AppConfig.betaServer = betaEnabled;
            StringBuffer info = new StringBuffer();
            info.append("")
                    .append("Сервер")
                    .append(": ")
                    .append(AppConfig.betaServer ? "b" : "p");
            info.append("\n")
                    .append("Платформа")
                    .append(": ")
                    .append(DeviceVendor.getVendorName());
            info.append("\n")
                    .append("Память")
                    .append(": ");
            // Shifting the estimated memory right by 10 gives kilobytes, e.g. 2097152 bytes shows
            // as 2048.
            info.append((MiscUtil.estimateMemory() >> 10))
                    .append("КБ");
            info.append("\n")
                    .append("Экран")
                    .append(": ")
                    .append(MapCanvas.width);
            info.append("х")
                    .append(MapCanvas.height)
                    .append("(");
            // Screen classes 1 to 4 get a size word. Any other value leaves the parentheses empty.
            switch (MapCanvas.screenClass) {
                case 1:
                    info.append("small");
                    break;
                case 2:
                    info.append("big");
                    break;
                case 3:
                    info.append("huge");
                    break;
                case 4:
                    info.append("xxl");
                    break;
            }
            info.append(")");
            Screen.confirmOk("Информация", info.toString());
            return;
        }
        // Typing 8521, then secretCode, then 2 turns the beta server on and remembers that in
        // betaEnabled. Ending with 1 instead turns it off and forgets it.
        if (code.equals(new StringBuffer().append("8521").append(secretCode).append(2).toString())) {
            Screen.confirmOk("Внимание", "бета");
            AppConfig.betaServer = true;
            betaEnabled = true;
            return;
        }
        if (code.equals(new StringBuffer().append("8521").append(secretCode).append(1).toString())) {
            Screen.confirmOk("Внимание", "продакшн");
            AppConfig.betaServer = false;
            betaEnabled = false;
        }
    }
}
