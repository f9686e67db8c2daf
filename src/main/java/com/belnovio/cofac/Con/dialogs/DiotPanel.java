/*
 * Runnable that replaces the whole contents of the owning RegistryLogDialog's log area with the
 * builder's text. The builder is read only when run executes.
 */
package com.belnovio.cofac.Con.dialogs;

class DiotPanel implements Runnable {
    final StringBuilder text;

    final RegistryLogDialog owner;

    DiotPanel(RegistryLogDialog registryLogDialog, StringBuilder text) {
        this.owner = registryLogDialog;
        this.text = text;
    }

    @Override
    public void run() {
        owner.getLogArea().setText(text.toString());
    }
}
