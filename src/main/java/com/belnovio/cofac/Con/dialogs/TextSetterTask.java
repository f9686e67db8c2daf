/*
 * Runnable that replaces the whole text of the owning TextAreaDialog's text area with the
 * builder's text. The builder is read only when run executes.
 */
package com.belnovio.cofac.Con.dialogs;

class TextSetterTask implements Runnable {
    final StringBuilder text;

    final TextAreaDialog owner;

    TextSetterTask(TextAreaDialog textAreaDialog, StringBuilder text) {
        this.owner = textAreaDialog;
        this.text = text;
    }

    @Override
    public void run() {
        owner.getTextArea().setText(text.toString());
    }
}
