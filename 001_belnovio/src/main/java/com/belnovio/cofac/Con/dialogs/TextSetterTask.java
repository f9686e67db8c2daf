package com.belnovio.cofac.Con.dialogs;

class TextSetterTask implements Runnable {
    final String message;

    final TextAreaDialog owner;

    TextSetterTask(TextAreaDialog textAreaDialog, String message) {
        this.owner = textAreaDialog;
        this.message = message;
    }

    @Override
    public void run() {
        // The separator goes only between messages, never before the first. "a" then "b" gives
        // "a", separator, "b".
        StringBuilder text = new StringBuilder(owner.getTextArea().getText());
        if (text.length() > 0) {
            text.append(owner.lineSeparator);
        }
        owner.getTextArea().setText(text.append(message).toString());
    }
}
