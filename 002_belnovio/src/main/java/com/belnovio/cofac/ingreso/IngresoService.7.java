package com.belnovio.cofac.ingreso;

import com.belnovio.cfdi.exception.AppException;
import com.belnovio.payroll.catalog.BajaMotivo;
import com.belnovio.cfdi.sat.model.LicenseManager;
import com.belnovio.aux.cancel.CancelResponse;
import com.belnovio.aux.cancel.SatConnection2;
import com.belnovio.cfdi.CfdiUtil;
import com.belnovio.cofac.service.api.cfdi.CfdiStamping;
import com.belnovio.cofac.accounting2.CfdiTaxUtils;
import com.belnovio.cofac.accounting2.CurrencyUtils;
import com.belnovio.cofac.accounting2.DocumentFileCache;
import com.belnovio.cofac.accounting2.ExtraJsonParser;
import com.belnovio.cofac.accounting2.FilterBuilder;
import com.belnovio.cofac.cfdi.report.CfdiPreviewReport;
import com.belnovio.cofac.cfdi.report.CfdiReport;
import com.belnovio.cofac.cfdi.CfdiServices;
import com.belnovio.cofac.update.UpdaterBase;
import com.belnovio.cofac.util.CofacUtils;
import com.belnovio.cofac.dto.empresa.CertificadoEmisorDto;
import com.belnovio.cofac.dto.empresa.DomicilioFiscalDto;
import com.belnovio.cofac.dto.empresa.IngresoDto;
import com.belnovio.cofac.dto.empresa.PartidaIngresoDto;
import com.belnovio.cofac.dto.empresa.PersonaDto;
import com.belnovio.cofac.dto.empresa.bancos.CuentaPorCobrarDto;
import com.belnovio.cofac.dto.empresa.support.CfdiImpuestoDto;
import com.belnovio.cofac.dto.empresa.support.extra.CancelacionExtra;
import com.belnovio.cofac.spring.main.EmpresaDataContext;
import com.belnovio.cofac.spring.main.GlobalDataContext;
import com.belnovio.cofac.spring.main.ReportContext;
import com.belnovio.common.querier.FilterFactory;
import com.belnovio.common.util.FormatUtils;
import com.belnovio.common.util.NumericUtils;
import com.belnovio.querier.Helper;
import com.belnovio.querier.Query;
import com.belnovio.querier.restriction.Restrictions;
import java.io.File;
import java.io.IOException;
import java.math.BigDecimal;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.io.FileUtils;
import org.apache.commons.lang3.StringUtils;
import org.json.JSONObject;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.util.Assert;

/**
 * Service for issued CFDI records ("ingreso" rows): PDF rendering and caching, email delivery,
 * currency conversion and cancellation. Every update it issues is scoped to the current tenant id
 * from the query context.
 */
public class IngresoService extends QueryDaoSupport implements CfdiStamping {

    @Autowired
    private GlobalDataContext globalContext;
    @Autowired
    private EmpresaDataContext empresaContext;
    @Autowired
    private ReportContext reportContext;
    @Autowired
    private UpdaterBase querySource;
    @Autowired
    private CfdiServices cfdiServices;

    @Override
    public byte[] getPdf(int id) {
        // The PDF is cached per tenant under the CFDI UUID, so it can only exist once the XML has
        // been stamped (xmlId > 0).
        IngresoDto dto = getIngreso(FilterFactory.toList(FilterFactory.eq("e.id", id)));
        Assert.isTrue(dto.getXmlId() > 0, "El xml del comprobante de ingreso debe ser creado primero");

        File cacheDir = DocumentFileCache.getCacheDir(Integer.toString(getQueryContext().getTenantId()));
        File pdfFile = new File(cacheDir, DocumentFileCache.joinName(dto.getUuid(), "pdf"));

        // The PDF is regenerated when the cached file is missing, or when it can't be read and is
        // empty. A readable file of any size is reused as is.
        if(!pdfFile.exists() || (!pdfFile.canRead() && pdfFile.length() == 0L) ) {

            Map<String, Object> models = new HashMap<>();
            models.put("dto", dto);
            File temp = reportContext.fopReportService().createPdf(CfdiReport.class, models);

            try {
                FileUtils.moveFile(temp, pdfFile);
                // The cached PDF lives until the JVM exits or deletePdf removes it. Later calls
                // reuse it instead of rendering again.
                pdfFile.deleteOnExit();
            } catch (IOException x) {
                throw new RuntimeException("Ocurrió un problema al generar el archivo PDF: "+ x.getMessage());
            }
        }

        try {
            return FileUtils.readFileToByteArray(pdfFile);
        } catch (IOException x) {
            x.printStackTrace();
            throw new RuntimeException(x);
        }
    }

    @Override
    public void deletePdf(int id) {
        // Removing the cached file makes the next getPdf render it again. deleteQuietly raises no
        // error when the file is already gone.
        IngresoDto dto = getIngreso(FilterFactory.toList(FilterFactory.eq("e.id", id)));

        File cacheDir = DocumentFileCache.getCacheDir(Integer.toString(getQueryContext().getTenantId()));
        FileUtils.deleteQuietly(new File(cacheDir, DocumentFileCache.joinName(dto.getUuid(), "pdf")));
    }

    @Override
    public byte[] previewPdf(int id) {
        IngresoDto dto = getIngreso(FilterFactory.toList(FilterFactory.eq("e.id", id)));
        // Previews are only for drafts: stamped and imported CFDIs are rejected. The preview is
        // rendered fresh on every call and never cached.
        Assert.isTrue(dto.getXmlId() == 0, "El comprobante ya fue timbrado, no se puede previsualzar");
        Assert.isTrue(!dto.isImportado(), "No puede generar previsualizaciones de CFDI's importados");

        Map<String, Object> models = new HashMap<String, Object>();
        models.put("dto", dto);

        File file = reportContext.fopReportService().createPdf(CfdiPreviewReport.class, models);

        try {
            return FileUtils.readFileToByteArray(file);
        } catch (IOException x) {
            x.printStackTrace();
            throw new RuntimeException(x);
        }
    }

    @Override
    public void sendInvoiceEmail(int mailAccountId,
                                 int invoiceId,
                                 String mailTo,
                                 String customSubject,
                                 String customBody) {

        Assert.isTrue(mailAccountId > 0, "El id de la cuenta de correo para la notificación es invalido");

        IngresoDto dto = getIngreso(FilterFactory.toList(FilterFactory.eq("e.id", invoiceId)));
        Assert.notNull(dto, "El CFDI emitido no existe con el id: "+ invoiceId);
        Assert.isTrue(dto.getXmlId() > 0, "El comprobante no ha sido timbrado");
        Assert.hasText(mailTo, "El correo para la notificación  no ha sido proporcionado");

        File cacheDir = DocumentFileCache.getCacheDir(Integer.toString(getQueryContext().getTenantId()));

        // The XML goes out as a temp copy named after the UUID, so the attachment name doesn't
        // depend on how the archive stores the file.
        File xmlFile = DocumentFileCache.copyToTemp(DocumentFileCache.getXmlFileForCompany(getQueryContext(),
                dto.getXmlId(), empresaContext.archivoDao()), DocumentFileCache.joinName(dto.getUuid(), "xml"));

        //En caso de que no exista el archivo, se genera, de paso probamos que podamos generarlo.
        getPdf(invoiceId);
        // This is the same cache path that getPdf just filled, so the file exists here unless
        // getPdf threw.
        File pdfFile = new File(cacheDir, DocumentFileCache.joinName(dto.getUuid(), "pdf"));

        String subject;
        String body;

        // A null customSubject selects both configured templates, and customBody is then ignored.
        // With a custom subject, customBody is used as given, even if null.
        if(customSubject == null) {
            Map<String, Object> data = CurrencyUtils.buildTemplateData(dto, false);
            String subjectTemplate = empresaContext.configuracionDao().getString("__061__");
            String bodyTemplate = empresaContext.configuracionDao().getString("__278__");
            subject = CofacUtils.fillTemplate(subjectTemplate, data);
            body = CofacUtils.fillTemplate(bodyTemplate, data);
        } else {
            subject = customSubject;
            body = customBody;
        }

        globalContext.mailService().send(mailAccountId, mailTo, subject, body, xmlFile, pdfFile);

        // Only the first send is recorded. Later sends to other addresses leave the stored
        // recipient unchanged.
        if(dto.getEnviado() == null) {
            updateSentStatus(dto.getId(), mailTo);
        }

        /* Actualizamos en el Domicilio o en Persona el correo, si es que no existe ninguno. */
        PersonaDto personaDto =  empresaContext.personaDao().findPersona(FilterBuilder.filterById(dto.getPersonaId()));



        // The recipient is saved as the customer's default address only when the matching field is
        // blank. Existing addresses are never overwritten. Payment receipts ("pago") fill the
        // payment email fields, other types fill the sales email fields. The fiscal address is
        // used when the CFDI references one (domicilioId > 0), otherwise the person record.
        if(!"pago".equals(dto.getTipoComprobante())) {

            if(dto.getDomicilioId() > 0) {
                DomicilioFiscalDto domicilio = empresaContext.personaDao().findDomicilio(FilterBuilder.filterById(dto.getDomicilioId()));

                if(StringUtils.trimToNull(domicilio.getCorreoElectronico()) == null) {
                    executeUpdate(Query.update(getQueryContext().getTenantId(), "domicilio")
                            .addValue("correoelectronico", mailTo)
                            .add(Restrictions.eq("id", domicilio.getId())));
                }

            } else  {

                if(StringUtils.trimToNull(personaDto.getClienteCorreoVentas()) == null) {
                    executeUpdate(Query.update(getQueryContext().getTenantId(), "persona")
                            .addValue("clientecorreoventas", mailTo)
                            .add(Restrictions.eq("id", personaDto.getId())));
                }
            }
        } else {

            if(dto.getDomicilioId() > 0) {
                DomicilioFiscalDto domicilio = empresaContext.personaDao().findDomicilio(FilterBuilder.filterById(dto.getDomicilioId()));

                if(StringUtils.trimToNull(domicilio.getCorreoPagos()) == null) {
                    executeUpdate(Query.update(getQueryContext().getTenantId(), "domicilio")
                            .addValue("correopagos", mailTo)
                            .add(Restrictions.eq("id", domicilio.getId())));
                }

            } else  {

                if(StringUtils.trimToNull(personaDto.getClienteCorreoPagos()) == null) {
                    executeUpdate(Query.update(getQueryContext().getTenantId(), "persona")
                            .addValue("clientecorreopagos", mailTo)
                            .add(Restrictions.eq("id", personaDto.getId())));
                }

            }
        }


    }

    @Override
    public void updateSentStatus(int id, String enviado) {
        executeUpdate(Query.update(getQueryContext().getTenantId(), "ingreso")
                .addValue("enviado", enviado)
                .add(Restrictions.eq("id", id)));
    }

    @Override
    public void convertCurrency(int id, BigDecimal tipoCambio) {
        IngresoDto ingreso = getIngreso(FilterFactory.toList(FilterFactory.eq("e.id", id)));

        Assert.notNull(ingreso, "El CFDI emitido no existe con el id proporcionado");
        Assert.isTrue("ingreso".equals(ingreso.getTipoComprobante()) || "egreso".equals(ingreso.getTipoComprobante()) ||
        "traslado".equals(ingreso.getTipoComprobante()), "El CFDI debe ser de tipo ingreso, egreso o traslado");


        JSONObject extraJson = StringUtils.isBlank(ingreso.getExtra()) ? new JSONObject() : new JSONObject(ingreso.getExtra());

        if (tipoCambio != null) {

            // Once converted, the record already says MXN. The pesos check applies only before the
            // first conversion.
            if (extraJson == null || !extraJson.has("div_ori")) {
                String moneda = StringUtils.trimToNull(ingreso.getMoneda());
                Assert.notNull(moneda, "El CFDI no indica moneda, por lo que se entiende que es en pesos mexicanos");
                Assert.isTrue(!CurrencyUtils.isPesos(moneda, ingreso.getTipoCambio()), "El CFDI está indicado en pesos mexicanos");
            }

            //Si el valor es el mismo, nos salimos.
            if (!Helper.isDiff(tipoCambio, ingreso.getTipoCambio()))
                return;
        } else {
           // Reverting needs the snapshot. Without "div_ori" there is nothing to restore.
           Assert.isTrue(extraJson != null && extraJson.has("div_ori"), "El CFDI no ha sido convertido previamente");
        }


        List<CfdiImpuestoDto> taxes = CfdiTaxUtils.groupIngresoTaxesById(ingreso.getImpuestos());
        List<PartidaIngresoDto> partidas = findPartidaIngresos(FilterFactory.toList(FilterFactory.eq("e.ingreso_id", id)), null, -1, -1);

        if(tipoCambio != null) {
            JSONObject divOri = (extraJson != null && extraJson.has("div_ori")) ? extraJson.getJSONObject("div_ori") : null;

            // The snapshot is written only once, at the first conversion. Later conversions reuse
            // it, so a second rate is applied to the original amounts. Example: subtotal 100 USD
            // at 17.5 gives 1750, then at 18 gives 1800 (not 1750 × 18).
            if(divOri == null) {
                divOri = new JSONObject();
                divOri.put("mo", ingreso.getMoneda());
                divOri.put("tc", ingreso.getTipoCambio());
                // "tcu" holds the rate currently applied. It is set just below for both a first
                // conversion and a re-conversion.
                divOri.put("tcu", NumericUtils.ZERO);
                divOri.put("su", ingreso.getSubtotal());

                if (ingreso.getDescuento() != null) {
                    divOri.put("de", ingreso.getDescuento());
                }

                divOri.put("to", ingreso.getTotal());



                for (CfdiImpuestoDto tax : taxes) {
                    divOri.put(tax.getNombreUnico(), tax.getValor());
                }

                for (PartidaIngresoDto part : partidas) {
                    // Line amounts are keyed by partida id plus a suffix, e.g. partida 42 stores
                    // "42_cu" and "42_im".
                    divOri.put(Integer.toString(part.getId()) + "_" + "cu", part.getCostoUnitario());
                    divOri.put(Integer.toString(part.getId()) + "_" + "im", part.getImporte());
                }
            }

            divOri.put("tcu", tipoCambio);

            for (CfdiImpuestoDto tax : taxes) {
                // Taxes are recomputed from the snapshot values, not from the currently stored
                // ones.
                tax.setValor(NumericUtils.bgMuliply(divOri.getBigDecimal(tax.getNombreUnico()), tipoCambio));
            }



            Query query = Query.update(getQueryContext().getTenantId(), "ingreso").add(Restrictions.eq("id", ingreso.getId()));

            if (Helper.isDiff(ingreso.getMoneda(), "MXN")) {
                query.addValue("moneda", "MXN");
            }


            if (ingreso.getTipoCambio() != null) {
                // After conversion the amounts are in pesos, so the stored exchange rate is
                // cleared. The original rate survives only as "tc" in the snapshot.
                query.addValue("tipocambio", null);
            }

            query.addValue("subtotal", NumericUtils.bgMuliply(divOri.getBigDecimal("su"), tipoCambio))
                    .addValue("total", NumericUtils.bgMuliply(divOri.getBigDecimal("to"), tipoCambio))
                    .addValue("impuestos", CfdiTaxUtils.serializeTaxes(taxes));



            if (ingreso.getDescuento() != null) {
                query.addValue("descuento", NumericUtils.bgMuliply(divOri.getBigDecimal("de"), tipoCambio));
            }

            // extraJson is never null here: a blank extra field starts as an empty object.
            extraJson.put("div_ori", divOri);
            query.addValue("extra", extraJson.toString());

            executeUpdate(query);

            // Each partida needs its "_cu" and "_im" keys in the snapshot. getBigDecimal throws
            // JSONException when one is absent.
            for (PartidaIngresoDto part : partidas) {
                BigDecimal cu = divOri.getBigDecimal(Integer.toString(part.getId()) + "_" + "cu");
                BigDecimal im = divOri.getBigDecimal(Integer.toString(part.getId()) + "_" + "im");

                executeUpdate(Query.update(getQueryContext().getTenantId(), "partidaingreso")
                        .addValue("costounitario", NumericUtils.bgMuliply(cu, tipoCambio))
                        .addValue("importe", NumericUtils.bgMuliply(im, tipoCambio))
                        .add(Restrictions.eq("id", part.getId())));
            }

        } else {

            JSONObject divOri = extraJson.getJSONObject("div_ori");

            for (CfdiImpuestoDto tax : taxes) {
                tax.setValor(divOri.getBigDecimal(tax.getNombreUnico()));
            }


            Query query = Query.update(getQueryContext().getTenantId(), "ingreso")
                    .addValue("moneda", divOri.getString("mo"))
                    .addValue("tipocambio", divOri.getBigDecimal("tc"))
                    .addValue("subtotal", divOri.getBigDecimal("su"))
                    .addValue("total", divOri.getBigDecimal("to"))
                    .addValue("impuestos", CfdiTaxUtils.serializeTaxes(taxes))
                    .add(Restrictions.eq("id", ingreso.getId()));

            // The discount is restored only if it was recorded at conversion time. Otherwise the
            // stored discount is left as is.
            if (divOri.has("de")) {
                query.addValue("descuento", divOri.getBigDecimal("de"));
            }

            extraJson.remove("div_ori");
            // When the snapshot was the only content, extra is stored as null rather than "{}".
            query.addValue("extra", extraJson.length() > 0 ? extraJson.toString() : null);
            executeUpdate(query);

            for (PartidaIngresoDto part : partidas) {
                BigDecimal cu = divOri.getBigDecimal(Integer.toString(part.getId()) + "_" + "cu");
                BigDecimal im = divOri.getBigDecimal(Integer.toString(part.getId()) + "_" + "im");

                executeUpdate(Query.update(getQueryContext().getTenantId(), "partidaingreso")
                        .addValue("costounitario", cu)
                        .addValue("importe", im)
                        .add(Restrictions.eq("id", part.getId())));
            }

        }


    }

    @Override
    public void cancelInvoice(int id, String motivo, String uuidSustitucion, boolean limpiarRelaciones, String conexionSatId) {
        Assert.isTrue(id > 0, "El id del comprobante es inválido");
        Assert.hasText(motivo, "El motivo es inválido");

        // The motive must be one of the values accepted by BajaMotivo.MotiveValidator.
        Assert.notNull(BajaMotivo.MotiveValidator.lookup(motivo), "El motivo no está permitido");

        IngresoDto ingreso = getIngreso(FilterFactory.toList(FilterFactory.eq("e.id", id)));



        // A pending request or a finished cancellation is rejected, so no second request reaches
        // the SAT.
        if("En Proceso".equals(ingreso.getStatus())) {
            throw new AppException("El comprobante ya tiene una solicitud de cancelación en proceso");
        }

        if("Cancelado".equals(ingreso.getStatus())) {
            throw new AppException("El comprobante ya está cancelado");
        }

        CuentaPorCobrarDto cxc = null;

        // Bank-side checks run only when the CFDI is linked to banking (non-blank statusBanco) and
        // is not a payment receipt. Each document type must first have its dependent records
        // removed.
        if(   StringUtils.trimToNull(ingreso.getStatusBanco()) != null  &&  !"pago".equals(ingreso.getTipoComprobante())) {

            if("CxC".equals(ingreso.getTipoDocumento())) {

                cxc = empresaContext.cuentaPorCobrarDao().findOne(FilterBuilder.filterEq("e.ingreso_id", ingreso.getId()));

                // For income, the receivable must have no collections and no credits applied
                // against it. For an egreso, it must not have been applied as a credit to another
                // receivable.
                if (!"egreso".equals(ingreso.getTipoComprobante())) {

                    Assert.isTrue(empresaContext.cobroRealizadoDao().count(FilterBuilder.filterEq("e.cuenta_id", cxc.getId())) == 0,
                            "No se puede cancelar el CFDI por que la cuenta por cobrar ya posee cobros");

                    Assert.isTrue(empresaContext.cuentaPorCobrarDao().count(FilterBuilder.filterEq("e.cuentadebito_id", cxc.getId())) == 0,
                            "No se puede cancelar el CFDI por que la cuenta por cobrar tiene descuentos aplicados, quítelos primero");
                } else {
                    Assert.isTrue(empresaContext.cuentaPorCobrarDao().count(FilterBuilder.filterEq("e.cuentacredito_id", cxc.getId())) == 0,
                            "No se puede cancelar el CFDI por que la cuenta por cobrar fué descontada de otra cuenta por cobrar, quítela primero");
                }
            } else if("Cobro".equals(ingreso.getTipoDocumento())) {
                Assert.isTrue(empresaContext.cobroRealizadoDao().countRelated(FilterBuilder.filterEq("e.ingreso_id", ingreso.getId())) == 0,
                        "No se puede cancelar el CFDI por que ya fué cobrado");
            } else if("Pago".equals(ingreso.getTipoDocumento())) {
                Assert.isTrue(empresaContext.pagoRealizadoDao().countRelated(FilterBuilder.filterEq("e.ingreso_id", ingreso.getId())) == 0,
                        "No se puede cancelar el CFDI por que ya fué aplicado en devolución");
            } else if("CxP".equals(ingreso.getTipoDocumento())){
                Assert.isTrue(empresaContext.cuentaPorPagarDao().countRelated(FilterBuilder.filterEq("e.ingreso_id", ingreso.getId())) == 0,
                        "No se puede cancelar el CFDI de nómina por que ya fué enviado a Cuentas por Pagar, elimínela primero");

                Assert.isTrue(!empresaContext.cuentaPorPagarDao().hasIngreso(ingreso.getId()),
                      "No se puede cancelar el CFDI de nómina por que ya fué enviado a Cuentas por Pagar, elimínela primero");
            } else {
                // An unknown document type stops the cancellation instead of skipping the bank
                // checks.
                Assert.isTrue(false, "El tipo de documento del cfdi emitido no es reconocido para bancos: "
                        + ingreso.getTipoDocumento());
            }

        }


        // CFDIs issued in a closed accounting month can't be cancelled.
        if(empresaContext.statusEjercicioDao().isCerrado(ingreso.getFechaExpedicion())) {
            Assert.isTrue(false, "El mes ha sido cerrado: "+ FormatUtils.StringMonthYearFormat.format(ingreso.getFechaExpedicion()));
        }

        CancelacionExtra ce = new CancelacionExtra();
        ce.setMotivo(motivo);
        // A null replacement UUID is stored and sent as an empty string.
        ce.setUuidSustitucion(StringUtils.trimToEmpty(uuidSustitucion));

        JSONObject extraJson = ExtraJsonParser.parse(ingreso.getExtra());
        // The cancellation details are written to extra even when no remote request is made below.
        extraJson.put("cancelacion", ExtraJsonParser.toJson(globalContext.jacksonObjectMapper(), ce));


        int idAcuseCancelacion = 0;
        // The status stays "En Proceso" when no cancellation is attempted: not stamped, not
        // "Vigente", or modality "CFD".
        String status = "En Proceso";

        //Intentamos cancelar
        if(ingreso.getXmlId() > 0 && "Vigente".equals(ingreso.getStatus()) && !"CFD".equals(ingreso.getModalidad())) {

            // UUIDs starting with "AAAAAAAA" are test stamps. They are cancelled with the fake
            // canceller and marked "Cancelado" directly.
            boolean prueba = ingreso.getUuid().startsWith("AAAAAAAA");

            CertificadoEmisorDto certificado = empresaContext.certificadoEmisorDao().findVigente();
            Assert.notNull(certificado, "No existen CSD Vigentes");

            File xmlFile = DocumentFileCache.getXmlFileForCompany(getQueryContext(),
                    ingreso.getXmlId(), empresaContext.archivoDao());

            File certFile = DocumentFileCache.getCerFileForCompany(getQueryContext(),
                    certificado.getArchivoCerId(), empresaContext.archivoDao());

            File keyFile = DocumentFileCache.getKeyFileForCompany(getQueryContext(),
                    certificado.getArchivoKeyId(), empresaContext.archivoDao());

            LicenseManager cfdi = CfdiUtil.readCfdi(xmlFile);

            // Passing a SAT connection id selects the direct SAT path, which requires a valid
            // license. Otherwise cfdiServices performs the cancellation.
            if(!prueba && conexionSatId != null) {

                if(!querySource.getLicense().isValid()) {
                    throw new RuntimeException("Su licencia ha expirado");
                }

                SatConnection2 connection = empresaContext.portalCfdiDao().findConexion(conexionSatId);
                Assert.notNull(connection, "La conexión al SAT no existe con el id proporcionado");

                boolean productionRemplate = empresaContext.configuracionDao().getBoolean("__831__");

                CancelResponse resp = connection.getCancelService().cancel(ingreso.getUuid(), ce.getMotivo(), ce.getUuidSustitucion(),
                        certFile, keyFile, certificado.getClave(), productionRemplate);

                // The SAT may answer with a status other than "Cancelado". That status is stored
                // as is, and the cancellation-only steps below are skipped.
                status = resp.getStatus();

                if(resp.getAcuse() != null) {
                    idAcuseCancelacion = empresaContext.archivoDao().save("AcuseCancelacion" + ingreso.getUuid() + ".pdf",
                            resp.getAcuse());
                }

            } else  {

                if(!prueba) {
                    status = cfdiServices.cancel(cfdi, ce.getMotivo(), ce.getUuidSustitucion(),
                            certFile, keyFile, certificado.getClave());

                } else {
                    //Pruebas
                    globalContext.fakeCfdiTimbradorCancelador().cancel(cfdi, ce.getMotivo(), ce.getUuidSustitucion(),
                            null);

                    status = "Cancelado";
                }
            }
        }


        Query query = Query.update(getQueryContext().getTenantId(), "ingreso")
                .addValue("status", status)
                .addValue("extra", extraJson.toString())
                .add(Restrictions.eq("id", id));

        // The cancellation date, the bank status and clearing the relations apply only when
        // cancellation actually completed.
        if("Cancelado".equals(status)) {
            query.addValue("fechaCancelacion", new Date());
        }


        if(idAcuseCancelacion > 0) {
            query.addValue("cancelacion_id", idAcuseCancelacion);
        }

        // cxc is set only for receivable-type CFDIs, so only those get their bank status marked
        // "Cancelada".
        if("Cancelado".equals(status)  &&  cxc != null) {
            query.addValue("statusbanco", "Cancelada");
        }

        executeUpdate(query);

        if("Cancelado".equals(status)) {
            // The relations are cleared after the status update, so they change only for a CFDI
            // already recorded as cancelled.
            clearCancelRelations(ingreso, cxc, new Date(), limpiarRelaciones);
        }

        int tenantId = getQueryContext().getTenantId();
        String modulo = "CFDI";
        String action = "Cancelar";
        String docRef = CurrencyUtils.getDocumentRef(ingreso);

        StringBuilder detail = new StringBuilder();
        detail.append("Solicitud de Cancelación: ");
        detail.append(FormatUtils.SimpleDateFormat.format(new Date()));
        detail.append(", Status: "+status);

        // An audit entry is written for every request, including ones left "En Proceso".
        globalContext.globalAuditoriaDao().register(tenantId, modulo, action, "EM/"+docRef, null, detail.toString());

    }

}
