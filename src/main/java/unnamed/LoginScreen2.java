/*
 * Builds a login dialog with an about button, phone and password fields, and remind-password and
 * register buttons, then sizes it to the form and lays it out as a dialog. Each button gets a
 * MenuItem constructed with this screen, and onCommand tells commands apart by comparing the item
 * it receives against these fields by reference. The login command reaches the left soft key
 * through isFocusable. Each accepted path first writes the number (and, for login, the password)
 * into the OperatorContacts static fields, then calls requestAuth, requestAgreement or
 * restorePassword on the shared instance.
 */
package unnamed;

public final class LoginScreen2 extends Screen {
  /**
   * Set by the constructor and cleared by onRefresh; promptPhoneNumber reads the phone field
   * through it, so it needs a live screen.
   */
  public static LoginScreen2 instance;
  private MenuItem aboutButton;
  private MenuItem registerButton;
  private MenuItem rememberButton;
  private InputField phoneField;
  private InputField passwordField;
  private MenuItem loginButton;
  private OperatorContacts session;

  public final void onRefresh() {
    instance = null;
  }

  public LoginScreen2() {
    super("СеверТел-Навигатор");
    setBackCommandLabel("Закрыть");
    instance = this;
    this.session = OperatorContacts.getInstance();
    this.backColor = Theme.bgEdit;
    this.loginButton = new MenuItem(this);
    ListView list = new ListView();
    list.backColor = this.backColor;

    IconButton button;
    (button = new IconButton()).setText("Об услуге");
    button.marked = true;
    this.aboutButton = new MenuItem(this);
    button.actionListener = this.aboutButton;
    list.addChild(button);
    list.addChild(new Label("Введите номер телефона"));
    this.phoneField = new InputField();
    this.phoneField.inputMode = 4;
    // A stored msisdn wins; only when it is empty is a non-empty AppConfig.pendingUrl used as the
    // initial phone text.
    if (OperatorContacts.msisdn.equals("") && !AppConfig.pendingUrl.equals("")) {
      this.phoneField.setText(AppConfig.pendingUrl);
    } else {
      this.phoneField.setText(OperatorContacts.msisdn);
    }

    list.addChild(this.phoneField);
    list.addChild(new Label("Введите пароль"));
    this.passwordField = new InputField();
    this.passwordField.inputMode = 4;
    this.passwordField.masked = true;
    this.passwordField.setText(OperatorContacts.password);
    list.addChild(this.passwordField);

    (button = new IconButton()).setText("Напомнить пароль");
    button.marked = true;
    this.rememberButton = new MenuItem(this);
    button.actionListener = this.rememberButton;
    list.addChild(button);

    (button = new IconButton()).setText("Регистрация");
    button.marked = true;
    this.registerButton = new MenuItem(this);
    button.actionListener = this.registerButton;
    list.addChild(button);

    // The list takes nine tenths of the form width, e.g. 240 becomes 216, and its height is then
    // set to its preferred height.
    list.setWidth(FormManager.instance.size.width * 9 / 10);
    list.onDestroy();
    list.setHeight(list.preferredHeight());
    this.setContent(list);
    FormManager.layoutDialog(this);
  }

  /**
   * Returns true in both branches; when the content cannot take focus it also installs the login
   * command on the left soft key as a side effect.
   */
  public final boolean isFocusable() {
    if (this.content != null && this.content.isFocusable()) {
      return true;
    } else {
      SoftKeyController softKeys;
      (softKeys = SoftKeyController.getInstance()).setLeftCommand(this.loginButton, "Войти", Theme.iconColor, false);
      return true;
    }
  }

  public final void onCommand(MenuItem item) {
    String phone;
    String password;
    if (item == this.loginButton) {
      phone = this.phoneField.getText();
      password = this.passwordField.getText();
      // Both fields must be non-empty before the credentials are stored and requestAuth is called.
      if (phone.length() != 0 && password.length() != 0) {
        OperatorContacts.msisdn = phone;
        OperatorContacts.password = password;
        // The password goes through toUtf8String, then base64, then URL encoding, in that order.
        OperatorContacts.encodedPassword = UrlEncoder.encode(RmsStorage.base64Encode(RmsStorage.toUtf8String(password)));
        this.session.requestAuth();
      } else {
        Screen.confirmOk("Ошибка", "Логин и пароль не могут быть пустыми!");
      }
    } else if (item == this.aboutButton) {
      // Registration starts only if the user answers yes and then enters a number that
      // normalizePhone accepts; cancelling the prompt does nothing.
      if (Screen.confirmYesNo("Об услуге", "С помощью услуги \"СеверТел-Навигатор\" Вы сможете в любой момент узнать, где находятся Ваши родственники и друзья, и даже увидеть их координаты на карте России - везде, где действует сеть \"СеверТел\".\nУслуга предоставляется ОАО \"СеверТел\".\nЗарегистрироваться?")
          && (phone = promptPhoneNumber()) != null) {
        OperatorContacts.msisdn = phone;
        OperatorContacts.getInstance().requestAgreement();
      }
    } else {
      if (item == this.rememberButton) {
        // an empty field stays empty, a filled one is normalized (null if malformed)
        if ((phone = this.phoneField.getText()) != null && phone.length() > 0) {
          phone = OperatorContacts.normalizePhone(this.phoneField.getText());
        }

        boolean valid = false;
        String message;
        // Three outcomes: null means normalizePhone rejected the text, empty means nothing was
        // typed, and anything else is usable, in which case the screen is removed before the
        // alert.
        if (phone == null) {
          message = "Неверный формат номера.\nПравильный вариант:\n7код1234567";
        } else if (phone.length() == 0) {
          message = "Необходимо ввести номер телефона!";
        } else {
          valid = true;
          FormManager.instance.removeElement(this);
          message = "Вам будет выслан новый пароль. Дождитесь прихода смс сообщения.";
        }

        // A second option is offered only for a valid number; the restore request is sent only
        // when the first option is chosen and the number was valid.
        if ("\u041eK" == FormManager.instance.showAlertWithChoice(FormManager.createAlert("Внимание", message, true), "\u041eK", valid ? "Отменить" : null) && valid) {
          OperatorContacts.msisdn = phone;
          this.session.restorePassword(phone);
        }
      } else if (item == this.registerButton) {
        this.registerPhone();
      } else {
        // Any other item resets the shared OperatorContacts before the base class handles it.
        OperatorContacts.resetInstance();
        super.onCommand(item);
      }

    }
  }

  /**
   * A filled field is normalized; an empty or malformed one falls back to the phone prompt. For
   * example, text "" gives valid false and opens promptPhoneNumber, and nothing is sent if that
   * prompt is cancelled.
   */
  public final void registerPhone() {
    String phone = null;
    if ((phone = this.phoneField.getText()) != null) {
      if (phone.length() > 0) {
        phone = OperatorContacts.normalizePhone(this.phoneField.getText());
      }
    } else {
      phone = null;
    }

    boolean valid;
    if (!(valid = phone != null && phone.length() != 0) && (phone = promptPhoneNumber()) != null) {
      valid = true;
    }

    if (valid) {
      OperatorContacts.msisdn = phone;
      this.session.requestAgreement();
    }

  }

  // Asks for a phone number until a valid one is entered or the dialog is cancelled.
  private static String promptPhoneNumber() {
    Object result = null;
    OperatorContacts.getInstance();
    // Starts from the current field text; each attempt is written back into the field, so a
    // rejected number is shown again for editing.
    String input = instance.phoneField.getText();

    while ((input = Screen.promptTextWithOptions(input, "Регистрация", "Введите номер телефона", 12, 4)) != null) {
      instance.phoneField.setText(input);
      String normalized;
      if ((normalized = OperatorContacts.normalizePhone(input)) == null) {
        FormManager.instance.showAlertWithChoice(FormManager.createAlert("Внимание", "Неверный формат номера.\nПравильный вариант:\n7код1234567", true), "\u041eK", null);
      } else {
        result = normalized;
        break;
      }
    }

    return (String) result;
  }
}
