/*
 * Mutable holder for a dialog answer about an UpdateTask, starting at OK_OPTION.
 */
package com.belnovio.cofac.tasks;

import javax.swing.JOptionPane;

final class UpdateState {
    final UpdateTask owner;
    int choice;

    UpdateState(UpdateTask owner) {
        this.owner = owner;
        choice = JOptionPane.OK_OPTION;
    }
}
