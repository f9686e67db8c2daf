/*
 * Decides on each scheduled run whether to show a license dialog on the Swing thread, and blocks
 * until that dialog is done.
 */
package com.belnovio.cofac.tasks;

import com.belnovio.cofac.accounting2.SwingInvoker;
import com.belnovio.cofac.report.ConfigService;

import it.sauronsoftware.cron4j.Task;
import it.sauronsoftware.cron4j.TaskExecutionContext;

import org.springframework.beans.factory.annotation.Autowired;

public class LicenseCheckTask extends Task {
	@Autowired
	private ConfigService settings;
	
	public boolean canBeStopped() {
		return true;
	}

	public void execute(TaskExecutionContext context) {
		boolean autoRenovacion = settings.getBoolean("__1100__");
		String tipoRenovacion = settings.getString("__1101__");

		// Auto-renewal with a type whose first letter is not C, in either case, skips the check.
		// Auto-renewal with a C type runs the update path, and no auto-renewal runs activation.
		if (autoRenovacion && tipoRenovacion.toUpperCase().charAt(0) != 'C') {
			// si está configurado para renovar automáticamente ni siquiera verifique
			// la licencia
			return;
		}

		if (!autoRenovacion) {
			SwingInvoker.invokeAndWait(new ActivationRunnable(this));
		} else {
			SwingInvoker.invokeAndWait(new UpdateRunnable(this));
		}
	}
}
