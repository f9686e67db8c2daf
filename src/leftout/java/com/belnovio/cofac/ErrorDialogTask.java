/*
 * Runnable that shows a modal error dialog built from MonthNames.errorMessage of the stored
 * exception; the launcher queues it when startup fails.
 */
package com.belnovio.cofac;

import com.belnovio.cofac.AppHelpers.MonthNames;

import javax.swing.JOptionPane;

class ErrorDialogTask implements Runnable
{
    final Exception exception;
    final CofacLauncher launcher;

    ErrorDialogTask(CofacLauncher launcher, Exception exception)
    {
        this.launcher = launcher;
        this.exception = exception;
    }

    public void run()
    {
        JOptionPane.showMessageDialog(null, MonthNames.errorMessage(exception),
                "Error", JOptionPane.ERROR_MESSAGE);
    }
}
