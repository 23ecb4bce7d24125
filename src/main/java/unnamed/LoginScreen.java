/*
 * Dialog that asks for login and password, prefilled from AuthManager, with a "remember me" box.
 * When the list does not take focus, the left soft key is bound to a login command. That command
 * checks both fields and hands them to AuthManager. The static login method asks a yes/no question
 * first.
 */
package unnamed;

public final class LoginScreen extends Screen {
    private InputField loginField;
    private InputField passwordField;
    private CheckBoxItem rememberBox;
    private MenuItem loginCommand;

    public LoginScreen() {
        super("Авторизация");
        this.setBackCommandLabel("Закрыть");
        this.backColor = Theme.bgEdit;
        this.loginCommand = new MenuItem(this);
        ListView list = new ListView();
        list.backColor = this.backColor;
        list.addChild(new Label("Логин"));
        this.loginField = new InputField();
        this.loginField.inputMode = 2;
        this.loginField.setText(AuthManager.getLogin());
        list.addChild(this.loginField);
        list.addChild(new Label("Пароль"));
        this.passwordField = new InputField();
        this.passwordField.inputMode = 2;
        this.passwordField.masked = true;
        this.passwordField.setText(AuthManager.getPassword());
        list.addChild(this.passwordField);
        this.rememberBox = new CheckBoxItem("Запомнить меня");
        this.rememberBox.setChecked(AuthManager.isRemembered());
        list.addChild(this.rememberBox);
        // The list takes nine tenths of the form width, e.g. 216 pixels on a 240-pixel form. Its
        // height is set from its preferred height once its width is known.
        list.setWidth(FormManager.instance.size.width * 9 / 10);
        list.onDestroy();
        list.setHeight(list.preferredHeight());
        this.setContent(list);
        FormManager.layoutDialog(this);
    }

    @Override
    public final boolean isFocusable() {
        if (this.content != null && this.content.isFocusable()) {
            return true;
        }
        // Only when the content does not take focus is the left soft key set to the login command;
        // the method returns true either way.
        SoftKeyController.getInstance().setLeftCommand(this.loginCommand, "Войти", Theme.iconColor, false);
        return true;
    }

    @Override
    public final void onCommand(MenuItem cmd) {
        if (cmd == this.loginCommand) {
            String login = this.loginField.getText();
            String password = this.passwordField.getText();
            // Both fields must be non-empty. Otherwise an error dialog is shown and the screen
            // stays open.
            if (login.length() != 0 && password.length() != 0) {
                // The dialog is removed before login starts, so any screen that login pushes
                // appears without this one underneath.
                FormManager.instance.removeElement(this);
                AuthManager.getInstance().login(this.loginField.getText(), this.passwordField.getText(), this.rememberBox.checked);
                return;
            }
            Screen.confirmOk("Ошибка", "Логин и пароль не могут быть пустыми!");
            return;
        }
        super.onCommand(cmd);
    }

    /**
     * Asks the yes/no question (title, message); the dialog is shown only on "yes". Otherwise the
     * stored password is cleared and nothing is shown.
     */
    public static void login(String title, String message) {
        if (Screen.confirmYesNo(title, message)) {
            FormManager.instance.addElement(new LoginScreen());
        } else {
            AuthManager.clearPassword();
        }
    }
}
