/*
 * Swing runnable that shows the license expiry notice with reminder and purchase choices, then
 * stores the picked index in the shared UpdateState for the caller.
 */
package com.belnovio.cofac.tasks;

import com.belnovio.common.util.FormatUtils;

import javax.swing.JOptionPane;

class LicenseExpiryDialog implements Runnable {
	final int daysLeft;
	final UpdateState result;
	final UpdateTask license;

	LicenseExpiryDialog(UpdateTask licencia, int daysLeft, UpdateState result) {
		this.license = licencia;
		this.daysLeft = daysLeft;
		this.result = result;
	}

	public void run() {
		String text = "Su licencia vence en " + this.daysLeft + " días (" + FormatUtils.SimpleDateFormat
				.format(this.license.licenseService.getLicense().getExpiryDate()) + "), contacte a su distribuidor para adquirir una nueva";
		int type = JOptionPane.INFORMATION_MESSAGE;
		// A negative count swaps in the expired warning. Zero still uses the informational text,
		// which then reads as expiring in 0 days.
		if (this.daysLeft < 0) {
			text = "Su licencia ha vencido (" + FormatUtils.SimpleDateFormat
					.format(this.license.licenseService.getLicense().getExpiryDate())
					+ "). Contacte a su distribuidor para adquirir una nueva.";
			type = JOptionPane.WARNING_MESSAGE;
		}
		// The stored index follows the option array: 0 for tomorrow, 1 for three days and 2 for
		// buy. Closing the dialog gives JOptionPane.CLOSED_OPTION.
		result.choice = JOptionPane.showOptionDialog(null, text, "Vencimiento de Liencia", JOptionPane.YES_NO_CANCEL_OPTION,
				type, null, new String[] { "Recordarme Mañana", "Recordarme en 3 días", "¡Comprar!" }, "¡Comprar!");
	}
}
