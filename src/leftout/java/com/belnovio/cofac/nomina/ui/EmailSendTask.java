/*
 * Background job that has the owning action build the Excel file, attaches it to a mail and sends
 * it, writing each step as text into a progress dialog. The id, recipient, subject and body are
 * fixed when the task is built and passed unchanged to sendMail.
 */
package com.belnovio.cofac.nomina.ui;

import com.belnovio.cofac.accounting2.DocumentFileCache;
import com.belnovio.cofac.dialogs.TextDialog;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

class EmailSendTask implements Runnable {
	final TextDialog progress;
	final int nominaId;
	final String recipient;
	final String subject;
	final String body;
	final ExcelReportAction panel;
	EmailSendTask(ExcelReportAction parent, TextDialog dialog, int id, String to, String title, String text) {
		panel = parent;
		progress = dialog;
		nominaId = id;
		recipient = to;
		subject = title;
		body = text;
	}
	@Override
	public void run() {
		// Pauses half a second before starting; an interrupt only prints its stack trace and the
		// job still goes on.
		try {
			Thread.sleep(500);
		} catch (InterruptedException e) {
			e.printStackTrace();
		}
		// The dialog is closed out whether or not generation or sending threw.
		try {
			this.progress.appendText("Generando archivo...");
			File file = this.panel.generarArchivoExcel();
			this.progress.appendText("Enviando el archivo al correo electrónico...");
			List attachments = new ArrayList<>();
			// The attachment takes the generated file's name, and its content is the file's bytes
			// read in full.
			attachments.add(this.panel.getMailService().createAttachment(file.getName(), DocumentFileCache.readBytes(file)));
			this.panel.getMailService().sendMail(this.nominaId, this.recipient, this.subject, this.body, attachments);
			this.progress.appendText("Enviado.");
		} catch (Exception e) {
			this.progress.appendText("Error al enviar el archivo: " + e.getMessage());
			e.printStackTrace();
		} finally {
			this.progress.clearArea();
		}
	}
}
