/*
 * Background job that collects each payroll CFDI's XML and PDF and emails them all in one message,
 * logging progress to a TextDialog. run looks up the files for every CFDI and counts failures.
 * Only when no CFDI failed does it read the files into email attachments and call the panel's
 * email service with the company, user and key values given at construction. The outer finally
 * appends the closing lines and calls clearArea even when an exception escapes.
 */
package com.belnovio.cofac.nomina.ui;

import com.belnovio.cofac.accounting2.DocumentFileCache;
import com.belnovio.cofac.accounting2.MonthNames;
import com.belnovio.cofac.dialogs.TextDialog;
import com.belnovio.cofac.dto.empresa.nominas.CfdiNominaDto;
import com.belnovio.aux.cancel.SatPasswordConnection;
import com.belnovio.common.util.NamedObject;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang3.StringUtils;

class SendPayrollEmailTask implements Runnable {

	/**
	 * A raw list whose elements are cast to CfdiNominaDto in run.
	 */
	private final List cfdiList;
	private final TextDialog progress;
	/**
	 * Maps a CFDI's calculation id to the key string used in its attachment names.
	 */
	private final Map calculoIds;
	private final int companyId;
	private final String userId;
	private final String credentialKey;
	private final String emailKey;
	private final PayrollCalculationPanel controller;

	SendPayrollEmailTask(final PayrollCalculationPanel controller, final List cfdis, final TextDialog progress, final Map calculoIds, final int companyId, final String userId, final String credentialKey, final String emailKey) {
		this.controller = controller;
		this.cfdiList = cfdis;
		this.progress = progress;
		this.calculoIds = calculoIds;
		this.companyId = companyId;
		this.userId = userId;
		this.credentialKey = credentialKey;
		this.emailKey = emailKey;
	}

	@Override
	public void run() {
		try {
			// Waits half a second before starting; an interruption is only printed, and the task
			// carries on.
			Thread.sleep(500);
		} catch(final InterruptedException e) {
			e.printStackTrace();
		}
		final int total = this.cfdiList.size();
		int errors = 0;
		String sessionKey = null;
		SatPasswordConnection satConn = null;
		final List attachments = new ArrayList();
		try {
			// Collect the XML and PDF of every CFDI; nothing is sent if any of them fails
			for(int i = 0; i < this.cfdiList.size(); i++) {
				final CfdiNominaDto cfdi = (CfdiNominaDto) this.cfdiList.get(i);
				try {
					// Progress counts from 1, so the third of ten CFDIs shows "3 de 10".
					this.progress.appendText(Integer.toString(i + 1) + " de " + Integer.toString(total) + ". Verificando archivos para: " + cfdi.getEmpleadoNumero() + " - " + cfdi.getPersonaNombre());
					final File FXML = DocumentFileCache.getXmlFileForCompany(this.controller.getContext(), cfdi.getIngresoXmlId(), this.controller.getSession());
					final File FPDF = DocumentFileCache.loadPdf(this.controller.getSession(), this.controller.getContext().getCompanyId(), cfdi.getIngresoId(), cfdi.getIngresoUuid());
					// A calculation id with no mapping gives null, which then shows up as "null"
					// in the file names.
					final String calculoUniqueKey = (String) this.calculoIds.get(cfdi.getCalculoId());
					// The person's name has its spaces replaced by underscores and is followed by
					// the calculation key, so a name "A B" with key K gives A_B_K.xml and
					// A_B_K.pdf.
					attachments.add(new NamedObject(0, StringUtils.replace(cfdi.getPersonaNombre(), " ", "_") + "_" + calculoUniqueKey + ".xml", FXML));
					attachments.add(new NamedObject(0, StringUtils.replace(cfdi.getPersonaNombre(), " ", "_") + "_" + calculoUniqueKey + ".pdf", FPDF));
				} catch(final Exception ex) {
					// A failure is logged and counted but the loop keeps going, so every failing
					// CFDI is reported.
					this.progress.appendText("ERROR. " + MonthNames.describe(ex));
					errors++;
				}
			}
			if(errors == 0) {
				this.progress.appendText("Enviando los archivos correo electrónico...");
				final List emailAttachments = new ArrayList();
				for(int j = 0; j < attachments.size(); j++) {
					final NamedObject Z = (NamedObject) attachments.get(j);
					// The files are read into bytes only here, once every lookup has succeeded.
					emailAttachments.add(this.controller.getEmailService().createAttachment(Z.getName(), DocumentFileCache.readBytes((File) Z.getObject())));
				}
				// A single email carries all the attachments.
				this.controller.getEmailService().sendEmail(this.companyId, this.userId, this.credentialKey, this.emailKey, emailAttachments);
			}
		} finally {
			try {
				if(satConn != null) {
					satConn.close();
				}
				if(sessionKey != null) {
					this.progress.appendText("Deconectando del SAT...");
					this.controller.getSatConnector().disconnect(sessionKey);
				}
			} finally {
				// Runs even when collecting or sending throws, so the dialog always shows the end
				// marker before the exception moves on.
				this.progress.appendText("TERMINADO");
				this.progress.appendText("-------------------------------------------------------------------------------");
				this.progress.clearArea();
			}
		}
	}
}
