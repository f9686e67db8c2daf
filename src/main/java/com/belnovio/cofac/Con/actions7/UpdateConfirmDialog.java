/*
 * ComputeTask that asks whether to install an available update, with the update progress dialog as
 * parent. compute returns the chosen option, which UpdateInstallRunnable reads through getResult
 * after running the task via SwingInvoker.
 */
package com.belnovio.cofac.Con.actions7;

import com.belnovio.cofac.util2.ComputeTask;

import javax.swing.JOptionPane;

class UpdateConfirmDialog extends ComputeTask {

    final UpdateInstallRunnable owner;

    UpdateConfirmDialog(UpdateInstallRunnable owner) {
        this.owner = owner;
    }

    public Integer confirmUpdate() {
        return JOptionPane.showConfirmDialog(owner.progress,
                "Existe una actualización de CoFac, ¿Desea Instalarla?", "Confirmación",
                JOptionPane.OK_CANCEL_OPTION, JOptionPane.INFORMATION_MESSAGE);
    }

    @Override
    public Object compute() {
        return confirmUpdate();
    }

}
