/*
 * Background task that collects the XML and PDF of each selected severance record and, only if all
 * of them were read, sends them in one email. Progress and errors go to the TextAreaDialog line by
 * line. The finally block marks the end and enables closing of the dialog whatever happens.
 */
package com.belnovio.cofac.Con.finiquito;

import com.belnovio.cofac.Con.dialogs.TextAreaDialog;
import com.belnovio.cofac.dto.empresa.nominas.CalculoFiniquitoDto;
import com.belnovio.cofac.util2.CatalogConstants;
import com.belnovio.cofac.util2.ReportCache;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.tuple.Pair;

class SendFilesEmailTask implements Runnable {
	/**
	 * Raw list expected to hold CalculoFiniquitoDto elements; each element is cast as it is read.
	 */
	final List dtos;
	final TextAreaDialog dialog;
	final int companyId;
	final String recipient;
	final String subject;
	final String body;
	final FiniquitoNominaView panel;

	SendFilesEmailTask(final FiniquitoNominaView panel, final List dtos, final TextAreaDialog dialog,
			final int companyId, final String recipient, final String subject, final String body) {
		this.panel = panel;
		this.dtos = dtos;
		this.dialog = dialog;
		this.companyId = companyId;
		this.recipient = recipient;
		this.subject = subject;
		this.body = body;
	}

	@Override
	public void run() {

		try {
			// Pauses half a second before working. An interruption is only printed, and the task
			// carries on.
			Thread.sleep(500);
		} catch (final InterruptedException e) {
			e.printStackTrace();
		}

		final int total = this.dtos.size();
		int errors = 0;

		// Holds file name and byte array pairs, two per employee that was read without error.
		final List files = new ArrayList();

		try {
			for (int i = 0; i < this.dtos.size(); i++) {
				final CalculoFiniquitoDto p = (CalculoFiniquitoDto) this.dtos.get(i);

				try {
					// Progress is 1-based: the third of five records shows "3 de 5".
					this.dialog.onMessage(Integer.toString(1 + i) + " de " + Integer.toString(total) + ". Verificando archivos para: " + p.getEmpleadoNumero() + " - " + p.getPersonaNombre());

					final byte[] xmlData = this.panel.getCatalogoDao().getArchivoData(p.getIngresoXmlId());

					// The PDF uses the company id from the session context, while the send below
					// uses the companyId field.
					final byte[] pdfData = ReportCache.cachedBytes(this.panel.getCatalogoDao(), this.panel.getSessionContext().getCompanyId(), p.getIngresoId(), p.getIngresoUuid());

					// Spaces in the person's name become underscores, so "A B C" yields
					// "A_B_C_Finiquito.xml" and "A_B_C_Finiquito.pdf".
					files.add(Pair.of(StringUtils.replace(p.getPersonaNombre(), " ", "_") + "_Finiquito.xml", xmlData));
					files.add(Pair.of(StringUtils.replace(p.getPersonaNombre(), " ", "_") + "_Finiquito.pdf", pdfData));

				} catch (final Exception ex) {
					// A failing record is reported and counted, and the loop moves on to the next
					// one.
					this.dialog.onMessage("ERROR. " + CatalogConstants.errorMessage(ex));
					errors++;
				}
			}

			// All or nothing: one failed record means no email is sent, although the files of the
			// other records were already read.
			if (errors == 0) {
				this.dialog.onMessage("Enviando los archivos correo electrónico...");
				final List attachments = new ArrayList();
				for (final Iterator it = files.iterator(); it.hasNext();) {
					final Pair pair = (Pair) it.next();
					// Each pair is converted into an attachment token from its name and bytes,
					// keeping the file order.
					attachments.add(this.panel.getCompanyService().buildFileToken((String) pair.getLeft(), (byte[]) pair.getRight()));
				}
				// A single call sends every attachment. If it throws, the exception leaves run
				// after the finally messages.
				this.panel.getCompanyService().saveRecordWithList(this.companyId, this.recipient, this.subject, this.body, attachments);

			}

		} finally {
			// Runs after success, a skipped send or an exception, so the dialog can always be
			// closed.
			this.dialog.onMessage("TERMINADO");
			this.dialog.onMessage("-------------------------------------------------------------------------------");
			this.dialog.enableClose();
		}
	}
}
