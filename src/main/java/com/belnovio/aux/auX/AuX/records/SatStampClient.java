/*
 * Drives the SAT invoice-capture web form over HTTP to stamp a version 3.3 comprobante and save
 * the returned XML to disk. loadForm scrapes every named input and select on the portal page into
 * three shared structures: an ordered list of field names, a map of their values and a map of
 * select option lists. stamp then writes the Comprobante's data onto those names, fetching a
 * server-side row template for each repeated element. It posts the whole form for validation,
 * signs the hash the server returns with the caller's RSA key, posts the signature back and
 * downloads the XML. The inherited state counter decides when the form must be reloaded, and every
 * failure path resets it to 1.
 */
package com.belnovio.aux.auX.AuX.records;

import com.belnovio.aux.catalog.ElectoralCatalog;
import com.belnovio.aux.catalog.TaxTypeCatalog;
import com.belnovio.certs.CertificateUtils;
import com.belnovio.certs.ConstantsHolder;
import com.belnovio.aux.auX.AUx.Aux.donatarias.Donatarias;
import com.belnovio.cfdi.model.complement.xml.implocal.ImpuestosLocales;
import com.belnovio.cfdi.model.complement.xml.implocal.RetencionLocal;
import com.belnovio.cfdi.model.complement.xml.implocal.TrasladoLocal;
import com.belnovio.aux.auX.AUx.Aux.ine11.EntidadIne11;
import com.belnovio.aux.auX.AUx.Aux.ine11.Ine11;
import com.belnovio.cfdi.xml.ext.complemento.leyendas.Leyenda;
import com.belnovio.cfdi.xml.ext.complemento.leyendas.LeyendasFiscales;
import com.belnovio.aux.cfdi.nomina12.complementos.Deduccion;
import com.belnovio.aux.cfdi.nomina12.complementos.Deducciones;
import com.belnovio.aux.cfdi.nomina12.complementos.HorasExtra;
import com.belnovio.aux.cfdi.nomina12.complementos.Incapacidad;
import com.belnovio.aux.cfdi.nomina12.complementos.Nomina12;
import com.belnovio.aux.cfdi.nomina12.complementos.OtroPago;
import com.belnovio.aux.cfdi.nomina12.complementos.Percepcion;
import com.belnovio.aux.cfdi.nomina12.complementos.Percepciones;
import com.belnovio.aux.cfdi.pagos10.DoctoRelacionado;
import com.belnovio.aux.cfdi.pagos10.Pago;
import com.belnovio.aux.auX.AUx.taxbase.TaxBaseNode;
import com.belnovio.aux.auX.AUx.taxes.Comprobante;
import com.belnovio.aux.auX.AUx.taxes.ConceptItem;
import com.belnovio.aux.auX.AUx.taxes.ConceptTransferTax;
import com.belnovio.aux.auX.AUx.taxes.ConceptoRetencion;
import com.belnovio.aux.auX.AUx.taxes.Emisor;
import com.belnovio.aux.auX.AUx.taxes.ReceiverInfo;
import com.belnovio.aux.auX.AUx.taxes.Retencion;
import com.belnovio.aux.auX.AUx.taxes.TransferTax;
import com.belnovio.aux.error.SatGeneralError;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.security.InvalidParameterException;
import java.security.Signature;
import java.security.interfaces.RSAPrivateKey;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

import org.apache.commons.io.IOUtils;
import org.apache.commons.lang3.StringUtils;
import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.client.methods.CloseableHttpResponse;
import org.apache.http.NameValuePair;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.util.EntityUtils;
import org.json.JSONException;
import org.json.JSONObject;
import org.jsoup.Jsoup;
import org.jsoup.nodes.Document;
import org.jsoup.nodes.Element;
import org.jsoup.select.Elements;

public class SatStampClient extends SatCancelacion {

    /**
     * Set by loadForm once the form has been scraped; stamp reloads the form whenever state holds
     * any other value.
     */
    private final int STATE_FORM_LOADED = 5;
    /**
     * Set in sealAndDownload after validation passes and the sealing page has been read; because
     * it differs from STATE_FORM_LOADED, the next stamp call always reloads a fresh form.
     */
    private final int STATE_STAMPED = 6;

    /**
     * Ordered names to post, in first-insertion order, with no duplicates because setField and
     * readFormFields check membership first. A name that starts with three asterisks and a digit
     * holds a second value that buildFormEntity posts under the unprefixed name.
     */
    List<String> fieldNames = new ArrayList<>();
    /**
     * Values keyed by the exact name in fieldNames, prefix included; a value whose name is not in
     * fieldNames is kept but never posted.
     */
    Map<String, String> fieldValues = new HashMap<>();
    /**
     * Non-empty, trimmed option values of each select, used by findOption to turn a catalog code
     * into the exact option text the portal expects.
     */
    Map<String, List<String>> fieldOptions = new HashMap<>();

    /**
     * The RFC is handed to the SatCancelacion superclass, which owns the HTTP session, the state
     * counter and helpers such as execute, newGet, newPost and readBody.
     */
    public SatStampClient(String rfc)
    {
        super(rfc);

    }

    /**
     * Loads the main capture page and rebuilds the three field structures from it, leaving the
     * client in STATE_FORM_LOADED; stamp calls it on demand, so callers rarely need it directly.
     */
    public void loadForm() {

        // The inherited connection check runs before any request is built.
        checkConnected();
        try {
            HttpGet httpGet = newGet("https://pacsat.facturaelectronica.sat.gob.mx");
            CloseableHttpResponse response = execute(httpGet);
            Document document = fetchDocument(readBody(response), httpGet);

            // A terms-and-conditions block means the capture form was not served, so the method
            // stops with a message telling the user where to accept the terms.
            if (document.select("div[name=idTerminos]").first() != null)
                throw new RuntimeException("Ingrese a https://portalcfdi.facturaelectronica.sat.gob.mx para firmar el contrato de TÉRMINOS Y CONDICIONES DE USO.");

            // Without the complements tab the page is not the capture form; a captcha element
            // tells a reset session apart from a taxpayer whose fiscal data has not yet been
            // captured.
            if (document.select("#tabComplementos").first() == null) {
                if (document.select("#userCaptcha").first() != null)
                    throw new RuntimeException("El SAT reinició la conexión, por favor intente de nuevo");
                else
                    throw new RuntimeException("Ingrese a https://portalcfdi.facturaelectronica.sat.gob.mx para capturar los datos fiscales del contribuyente");
            }

            // Clearing first makes sure rows, values and options left by an earlier stamp are
            // never posted with the new invoice.
            clearFields();
            readFormFields(document);

            // Each complement's subfields are dropped but its Activo flag is kept, so a complement
            // is posted switched off unless fillFromComprobante adds its fields back with
            // setField.
            this.removePrefixedFields("Complemento.CertificadoDestruccion");
            this.removePrefixedFields("Complemento.Donatarias");
            this.removePrefixedFields("Complemento.Nomina");
            this.removePrefixedFields("Complemento.PagoEnEspecie");
            this.removePrefixedFields("Complemento.RenovacionSustitucionVehiculos");
            this.removePrefixedFields("Complemento.Ine");

            // Both names leave the post list but keep their options, so fillFromComprobante can
            // still look up residence values and can re-add TipoRelacion when related CFDIs exist.
            fieldNames.remove("Receptor.ResidenciaFiscalLookUp");
            fieldNames.remove("CfdiRelacionados.TipoRelacion");

            // Reached only when every check above passed and the fields were read.
            state = STATE_FORM_LOADED;

        } catch (Exception e) {
            // Every failure, including the messages thrown above, is rewrapped as a
            // RuntimeException carrying only the original message; the stack trace is printed, not
            // kept.
            e.printStackTrace();
            throw new RuntimeException(e.getMessage());
        }
    }

    /**
     * Removes every field whose name starts with the prefix unless it ends in "Activo". For
     * example, with prefix "Complemento.Nomina", a name like "Complemento.Nomina.TipoNomina" is
     * removed and "Complemento.Nomina.Activo" stays. The options map is left untouched.
     */
    private void removePrefixedFields(String prefix) {

        // The stream runs over a copy because removing from fieldNames while iterating over that
        // same list would throw ConcurrentModificationException.
        List<String> clonedList = new ArrayList<>(fieldNames);

        clonedList.stream().
                filter(v -> v.startsWith(prefix) && !v.endsWith("Activo")).
                forEach(v -> {
                    fieldNames.remove(v);
                    fieldValues.remove(v);
                });
    }

    /**
     * Returns the first option that starts with match. For options ["A1 x", "A10 y", "A2 z"] and
     * match "A1", the result is "A1 x"; order matters whenever one code is a prefix of another.
     */
    private String findOption(List<String> options, String match) {
        // A null match returns an empty string without touching the options, so optional catalog
        // values simply post as blank.
        if (match != null) {
            // A non-null match with no option list for that field throws, naming the value that
            // could not be placed.
            if (options == null)
                throw new RuntimeException("Las opciones para '" + match + "' no fueron encontradas");

            for (String option : options) {
                if (option.startsWith(match))
                    return option;
            }
        }

        // Reached when match is null or when no option starts with it, so an unknown code posts as
        // an empty selection rather than failing.
        return "";
    }

    /**
     * Stamps one comprobante: it checks the version, makes sure the form is loaded, fills it and
     * hands over to sealAndDownload, returning the saved XML file. With testOnly set, a successful
     * validation ends in an exception whose message says stamping would succeed.
     */
    public File stamp(int userId, String outputDir, TaxBaseNode taxBase, RSAPrivateKey privateKey, boolean testOnly) {
        checkConnected();
        // Only version 3.3 documents are accepted, because the field mapping below follows that
        // layout.
        if (!"3.3".equals(taxBase.getVersion()))
            throw new RuntimeException("La versión del comprobante no es 3.3 para timbrar");

        // The form is reloaded after a previous stamp or failure, because filling adds rows to
        // fieldNames and removes some names, so the fields cannot be reused.
        if (state != STATE_FORM_LOADED) {
            loadForm();
        }

        try {
            // The cast sits inside the try, so a TaxBaseNode of another type ends up in the
            // RuntimeException branch and resets the state.
            Comprobante comprobante = (Comprobante) taxBase;

            this.fillFromComprobante(comprobante);

            return this.sealAndDownload(userId, outputDir, comprobante, privateKey, testOnly);
        } catch (RuntimeException ex) {
            // Setting state to 1 forces loadForm on the next call; runtime exceptions are rethrown
            // as they are.
            state = 1;
            throw ex;
        } catch (Exception e) {
            // Checked exceptions also reset the state and are rewrapped with only their message.
            state = 1;
            e.printStackTrace();
            throw new RuntimeException(e.getMessage());
        }
    }

    /**
     * Writes every part of the comprobante onto form field names in a fixed order: the RFC check,
     * header and receiver, related CFDIs, concepts with their taxes, global taxes, then each
     * complement. Repeated elements first request a row template from the server using index and
     * tag name, so the server session knows the row exists before it is posted.
     */
    private void fillFromComprobante(Comprobante comprobante) {
        try {
            Emisor emisor = comprobante.getEmisor();
            ReceiverInfo receptor = comprobante.getReceptor();

            // Before filling anything, the receiver and issuer RFCs, joined with "|", are
            // URL-encoded, base64-encoded and posted as "parametro" to the RFC check endpoint.
            HttpPost request = newPost("https://pacsat.facturaelectronica.sat.gob.mx/Clientes/ExisteLrfc", false);
            HttpGet get;
            String RFCs = receptor.getRfc() + "|" + emisor.getRfc();
            request.setEntity(encodeForm(Arrays.asList(new BasicNameValuePair("parametro", CertificateUtils.encodeBase64(URLEncoder.encode(RFCs, "UTF8").getBytes("UTF8"))))));
            String result = readBody(execute(request, true));
            if (result != null && result.length() > 0) {
                try {
                    // Intente leer la respuesta como JSON, si es valida indica un error. Sino
                    // entonces si nos devolvio el contenido */
                    JSONObject json = new JSONObject(result);
                    // A JSON reply that carries exitoso=false is a rejection whose resultado text
                    // becomes the error; this exception escapes the try because only JSONException
                    // is swallowed.
                    if (json.has("exitoso") && !json.getBoolean("exitoso"))
                        throw new RuntimeException(json.getString("resultado"));
                } catch (JSONException je) {
                }
            }

            // Regime and document type are posted as full option texts found by code prefix in the
            // scraped select lists.
            fieldValues.put("Emisor.RegimenFiscal", findOption(fieldOptions.get("Emisor.RegimenFiscal"), emisor.getRegimenFiscal()));
            fieldValues.put("Emisor.TipoComprobante", findOption(fieldOptions.get("Emisor.TipoComprobante"), comprobante.getTipoDeComprobante()));

            // The receiver selector is set to the literal option value, trailing space included,
            // so the typed RFC and name below are used.
            fieldValues.put("Receptor.RfcCargado", "Otro ");
            fieldValues.put("Receptor.Rfc", receptor.getRfc());
            fieldValues.put("Receptor.Nombre", receptor.getNombre());

            // For this generic RFC, residence and tax ID are filled as well; residence is matched
            // against the LookUp list, whose options outlive its removal from fieldNames.
            if ("XEXX010101000".equals(receptor.getRfc())) {
                fieldValues.put("Receptor.ResidenciaFiscal", findOption(fieldOptions.get("Receptor.ResidenciaFiscalLookUp"), receptor.getResidenciaFiscal()));
                fieldValues.put("Receptor.NumRegIdTrib", StringUtils.trimToEmpty(receptor.getNumRegIdTrib()));
            }

            // A 12-character RFC selects the moral-person usage list and any other length the
            // physical-person list. The chosen value goes to both UsoCFDI and the matching
            // specific field, and the other specific field is taken out of the post list.
            if (receptor.getRfc().length() == 12) {
                // Persona Moral */
                String usoCFDI = findOption(fieldOptions.get("Receptor.UsoCFDIMoral"), receptor.getUsoCfdi());
                fieldValues.put("Receptor.UsoCFDI", usoCFDI);
                fieldValues.put("Receptor.UsoCFDIMoral", usoCFDI);
                fieldNames.remove("Receptor.UsoCFDIFisica");
            } else {
                String usoCFDI = findOption(fieldOptions.get("Receptor.UsoCFDIFisica"), receptor.getUsoCfdi());
                fieldValues.put("Receptor.UsoCFDI", usoCFDI);
                fieldValues.put("Receptor.UsoCFDIFisica", usoCFDI);
                fieldNames.remove("Receptor.UsoCFDIMoral");
            }

            // Fecha, LugarExpedicion, SubTotal and Total are posted as given; the optional text
            // fields are trimmed so that null posts as empty.
            fieldValues.put("Fecha", comprobante.getFecha());
            fieldValues.put("LugarExpedicion", comprobante.getLugarExpedicion());
            fieldValues.put("Serie", StringUtils.trimToEmpty(comprobante.getSerie()));
            fieldValues.put("Folio", StringUtils.trimToEmpty(comprobante.getFolio()));
            // Each LookUp select and its plain twin get the same matched option, so both copies of
            // the value post identically.
            fieldValues.put("MonedaLookUp", findOption(fieldOptions.get("MonedaLookUp"), comprobante.getMoneda()));
            fieldValues.put("Moneda", fieldValues.get("MonedaLookUp"));
            fieldValues.put("TipoCambio", StringUtils.trimToEmpty(comprobante.getTipoCambio()));
            fieldValues.put("FormaPagoLookUp", findOption(fieldOptions.get("FormaPagoLookUp"), comprobante.getFormaPago()));
            fieldValues.put("FormaPago", fieldValues.get("FormaPagoLookUp"));
            fieldValues.put("MetodoPagoLookUp", findOption(fieldOptions.get("MetodoPagoLookUp"), comprobante.getMetodoPago()));
            fieldValues.put("MetodoPago", fieldValues.get("MetodoPagoLookUp"));
            fieldValues.put("CondicionesDePago", StringUtils.trimToEmpty(comprobante.getCondicionesDePago()));
            fieldValues.put("Confirmacion", StringUtils.trimToEmpty(comprobante.getConfirmacion()));
            fieldValues.put("SubTotal", comprobante.getSubTotal());
            fieldValues.put("Descuento", StringUtils.trimToEmpty(comprobante.getDescuento()));
            fieldValues.put("Total", comprobante.getTotal());

            /* CFDIs Relacionados */
            if (comprobante.getCfdiRelacionados() != null) {
                // The flag is sent twice under one name, "true" first and then "false" through the
                // ***2 entry that buildFormEntity unprefixes.
                setField("EditarCfdiRelacionados", "true");
                setField("***2EditarCfdiRelacionados", "false");
                // TipoRelacion was dropped in loadForm; setField adds it back at the end of the
                // list with the same option as the catalog select.
                setField("CfdiRelacionados.TipoRelacionCat", findOption(fieldOptions.get("CfdiRelacionados.TipoRelacionCat"),
                        comprobante.getCfdiRelacionados().getRelationType()));
                setField("CfdiRelacionados.TipoRelacion", findOption(fieldOptions.get("CfdiRelacionados.TipoRelacionCat"),
                        comprobante.getCfdiRelacionados().getRelationType()));

                // Each UUID first asks for a row template. For i = 0 the parameter is
                // "0|CfdiRelacionados.CfdiRelacionado[0]", URL-encoded to
                // "0%7CCfdiRelacionados.CfdiRelacionado%5B0%5D", then base64 and MIME encoded. The
                // timestamp makes each URL unique.
                for (int i = 0; i < comprobante.getCfdiRelacionados().getUuids().size(); i++) {
                    String tagName = "CfdiRelacionados.CfdiRelacionado[" + i + "]";

                    get = newGet("https://pacsat.facturaelectronica.sat.gob.mx/Comprobante/CrearCfdiRelacionadoFila?parametro=" +
                            CertificateUtils.encodeBase64Mime(CertificateUtils.encodeBase64(
                                    URLEncoder.encode(i + "|" + tagName, "UTF8").
                                            getBytes("UTF8"))) + "&_=" + System.currentTimeMillis());
                    Document document = Jsoup.parse(readBody(execute(get)));
                    String uuid = comprobante.getCfdiRelacionados().getUuids().get(i);
                    // The row counts as created only if the reply contains the UUID input for this
                    // index; otherwise the whole fill stops with that UUID in the message.
                    if (document.select("input[name=" + tagName + ".UUID]").first() == null) {
                        throw new RuntimeException("No se pudo procesar el CFDI Relacionado " + uuid + ", por favor intente nuevamente");
                    }
                    setField(tagName + ".UUID", uuid);
                }
            }

            /* Conceptos */

            for (int i = 0; i < comprobante.getConceptos().size(); i++) {
                // Each concept row gets up to three template requests. nRetry is increased in the
                // loop test, so attempts run with 1, 2 and 3, and a missing ClaveProdServ input on
                // the third attempt throws.
                boolean retry = true;
                int nRetry = 0;
                String tagName = "Conceptos[" + i + "]";

                while (retry && nRetry++ < 3) {
                    get = newGet("https://pacsat.facturaelectronica.sat.gob.mx/Comprobante/CrearConceptoFila?parametro=" +
                            CertificateUtils.encodeBase64Mime(CertificateUtils.encodeBase64(
                                    URLEncoder.encode(i + "|" + tagName, "UTF8")
                                            .getBytes("UTF8"))) + "&_=" + System.currentTimeMillis());
                    Document document = Jsoup.parse(readBody(execute(get)));
                    ConceptItem concepto = comprobante.getConceptos().get(i);

                    if (document.select("input[name=" + tagName + ".ClaveProdServ]").first() == null) {
                        if (nRetry >= 3)
                            throw new RuntimeException("No se pudo procesar el concepto " + concepto.getDescripcion() + ", por favor intente nuevamente");
                        continue;
                    } else {
                        retry = false;
                    }

                    // The template's inputs and selects are added with their defaults, and their
                    // option lists become available to findOption; the puts below then overwrite
                    // the values.
                    this.readFormFields(document);

                    // The cuenta predial number is read from getFactor and trimmed; a non-empty
                    // value also turns on AdicionalCuentaPredial below.
                    String cuentaPredial = StringUtils.trimToEmpty(concepto.getFactor());

                    // ClaveProdServ comes from getBase, ClaveUnidad from getRate and the concept
                    // discount from getAmount, as this model maps them.
                    fieldValues.put(tagName + ".ClaveProdServ", concepto.getBase());
                    fieldValues.put(tagName + ".ClaveUnidad", concepto.getRate());
                    fieldValues.put(tagName + ".NoIdentificacion", StringUtils.trimToEmpty(concepto.getNoIdentificacion()));
                    fieldValues.put(tagName + ".Unidad", StringUtils.trimToEmpty(concepto.getUnidad()));
                    fieldValues.put(tagName + ".Cantidad", concepto.getCantidad());
                    fieldValues.put(tagName + ".Descripcion", concepto.getDescripcion());
                    fieldValues.put(tagName + ".ValorUnitario", concepto.getValorUnitario());
                    fieldValues.put(tagName + ".Importe", concepto.getImporte());
                    fieldValues.put(tagName + ".Descuento", StringUtils.trimToEmpty(concepto.getAmount()));

                    // Boolean.toString yields "true" or "false", the strings the portal checkboxes
                    // post.
                    fieldValues.put(tagName + ".AdicionalCuentaPredial", Boolean.valueOf(cuentaPredial.length() > 0).toString());
                    fieldValues.put(tagName + ".AdicionalImpuestos", Boolean.valueOf(concepto.getTaxes() != null).toString());
                    fieldValues.put(tagName + ".AdicionalInfoAduanera", "false");
                    fieldValues.put(tagName + ".ClaveProdServConf", "");

                    fieldValues.put(tagName + ".CuentaPredial.Numero", cuentaPredial);

                    // Tax rows are added with setField and no template request. Impuesto is the
                    // code plus a space plus the TaxTypeCatalog description; code X with
                    // description D posts as "X D".
                    if (concepto.getTaxes() != null) {
                        /* Impuestos Retenidos */
                        if (concepto.getTaxes().getRetenciones() != null) {
                            for (int j = 0; j < concepto.getTaxes().getRetenciones().size(); j++) {
                                ConceptoRetencion retencion = concepto.getTaxes().getRetenciones().get(j);

                                this.setField(tagName + ".Impuestos.Retenciones[" + j + "].Base", retencion.getBase());
                                this.setField(tagName + ".Impuestos.Retenciones[" + j + "].Importe", StringUtils.trimToEmpty(retencion.getImporte()));
                                this.setField(tagName + ".Impuestos.Retenciones[" + j + "].Impuesto", retencion.getImpuesto() + " " + TaxTypeCatalog.catalog.find(retencion.getImpuesto()).getDescription());
                                this.setField(tagName + ".Impuestos.Retenciones[" + j + "].TasaOCuota", retencion.getTasaOCuota());
                                this.setField(tagName + ".Impuestos.Retenciones[" + j + "].TipoFactor", StringUtils.trimToEmpty(retencion.getTipoFactor()));
                            }
                        }

                        /* Impuestos Trasladados */
                        if (concepto.getTaxes().getTraslados() != null) {
                            for (int j = 0; j < concepto.getTaxes().getTraslados().size(); j++) {
                                ConceptTransferTax traslado = concepto.getTaxes().getTraslados().get(j);

                                this.setField(tagName + ".Impuestos.Traslados[" + j + "].Base", traslado.getBase());
                                this.setField(tagName + ".Impuestos.Traslados[" + j + "].Importe", StringUtils.trimToEmpty(traslado.getImporte()));
                                this.setField(tagName + ".Impuestos.Traslados[" + j + "].Impuesto", traslado.getImpuesto() + " " + TaxTypeCatalog.catalog.find(traslado.getImpuesto()).getDescription());
                                this.setField(tagName + ".Impuestos.Traslados[" + j + "].TasaOCuota", traslado.getTasaOCuota());
                                this.setField(tagName + ".Impuestos.Traslados[" + j + "].TipoFactor", StringUtils.trimToEmpty(traslado.getFactorType()));
                            }
                        }
                    }
                }
            }

            /* Impuestos Globales */
            if (comprobante.getImpuestos() != null) {
                // The global withholding section is switched on, and its total is written with
                // put, so it is posted only if the scraped form already lists these names.
                if (comprobante.getImpuestos().getRetenciones() != null) {
                    fieldValues.put("Impuestos.EditarRetenciones", "true");
                    fieldValues.put("Impuestos.TotalImpuestosRetenidos", comprobante.getImpuestos().getTotalImpuestosRetenidos());

                    String tagName = "Impuestos.Retenciones[0]";

                    // Only the row template for index 0 is requested, yet the loop below sets
                    // fields for every withholding index.
                    get = newGet("https://pacsat.facturaelectronica.sat.gob.mx/Comprobante/CrearRetencionFila?parametro=" +
                        CertificateUtils.encodeBase64Mime(CertificateUtils.encodeBase64(
                            URLEncoder.encode("0|" + tagName, "UTF8").getBytes("UTF8"))) + "&_=" + System.currentTimeMillis());
                    readBody(execute(get));

                    for (int i = 0; i < comprobante.getImpuestos().getRetenciones().size(); i++) {
                        Retencion retencion = comprobante.getImpuestos().getRetenciones().get(i);

                        // EsImpuestoConcepto is posted as "true" and then "false" under one name,
                        // using the ***1 and ***2 prefixes.
                        setField("***1Impuestos.Retenciones[" + i + "].EsImpuestoConcepto", "true");
                        setField("***2Impuestos.Retenciones[" + i + "].EsImpuestoConcepto", "false");

                        setField("Impuestos.Retenciones[" +  i + "].Impuesto", retencion.getImpuesto() + " " + TaxTypeCatalog.catalog.find(retencion.getImpuesto()).getDescription());
                        setField("Impuestos.Retenciones[" +  i + "].Importe", retencion.getImporte());
                    }
                }


                // Global transfer taxes follow the same pattern as withholdings and also post
                // TipoFactor and TasaOCuota per row.
                if (comprobante.getImpuestos().getTraslados() != null) {
                    fieldValues.put("Impuestos.EditarTraslados", "true");
                    fieldValues.put("Impuestos.TotalImpuestosTrasladados", comprobante.getImpuestos().getTotalImpuestosTrasladados());

                    String tagName = "Impuestos.Traslados[0]";

                    get = newGet("https://pacsat.facturaelectronica.sat.gob.mx/Comprobante/CrearTrasladoFila?parametro=" +
                        CertificateUtils.encodeBase64Mime(CertificateUtils.encodeBase64(
                            URLEncoder.encode("0|" + tagName, "UTF8").getBytes("UTF8"))) + "&_=" + System.currentTimeMillis());
                    readBody(execute(get));

                    for (int i = 0; i < comprobante.getImpuestos().getTraslados().size(); i++) {
                        TransferTax traslado = comprobante.getImpuestos().getTraslados().get(i);

                        setField("***1Impuestos.Traslados[" + i + "].EsImpuestoConcepto", "true");
                        setField("***2Impuestos.Traslados[" + i + "].EsImpuestoConcepto", "false");

                        setField("Impuestos.Traslados[" +  i + "].Impuesto", traslado.getImpuesto() + " " + TaxTypeCatalog.catalog.find(traslado.getImpuesto()).getDescription());
                        setField("Impuestos.Traslados[" +  i + "].TipoFactor", traslado.getFactorType());
                        setField("Impuestos.Traslados[" +  i + "].TasaOCuota", traslado.getTasaOCuota());
                        setField("Impuestos.Traslados[" +  i + "].Importe", traslado.getImporte());
                    }
                }
            }

            // Without a complement the method ends here; everything set so far still gets posted.
            if (comprobante.getComplemento() == null)
                return;

            /* Complemento Donativos */
            if (comprobante.getComplemento().getDonatarias() != null) {
                Donatarias donativo = comprobante.getComplemento().getDonatarias();

                // The Activo flag survived removePrefixedFields, so setField only changes its
                // value, while the detail fields are appended.
                setField("Complemento.Donatarias.Activo", "true");
                setField("***2Complemento.Donatarias.Activo", "false");

                setField("Complemento.Donatarias.NoAutorizacion", donativo.getNoAutorizacion());
                setField("Complemento.Donatarias.FechaAutorizacion", donativo.getFechaAutorizacion());
                setField("Complemento.Donatarias.Leyenda", donativo.getLeyenda());
            }

            /* Complemento Nóminas */
            if (comprobante.getComplemento().getNominas() != null) {
                // Only the first payroll entry is mapped. The three LookUp selects lose their
                // names, values and options, so a later findOption against them with a non-null
                // code throws.
                Nomina12 nomina = comprobante.getComplemento().getNominas().get(0);

                removeField("FormaPagoLookUp");
                removeField("MetodoPagoLookUp");
                removeField("MonedaLookUp");

                setField("Complemento.Nomina.Activo", "true");
                setField("***2Complemento.Nomina.Activo", "false");

                // Employer fields are trimmed to empty; RfcPatronOrigen is always posted blank and
                // the SNCF flag only records whether an entity object is present.
                setField("Complemento.Nomina.Emisor.Curp", StringUtils.trimToEmpty(nomina.getEmisor().getCurp()));
                setField("Complemento.Nomina.Emisor.RegistroPatronal", StringUtils.trimToEmpty(nomina.getEmisor().getRegistroPatronal()));
                setField("Complemento.Nomina.Emisor.RfcPatronOrigen", "");
                setField("Complemento.Nomina.Emisor.EntidadSNCF.Activo", Boolean.valueOf(nomina.getEmisor().getEntidadSncf() != null).toString());

                setField("Complemento.Nomina.Receptor.Curp", nomina.getReceptor().getCurp());
                setField("Complemento.Nomina.Receptor.NumSeguridadSocial", StringUtils.trimToEmpty(nomina.getReceptor().getNumSeguridadSocial()));
                setField("Complemento.Nomina.Receptor.FechaInicioRelLaboral", StringUtils.trimToEmpty(nomina.getReceptor().getFechaInicioRelLaboral()));
                setField("Complemento.Nomina.Receptor.Antigüedad", StringUtils.trimToEmpty(nomina.getReceptor().getAntiguedad()));
                setField("Complemento.Nomina.Receptor.TipoContrato", findOption(fieldOptions.get("Complemento.Nomina.Receptor.TipoContrato"), nomina.getReceptor().getTipoContrato()));
                setField("Complemento.Nomina.Receptor.Sindicalizado", nomina.getReceptor().getSindicalizado());
                setField("Complemento.Nomina.Receptor.TipoJornada", findOption(fieldOptions.get("Complemento.Nomina.Receptor.TipoJornada"), nomina.getReceptor().getTipoJornada()));
                setField("Complemento.Nomina.Receptor.TipoRegimen", findOption(fieldOptions.get("Complemento.Nomina.Receptor.TipoRegimen"), nomina.getReceptor().getTipoRegimen()));
                setField("Complemento.Nomina.Receptor.NumEmpleado", nomina.getReceptor().getNumEmpleado());
                setField("Complemento.Nomina.Receptor.Departamento", StringUtils.trimToEmpty(nomina.getReceptor().getDepartamento()));
                setField("Complemento.Nomina.Receptor.Puesto", StringUtils.trimToEmpty(nomina.getReceptor().getPuesto()));
                setField("Complemento.Nomina.Receptor.RiesgoPuesto", findOption(fieldOptions.get("Complemento.Nomina.Receptor.RiesgoPuesto"), nomina.getReceptor().getRiesgoPuesto()));

                // Periodicity is matched in the LookUp select and copied to the plain field, as
                // with the header lookups.
                setField("Complemento.Nomina.Receptor.PeriodicidadPagoLookUp", findOption(fieldOptions.get("Complemento.Nomina.Receptor.PeriodicidadPagoLookUp"), nomina.getReceptor().getPeriodicidadPago()));
                this.setField("Complemento.Nomina.Receptor.PeriodicidadPago", fieldValues.get("Complemento.Nomina.Receptor.PeriodicidadPagoLookUp"));
                setField("Complemento.Nomina.Receptor.Banco", findOption(fieldOptions.get("Complemento.Nomina.Receptor.Banco"), nomina.getReceptor().getBanco()));
                setField("Complemento.Nomina.Receptor.CuentaBancaria", StringUtils.trimToEmpty(nomina.getReceptor().getCuentaBancaria()));
                setField("Complemento.Nomina.Receptor.SalarioBaseCotApor", StringUtils.trimToEmpty(nomina.getReceptor().getSalarioBaseCotApor()));
                setField("Complemento.Nomina.Receptor.SalarioDiarioIntegrado", StringUtils.trimToEmpty(nomina.getReceptor().getSalarioDiarioIntegrado()));
                setField("Complemento.Nomina.Receptor.ClaveEntFed", findOption(fieldOptions.get("Complemento.Nomina.Receptor.ClaveEntFed"), nomina.getReceptor().getClaveEntFed()));
                // Subcontracting is posted only as a presence flag; no detail rows are filled.
                setField("Complemento.Nomina.Receptor.SubcontratacionActivo", Boolean.valueOf(nomina.getReceptor().getSubContratacion() != null).toString());

                setField("Complemento.Nomina.TipoNomina", findOption(fieldOptions.get("Complemento.Nomina.TipoNomina"), nomina.getTipoNomina()));

                setField("Complemento.Nomina.FechaPago", nomina.getFechaPago());
                setField("Complemento.Nomina.FechaInicialPago", nomina.getFechaInicialPago());
                setField("Complemento.Nomina.FechaFinalPago", nomina.getFechaFinalPago());
                setField("Complemento.Nomina.NumDiasPagados", nomina.getNumDiasPagados());

                setField("Complemento.Nomina.TotalPercepciones", StringUtils.trimToEmpty(nomina.getTotalPercepciones()));
                setField("Complemento.Nomina.TotalDeducciones", StringUtils.trimToEmpty(nomina.getTotalDeducciones()));
                setField("Complemento.Nomina.TotalOtrosPagos", StringUtils.trimToEmpty(nomina.getTotalOtrosPagos()));

                // All four payroll sections start switched off and are turned on below only when
                // their data exists.
                setField("Complemento.Nomina.Percepciones.Activo", "false");
                setField("Complemento.Nomina.Deducciones.Activo", "false");
                setField("Complemento.Nomina.OtrosPagosActivo", "false");
                setField("Complemento.Nomina.IncapacidadesActivo", "false");

                if (nomina.getPercepciones() != null) {
                    // The edit page is fetched only to refresh option lists such as
                    // TipoPercepcion; readSelectOptions adds no names to the post list.
                    get = newGet("https://pacsat.facturaelectronica.sat.gob.mx/Comprobante/EditarPercepcion?_=" + System.currentTimeMillis());
                    Document document = Jsoup.parse(readBody(execute(get)));
                    this.readSelectOptions(document);

                    Percepciones percepcion = nomina.getPercepciones();

                    setField("Complemento.Nomina.Percepciones.Activo", "true");
                    setField("***2Complemento.Nomina.Percepciones.Activo", "false");

                    setField("Complemento.Nomina.Percepciones.TotalExento", percepcion.getTotalExento());
                    setField("Complemento.Nomina.Percepciones.TotalGravado", percepcion.getTotalGravado());
                    setField("Complemento.Nomina.Percepciones.TotalSueldos", percepcion.getTotalSueldos());
                    setField("Complemento.Nomina.Percepciones.TotalJubilacionPensionRetiro", StringUtils.trimToEmpty(percepcion.getTotalJubilacionPensionRetiro()));
                    setField("Complemento.Nomina.Percepciones.TotalSeparacionIndemnizacion", StringUtils.trimToEmpty(percepcion.getTotalSeparacionIndemnizacion()));

                    // Separation data is written only on the first perception row; every later
                    // row, or every row when there is no separation, gets zeros.
                    boolean bontinued = true;

                    for (int j = 0; j < percepcion.getPercepciones().size(); j++) {
                        Percepcion percepcionVar = percepcion.getPercepciones().get(j);

                        String tagName = "Complemento.Nomina.Percepciones.Percepcion[" + j + "]";

                        get = newGet("https://pacsat.facturaelectronica.sat.gob.mx/Comprobante/CrearPercepcionFila?parametro=" +
                            CertificateUtils.encodeBase64Mime(CertificateUtils.encodeBase64(
                                URLEncoder.encode(j + "|" + tagName, "UTF8").getBytes("UTF8"))) + "&_=" + System.currentTimeMillis());
                        readBody(execute(get));

                        // The additional-data flags default to off; AdicionalNinguno is posted
                        // with the literal value "False".
                        setField(tagName + ".AdicionalAcciones", "false");
                        setField(tagName + ".AdicionalHorasExtra", "false");
                        setField(tagName + ".AdicionalIndemnizacion", "false");
                        setField(tagName + ".AdicionalJubilacion", "false");
                        setField(tagName + ".AdicionalNinguno", "False");

                        setField(tagName + ".TipoPercepcion", findOption(fieldOptions.get("TipoPercepcion"), percepcionVar.getTipoPercepcion()));
                        setField(tagName + ".Clave", percepcionVar.getClave());
                        setField(tagName + ".Concepto", percepcionVar.getConcepto());
                        setField(tagName + ".ImporteExento", percepcionVar.getImporteExento());
                        setField(tagName + ".ImporteGravado", percepcionVar.getImporteGravado());

                        if (percepcionVar.getHorasExtra() != null) {
                            setField(tagName + ".AdicionalHorasExtra", "true");

                            // Each overtime entry requests its own row template under the
                            // perception's tag before its fields are set.
                            for (int h = 0; h < percepcionVar.getHorasExtra().size(); h++) {
                                String tagHorasName = tagName + ".HorasExtra[" + h + "]";

                                get = newGet("https://pacsat.facturaelectronica.sat.gob.mx/Comprobante/CrearPerHoraExtraFilaVista?parametro=" +
                                    CertificateUtils.encodeBase64Mime(CertificateUtils.encodeBase64(
                                        URLEncoder.encode(h + "|" + tagHorasName, "UTF8").getBytes("UTF8"))) + "&_=" + System.currentTimeMillis());
                                readBody(execute(get));

                                HorasExtra horasExtra = percepcionVar.getHorasExtra().get(h);

                                setField(tagHorasName + ".Dias", horasExtra.getDias());
                                setField(tagHorasName + ".TipoHoras", findOption(fieldOptions.get("TipoHoras"), horasExtra.getTipoHoras()));
                                setField(tagHorasName + ".HorasExtra", horasExtra.getHorasExtra());
                                setField(tagHorasName + ".ImportePagado", horasExtra.getImportePagado());
                            }
                        }

                        if (percepcion.getSeparacion() != null && bontinued) {
                            bontinued = false;

                            setField(tagName + ".SeparacionIndemnizacion.TotalPagado", percepcion.getSeparacion().getTotalPagado());
                            setField(tagName + ".SeparacionIndemnizacion.NumAñosServicio", percepcion.getSeparacion().getAnosServicio());
                            setField(tagName + ".SeparacionIndemnizacion.UltimoSueldoMensOrd", percepcion.getSeparacion().getUltimoSueldoMensOrd());
                            setField(tagName + ".SeparacionIndemnizacion.IngresoAcumulable", percepcion.getSeparacion().getIngresoAcumulable());
                            setField(tagName + ".SeparacionIndemnizacion.IngresoNoAcumulable", percepcion.getSeparacion().getIngresoNoAcumulable());
                        } else {
                            setField(tagName + ".SeparacionIndemnizacion.TotalPagado", "0");
                            setField(tagName + ".SeparacionIndemnizacion.NumAñosServicio", "0");
                            setField(tagName + ".SeparacionIndemnizacion.UltimoSueldoMensOrd", "0");
                            setField(tagName + ".SeparacionIndemnizacion.IngresoAcumulable", "0");
                            setField(tagName + ".SeparacionIndemnizacion.IngresoNoAcumulable", "0");
                        }

                        // Pension fields are posted blank or zero on every perception row, since
                        // this mapping fills no pension data.
                        setField(tagName + ".JubilacionPensionRetiro.TotalUnaExhibicion", "");
                        setField(tagName + ".JubilacionPensionRetiro.TotalParcialidad", "");
                        setField(tagName + ".JubilacionPensionRetiro.MontoDiario", "");
                        setField(tagName + ".JubilacionPensionRetiro.IngresoAcumulable", "0");
                        setField(tagName + ".JubilacionPensionRetiro.IngresoNoAcumulable", "0");

                        // Share-option amounts are always posted as zero.
                        setField(tagName + ".AccionesOTitulos.ValorMercado", "0");
                        setField(tagName + ".AccionesOTitulos.PrecioAlOtorgarse", "0");
                    }
                }

                // Deductions refresh options from the edit page, post both totals, and request one
                // row template per deduction before setting its fields.
                if (nomina.getDeducciones() != null) {
                    get = newGet("https://pacsat.facturaelectronica.sat.gob.mx/Comprobante/EditarDeduccion?_=" + System.currentTimeMillis());
                    Document document = Jsoup.parse(readBody(execute(get)));
                    this.readSelectOptions(document);

                    Deducciones deduccion = nomina.getDeducciones();

                    setField("Complemento.Nomina.Deducciones.Activo", "true");
                    setField("***2Complemento.Nomina.Deducciones.Activo", "false");

                    setField("Complemento.Nomina.Deducciones.TotalImpuestosRetenidos", deduccion.getTotalImpuestosRetenidos());
                    setField("Complemento.Nomina.Deducciones.TotalOtrasDeducciones", deduccion.getTotalOtrasDeducciones());
                    for (int j = 0; j < deduccion.getDeducciones().size(); j++) {
                        Deduccion deduccionVar = deduccion.getDeducciones().get(j);

                        String tagName = "Complemento.Nomina.Deducciones.Deduccion[" + j + "]";

                        get = newGet("https://pacsat.facturaelectronica.sat.gob.mx/Comprobante/CrearDeduccionFila?parametro=" +
                            CertificateUtils.encodeBase64Mime(CertificateUtils.encodeBase64(
                                URLEncoder.encode(j + "|" + tagName, "UTF8").getBytes("UTF8"))) + "&_=" + System.currentTimeMillis());
                        readBody(execute(get));

                        setField(tagName + ".TipoDeduccion", findOption(fieldOptions.get("TipoDeduccion"), deduccionVar.getTipoDeduccion()));
                        setField(tagName + ".Clave", deduccionVar.getClave());
                        setField(tagName + ".Concepto", deduccionVar.getConcepto());
                        setField(tagName + ".Importe", deduccionVar.getImporte());
                    }
                }

                // Other payments refresh options, switch the section on and request one row
                // template per entry.
                if (nomina.getOtrosPagos() != null) {
                    get = newGet("https://pacsat.facturaelectronica.sat.gob.mx/Comprobante/EditarOtroPago?_=" + System.currentTimeMillis());
                    Document document = Jsoup.parse(readBody(execute(get)));
                    this.readSelectOptions(document);

                    setField("Complemento.Nomina.OtrosPagosActivo", "true");
                    setField("***2Complemento.Nomina.OtrosPagosActivo", "false");

                    for (int j = 0; j < nomina.getOtrosPagos().size(); j++) {
                        OtroPago otroPago = nomina.getOtrosPagos().get(j);

                        String tagName = "Complemento.Nomina.OtrosPagos[" + j + "]";

                        get = newGet("https://pacsat.facturaelectronica.sat.gob.mx/Comprobante/CrearOtroPagoFila?parametro=" +
                            CertificateUtils.encodeBase64Mime(CertificateUtils.encodeBase64(
                                URLEncoder.encode(j + "|" + tagName, "UTF8").getBytes("UTF8"))) + "&_=" + System.currentTimeMillis());
                        readBody(execute(get));

                        // Subsidy and compensation default to off and blank, and are overwritten
                        // only when the entry carries that object.
                        setField(tagName + ".AdicionalCompensacion", "false");
                        setField(tagName + ".AdicionalSubsidio", "false");

                        setField(tagName + ".SubsidioAlEmpleo.SubsidioCausado", "");
                        setField(tagName + ".CompensacionSaldosAFavor.Anio", "");
                        setField(tagName + ".CompensacionSaldosAFavor.RemanenteSalFav", "");
                        setField(tagName + ".CompensacionSaldosAFavor.SaldoAFavor", "");

                        setField(tagName + ".TipoOtroPago", findOption(fieldOptions.get("TipoOtroPago"), otroPago.getTipoOtroPago()));
                        setField(tagName + ".Clave", otroPago.getClave());
                        setField(tagName + ".Concepto", otroPago.getConcepto());
                        setField(tagName + ".Importe", otroPago.getImporte());

                        if (otroPago.getSubsidio() != null) {
                            setField(tagName + ".AdicionalSubsidio", "true");
                            setField(tagName + ".SubsidioAlEmpleo.SubsidioCausado", otroPago.getSubsidio().getSubsidioCausado());
                        }

                        if (otroPago.getCompensacion() != null) {
                            setField(tagName + ".AdicionalCompensacion", "true");
                            setField(tagName + ".CompensacionSaldosAFavor.Anio", otroPago.getCompensacion().getAnio());
                            setField(tagName + ".CompensacionSaldosAFavor.SaldoAFavor", otroPago.getCompensacion().getSaldoAFavor());
                            setField(tagName + ".CompensacionSaldosAFavor.RemanenteSalFav", otroPago.getCompensacion().getRemanenteSalFav());
                        }
                    }
                }

                // Disabilities follow the same pattern: option refresh, switch on, one template
                // request per row.
                if (nomina.getIncapacidades() != null) {
                    get = newGet("https://pacsat.facturaelectronica.sat.gob.mx/Comprobante/EditarIncapacidad?_=" + System.currentTimeMillis());
                    Document document = Jsoup.parse(readBody(execute(get)));
                    this.readSelectOptions(document);

                    setField("Complemento.Nomina.IncapacidadesActivo", "true");
                    setField("***2Complemento.Nomina.IncapacidadesActivo", "false");

                    for (int j = 0; j < nomina.getIncapacidades().size(); j++) {
                        Incapacidad incapacidad = nomina.getIncapacidades().get(j);
                        String tagName = "Complemento.Nomina.Incapacidades[" + j + "]";

                        get = newGet("https://pacsat.facturaelectronica.sat.gob.mx/Comprobante/CrearIncapacidadFila?parametro=" +
                            CertificateUtils.encodeBase64Mime(CertificateUtils.encodeBase64(
                                URLEncoder.encode(j + "|" + tagName, "UTF8").getBytes("UTF8"))) + "&_=" + System.currentTimeMillis());
                        readBody(execute(get));

                        setField(tagName + ".DiasIncapacidad", incapacidad.getDiasIncapacidad());
                        setField(tagName + ".TipoIncapacidad", findOption(fieldOptions.get("TipoIncapacidad"), incapacidad.getTipoIncapacidad()));
                        setField(tagName + ".ImporteMonetario", incapacidad.getImporteMonetario());
                    }
                }
            }

            /* Complemento Pagos */
            if (comprobante.getComplemento().getPagos() != null) {
                setField("Complemento.Pagos.Activo", "true");
                setField("***2Complemento.Pagos.Activo", "false");

                get = newGet("https://pacsat.facturaelectronica.sat.gob.mx/Comprobante/EditarPago?_=" + System.currentTimeMillis());
                Document document = Jsoup.parse(readBody(execute(get)));
                this.readSelectOptions(document);

                List<Pago> pagos = comprobante.getComplemento().getPagos().getPagoList();
                for (int j = 0; j < pagos.size(); j++) {
                    Pago pago = pagos.get(j);

                    String tagName = "Complemento.Pagos.Pago[" + j + "]";

                    get = newGet("https://pacsat.facturaelectronica.sat.gob.mx/Comprobante/CrearPagoFila?parametro=" +
                        CertificateUtils.encodeBase64Mime(CertificateUtils.encodeBase64(
                            URLEncoder.encode(j + "|" + tagName, "UTF8").getBytes("UTF8"))) + "&_=" + System.currentTimeMillis());
                    readBody(execute(get));

                    // AdicionalDocumentos is set from whether related documents exist;
                    // payment-level taxes are always posted off.
                    setField(tagName + ".AdicionalDocumentos", pago.getDoctoRelacionados() != null ? "true" : "false");
                    setField(tagName + ".AdicionalImpuestos", "false");
                    setField(tagName + ".FechaPago", pago.getFechaPago());
                    setField(tagName + ".FormaDePagoP", findOption(fieldOptions.get("FormaDePagoP"), pago.getFormaDePagoP()));
                    setField(tagName + ".MonedaP", findOption(fieldOptions.get("MonedaP"), pago.getMonedaP()));
                    setField(tagName + ".TipoCambioP", StringUtils.trimToEmpty(pago.getTipoCambioP()));
                    setField(tagName + ".Monto", pago.getMonto());
                    setField(tagName + ".NumOperacion", StringUtils.trimToEmpty(pago.getNumOperacion()));

                    setField(tagName + ".RfcEmisorCtaOrd", StringUtils.trimToEmpty(pago.getRfcEmisorCtaOrd()));
                    setField(tagName + ".NomBancoOrdExt", StringUtils.trimToEmpty(pago.getNomBancoOrdExt()));
                    setField(tagName + ".CtaOrdenante", StringUtils.trimToEmpty(pago.getCtaOrdenante()));
                    setField(tagName + ".RfcEmisorCtaBen", StringUtils.trimToEmpty(pago.getRfcEmisorCtaBen()));
                    setField(tagName + ".CtaBeneficiario", StringUtils.trimToEmpty(pago.getCtaBeneficiario()));
                    setField(tagName + ".TipoCadPago", findOption(fieldOptions.get("TipoCadPago"), pago.getTipoCadPago()));
                    setField(tagName + ".CertPago", StringUtils.trimToEmpty(pago.getCertPago()));
                    setField(tagName + ".CadPago", StringUtils.trimToEmpty(pago.getCadPago()));
                    setField(tagName + ".SelloPago", StringUtils.trimToEmpty(pago.getSelloPago()));

                    // Related-document rows are set without any template request; their currency
                    // and method are matched against the header LookUp option lists.
                    if (pago.getDoctoRelacionados() != null) {
                        for (int k = 0; k < pago.getDoctoRelacionados().size(); k++) {
                            DoctoRelacionado relacionado = pago.getDoctoRelacionados().get(k);

                            setField(tagName + ".DoctoRelacionado[" + k + "].IdDocumento", relacionado.getIdDocumento());
                            setField(tagName + ".DoctoRelacionado[" + k + "].Serie", StringUtils.trimToEmpty(relacionado.getSerie()));
                            setField(tagName + ".DoctoRelacionado[" + k + "].Folio", StringUtils.trimToEmpty(relacionado.getFolio()));
                            setField(tagName + ".DoctoRelacionado[" + k + "].MonedaDR", findOption(fieldOptions.get("MonedaLookUp"), relacionado.getMonedaDR()));
                            setField(tagName + ".DoctoRelacionado[" + k + "].TipoCambioDR", StringUtils.trimToEmpty(relacionado.getTipoCambioDR()));
                            setField(tagName + ".DoctoRelacionado[" + k + "].MetodoDePagoDR", findOption(fieldOptions.get("MetodoPagoLookUp"), relacionado.getMetodoDePagoDR()));
                            setField(tagName + ".DoctoRelacionado[" + k + "].NumParcialidad", relacionado.getNumParcialidad());
                            setField(tagName + ".DoctoRelacionado[" + k + "].ImpSaldoAnt", relacionado.getImpSaldoAnt());
                            setField(tagName + ".DoctoRelacionado[" + k + "].ImpPagado", relacionado.getImpPagado());
                            setField(tagName + ".DoctoRelacionado[" + k + "].ImpSaldoInsoluto", relacionado.getImpSaldoInsoluto());
                        }
                    }
                }
            }

            /* Complemento Impuestos Locales */
            if (comprobante.getComplemento().getImpuestosLocales() != null) {
                setField("Complemento.ImpuestosLocales.Activo", "true");
                setField("***2Complemento.ImpuestosLocales.Activo", "false");

                // Local taxes request one template per row; each rate is posted with a percent
                // sign appended, so a tasa of "3" becomes "3%".
                ImpuestosLocales impuestosLocales = comprobante.getComplemento().getImpuestosLocales();

                if (impuestosLocales.getRetenciones() != null) {
                    for (int k = 0; k < impuestosLocales.getRetenciones().size(); k++) {
                        RetencionLocal retencion = impuestosLocales.getRetenciones().get(k);

                        String tagName = "Complemento.ImpuestosLocales.RetencionesLocales[" + k + "]";

                        get = newGet("https://pacsat.facturaelectronica.sat.gob.mx/Comprobante/CrearImpuestoLocalRetencionesFila?parametro=" +
                            CertificateUtils.encodeBase64Mime(CertificateUtils.encodeBase64(
                                URLEncoder.encode(k + "|" + tagName, "UTF8")
                                    .getBytes("UTF8"))) + "&_=" + System.currentTimeMillis());
                        readBody(execute(get));

                        setField(tagName + ".ImpLocRetenido", retencion.getImpuesto());
                        setField(tagName + ".Importe", retencion.getImporte());
                        setField(tagName + ".TasadeRetencion", retencion.getTasa() + "%");
                    }
                }

                if (impuestosLocales.getTraslados() != null) {
                    for (int k = 0; k < impuestosLocales.getTraslados().size(); k++) {
                        TrasladoLocal traslado = impuestosLocales.getTraslados().get(k);

                        String tagName = "Complemento.ImpuestosLocales.TrasladosLocales[" + k + "]";

                        get = newGet("https://pacsat.facturaelectronica.sat.gob.mx/Comprobante/CrearImpuestoLocalTrasladoFila?parametro=" +
                            CertificateUtils.encodeBase64Mime(CertificateUtils.encodeBase64(
                                URLEncoder.encode(k + "|" + tagName, "UTF8").
                                    getBytes("UTF8"))) + "&_=" + System.currentTimeMillis());
                        readBody(execute(get));

                        setField(tagName + ".ImpLocTrasladado", traslado.getImpuesto());
                        setField(tagName + ".Importe", traslado.getImporte());
                        setField(tagName + ".TasadeTraslado", traslado.getTasa() + "%");
                    }
                }

                // A total is posted as "0" when its list is null, whatever the model's total
                // getter returns.
                setField("Complemento.ImpuestosLocales.TotaldeRetenciones", impuestosLocales.getRetenciones() != null ? impuestosLocales.getTotalRetenciones() : "0");
                setField("Complemento.ImpuestosLocales.TotaldeTraslados", impuestosLocales.getTraslados() != null ? impuestosLocales.getTotalTraslados() : "0");
            }

            /* Complemento Ine */
            if (comprobante.getComplemento().getIne() != null) {

                setField("Complemento.Ine.Activo", "true");
                setField("***2Complemento.Ine.Activo", "false");

                // Process type is always set; committee and accounting ID are set only when
                // non-null, so otherwise they keep the scraped default.
                Ine11 ine = comprobante.getComplemento().getIne();

                setField("Complemento.Ine.TipoProceso", ine.getTipoProceso());

                if (ine.getTipoComite() != null)
                    setField("Complemento.Ine.TipoComite", ine.getTipoComite());

                if (ine.getIdContabilidad() != null)
                    setField("Complemento.Ine.IdContabilidad", ine.getIdContabilidad());

                setField("Complemento.Ine.AdicionalEntidad", "false");

                if (ine.getEntidades() != null) {
                    setField("Complemento.Ine.AdicionalEntidad", "true");
                    setField("***2Complemento.Ine.AdicionalEntidad", "false");

                    for (int s = 0; s < ine.getEntidades().size(); s++) {
                        EntidadIne11 entidad = ine.getEntidades().get(s);

                        String tagName = "Complemento.Ine.Entidad[" + s + "]";

                        get = newGet("https://pacsat.facturaelectronica.sat.gob.mx/Comprobante/CrearIneEntidadFila?parametro=" +
                            CertificateUtils.encodeBase64Mime(CertificateUtils.encodeBase64(URLEncoder.encode(s + "|" + tagName, "UTF8").getBytes("UTF8"))) +
                            "&_=" + System.currentTimeMillis());
                        readBody(execute(get));

                        setField(tagName + ".Ambito", StringUtils.trimToEmpty(entidad.getAmbito()));
                        // ClaveEntidad is posted as the code, a space and its ElectoralCatalog
                        // description.
                        setField(tagName + ".ClaveEntidad", entidad.getClaveEntidad() + " " + ElectoralCatalog.catalog.find(entidad.getClaveEntidad()).getDescription());
                        setField(tagName + ".AdicionalContabilidad", "false");


                        // Accounting IDs are set per entity without a template request, and
                        // AdicionalContabilidad stays "false".
                        for (int q = 0; q < entidad.getContabilidades().size(); q++) {
                            setField(tagName + ".Contabilidad[" +  q + "].IdContabilidad", entidad.getContabilidades().get(q));
                        }
                    }
                }
            }

            /* Complemento Leyendas Fiscales*/
            if (comprobante.getComplemento().getLeyendasFiscales() != null) {
                setField("Complemento.LeyendasFiscales.Activo", "true");
                setField("***2Complemento.LeyendasFiscales.Activo", "false");

                // Each fiscal legend requests a row template, then posts its disposición, norma
                // and text as given.
                LeyendasFiscales leyendasFiscales = comprobante.getComplemento().getLeyendasFiscales();

                for (int z = 0; z < leyendasFiscales.getLeyendas().size(); z++) {
                    Leyenda leyenda = leyendasFiscales.getLeyendas().get(z);

                    String tagName = "Complemento.LeyendasFiscales.Leyendas[" + z + "]";
                    get = newGet("https://pacsat.facturaelectronica.sat.gob.mx/Comprobante/CrearLeyendaFiscalFila?parametro=" +
                        CertificateUtils.encodeBase64Mime(CertificateUtils.encodeBase64(URLEncoder.encode(z + "|" + tagName, "UTF8").getBytes("UTF8"))) +
                        "&_=" + System.currentTimeMillis());

                    readBody(execute(get));

                    setField(tagName + ".DisposicionFiscal", leyenda.getDisposicionFiscal());
                    setField(tagName + ".Norma", leyenda.getNorma());
                    setField(tagName + ".TextoLeyenda", leyenda.getTextoLeyenda());
                }
            }

        } catch (Throwable $ex) {
            // Any Throwable, checked ones included, is rethrown unchanged, so stamp sees the
            // original exception type.
            throw rethrow($ex);
        }

    }

    /**
     * Posts the filled form for validation, seals the returned hash and posts the signature, then
     * downloads the stamped XML into a file. The file is returned only after a successful
     * download; every failure resets the state to 1.
     */
    private File sealAndDownload(int userId, String outputDir, Comprobante comprobante, RSAPrivateKey privateKey, boolean testOnly) {
        checkConnected();

        try {
            HttpPost request = newPost("https://pacsat.facturaelectronica.sat.gob.mx/Comprobante/ValidarComprobante");

            // Fields are posted in fieldNames order, so the ***2 duplicates go after the first
            // value sent under the same name.
            request.setEntity(buildFormEntity(fieldNames, fieldValues));

            String result = readBody(execute(request));
            Document document = fetchDocument(result, request);

            // A Hash input in the reply marks a validation that passed and shows the sealing page.
            Element hashElement = document.select("input[id=Hash]").first();

            // In test mode a passed validation is reported as an exception with a success message;
            // the catch below turns it into a RuntimeException and resets the state.
            if (testOnly && hashElement != null)
                throw new RuntimeException("El SAT timbraria satisfactoriamente el CFDI");

            // Without the Hash input, the li items of the validation error block are joined with
            // the system line separator into one message.
            if (hashElement == null) {
                Element mensajeError = document.select("div[id=errorGuardarComprobante]").first();

                if (mensajeError != null) {
                    Elements items = mensajeError.select("li");

                    if (items == null || items.size() == 0)
                        throw new RuntimeException("Error al realizar el sellado, se devolvió el error pero no el motivo");
                    else {
                        StringBuilder builder = new StringBuilder();

                        for (Element item : items) {
                            if (builder.length() > 0)
                                builder.append(System.getProperty("line.separator"));

                            builder.append(item.text());
                        }

                        throw new RuntimeException(builder.toString());
                    }
                }

                throw new RuntimeException("Error al realizar el sellado, no devolvió la página para ingresar el CSD ni tampoco errores");
            }

            // The form state is replaced with the sealing page's fields, which are what the second
            // post sends and where the Hash value is read from.
            this.clearFields();
            this.readFormFields(document);

            state = STATE_STAMPED;

            // The Hash value is base64-decoded; since AES works in 16-byte blocks, a length that
            // is not a multiple of 16 is rejected before decryption.
            byte[] bExpected = CertificateUtils.decodeBase64(fieldValues.get("Hash"));
            // Key and IV bytes come from hex strings through ConstantsHolder; the same pair is
            // used for both decryption and encryption below.
            byte[] bKey = ConstantsHolder.hexStringToBytes("YOUR_AES_KEY_HEX");
            byte[] bIV = ConstantsHolder.hexStringToBytes("YOUR_AES_IV_HEX");

            if (bExpected.length % 16 != 0)
                throw new InvalidParameterException("Hash Obtenido inválido");

            //Decrypt */
            SecretKeySpec aesKey = new SecretKeySpec(
                    bKey, "AES");
            IvParameterSpec ivSpec = new IvParameterSpec(bIV);

            // Decryption with AES/CBC/PKCS5Padding gives the UTF-8 text to sign; each literal
            // "noCertificado" in it is replaced with the comprobante's certificate number.
            Cipher decryptor = Cipher.getInstance("AES/CBC/PKCS5Padding");
            decryptor.init(Cipher.DECRYPT_MODE, aesKey, ivSpec);
            byte[] decryptedRawBytes = decryptor.doFinal(bExpected);

            String expected = new String(decryptedRawBytes, "UTF-8");
            expected = StringUtils.replace(expected, "noCertificado", comprobante.getNoCertificado());

            // The text is signed with SHA256withRSA using the caller's key; the signature is
            // base64-encoded, MIME-wrapped and taken as UTF-8 bytes.
            Signature rsaSig = Signature.getInstance("SHA256withRSA");
            rsaSig.initSign(privateKey);

            rsaSig.update(expected.getBytes("UTF8"));

            byte[] hashToUpload = CertificateUtils.encodeBase64Mime(CertificateUtils.encodeBase64(rsaSig.sign())).getBytes("UTF8");

            // Encrypt */
            Cipher encryptor = Cipher.getInstance("AES/CBC/PKCS5Padding");
            encryptor.init(Cipher.ENCRYPT_MODE, aesKey, ivSpec);
            expected = CertificateUtils.encodeBase64Mime(CertificateUtils.encodeBase64(encryptor.doFinal(hashToUpload)));

            // Peticion carries the comprobante's certificate, and both values are then posted with
            // the full field list.
            fieldValues.put("Peticion", comprobante.getCertificado());
            fieldValues.put("Signature", expected);

            // The second post goes to the URL returned by the inherited getReferer.
            request = newPost(getReferer());
            request.setEntity(buildFormEntity(fieldNames, fieldValues));

            result = readBody(execute(request));
            document = Jsoup.parse(result);

            // A link to the XML download marks a successful stamp.
            Element success = document.select("a[href^=/Exito/DownloadXml]").first();

            if (success != null) {
                RuntimeException lastException = null;

                // Up to three download attempts. A RuntimeException is retried unless its message
                // reports an internal SAT server error, which is thrown at once; checked
                // exceptions leave the loop and are wrapped by the outer catch.
                for (int r = 0; r < 3; r++) {
                    HttpEntity entity = null;
                    InputStream input = null;
                    OutputStream output = null;

                    try {
                        HttpResponse response = execute(newGet(resolveUrl(success.attr("href")), false));
                        entity = response.getEntity();
                        input = entity.getContent();

                        // The file comes from the inherited prepareXmlFile and is marked for
                        // deletion when the JVM exits, so callers must copy or use it before then.
                        File outputFile = prepareXmlFile(userId, outputDir, comprobante);
                        output = new BufferedOutputStream(new FileOutputStream(outputFile));

                        IOUtils.copy(input, output);
                        outputFile.deleteOnExit();

                        return outputFile;
                    } catch (RuntimeException il) {
                        lastException = il;

                        // An internal SAT server error is not retried
                        if (il.getMessage() != null && il.getMessage().contains("Ocurrió un error interno en el servidor del SAT"))
                            throw il;
                    } finally {
                        // The finally block flushes and closes the output, closes the input and
                        // consumes the entity on every attempt, whether it succeeded or failed.
                        if (output != null) {
                            output.flush();
                        }
                        IOUtils.closeQuietly(output);
                        IOUtils.closeQuietly(input);
                        EntityUtils.consumeQuietly(entity);
                    }
                }

                // Reached only after all three attempts failed, and rethrows the last failure.
                throw lastException;

            } else {
                // Without the download link, the error block's li items are joined into one
                // message, or its direct children when there are no li items.
                Element mensajeError = document.select("div[id=mensajeError]").first();

                if (mensajeError == null)
                    throw new RuntimeException("Error desconocido, despues de enviar el sello el sat no respondio un resultado válido ni algún error");
                else {

                    StringBuilder builder = new StringBuilder();
                    Elements items = mensajeError.select("li");

                    if (items.size() == 0)
                        items = mensajeError.children();

                    for (Element item : items) {
                        if (builder.length() > 0)
                            builder.append(System.getProperty("line.separator"));

                        builder.append(item.text());
                    }

                    // The already-registered case is recognised by a lowercase text match and
                    // thrown as SatGeneralError, so callers can tell it apart.
                    if (builder.toString().toLowerCase().contains("el cfdi ya fue registrado anteriormente"))
                        throw new SatGeneralError("El cfdi ya fue registrado anteriormente");
                    else
                        throw new RuntimeException(builder.toString());
                }
            }
        } catch (SatGeneralError e) {
            state = 1;
            throw e;
        } catch (Exception e) {
            state = 1;
            e.printStackTrace();
            throw new RuntimeException(e.getMessage());
        }
    }

    /**
     * All three structures are cleared together so names, values and options never refer to
     * different pages.
     */
    private void clearFields() {
        this.fieldNames.clear();
        this.fieldValues.clear();
        this.fieldOptions.clear();
    }

    /**
     * A new name is appended at the end, while an existing one keeps its position and only gets
     * its value replaced.
     */
    private void setField(String name, String value) {
        if (!fieldNames.contains(name))
            fieldNames.add(name);

        fieldValues.put(name, value);
    }

    /**
     * The value and options are removed only if the name was in the post list.
     */
    private void removeField(String name) {
        if (fieldNames.remove(name)) {
            fieldValues.remove(name);
            fieldOptions.remove(name);
        }
    }

    /**
     * Adds every named input and select not yet known, so the first occurrence of a name wins and
     * values already set are never overwritten by a template's defaults.
     */
    private void readFormFields(Document document) {
        Elements fields = document.select("input[name], select[name]");

        for (Element field : fields) {
            String name = field.attr("name");

            if (fieldNames.contains(name))
                continue;

            String value = null;
            List<String> options = null;

            // An input keeps its value attribute; for a select, the non-empty trimmed option
            // values are collected and the last selected option supplies the value.
            if ("input".equalsIgnoreCase(field.tagName())) {
                value = field.attr("value");
            } else {
                Elements list = field.select("option");
                options = new ArrayList<>();

                for (Element item : list) {
                    String v = StringUtils.trimToEmpty(item.attr("value"));

                    if (v.length() > 0)
                        options.add(v);

                    if (item.hasAttr("selected"))
                        value = v;
                }
            }

            fieldNames.add(name);
            // A select with no selected option, or an input without a value, is stored as an empty
            // string.
            fieldValues.put(name, StringUtils.trimToEmpty(value));

            if (options != null) {
                fieldOptions.put(name, options);
            }
        }
    }

    /**
     * Replaces only the option lists of the page's selects, leaving names and values alone, so
     * payroll and payment edit pages can feed findOption without adding fields to the post.
     */
    private void readSelectOptions(Document document) {
        Elements fields = document.select("select[name]");

        for (Element field : fields) {
            String name = field.attr("name");
            String value = null;

            Elements list = field.select("option");
            List<String> options = new ArrayList<>();

            for (Element item : list) {
                String v = StringUtils.trimToEmpty(item.attr("value"));

                if (v.length() > 0)
                    options.add(v);
            }
            fieldOptions.put(name, options);
        }
    }

    /**
     * Builds the UTF-8 urlencoded body in list order, skipping NAplicacion and posting each value
     * trimmed, with null sent as empty.
     */
    private UrlEncodedFormEntity buildFormEntity(List<String> fields, Map<String, String> fieldValues) throws UnsupportedEncodingException {
        List<NameValuePair> entityList = new ArrayList<>();

        for (String field : fields) {
            if ("NAplicacion".equals(field))
                continue;

            String fieldName = field;

            // The four-character prefix is cut off, so "***2Complemento.Pagos.Activo" is sent as
            // "Complemento.Pagos.Activo" with its own value.
            if (fieldName.startsWith("***"))
                fieldName = StringUtils.substring(fieldName, 4);

            entityList.add(new BasicNameValuePair(fieldName, StringUtils.trimToEmpty(fieldValues.get(field))));
        }

        return new UrlEncodedFormEntity(entityList, "UTF-8");
    }

    // Rethrows any throwable unchanged without declaring it
    private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
        // Because of erasure, this cast does nothing at runtime and the original throwable is
        // thrown as is; at the call site T is inferred as unchecked, so no throws clause is
        // needed.
        throw (T) thrown;
    }
}
