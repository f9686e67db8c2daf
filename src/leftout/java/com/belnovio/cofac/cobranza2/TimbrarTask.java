/*
 * Background job that stamps one cobro through the persona mapper, writes each step into a
 * TextDialog and can then email the stamped CFDI. When cobroIndex is 1 it first opens a session
 * for the cobro's CFDI modality, and a finally block disconnects any session it opened. Email runs
 * only if it was requested and the cobro has a UUID. The steps that need user input run on the
 * Swing thread through SwingInvoker.invokeAndWait, with this worker waiting for the result. Every
 * path ends by clearing the dialog's text area.
 */
package com.belnovio.cofac.cobranza2;

import com.belnovio.cofac.dto.empresa.IngresoDto;
import com.belnovio.cofac.accounting2.AsyncValueTask;
import com.belnovio.cofac.accounting2.CfdiSatHelper;
import com.belnovio.cofac.accounting2.CurrencyUtils;
import com.belnovio.cofac.accounting2.MonthNames;
import com.belnovio.cofac.accounting2.SwingInvoker;
import com.belnovio.cofac.dialogs.EmailDialog;
import com.belnovio.cofac.dialogs.TextDialog;
import com.belnovio.cofac.util.CofacUtils;
import com.belnovio.common.querier.FilterFactory;

import java.util.Map;

import org.apache.commons.lang3.StringUtils;

class TimbrarTask implements Runnable {

	final boolean enviarCorreo;
	final IngresoDto cobro;
	final TextDialog dialog;
	final int cobroIndex;
	final CuentaPorCobrarPanel owner;

	TimbrarTask(CuentaPorCobrarPanel owner, TextDialog dialog, IngresoDto cobro, int index, boolean enviar) {
		this.owner = owner;
		this.dialog = dialog;
		this.cobro = cobro;
		this.cobroIndex = index;
		this.enviarCorreo = enviar;
	}

	@Override
	public void run() {

		try {
			// Short pause before the work starts; an interrupt only prints the stack trace, and
			// the task carries on.
			Thread.sleep(500);
		} catch (InterruptedException e) {
			e.printStackTrace();
		}

		// Session ids for each CFDI version stay null unless a session is opened below, which
		// tells the finally block which session to disconnect.
		String v33 = null;
		String v40 = null;
		
		try {
			dialog.appendText("Timbrando comprobante para: " + cobro.getPersonaNombre() + "...");
			String sessionId = null;
			// A session is resolved only when cobroIndex is 1; for any other index, timbrar
			// receives a null sessionId.
			if (cobroIndex == 1) {
				// Any modality other than exactly "CFDI 3.3", null included, uses the 4.0 session.
				if ("CFDI 3.3".equals(cobro.getModalidad())) {
					if (v33 == null) {
						dialog.appendText("Conectando v3.3...");
						v33 = CfdiSatHelper.resolveSessionId(owner.getPersonaMapper(), dialog, "CFDI 3.3");
					}
					sessionId = v33;
				} else {
					if (v40 == null) {
						dialog.appendText("Conectando v4.0...");
						v40 = CfdiSatHelper.resolveSessionId(owner.getPersonaMapper(), dialog, "CFDI 4.0");
					}
					sessionId = v40;
				}
			}

			dialog.appendText("Folio: " + CurrencyUtils.buildFolio(cobro));

			// The second element of the returned array is taken as the UUID. If the call fails,
			// setUuid is skipped and the error is reported below.
			Object respuesta[] = owner.getPersonaMapper().timbrar(cobro.getId(), sessionId);
			cobro.setUuid(respuesta[1].toString());
			dialog.appendText("Comprobante timbrado satisfactoriamente con el UUID: " + cobro.getUuid());
		} catch (Exception e) {
			e.printStackTrace();
			dialog.appendText("ERROR: " + MonthNames.toMessage(e));
			dialog.appendText("---------------------------------------------------------------");
		} finally {
			// Runs on both success and failure, so an opened session is disconnected before
			// "Timbrado terminado" is reported.
			if (v33 != null) {
				dialog.appendText("Deconectando v3.3...");
				owner.getPersonaMapper().disconnect(v33);
			}

			if (v40 != null) {
				dialog.appendText("Deconectando v4.0...");
				owner.getPersonaMapper().disconnect(v40);
			}
			dialog.appendText("Timbrado terminado");
		}
		// Email is attempted only when it was requested and the cobro has a UUID; otherwise the
		// dialog is just cleared.
		if (enviarCorreo && cobro.getUuid() != null) {
			try {
				dialog.appendText("Realizando envio por correo...");
				// Construyo los datos para que muestre el Correo Electronico.
				AsyncValueTask<Integer> obtenerFolio = new FolioTask(this);
				// The folio is fetched on the Swing thread while this worker waits. A result of -1
				// means the user cancelled, and it is turned into an exception so the catch
				// reports it.
				SwingInvoker.invokeAndWait(obtenerFolio);
				Integer cobroFolio = obtenerFolio.getResult();
				if (cobroFolio == -1) {
					throw new RuntimeException("Acción cancelada");
				}

				/********************************************************************
				 * Construir la pantalla de correo electronico.
				 ********************************************************************/
				String emailString = null;
				// The subject and body templates come from two settings, and their placeholders
				// are filled from the cobro's values further down.
				String asu = owner.getSettingsService().getSetting("__061__");
				String msg = owner.getSettingsService().getSetting("__278__");

				// The recipient address is pre-filled only when the cobro has a domicilio id above
				// zero; a blank address is trimmed to null.
				if (cobro.getDomicilioId() > 0) {
					emailString = StringUtils.trimToNull(owner.getSettingsService().findDomicilio(
							FilterFactory.toList(FilterFactory.eq("e.id", cobro.getDomicilioId()))).getCorreoElectronico());
				}

				Map<String, String> variables = CurrencyUtils.buildPlaceholders(cobro, false);
				asu = CofacUtils.replacePlaceholders(asu, variables);
				msg = CofacUtils.replacePlaceholders(msg, variables);

				EmailDialog emailDialog = new EmailDialog(dialog, true, true);
				emailDialog.setTitle("Envío");
				emailDialog.setHeader("Cliente: " + cobro.getPersonaNombre());
				emailDialog.setInstructions("Rellene la información requerida");
				// RemoveAccountAction runs on the Swing thread with the email dialog and the
				// pre-filled address, subject and body. Its Boolean result decides whether the
				// email is sent.
				AsyncValueTask<Boolean> emailConfig = new RemoveAccountAction(this, emailDialog, emailString, asu, msg);

				SwingInvoker.invokeAndWait(emailConfig);
				boolean gotData = emailConfig.getResult();

				if (gotData) {

					// The recipient, subject and body as edited in the dialog replace the
					// pre-filled values before sending.
					String destinatarios = emailDialog.getEmail();
					asu = emailDialog.getSubject();
					msg = emailDialog.getBody();

					// Enviar el E-Mail.
					dialog.appendText("Enviando a la dirección: " + destinatarios);
					// The email is sent with the folio from FolioTask and the cobro id.
					owner.getPersonaMapper().sendCfdiEmail(cobroFolio, cobro.getId(), destinatarios, asu, msg);
					dialog.appendText("TERMINADO");
				} else {
					throw new RuntimeException("Acción cancelada");
				}
			} catch (Exception e) {
				e.printStackTrace();
				dialog.appendText("ERROR: " + MonthNames.toMessage(e));
			} finally {
				dialog.clearArea();
			}
		} else {
			dialog.clearArea();
		}

	}

}
