package unnamed;

import yandexmaps.YandexMapsMidlet;

/**
 * Задачи, которые ставятся в очередь MapCanvas и выполняются там.
 * Например: сохранение состояния, показ busy-анимации, сохранение текста из поля,
 * переход в оффлайн и запрос на выход из оффлайна.
 */
public final class BackgroundTask implements Runnable {
    /**
     * Task code chosen in run: 1 save state, 2 and 3 push and pop busy, 4 offline prompt, 5
     * apply text input, 6 ask to leave offline mode for queued requests. Any other code does
     * nothing but still notifies waiters.
     */
    private final int task;

    /** Set by run() under the monitor once the task has finished. */
    private boolean done;

    public BackgroundTask(int task) {
        this.task = task;
    }

    /**
     * Ставит задачу в очередь MapCanvas и при block=true блокирует текущий поток,
     * пока задача не выполнит run().
     */
    public final void awaitCompletion(boolean block) {
        synchronized (this) {
            this.done = false;
        }
        MapCanvas.getInstance().invokeLater(this);
        // An interrupt leaves block true and waits again, so only completion of run ends the wait.
        while (block) {
            synchronized (this) {
                try {
                    while (!this.done) {
                        this.wait();
                    }
                    block = false;
                } catch (InterruptedException e) {
                }
            }
        }
    }

    /** Запускает действие, соответствующее полю {@code task}.
     * После выполнения освобождает возможных ожидающих вызывающих потоков. */
    public final void run() {
        AppConfig config = AppConfig.getInstance();
        switch (this.task) {
            case 1:
                config.saveState();
                break;
            case 2:
                MapScreen.getInstance().pushBusy();
                break;
            case 3:
                MapScreen.getInstance().popBusy();
                break;
            case 4:
                // Compared by identity, so showChoice must return the very same literal instance
                // passed as the option. An equal but different string would not match.
                if ("\u041e\u0444\u0444\u043b\u0430\u0439\u043d" == FormManager.instance.showChoice("\u041e\u0444\u0444\u043b\u0430\u0439\u043d \u0440\u0435\u0436\u0438\u043c", "\u041d\u0435 \u0443\u0434\u0430\u043b\u043e\u0441\u044c \u0443\u0441\u0442\u0430\u043d\u043e\u0432\u0438\u0442\u044c \u0441\u043e\u0435\u0434\u0438\u043d\u0435\u043d\u0438\u0435 \u0441 \u0441\u0435\u0442\u044c\u044e. \u041f\u043e\u0432\u0442\u043e\u0440\u0438\u0442\u044c \u043f\u043e\u043f\u044b\u0442\u043a\u0443 \u043f\u043e\u0434\u043a\u043b\u044e\u0447\u0435\u043d\u0438\u044f \u0435\u0449\u0435 \u0440\u0430\u0437 \u0438\u043b\u0438 \u043f\u0435\u0440\u0435\u0439\u0442\u0438 \u0432 \u043e\u0444\u0444\u043b\u0430\u0439\u043d-\u0440\u0435\u0436\u0438\u043c?", "\u041f\u043e\u0432\u0442\u043e\u0440\u0438\u0442\u044c", "\u041e\u0444\u0444\u043b\u0430\u0439\u043d")) {
                    YandexMapsMidlet.resumeServices();
                }
                break;
            case 5:
                FormManager forms;
                // Text is written back and applied only when it differs from the field's current
                // text. The field is closed either way.
                if ((forms = FormManager.instance).inputText != null) {
                    if (!forms.pendingInput.getText().equals(forms.inputText)) {
                        forms.pendingInput.setText(forms.inputText);
                        forms.pendingInput.onDestroy();
                    }

                    forms.pendingInput.stopEditing();
                }

                // These resets run even when no text was pending, so the input state is always
                // cleared.
                forms.flagA = true;
                forms.inputText = null;
                forms.pendingInput = null;
                YandexMapsMidlet.midlet.showScreen(MapCanvas.getInstance());
                forms.refreshCommands();
                break;
            case 6:
                YandexMapsMidlet.mainController.showOfflineDialog();
        }

        // Notifies after every task code, which lets awaitCompletion(true) return.
        synchronized (this) {
            this.done = true;
            this.notifyAll();
        }
    }
}
