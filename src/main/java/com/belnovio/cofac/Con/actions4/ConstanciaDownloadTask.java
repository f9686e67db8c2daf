/*
 * Background job for an OpinionCumplimientoPanel that logs into SatOpinionClient with credentials
 * read from catalog values, using a password plus captcha or a certificate and key depending on
 * the configured method. In consult mode it writes the full JSON reply to the progress dialog;
 * otherwise it stores the returned PDF through the record service and puts the saved record at the
 * top of the panel's table. Every outcome ends with TERMINADO and a closable dialog, after closing
 * any client that was created.
 */
package com.belnovio.cofac.Con.actions4;

import com.belnovio.cofac.dto.empresa.sat.DocumentoSatDto;
import com.belnovio.cofac.Con.dialogs.TextAreaDialog;
import com.belnovio.cofac.dialogs.CaptchaDialog;
import com.belnovio.cofac.util.exception.CofacException;
import com.belnovio.cofac.util2.CatalogConstants;
import com.belnovio.cofac.util2.SwingInvoker;
import com.belnovio.certs.CertificateUtils;
import com.belnovio.aux.sat.SatOpinionClient;

import java.time.LocalDate;
import java.util.Base64;
import java.util.HashMap;
import java.util.Map;

import org.apache.commons.lang3.StringUtils;
import org.json.JSONObject;

class ConstanciaDownloadTask implements Runnable {
    final TextAreaDialog progress;
    /**
     * When true the run only logs in and prints the full JSON reply; when false it downloads and
     * stores the PDF.
     */
    final boolean consultMode;
    final OpinionCumplimientoPanel owner;

    ConstanciaDownloadTask(OpinionCumplimientoPanel page, TextAreaDialog textAreaDialog, boolean onlyLogin) {
        owner = page;
        progress = textAreaDialog;
        consultMode = onlyLogin;
    }

    @Override
    public void run() {
        try {
            Thread.sleep(500L);
        } catch (InterruptedException exception) {
            exception.printStackTrace();
        }

        final String rfc = StringUtils.trimToNull(owner.getCatalogoDao().nombrePorClave("__004__"));
        final String authMethod = owner.getCatalogoDao().nombrePorClave("__045__");

        String satPassword = null;
        byte[] certBytes = null;
        byte[] keyBytes = null;
        String fielPassword = null;

        SatOpinionClient client = null;

        try
        {
            progress.onMessage("Conectando...");

            // Each auth branch only gathers credentials; a missing password, missing certificate,
            // expired certificate or unknown method throws here and is reported by the catch
            // below, before any client exists.
            if ("Con Contraseña".equals(authMethod)) {
                satPassword = StringUtils.trimToNull(owner.getCatalogoDao().nombrePorClave("__040__"));
                if (satPassword == null) {
                    throw new RuntimeException("No tiene configurada la contraseña de acceso");
                }
            } else if ("Con Fiel".equals(authMethod)) {
                String contenidoBase64 = StringUtils.trimToNull(owner.getCatalogoDao().nombrePorClave("__041__"));
                if (contenidoBase64 == null) {
                    throw new RuntimeException("No ha asignado la FIEL");
                }
                certBytes = Base64.getDecoder().decode(contenidoBase64);

                if (!CertificateUtils.isValid(CertificateUtils.readCertificate(certBytes))) {
                    throw new RuntimeException("Su FIEL ha expirado");
                }

                String keyContentBase64 = StringUtils.trimToNull(owner.getCatalogoDao().nombrePorClave("__043__"));
                keyBytes = Base64.getDecoder().decode(keyContentBase64);
                fielPassword = StringUtils.trimToNull(owner.getCatalogoDao().nombrePorClave("__044__"));
            } else {
                throw new RuntimeException(
                        "No se ha especificado el método de autentificación de conexión a la página del SAT");
            }

            client = new SatOpinionClient(rfc);

            if ("Con Contraseña".equals(authMethod)) {
                // fetchCaptcha returns the first captcha image; if it returns null the loop never
                // runs, okClicked stays false and the run ends as cancelled.
                byte[] imageBytes = client.fetchCaptcha();
                CaptchaDialog captchaDialog = new CaptchaDialog(owner.progressWindow);
                boolean okClicked = false;

                // Keep asking for the captcha until the login succeeds or the user cancels
                while (imageBytes != null) {
                    final Map map = new HashMap();
                    // The captcha dialog is shown on the Swing event thread through invokeAndWait,
                    // and ResultTask2 hands the OK or cancel choice back through the result entry
                    // of map.
                    SwingInvoker.invokeAndWait(new ResultTask2(this, map, captchaDialog, imageBytes));

                    okClicked = ((Boolean) map.get("result")).booleanValue();

                    if (okClicked) {
                        // submitCredentials returns another captcha image to retry with, or null,
                        // which ends the loop with okClicked still true.
                        imageBytes = client.submitCredentials(satPassword, captchaDialog.getCaptchaText());
                        continue;
                    }

                    imageBytes = null;
                }

                if (!okClicked) {
                    throw new CofacException("Conexión cancelada");
                }

            } else {
                client.login(certBytes, keyBytes, fielPassword);
            }

            if (consultMode)
            {
                progress.onMessage("Consultando...");
                JSONObject obj = client.fetchFullResponse();
                progress.onMessage(obj.toString());

            } else
            {
                progress.onMessage("Descargando...");
                // The name is OpCumpl_D32_, the rfc, an underscore and today's ISO date from
                // LocalDate.toString, followed by .pdf.
                String resultText = String.format("OpCumpl_D32_%s_%s.pdf", rfc, LocalDate.now().toString());
                JSONObject obj = client.fetchPdfResponse();
                // Removing ContenidoBase64 keeps the PDF payload out of the JSON text saved with
                // the record; the removed string is decoded into the stored file bytes.
                String pdfContentBase64 = (String) obj.remove("ContenidoBase64");
                String avisoResultadoValor = obj.getJSONObject("Validaciones").getString("Valor");

                // saveEjercicioArchivo returns the new record's id, which findById uses to reload
                // the DTO that is then inserted at row 0 of the panel's table.
                int documentoSatId =
                        owner.getRecordService().saveEjercicioArchivo("OPN_CUMPL", avisoResultadoValor, null,
                                obj.toString(),
                                resultText, CertificateUtils.decodeBase64(pdfContentBase64));

                DocumentoSatDto documentoSatDto =
                        owner.getGenericQuerier().findById(DocumentoSatDto.class, documentoSatId);

                owner.table.getPojoModel().insertPojo(documentoSatDto, 0);
            }

        } catch (Exception exception) {

            // Any exception from the steps above, including cancellation, is printed and written
            // to the dialog as a separator and an ERROR GENERAL line instead of propagating.
            exception.printStackTrace();
            progress.onMessage("------------------------------------------------------------------------");
            progress.onMessage("ERROR GENERAL: " + CatalogConstants.errorMessage(exception));

        } finally {
            if (client != null) {
                progress.onMessage("Desconectando...");
                client.close();
            }
            progress.onMessage("TERMINADO");
            progress.enableClose();
        }
    }
}
