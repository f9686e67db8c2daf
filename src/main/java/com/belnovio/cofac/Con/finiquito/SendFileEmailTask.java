/*
 * Runs off the caller's thread and writes progress to a TextAreaDialog. It has the
 * IndemnizacionView generate a report file, then passes that file to the company service as a
 * single mail record for the given company, recipient, subject and body. The dialog's close is
 * enabled at the end whether the send succeeded or failed.
 */
package com.belnovio.cofac.Con.finiquito;

import com.belnovio.cofac.Con.dialogs.TextAreaDialog;
import com.belnovio.cofac.util2.CatalogConstants;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import org.apache.commons.io.FileUtils;

/**
 * Builds one file from the panel and emails it as a single attachment.
 */
class SendFileEmailTask implements Runnable {
	final TextAreaDialog dialog;
	final int companyId;
	final String recipient;
	final String subject;
	final String body;
	final IndemnizacionView panel;

	SendFileEmailTask(final IndemnizacionView panel, final TextAreaDialog dialog, final int companyId,
			final String recipient, final String subject, final String body) {
		this.panel = panel;
		this.dialog = dialog;
		this.companyId = companyId;
		this.recipient = recipient;
		this.subject = subject;
		this.body = body;
	}

	@Override
	public void run() {

		try {
			// Pauses half a second before the first dialog message. An interrupt is only printed,
			// and the task goes on.
			Thread.sleep(500);
		} catch (final InterruptedException e) {
			e.printStackTrace();
		}

		try {
			this.dialog.onMessage("Generando archivo...");

			// The returned file's name becomes the attachment name, and its whole content is read
			// into memory.
			final File f = this.panel.generateReportFile();

			this.dialog.onMessage("Enviando el archivo al correo electrónico...");
			final List attachments = new ArrayList();
			attachments.add(this.panel.getCompanyService().buildFileToken(f.getName(), FileUtils.readFileToByteArray(f)));
			this.panel.getCompanyService().saveRecordWithList(this.companyId, this.recipient, this.subject, this.body, attachments);
			this.dialog.onMessage("Enviado.");

		} catch (final Exception ex) {
			// A failure at any step (generating, reading or sending) ends the task with one error
			// line. The finally block still enables close.
			this.dialog.onMessage("ERROR: " + CatalogConstants.errorMessage(ex));

		} finally {
			this.dialog.enableClose();
		}
	}
}
