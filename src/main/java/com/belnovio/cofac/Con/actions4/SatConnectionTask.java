/*
 * Logs in to the SAT site, downloads the constancia PDF, stores it and inserts it at the top of
 * the panel's table, writing progress to the log dialog. Configuration is read from the catalog
 * DAO by key. The authentication method chooses either password with captcha or certificate with
 * key. Captcha entry runs through SwingInvoker with ResultTask, which returns its outcome in a
 * shared map.
 */
package com.belnovio.cofac.Con.actions4;

import com.belnovio.aux.sat2.SatConstanciaClient;
import com.belnovio.certs.CertificateUtils;
import com.belnovio.cofac.Con.dialogs.TextAreaDialog;
import com.belnovio.cofac.dialogs.CaptchaDialog;
import com.belnovio.cofac.dto.empresa.sat.DocumentoSatDto;
import com.belnovio.cofac.util.exception.CofacException;
import com.belnovio.cofac.util2.CatalogConstants;
import com.belnovio.cofac.util2.SwingInvoker;

import java.time.LocalDate;
import java.util.Base64;
import java.util.HashMap;
import java.util.Map;

import org.apache.commons.lang3.StringUtils;

class SatConnectionTask implements Runnable {
	final TextAreaDialog log;
	final ConstanciaPanel controller;

	SatConnectionTask(final ConstanciaPanel controller, final TextAreaDialog log) {
		this.controller = controller;
		this.log = log;
	}

	public void run() {
		try {
			// Pauses half a second before reading configuration. An interruption is only printed,
			// and the task continues.
			Thread.sleep(500);
		} catch (final InterruptedException e2) {
			e2.printStackTrace();
		}
		final String rfcStr = StringUtils
				.trimToNull(controller.getCatalogoDao().nombrePorClave("__004__"));
		final String authMethod = controller.getCatalogoDao().nombrePorClave("__045__");
		String password = null;
		byte[] cerBytes = null;
		byte[] keyBytes = null;
		String keyPassword = null;
		SatConstanciaClient connector = null;
		try {
			log.onMessage("Conectando...");
			// Only these two exact strings select a method. Any other value, including null,
			// throws before a client is created, so the finally block skips logout.
			if ("Con Contraseña".equals(authMethod)) {
				password = StringUtils
						.trimToNull(controller.getCatalogoDao().nombrePorClave("__040__"));
				if (password == null) {
					throw new RuntimeException("No tiene configurada la contraseña de acceso");
				}
			} else if ("Con Fiel".equals(authMethod)) {
				final String cerStr = StringUtils
						.trimToNull(controller.getCatalogoDao().nombrePorClave("__041__"));
				if (cerStr == null) {
					throw new RuntimeException("No ha asignado la FIEL");
				} else {
					// The certificate is stored as Base64. It is decoded and parsed, and rejected
					// when CertificateUtils does not report it valid.
					cerBytes = Base64.getDecoder().decode(cerStr);
					if (!CertificateUtils.isValid(CertificateUtils.readCertificate(cerBytes))) {
						throw new RuntimeException("Su FIEL ha expirado");
					}
				}
				final String keyStr = StringUtils
						.trimToNull(controller.getCatalogoDao().nombrePorClave("__043__"));
				keyBytes = Base64.getDecoder().decode(keyStr);
				keyPassword = StringUtils
						.trimToNull(controller.getCatalogoDao().nombrePorClave("__044__"));
			} else {
				throw new RuntimeException("No se ha especificado el método de autentificación de conexión a la página del SAT");
			}
			connector = new SatConstanciaClient(rfcStr);
			if ("Con Contraseña".equals(authMethod)) {
				// Obtener el captcha
				byte[] captchaImageData = connector.downloadCaptcha();
				// Abrir ventana para la entrada de la imagen
				boolean connected = false;
				final CaptchaDialog captchaDialog = new CaptchaDialog(controller.progressDialog);
				// Each pass shows the current captcha image, and ResultTask stores the dialog
				// outcome under "result". When the user confirms, submitLogin returns another
				// image or null, and null ends the loop. A cancel ends it directly. If
				// downloadCaptcha returns null at the start, connected stays false and the task
				// fails as cancelled.
				while (captchaImageData != null) {
					final Map<String, Object> ctx = new HashMap<>();
					SwingInvoker.invoke(new ResultTask(this, ctx, captchaDialog, captchaImageData));
					connected = (Boolean) ctx.get("result");
					// Enviar el acceso con el texto del captcha
					if (connected) {
						captchaImageData = connector
								.submitLogin(password, captchaDialog.getCaptchaText());
					} else {
						captchaImageData = null;
					}
				}
				if (!connected) {
					throw new CofacException("Conexión cancelada");
				}
			} else {
				connector.login(cerBytes, keyBytes, keyPassword);
			}
			log.onMessage("Descargando...");
			// LocalDate.toString gives the ISO form, so the name looks like
			// CSF_<rfc>_yyyy-MM-dd.pdf.
			final String filename = String.format("CSF_%s_%s.pdf", rfcStr, LocalDate.now().toString());
			final byte[] contents = connector.downloadConstancia();
			final int storeId = controller.getRecordService().saveEjercicioArchivo("CSF", null, null, null,
					filename, contents);
			// The id returned by the save reloads the stored record as a DocumentoSatDto.
			// Inserting it at index 0 lists the new constancia first.
			final DocumentoSatDto newDocument = controller.getGenericQuerier().findById(DocumentoSatDto.class,
					storeId);
			this.controller.table.getPojoModel().insertPojo(newDocument, 0);
		} catch (final Exception e) {
			// Every failure, including a cancelled captcha, is printed and logged rather than
			// rethrown.
			e.printStackTrace();
			log.onMessage("------------------------------------------------------------------------");
			log.onMessage("ERROR GENERAL: " + CatalogConstants.errorMessage(e));
		} finally {
			// Logout runs only when a client was created. "TERMINADO" and enableClose always run,
			// so the log dialog can be closed after success or failure.
			if (connector != null) {
				log.onMessage("Desconectando...");
				connector.logout();
			}
			log.onMessage("TERMINADO");
			log.enableClose();
		}
	}
}
