package com.belnovio.cofac.ingreso;

import com.belnovio.aux.cancel.CfdiRecord;
import com.belnovio.aux.cancel.SatConnection2;
import com.belnovio.cofac.server.api.dao.IngresoDao;
import com.belnovio.cofac.services.CfdiServices;
import com.belnovio.cofac.accounting2.CurrencyUtils;
import com.belnovio.cofac.accounting2.DocumentFileCache;
import com.belnovio.cofac.accounting2.ExtraJsonParser;
import com.belnovio.cofac.accounting2.FilterBuilder;
import com.belnovio.cofac.update.UpdaterBase;
import com.belnovio.cofac.util.CofacUtils;
import com.belnovio.cofac.dto.common.ArchivoDto;
import com.belnovio.cofac.dto.empresa.DomicilioFiscalDto;
import com.belnovio.cofac.dto.empresa.IngresoDto;
import com.belnovio.cofac.dto.empresa.PartidaIngresoDto;
import com.belnovio.cofac.dto.empresa.bancos.CuentaPorCobrarDto;
import com.belnovio.cofac.spring.main.EmpresaDataContext;
import com.belnovio.cofac.spring.main.GlobalDataContext;
import com.belnovio.common.querier.Filter;
import com.belnovio.common.querier.FilterFactory;
import com.belnovio.common.util.FormatUtils;
import com.belnovio.common.util.LocalDateUtils;
import com.belnovio.querier.Helper;
import com.belnovio.querier.Query;
import com.belnovio.querier.projection.Projections;
import com.belnovio.querier.restriction.Restrictions;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.Map;
import org.apache.commons.lang3.StringUtils;
import org.json.JSONArray;
import org.json.JSONObject;
import org.jsoup.Jsoup;
import org.jsoup.nodes.Element;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.util.Assert;

/**
 * Emitted CFDIs (ingreso): status transitions, cancellation receipts, addendas and counts, all
 * scoped to the query context's empresa.
 */
public class IngresoService extends QueryDaoSupport implements IngresoDao {

    @Autowired
    private GlobalDataContext globalContext;

    @Autowired
    private EmpresaDataContext empresaContext;

    @Autowired
    private UpdaterBase updater;

    @Autowired
    private CfdiServices cfdiServices;

    // Detaches the documents linked to a cancelled CFDI; optionally reverts the stock movements of its partidas
    private void clearCancelRelations(IngresoDto theIngreso, CuentaPorCobrarDto theCxC, Date fechaCancelacion,
                                      boolean revertirMovimientos) {
        // Partidas are loaded before any update, so their movimiento/virtual ids remain available
        // for reverting after they are nulled below.
        List<PartidaIngresoDto> partidas = findPartidaIngresos(FilterBuilder.filterEq(
                "e.ingreso_id", Integer.valueOf(theIngreso.getId())), null, -1, -1);
        if(theCxC != null) {
            executeUpdate(Query.update(getQueryContext().getEmpresaId(), "cuentaporcobrar")
                    .addValue("status", "Cancelada")
                    .add(Restrictions.eq("id", theCxC.getId())));
        }
        // Pago comprobantes also unlink their payment rows and the collections that point to this
        // CFDI.
        if("pago".equals(theIngreso.getTipoComprobante())) {
            executeUpdate(Query.update(getQueryContext().getEmpresaId(), "pagoingreso")
                    .addValue("cobrorealizado_id", null)
                    .add(Restrictions.eq("ingreso_id", theIngreso.getId())));
            executeUpdate(Query.update(getQueryContext().getEmpresaId(), "cobrorealizado")
                    .addValue("emitido_id", null)
                    .add(Restrictions.eq("emitido_id", theIngreso.getId())));
        }
        executeUpdate(Query.update(getQueryContext().getEmpresaId(), "venta")
                .addValue("ingreso_id", null)
                .add(Restrictions.eq("ingreso_id", theIngreso.getId())));
        executeUpdate(Query.update(getQueryContext().getEmpresaId(), "ordenservicio")
                .addValue("ingreso_id", null)
                .add(Restrictions.eq("ingreso_id", theIngreso.getId())));
        if(revertirMovimientos) {
            for(PartidaIngresoDto partida : partidas) {
                // Partidas without a stock or virtual movement have nothing to revert.
                if(partida.getMovimientoId() <= 0 && partida.getVirtualId() <= 0) {
                    continue;
                }
                executeUpdate(Query.update(getQueryContext().getEmpresaId(), "partidaingreso")
                        .addValue("movimiento_id", null)
                        .addValue("virtual_id", null)
                        .add(Restrictions.eq("id", partida.getId())));
                // Comprobantes of type ingreso revert both the movement and the virtual movement;
                // other types revert only the movement.
                if("ingreso".equals(theIngreso.getTipoComprobante())) {
                    empresaContext.productoMovimientoDao().revertMovimientos(partida.getMovimientoId(),
                            partida.getVirtualId());
                    continue;
                }
                empresaContext.productoMovimientoDao().revertMovimiento(partida.getMovimientoId());
            }
        }
    }

    @Override
    public int downloadAcuseCancelacion(int ingresoId, String satConnectionId) {
        Assert.isTrue(ingresoId > 0, "El id del comprobante es inválido");
        IngresoDto theDto = getIngreso(FilterFactory.toList(
                FilterFactory.eq("e.id", ingresoId)));
        Assert.isTrue(theDto.getXmlId() > 0, "El comprobante emitido no ha sido timbrado");
        // A CFDI holds at most one receipt. Once cancelacion_id is stored below, later calls fail
        // here.
        Assert.isTrue(theDto.getCancelacionId() == 0, "El comprobante emitido ya tiene el acuse de cancelación");

        Assert.notNull(satConnectionId, "Se requiere el id de conexión al SAT para poder cancelar");
        SatConnection2 satConnection = empresaContext.portalCfdiDao().findConnection(satConnectionId);
        Assert.notNull(satConnection, "La conexión al SAT no existe con el id proporcionado");
        // The portal session must be connected before the UUID lookup and the download.
        satConnection.getPortal().connect();

        // The lookup is by UUID, so exactly one record is expected; zero or several results abort
        // before anything is saved.
        List<CfdiRecord> recList = satConnection.getPortal().findByUuids(
                Arrays.asList(new String[]{theDto.getUuid()}));
        if(recList.size() == 0) {
            throw new RuntimeException("No se encontró el CFDI en la página del SAT");
        }
        if(recList.size() > 1) {
            throw new RuntimeException("La página del SAT arrojó mas de un CFDI con el UUID");
        }

        CfdiRecord rec = recList.get(0);
        Assert.notNull(rec.getAcuseLink(),
                "El SAT no tiene habilitado la descarga del acuse de cancelación par éste CFDI");
        byte[] pdfBytes = satConnection.getPortal().downloadAcuse(rec);
        Assert.notNull(pdfBytes, "Ocurrió un error al descargar el acuse de cancelación");
        // The PDF is stored as "AcuseCancelacion" + UUID + ".pdf" and its archivo id is linked to
        // the ingreso.
        int archivoId = empresaContext.archivoDao().saveArchivo(
                "AcuseCancelacion" + theDto.getUuid() + ".pdf", pdfBytes);

        executeUpdate(Query.update(getQueryContext().getEmpresaId(), "ingreso")
                .addValue("cancelacion_id", archivoId)
                .add(Restrictions.eq("id", theDto.getId())));
        // Returns the id of the stored receipt file.
        return archivoId;
    }

    @Override
    public String sendAcuseCancelacion(int cuentaCorreoId, int ingresoId, String para,
                                       String asunto, String cuerpo) {
        Assert.isTrue (cuentaCorreoId > 0, "El id de la cuenta de correo para la notificación es invalido");
        IngresoDto theIngreso = getIngreso(FilterFactory.toList(
                FilterFactory.eq("e.id", ingresoId)));
        Assert.notNull(theIngreso, "El CFDI emitido no existe con el id: " + ingresoId);
        Assert.isTrue(theIngreso.getCancelacionId() > 0, "El comprobante no posee el acuse de cancelacion");
        // When no recipient is given, the e-mail from the CFDI's domicilio fiscal is used and must
        // have text.
        String emDest = para;
        if (emDest == null) {
            DomicilioFiscalDto tempDom = empresaContext.personaDao().findDomicilio(FilterFactory.toList(
                    FilterFactory.eq("e.id", theIngreso.getDomicilioId())));
            Assert.hasText(tempDom.getCorreoElectronico(),
                    "El cliente o empleado no tiene configurado un correo electrónico para el envio");
            emDest = tempDom.getCorreoElectronico();
        }
        String emSubject = asunto, emPlain = cuerpo;
        // A null subject selects the configured templates, with placeholders built from the CFDI.
        if (emSubject == null) {
            Map<String,String> theMap = CurrencyUtils.buildPlaceholders(theIngreso, true);
            emSubject = empresaContext.configuracionDao().getValor("__063__");
            emPlain = empresaContext.configuracionDao().getValor("__380__");
            CofacUtils.replacePlaceholders(emSubject, theMap);
            CofacUtils.replacePlaceholders(emPlain, theMap);
        }

        File tempFile = null;
        // The cached receipt PDF is copied to a temp file under a name containing the UUID for the
        // attachment.
        tempFile = DocumentFileCache.copyToTemp(DocumentFileCache.getPdfFileForCompany(
                getQueryContext(), theIngreso.getCancelacionId(), empresaContext.archivoDao()),
                "Acuse_Cancelacion_" + theIngreso.getUuid() + ".pdf");
        globalContext.mailService().send(cuentaCorreoId,
                emDest, asunto, cuerpo, tempFile);

        //Si es la primera vez...
        if(theIngreso.getEnviadoCancelacion() == null) {
            // The first send is recorded only when enviadocancelacion is still null; later sends
            // leave it unchanged.
            executeUpdate(Query.update(getQueryContext().getEmpresaId(), "ingreso")
                    .addValue("enviadocancelacion", para)
                    .add(Restrictions.eq("id", ingresoId)));
        }
        // Returns the address actually used, which may come from the domicilio.
        return emDest;
    }

    @Override
    public void updateStatus(int id, String status, Date fechaCancelacion) {
        Assert.isTrue(id > 0, "El id del ingreso es inválido");
        Assert.isTrue("Vigente".equals(status) || "En Proceso".equals(status) ||
                        "Cancelado".equals(status) || "Invalido".equals(status),
                "El status debe ser vigente, en proceso, cancelado o inválido");

        IngresoDto theIngreso = getIngreso(FilterFactory.toList(
                FilterFactory.eq("e.id", id)));
        Assert.notNull(theIngreso,"El CFDI emitido no existe con el id proporcionado");
        Assert.isTrue(theIngreso.getXmlId() > 0,
                "El CFDI no ha sido timbrado, no se puede actualizar su status utilizando éste mecanismo");

        // Requesting the current status is a no-op: nothing is written, no audit entry is made and
        // taxes are not recalculated.
        if(theIngreso.getStatus().equals(status)) return;

        //Validar transiciones permitidas
        if("Vigente".equals(theIngreso.getStatus())) {
            // Allowed transitions. Only a Vigente CFDI can move to Invalido; En Proceso and
            // Cancelado cannot. Invalido may move to any of the other three.
            Assert.isTrue("En Proceso".equals(status) || "Cancelado".equals(status) || "Invalido".equals(status),
                    "El nuevo status debe ser en proceso, cancelado o inválido cuando el actual es vigente");
        } else if("En Proceso".equals(theIngreso.getStatus())) {
            Assert.isTrue("Vigente".equals(status) || "Cancelado".equals(status),
                    "El nuevo status debe ser vigente o cancelado cuando el actual es en proceso");
        } else if("Cancelado".equals(theIngreso.getStatus())) {
            Assert.isTrue("Vigente".equals(status) || "En Proceso".equals(status),
                    "El nuevo status debe ser vigente o en proceso cuando el actual es cancelado");
        } else if("Invalido".equals(theIngreso.getStatus())) {
            Assert.isTrue("Vigente".equals(status) || "En Proceso".equals(status) || "Cancelado".equals(status),
                    "El nuevo status debe ser vigente, en proceso o cancelado cuando el actual es inválido");
        }

        // A cancellation date is generated only when neither a stored date nor a given date
        // exists.
        if("Cancelado".equals(status) && theIngreso.getFechaCancelacion() == null && fechaCancelacion == null) {
            fechaCancelacion = new Date();
        }
        // Returning to Vigente always clears the cancellation date, which is then written below as
        // a change.
        if("Vigente".equals(status)) {
            fechaCancelacion = null;
        }

        //Validaciones del status de Banco
        CuentaPorCobrarDto theCxC = null;
        // Bank checks run only when statusBanco has text and the CFDI goes from Vigente or En
        // Proceso to Cancelado, and never for the Pago category. theCxC is assigned only inside
        // this branch.
        if(StringUtils.trimToNull(theIngreso.getStatusBanco()) != null) {
            if(("Vigente".equals(theIngreso.getStatus()) ||
                        "En Proceso".equals(theIngreso.getStatus())) &&
                    "Cancelado".equals(status) && !"Pago".equals(theIngreso.getCategoria())) {

                if("CxC".equals(theIngreso.getTipoDocumento())) {
                    theCxC = empresaContext.cuentaPorCobrarDao().findFirst(FilterBuilder.filterEq(
                            "e.ingreso_id", Integer.valueOf(theIngreso.getId())));
                    // For non-egreso CFDIs, cancelling is blocked if the receivable has
                    // collections or discounts applied. For egreso, it is blocked if this
                    // receivable was used to discount another.
                    if(!"egreso".equals(theIngreso.getTipoComprobante())) {
                        Assert.isTrue(empresaContext.cobroRealizadoDao().count(FilterBuilder.filterEq(
                                "e.cuenta_id", theCxC.getId())) == 0,
                                "No se puede cancelar el CFDI por que la cuenta por cobrar ya posee cobros");
                        Assert.isTrue(empresaContext.cuentaPorCobrarDao().count(FilterBuilder.filterEq(
                                "e.cuentadebito_id", theCxC.getId())) == 0,
                                "No se puede cancelar el CFDI por que la cuenta por cobrar tiene descuentos aplicados, quítelos primero");
                    }else {
                        Assert.isTrue(empresaContext.cuentaPorCobrarDao().count(FilterBuilder.filterEq(
                                "e.cuentacredito_id", theCxC.getId())) == 0,
                                "No se puede cancelar el CFDI por que la cuenta por cobrar fué descontada de otra cuenta por cobrar, quítela primero");
                    }
                } else if("Cobro".equals(theIngreso.getTipoDocumento())) {
                    Assert.isTrue(empresaContext.cobroRealizadoDao().countRows(FilterBuilder.filterEq(
                            "e.ingreso_id", theIngreso.getId())) == 0,
                            "No se puede cancelar el CFDI por que ya fué cobrado");
                } else if("Pago".equals(theIngreso.getTipoDocumento())) {
                    Assert.isTrue(empresaContext.pagoRealizadoDao().countRows(FilterBuilder.filterEq(
                            "e.ingreso_id", theIngreso.getId())) == 0,
                            "No se puede cancelar el CFDI por que ya fué aplicado en devolución");
                } else if("CxP".equals(theIngreso.getTipoDocumento())) {
                    Assert.isTrue(empresaContext.cuentaPorPagarDao().countRows(FilterBuilder.filterEq(
                            "e.ingreso_id", theIngreso.getId())) == 0,
                            "No se puede cancelar el CFDI asociado a la nómina por que ya fué enviado a Cuentas por Pagar, elimínela primero");
                    // Nómina CFDIs are checked twice: by counting CxP rows for the ingreso and
                    // through existsByIngreso. Either one blocks the cancellation.
                    Assert.isTrue(!empresaContext.cuentaPorPagarDao().existsByIngreso(theIngreso.getId()),
                            "No se puede cancelar el CFDI asociado a la nómina por que ya fué enviado a Cuentas por Pagar, elimínela primero");
                } else {
                    Assert.isTrue(false,
                            "El tipo de documento del cfdi emitido no es reconocido para bancos: " + theIngreso.getTipoDocumento());
                }
            }
        }

        StringBuilder sb = new StringBuilder();
        Query query = Query.update(getQueryContext().getEmpresaId(), "ingreso");
        if (Helper.isDiff(theIngreso.getStatus(), status)) {
            query.addValue("status", status);
            sb.append("Status [").append(StringUtils.trimToEmpty(theIngreso.getStatus())).append("->")
                    .append(status).append("]");
        }
        if (Helper.isDiff(theIngreso.getFechaCancelacion(), fechaCancelacion)) {
            query.addValue("fechaCancelacion", fechaCancelacion);
            if (sb.length() > 0) sb.append(", ");
            sb.append("Fecha Cancelación [").append(
                            theIngreso.getFechaCancelacion() != null ? FormatUtils.SimpleDateFormat
                                    .format(theIngreso.getFechaCancelacion()) : "")
                    .append("->")
                    .append(fechaCancelacion != null ? FormatUtils.SimpleDateFormat
                            .format(fechaCancelacion) : "").append("]");
        }

        //DOCUMENTOS QUE AFECTAN A BANCOS
        if(theCxC != null) {
            // The receivable becomes Cancelada when cancelling. Otherwise it becomes Por Descontar
            // for egreso and Por Cobrar for everything else.
            String statusCxC = "Cancelada";
            if(!"Cancelado".equals(status)) {//si no se está cancelando...
                statusCxC = "egreso".equals(theIngreso.getTipoComprobante()) ? "Por Descontar" : "Por Cobrar";
            }
            if(Helper.isDiff(theCxC.getStatus(), statusCxC)) {
                executeUpdate(Query.update(getQueryContext().getEmpresaId(), "cuentaporcobrar")
                        .addValue("status", statusCxC)
                        .add(Restrictions.eq("id", theCxC.getId())));
            }
            // The ingreso's statusbanco mirrors the receivable status and is written in the same
            // update as status and date.
            if(Helper.isDiff(theIngreso.getStatusBanco(), statusCxC)) {
                query.addValue("statusbanco", statusCxC);
            }
        }

        // The id restriction is added and the update executed only when at least one column
        // changed.
        if (query.getValues().size() > 0) {
            query.add(Restrictions.eq("id", id));
            executeUpdate(query);
        }

        // Cancelling a Pago-category CFDI unlinks its payment rows and the collections that
        // reference it as emitido_id.
        if("Cancelado".equals(status) && "Pago".equals(theIngreso.getCategoria())) {
            executeUpdate(Query.update(getQueryContext().getEmpresaId(), "pagoingreso")
                    .addValue("cobrorealizado_id", null)
                    .add(Restrictions.eq("ingreso_id", theIngreso.getId())));
            executeUpdate(Query.update(getQueryContext().getEmpresaId(), "cobrorealizado")
                    .addValue("emitido_id", null)
                    .add(Restrictions.eq("emitido_id", theIngreso.getId())));
        }
        // Relations are detached only on a move from Vigente or En Proceso to Cancelado. Stock
        // movements are not reverted here (false).
        if(("Vigente".equals(theIngreso.getStatus()) ||
                "En Proceso".equals(theIngreso.getStatus())) && "Cancelado".equals(status)) {
            clearCancelRelations(theIngreso, theCxC, fechaCancelacion, false);
        }

        // Auditing and tax recalculation happen only when status or date actually changed. The
        // audit key is serie+folio, with the UUID as fallback. For example, serie "A" and folio
        // "15" give "EM/A15".
        if(sb.length() > 0) {
            String eqClave = StringUtils.trimToEmpty(theIngreso.getSerie()) + StringUtils.trimToEmpty(theIngreso.getFolio());
            if(eqClave.length() == 0) eqClave = theIngreso.getUuid();
            globalContext.globalAuditoriaDao().registrar(getQueryContext().getEmpresaId(),
                    "CFDI", "Cambio", "EM/" + eqClave, null, sb.toString());

            //Recalcular impuestos
            if(fechaCancelacion != null) {
                // Taxes are recalculated from the cancellation date. This is skipped when the date
                // is null, as after returning to Vigente.
                empresaContext.calculoImpuestosDao().recalcular(LocalDateUtils.toLocalDateTime(fechaCancelacion),true);
            }
        }
    }

    @Override
    public void setIgnorar(int ingresoId, boolean ignorar) {
        Assert.isTrue(ingresoId > 0, "El id es cero");
        IngresoDto theIngreso = getIngreso(FilterFactory.toList(
                FilterFactory.eq("e.id", ingresoId)));
        Assert.notNull(theIngreso, "El ingreso no existe con el id proporcionado");
        // Only Vigente or Cancelado CFDIs that are not yet accounted for can be flagged.
        Assert.isTrue("Vigente".equals(theIngreso.getStatus()) || "Cancelado".equals(theIngreso.getStatus()),
                "El status del CFDI debe ser vigente o cancelado");
        Assert.isNull(theIngreso.getContabilidad(),"El ingreso ya fue contabilizado");
        // Writes only when the flag changes.
        if (theIngreso.isIgnorar() != ignorar) {
            executeUpdate(Query.update(getQueryContext().getEmpresaId(), "ingreso")
                            .addValue("ignorar", ignorar)
                            .add(Restrictions.eq("id", theIngreso.getId())));
        }
    }

    @Override
    public void setAddenda(int ingresoId, JSONObject addenda) {
        Assert.isTrue(ingresoId > 0, "El id es cero");
        IngresoDto theIngreso = getIngreso(FilterFactory.toList(
                FilterFactory.eq("e.id", ingresoId)));
        Assert.notNull(theIngreso, "El ingreso no existe con el id proporcionado");
        Assert.isTrue(theIngreso.getXmlId() > 0,"Solo se puede integrar addenda a CFDI's timbrados");

        // The addenda is kept under the "addenda" key of the extra JSON and is also embedded in
        // the stamped XML; both are rewritten.
        JSONObject extraJson = ExtraJsonParser.parse(theIngreso.getExtra());
        boolean hasAnteriorAddenda = extraJson.has("addenda");
        // Nothing is written when there was no addenda and none is given, or when the given one
        // equals the stored one.
        if((hasAnteriorAddenda == false && addenda == null) ||
           (hasAnteriorAddenda == true && addenda != null &&
             Helper.isDiff(extraJson.getJSONObject("addenda"), addenda) == false)) {
            return; //NO HAY CAMBIOS
        }

        // Removing and then putting replaces the old addenda. A null addenda only removes it.
        extraJson.remove("addenda");
        if(addenda != null) {//sólo al grabar
            extraJson.put("addenda", addenda);
        }

        //Actualizar en ingreso
        executeUpdate(Query.update(getQueryContext().getEmpresaId(), "ingreso")
                .addValue("extra", extraJson.toString())
                .add(Restrictions.eq("id", theIngreso.getId())));

        //Actualizar el XML
        ArchivoDto xmlDto = empresaContext.archivoDao().findArchivo(theIngreso.getXmlId());
        org.jsoup.nodes.Document htmlDoc;
        // The XML parser keeps prefixed names such as cfdi:Comprobante as they are, so the
        // selectors below match.
        try(InputStream xmlReader = new ByteArrayInputStream(xmlDto.getContenido())) {
            htmlDoc = Jsoup.parse(xmlReader, "UTF-8",
                    "", org.jsoup.parser.Parser.xmlParser());
        } catch (IOException ioEx) {
            ioEx.printStackTrace();
            throw new RuntimeException(ioEx);
        }
        // "cfdi|Addenda" is jsoup's syntax for the prefixed tag cfdi:Addenda. Only a direct child
        // of Comprobante is removed.
        Element existingAddenda = htmlDoc.select("cfdi|Comprobante > cfdi|Addenda").first();
        if(existingAddenda != null) {
            existingAddenda.remove();
        }
        if(addenda != null) {//sólo al grabar
            // The new Addenda is appended as the last child of Comprobante.
            Element addendaEle = htmlDoc.selectFirst("cfdi|Comprobante").appendElement("cfdi:Addenda");
            // Expected descriptor shape: {"v": {"eles": [element descriptors]}}.
            JSONArray eles = addenda.getJSONObject("v").getJSONArray("eles");
            for(int w = 0; w < eles.length(); w++) {
                //Incorporar las propiedades de manera iterativa
                appendAddendaNode(addendaEle, eles.getJSONObject(w));
            }
        }

        // The database content is updated first, and then the file cache is rewritten from that
        // archivo id.
        byte[] bytes = htmlDoc.toString().getBytes(StandardCharsets.UTF_8);
        empresaContext.archivoDao().updateContenido(theIngreso.getXmlId(), bytes);
        //Write to file cache
        DocumentFileCache.writeXml(getQueryContext(), theIngreso.getXmlId());
    }
    /**
     * Agregar los nodos en la addenda ubicada como primer parámetro
     */
    private void appendAddendaNode(Element addenda, JSONObject eleDescriptor) {
        // Element descriptor: optional "p" prefix, "n" name, required boolean "cv" (when true, "v"
        // is the text), optional "atrs" list of {p, n, v} and optional "eles" children, processed
        // recursively.
        Element newEle = addenda.appendElement(buildQualifiedName(eleDescriptor));
        if(eleDescriptor.getBoolean("cv")){
            newEle.text(eleDescriptor.getString("v"));
        }
        if(eleDescriptor.has("atrs")) {
            JSONArray jarray = eleDescriptor.getJSONArray("atrs");
            for(int w = 0; w < jarray.length(); w++) {
                JSONObject onAtr = jarray.getJSONObject(w);
                newEle.attr(buildQualifiedName(onAtr), onAtr.getString("v"));
            }
        }
        if(eleDescriptor.has("eles")) {
            JSONArray eles = eleDescriptor.getJSONArray("eles");
            for(int w = 0; w < eles.length(); w++) {
                //Incorporar las propiedades de manera iterativa
                appendAddendaNode(newEle, eles.getJSONObject(w));
            }
        }
    }

    /**
     * {"p":"ns","n":"Item"} gives "ns:Item"; without "p" the result is just "Item".
     */
    private String buildQualifiedName(JSONObject descriptor) {
        StringBuilder tempSB = new StringBuilder();
        if(descriptor.has("p")) {
            tempSB.append(descriptor.getString("p"));
            tempSB.append(":");
        }
        tempSB.append(descriptor.getString("n"));
        return tempSB.toString();
    }

    @Override
    public int countIngresos(List<Filter> filterList) {
        // The left joins make the aliases p, av, n and ori available to the filters; the count is
        // on e.id.
        Query query = Query.select(getQueryContext().getEmpresaId(), "ingreso as e")
                .setProjection(Projections.count("e.id"))
                .leftJoin("persona as p", "p.id","e.persona_id")
                .leftJoin("agenteventas av", "av.id", "e.agenteventas_id")
                .leftJoin("nomina as n", "n.id", "e.nomina_id")
                .leftJoin("ingreso as ori", "ori.id", "e.origen_id");
        applyFilters(query, filterList);
        return queryInt(query);
    }

}
