/*
 * Runnable that collects the stamped XML and the PDF of each CFDI in the list and mails them all
 * in one record through the company service. Progress and per-CFDI errors go to the
 * TextAreaDialog. The finally block always prints the end marker and enables closing, even when
 * sending fails.
 */
package com.belnovio.cofac.Con.finiquito;

import com.belnovio.cofac.Con.dialogs.TextAreaDialog;
import com.belnovio.cofac.dto.empresa.nominas.CfdiNominaDto;
import com.belnovio.cofac.util2.CatalogConstants;
import com.belnovio.cofac.util2.ReportCache;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.tuple.Pair;

class EnvioCfdiTask implements Runnable {
	final List cfdis;
	final TextAreaDialog logger;
	final Map calculoNombres;
	final int tipo;
	final String remitente;
	final String asunto;
	final String cuerpo;
	final PayrollCalculationPanel t;

	EnvioCfdiTask(PayrollCalculationPanel t, List cfdis, TextAreaDialog logger, Map calculoNombres, int tipo, String remitente, String asunto, String cuerpo) {
		this.t = t;
		this.cfdis = cfdis;
		this.logger = logger;
		this.calculoNombres = calculoNombres;
		this.tipo = tipo;
		this.remitente = remitente;
		this.asunto = asunto;
		this.cuerpo = cuerpo;
	}

	@Override
	public void run() {
		try {
			Thread.sleep(500L);
		} catch (InterruptedException e1) {
			e1.printStackTrace();
		}
		int size = cfdis.size();
		int errors = 0;
		// Each entry pairs a file name with a byte array, two entries per CFDI. All files are held
		// in memory until the mail is built.
		List attachments = new ArrayList();
		try {
			for (int index = 0; index < cfdis.size(); ++index) {
				CfdiNominaDto cfdi = (CfdiNominaDto) cfdis.get(index);
				try {
					logger.onMessage(Integer.toString(index + 1) + " de " + Integer.toString(size) + ". Verificando archivos para: " + cfdi.getEmpleadoNumero() + " - " + cfdi.getPersonaNombre());
					byte[] xml = t.getCatalogoDao().getArchivoData(cfdi.getIngresoXmlId());
					// The PDF comes from ReportCache, keyed by company, ingreso id and UUID. The
					// XML is read directly from the catalog archive.
					byte[] pdf = ReportCache.cachedBytes(t.getCatalogoDao(), t.getLicenseChecker().getEmpresaId(), cfdi.getIngresoId(), cfdi.getIngresoUuid());
					String key = (String) calculoNombres.get(cfdi.getCalculoId());
					// Each file name joins the person's name, with spaces replaced by underscores,
					// and the calculation's name from calculoNombres. For example, a person "A B"
					// in calculation "Enero" gives A_B_Enero.xml and A_B_Enero.pdf.
					attachments.add(Pair.of(StringUtils.replace(cfdi.getPersonaNombre()," ","_") + "_" + key + ".xml",xml));
					attachments.add(Pair.of(StringUtils.replace(cfdi.getPersonaNombre()," ","_") + "_" + key + ".pdf",pdf));
				} catch (Exception e) {
					logger.onMessage("ERROR. " + CatalogConstants.errorMessage(e));
					++errors;
				}
			}
			// Mail is only sent when every employee's files were found
			if (errors == 0) {
				logger.onMessage("Enviando los archivos correo electrónico...");
				List email = new ArrayList();
				for (Pair pair : (List<Pair>) attachments) {
					email.add(t.getCompanyService().buildFileToken((String) pair.getLeft(), (byte[]) pair.getRight()));
				}
				// tipo, remitente, asunto and cuerpo are passed through unchanged, together with
				// the file tokens.
				t.getCompanyService().saveRecordWithList(this.tipo, this.remitente, this.asunto, this.cuerpo, email);
			}
		} finally {
			logger.onMessage("TERMINADO");
			logger.onMessage("-------------------------------------------------------------------------------");
			logger.enableClose();
		}
	}
}
