package com.belnovio.cofac.Con.actions3;

import javax.swing.JOptionPane;

/**
 * Shown only when the import finishes without errors; the message is fixed.
 */
class ImportDoneDialogTask implements Runnable
{
    final CfdiImportTask owner;

    ImportDoneDialogTask(CfdiImportTask owner)
    {
        this.owner = owner;
    }

    /**
     * @see Runnable#run()
     */
    @Override
    public void run()
    {
        // The controller window is the dialog parent.
        JOptionPane.showMessageDialog(this.owner.controller.getWindow(),
                "Proceso de importación finalizado sin errores");
    }
}
