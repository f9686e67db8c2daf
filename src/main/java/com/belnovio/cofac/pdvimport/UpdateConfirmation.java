/*
 * ComputeTask that shows an OK/Cancel dialog asking whether to install an available update. The
 * dialog is parented to the update task's updateInfo, and compute returns the option code the user
 * chose.
 */
package com.belnovio.cofac.pdvimport;

import com.belnovio.cofac.util2.ComputeTask;

import javax.swing.JOptionPane;

class UpdateConfirmation extends ComputeTask {
    final UpdateTask updateTask;
    UpdateConfirmation(UpdateTask task) {
        updateTask = task;
    }

    public Integer confirm() {
        return JOptionPane.showConfirmDialog(
            updateTask.updateInfo, "Existe una actualización de CoFac, ¿Desea Instalarla?", "Confirmación",
            JOptionPane.OK_CANCEL_OPTION, JOptionPane.INFORMATION_MESSAGE);
    }

    @Override
    public Object compute() {
        return confirm();
    }
}
