/*
 * Runnable that copies a RegistryLogDialog's collected log into its logArea. The builder is read
 * only when run executes, so text appended before then is included.
 */
package com.belnovio.cofac.Con.dialogs;

/**
 * Puts the collected log text into the RegistryLogDialog's text area when run.
 */
class TextSetter implements Runnable {
    final StringBuilder text;

    final RegistryLogDialog owner;

    TextSetter(RegistryLogDialog owner, StringBuilder text) {
        this.owner = owner;
        this.text = text;
    }

    @Override
    public void run() {
        owner.logArea.setText(text.toString());
    }
}
