/*
 * Stores quotations in the cotizacion table and their line items in partidacotizacion, and moves
 * each quotation through its status values. saveQuotation creates a quotation as Pendiente.
 * updateStatus emails its PDF and marks it Enviada. addCfdi links an issued CFDI and marks it
 * Facturada. setQuotationNote sets one of three later statuses directly. Every method that checks
 * or changes a quotation first loads the current row through findOne, which runs findPage's joined
 * query. The cfdis column holds a comma-separated list of linked documents, and when it is not
 * blank it blocks deletion and conversion to a sale.
 */
package com.belnovio.cofac.dao.impl.jdbc.cotizacion;

import com.belnovio.cofac.dao.BaseQueryDao;
import com.belnovio.cofac.mapping.cotizaciones.CotizacionRowMapper;
import com.belnovio.cofac.dao.mapping.empresa.cotizacion.PartidaCotizacionRowMapper;
import com.belnovio.cofac.facade2.UploadedFile;
import com.belnovio.cofac.facade.reports.QuoteReport;
import com.belnovio.cofac.util2.CfdiReportUtils;
import com.belnovio.cofac.util2.ReportCache;
import com.belnovio.cofac.dto.empresa.DomicilioFiscalDto;
import com.belnovio.cofac.dto.empresa.IngresoDto;
import com.belnovio.cofac.dto.empresa.PersonaDto;
import com.belnovio.cofac.dto.empresa.SucursalDto;
import com.belnovio.cofac.dto.empresa.cotizacion.CotizacionDto;
import com.belnovio.cofac.dto.empresa.cotizacion.CotizadorDto;
import com.belnovio.cofac.dto.empresa.cotizacion.PartidaCotizacionDto;
import com.belnovio.cofac.dto.empresa.ventas.ProductoVentaDto;
import com.belnovio.cofac.dto.empresa.ventas.VentaDto;
import com.belnovio.cofac.spring.main.EmpresaDataContext;
import com.belnovio.cofac.spring.main.GlobalDataContext;
import com.belnovio.cofac.spring.main.ReportContext;
import com.belnovio.common.querier.Filter;
import com.belnovio.common.querier.FilterFactory;
import com.belnovio.common.querier.Order;
import com.belnovio.querier.Query;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.util.Assert;

import static com.belnovio.cofac.util2.FilterBuilders.byId;
import static com.belnovio.common.util.CollectionUtils.toList;
import static com.belnovio.common.util.NumericUtils.ne;
import static com.belnovio.querier.Helper.isDiff;
import static com.belnovio.querier.Helper.isDiffJson;
import static com.belnovio.querier.Query.delete;
import static com.belnovio.querier.Query.fromSequence;
import static com.belnovio.querier.Query.insert;
import static com.belnovio.querier.Query.select;
import static com.belnovio.querier.Query.update;
import static com.belnovio.querier.projection.Projections.count;
import static com.belnovio.querier.projection.Projections.createList;
import static com.belnovio.querier.projection.Projections.distinct;
import static com.belnovio.querier.projection.Projections.property;
import static com.belnovio.querier.projection.Projections.sql;
import static com.belnovio.querier.restriction.Restrictions.eq;
import static com.belnovio.querier.restriction.Restrictions.isNotNull;
import static org.apache.commons.lang3.StringUtils.isNotBlank;
import static org.apache.commons.lang3.StringUtils.trimToEmpty;
import static org.apache.commons.lang3.StringUtils.trimToNull;

/**
 * Builds every statement with the querier Query builder for the connection provider's dialect and
 * runs it through the BaseQueryDao helpers queryInt, queryList, queryStrings and executeUpdate2.
 * Apart from the three injected contexts it keeps no state of its own.
 */
public class QuotationDao extends BaseQueryDao implements com.belnovio.cofac.config.persistence.dao.quotation.QuotationDao {
    /**
     * Used only by updateStatus, for its mail service.
     */
    @Autowired
    private GlobalDataContext globalData;

    /**
     * Gives access to the persona, sucursal, cotizador, ingreso and venta DAOs, which are used to
     * check foreign ids and to create sales.
     */
    @Autowired
    private EmpresaDataContext empresaData;

    /**
     * Supplies the report service that turns QuoteReport into PDF bytes for getQuotationPdf.
     */
    @Autowired
    private ReportContext reportData;

    /**
     * Returns the next folio for a series, not a row id: the largest stored folio for the trimmed
     * serie plus one. For example, a serie of " B" is trimmed to "B", and if its highest folio is
     * 41 the method returns 42.
     */
    @Override
    public int findIdByFolio(String serie) {
        return queryInt(
                select(getConnectionProvider().getDialect(), "cotizacion as e")
                        .setProjection(sql("max(e.folio)", "max"))
                        .add(eq("e.serie", trimToEmpty(serie)))
        ) + 1;
    }

    /**
     * Validates the header's references, inserts the header, then inserts every item under the new
     * header id, which it returns.
     */
    @Override
    public int saveQuotation(CotizacionDto dto, List<PartidaCotizacionDto> items) {

        // A client is given either as an existing persona id or as a free-text name for a
        // prospect.
        Assert.notNull(dto, "El dto es inválido");
        Assert.notEmpty(items, "No existen partidas");
        Assert.isTrue(dto.getClienteId() > 0 || isNotBlank(dto.getClienteNombre()), "Se requiere un cliente");

        PersonaDto cliente = null;

        // A clienteId of zero or less means a prospect, so no persona is looked up and
        // posiblecliente is stored instead.
        if (dto.getClienteId() > 0) {
            cliente = empresaData.personaDao().findOne(byId(dto.getClienteId()));
            Assert.notNull(cliente, "El cliente no existe con el id proporcionado");
        }

        SucursalDto sucursal = null;

        // The branch is optional: a non-positive sucursalId leaves sucursal_id null.
        if (dto.getSucursalId() > 0) {
            sucursal = empresaData.sucursalDao().findOne(toList(FilterFactory.eq("e.id", dto.getSucursalId())));
            Assert.notNull(sucursal, "La sucursal no existe con el id proporcionado");
        }

        /**
         * Validar el domicilio fiscal del cliente
         */
        DomicilioFiscalDto domicilio = null;
        // The domicilio is optional in the same way; when an id is given, it must exist.
        if (dto.getDomicilioId() > 0) {
            domicilio = empresaData.personaDao().findDomicilio(toList(FilterFactory.eq("e.id", Integer.valueOf(dto.getDomicilioId()))));
            Assert.notNull(domicilio, "El domicilio del cliente no existe con el id especificado");
        }

        // The cotizador is always required, so any cotizadorId without a matching row fails here,
        // before anything is written.
        CotizadorDto cotizador = empresaData.cotizadorDao().findOne(byId(dto.getCotizadorId()));
        Assert.notNull(cotizador, "El cotizador no existe con el id proporcionado");

        // The header id comes from cofac_sequence, the same sequence the items use. The header is
        // then inserted with status Pendiente and enviado null. Its folio always comes from
        // findIdByFolio, so any folio on the dto is ignored.
        int id = queryInt(fromSequence(getConnectionProvider().getDialect(), "cofac_sequence"));

        /**
         * Insertar la cotizacion en la base de datos
         */
        executeUpdate2(
                insert(getConnectionProvider().getDialect(), "cotizacion")
                        .addValue("id", id)
                        .addValue("sucursal_id", sucursal != null ? Integer.valueOf(sucursal.getId()) : null)
                        .addValue("cliente_id", cliente != null ? Integer.valueOf(cliente.getId()) : null)
                        .addValue("posiblecliente", cliente != null ? (String) null : dto.getClienteNombre())
                        .addValue("domicilio_id", domicilio != null ? Integer.valueOf(domicilio.getId()) : null)
                        .addValue("cotizador_id", cotizador.getId())
                        .addValue("contacto", dto.getContacto())
                        .addValue("correo", dto.getCorreo())
                        .addValue("status", "Pendiente")
                        .addValue("motivo", dto.getMotivo())
                        .addValue("fecha", dto.getFecha())
                        .addValue("vigencia", dto.getVigencia())
                        .addValue("serie", trimToEmpty(dto.getSerie()))
                        .addValue("folio", findIdByFolio(dto.getSerie()))
                        .addValue("subtotal", dto.getSubtotal())
                        .addValue("descuento", dto.getDescuento())
                        .addValue("total", dto.getTotal())
                        .addValue("moneda", dto.getMoneda())
                        .addValue("impuestosjson", dto.getImpuestosJson())
                        .addValue("enviado", (String) null)
                        .addValue("extra", dto.getExtra()));

        // Each item gets a fresh sequence id and is tied to the header through cotizacion_id; any
        // id already set on the item dto is not used.
        for (PartidaCotizacionDto item : items) {

            int itemId = queryInt(
                    fromSequence(getConnectionProvider().getDialect(), "cofac_sequence")
            );

            executeUpdate2(
                insert(getConnectionProvider().getDialect(), "partidacotizacion")
                        .addValue("id", itemId)
                        .addValue("cotizacion_id", id)
                        .addValue("codigo", item.getCodigo())
                        .addValue("unidad", item.getUnidad())
                        .addValue("descripcion", item.getDescripcion())
                        .addValue("cantidad", item.getCantidad())
                        .addValue("precio", item.getPrecio())
                        .addValue("importe", item.getImporte())
                        .addValue("descuento", item.getDescuento())
                        .addValue("total", item.getTotal())
                        .addValue("impuestosjson", item.getImpuestosJson())
                        .addValue("comentarios", item.getComentarios())
            );
        }

        // This is the header id from the sequence, the value that listItems, findOne and the other
        // methods take.
        return id;
    }

    /**
     * Writes only the header columns that differ from the stored row, then brings the stored items
     * in line with the given list by updating, inserting and deleting.
     */
    @Override
    public void updateQuotation(CotizacionDto dto, List<PartidaCotizacionDto> items) {
        // The stored row serves both as the status guard and as the baseline for every column
        // comparison below.
        CotizacionDto current = findOne(toList(FilterFactory.eq("e.id", Integer.valueOf(dto.getId()))));

        // Only a Pendiente quotation can be edited; an Enviada, Facturada or Cancelada one is
        // rejected.
        Assert.isTrue("Pendiente".equals(current.getStatus()), "La cotización no está pendiente");
        Assert.isTrue(dto.getClienteId() > 0 || isNotBlank(dto.getClienteNombre()), "Se requiere un cliente");
        // A sucursal is checked only when it changes to a positive id; changing it to zero clears
        // it without a lookup.
        if(current.getSucursalId() != dto.getSucursalId() && dto.getSucursalId() > 0) {
            Assert.notNull(empresaData.sucursalDao().findOne(byId(dto.getSucursalId())), "La sucursal no existe con el id proporcionado");
        }
        PersonaDto persona = null;
        // The client is looked up whenever its id is positive, even if unchanged, because persona
        // supplies the value for cliente_id below.
        if(dto.getClienteId() > 0) {
            persona = empresaData.personaDao().findOne(byId(dto.getClienteId()));

            Assert.notNull(persona, "El cliente no existe con el id proporcionado");
        }

        // Like sucursal, the domicilio is checked only when it changes to a positive id.
        if (current.getDomicilioId() != dto.getDomicilioId() && dto.getDomicilioId() > 0) {
            Assert.notNull(empresaData.personaDao().findDomicilio(byId(dto.getDomicilioId())), "El domicilio no existe con el id especificado");
        }
        // A changed cotizador must exist; unlike the other references, there is no zero case that
        // skips the lookup.
        if (current.getCotizadorId() != dto.getCotizadorId()) {
            Assert.notNull(empresaData.cotizadorDao().findOne(byId(dto.getCotizadorId())), "El cotizador no existe con el id proporcionado");
        }

        // Maps the stored items by id. Each given item removes its match from the map, so whatever
        // is left after the loop was dropped by the caller and gets deleted.
        Map<Integer, PartidaCotizacionDto> currentItems = listItems(dto.getId()).stream().collect(Collectors.toMap(PartidaCotizacionDto::getId, x -> x));

        // Columns are added only when they differ, so the update touches only changed columns.
        Query q = update(getConnectionProvider().getDialect(), "cotizacion");


        // A zero or negative sucursalId is written as null, clearing the branch.
        if (current.getSucursalId() != dto.getSucursalId()) {
            q.addValue("sucursal_id", dto.getSucursalId() > 0 ? Integer.valueOf(dto.getSucursalId()) : null);
        }

        if (current.getClienteId() != dto.getClienteId()) {
            q.addValue("cliente_id", persona != null ? Integer.valueOf(persona.getId()) : null);
        }

        // The prospect name is written only while no client id is set and the name differs from
        // the stored one.
        if (dto.getClienteId() == 0 && isDiff(current.getClienteNombre(), dto.getClienteNombre())) {
            q.addValue("posiblecliente", dto.getClienteNombre());
        }

        if (current.getDomicilioId() != dto.getDomicilioId()) {
            q.addValue("domicilio_id", dto.getDomicilioId() > 0 ? Integer.valueOf(dto.getDomicilioId()) : null);
        }

        if (current.getCotizadorId() != dto.getCotizadorId()) {
            q.addValue("cotizador_id", dto.getCotizadorId());
        }

        if (isDiff(current.getContacto(), dto.getContacto())) {
            q.addValue("contacto", dto.getContacto());
        }

        if (isDiff(current.getCorreo(), dto.getCorreo())) {
            q.addValue("correo", dto.getCorreo());
        }

        if (isDiff(current.getMotivo(), dto.getMotivo())) {
            q.addValue("motivo", dto.getMotivo());
        }

        if (isDiff(current.getFecha(), dto.getFecha())) {
            q.addValue("fecha", dto.getFecha());
        }

        if (isDiff(current.getVigencia(), dto.getVigencia())) {
            q.addValue("vigencia", dto.getVigencia());
        }

        // The serie and folio are copied from the dto as given; unlike saveQuotation, no new folio
        // is computed here.
        if (isDiff(current.getSerie(), dto.getSerie())) {
            q.addValue("serie", dto.getSerie());
        }

        if (current.getFolio() != dto.getFolio()) {
            q.addValue("folio", dto.getFolio());
        }

        if (isDiff(current.getSubtotal(), dto.getSubtotal())) {
            q.addValue("subtotal", dto.getSubtotal());
        }

        if (isDiff(current.getDescuento(), dto.getDescuento())) {
            q.addValue("descuento", dto.getDescuento());
        }

        if (isDiff(current.getTotal(), dto.getTotal())) {
            q.addValue("total", dto.getTotal());
        }

        if (isDiff(current.getMoneda(), dto.getMoneda())) {
            q.addValue("moneda", dto.getMoneda());
        }

        // The JSON columns are compared with isDiffJson rather than isDiff.
        if (isDiffJson(current.getImpuestosJson(), dto.getImpuestosJson())) {
            q.addValue("impuestosjson", dto.getImpuestosJson());
        }

        if (isDiffJson(current.getExtra(), dto.getExtra())) {
            q.addValue("extra", dto.getExtra());
        }

        // With no changed column no statement runs at all. Otherwise the update is limited to this
        // quotation's id.
        if (q.getValues().size() > 0) {
            q.add(eq("id", dto.getId()));
            executeUpdate2(q);
        }

        /**
         * Actualizar partidas
         */
        for (PartidaCotizacionDto item : items) {

            // An item whose id is 0, or is not among this quotation's stored items, finds no entry
            // and goes to the insert branch as a new item.
            PartidaCotizacionDto itemFound = currentItems.remove(item.getId());

            if (itemFound != null) {
                // Existe
                q = update(getConnectionProvider().getDialect(), "partidacotizacion");

                if (isDiff(itemFound.getCodigo(), item.getCodigo())) {
                    q.addValue("codigo", item.getCodigo());
                }

                if (isDiff(itemFound.getUnidad(), item.getUnidad())) {
                    q.addValue("unidad", item.getUnidad());
                }

                if (isDiff(itemFound.getDescripcion(), item.getDescripcion())) {
                    q.addValue("descripcion", item.getDescripcion());
                }

                // Quantity is compared with ne; the other scalar fields use isDiff.
                if (ne(itemFound.getCantidad(), item.getCantidad())) {
                    q.addValue("cantidad", item.getCantidad());
                }

                if (isDiff(itemFound.getPrecio(), item.getPrecio())) {
                    q.addValue("precio", item.getPrecio());
                }

                if (isDiff(itemFound.getImporte(), item.getImporte())) {
                    q.addValue("importe", item.getImporte());
                }

                if (isDiff(itemFound.getDescuento(), item.getDescuento())) {
                    q.addValue("descuento", item.getDescuento());
                }

                if (isDiff(itemFound.getTotal(), item.getTotal())) {
                    q.addValue("total", item.getTotal());
                }

                if (isDiffJson(itemFound.getImpuestosJson(), item.getImpuestosJson())) {
                    q.addValue("impuestosjson", item.getImpuestosJson());
                }

                if (isDiff(itemFound.getComentarios(), item.getComentarios())) {
                    q.addValue("comentarios", item.getComentarios());
                }

                // As with the header, an item whose fields all match is left alone.
                if (q.getValues().size() > 0) {
                    q.add(eq("id", item.getId()));
                    executeUpdate2(q);
                }

            } else {

                // A new item gets a fresh sequence id and is attached to dto.getId().
                int itemId = queryInt(
                        fromSequence(getConnectionProvider().getDialect(), "cofac_sequence")
                );

                // No existe
                executeUpdate2(
                        insert(getConnectionProvider().getDialect(), "partidacotizacion")
                                .addValue("id", itemId)
                                .addValue("cotizacion_id", dto.getId())
                                .addValue("codigo", item.getCodigo())
                                .addValue("unidad", item.getUnidad())
                                .addValue("descripcion", item.getDescripcion())
                                .addValue("cantidad", item.getCantidad())
                                .addValue("precio", item.getPrecio())
                                .addValue("importe", item.getImporte())
                                .addValue("descuento", item.getDescuento())
                                .addValue("total", item.getTotal())
                                .addValue("impuestosjson", item.getImpuestosJson())
                                .addValue("comentarios", item.getComentarios())
                );
            }
        }

        /**
         * Eliminar partidas
         */
        for (PartidaCotizacionDto remaining : currentItems.values()) {

            // For example, with stored items 10, 11 and 12 and given items 10 and 0: item 10 is
            // updated if it changed, item 0 is inserted with a new id, and items 11 and 12 are
            // deleted here.
            executeUpdate2(
                    delete(getConnectionProvider().getDialect(), "partidacotizacion")
                        .add(eq("id", remaining.getId()))
            );

        }

    }

    /**
     * Deletes a quotation and all its items, as long as nothing has been invoiced or charged
     * against it.
     */
    @Override
    public void deleteQuotation(int id) {

        CotizacionDto item = findOne(byId(id));

        Assert.notNull(item, "La cotización no existe");
        // A non-blank cfdis, whether from addCfdi or convertToSale, blocks deletion.
        Assert.isNull(trimToNull(item.getCfdis()), "No se puede eliminar por que ya fue facturada o cobrada en caja");

        // The items are removed before the header row they point to through cotizacion_id.
        executeUpdate2(
                delete(getConnectionProvider().getDialect(), "partidacotizacion")
                        .add(eq("cotizacion_id", id))
        );

        executeUpdate2(
            delete(getConnectionProvider().getDialect(), "cotizacion")
                    .add(eq("id", id))
        );

    }

    /**
     * Renders QuoteReport to PDF, passing only the quotation's id as the cotizacionId parameter.
     */
    @Override
    public byte[] getQuotationPdf(int id) {

        CotizacionDto cotizacion = findOne(byId(id));

        Map<String, Object> parameters = new HashMap<>();
        parameters.put("cotizacionId", cotizacion.getId());
        return reportData.fopReportService().createPdf(QuoteReport.class, parameters);
    }

    /**
     * Emails the quotation's PDF using the given mail account, then records that it was sent.
     */
    @Override
    public void updateStatus(int correoAccountId, int id, String to, String subject, String body) {

        // The account id must be positive, and the recipient, subject and body must all have text.
        Assert.isTrue(correoAccountId > 0, "El id de la cuenta de correo para la notificación es invalido");

        CotizacionDto cotizacion = findOne(byId(id));

        Assert.notNull(cotizacion, "La cotización no existe con el id proporiconado");
        Assert.hasText(to, "El correo para la notificación  no ha sido proporcionado");
        Assert.hasText(subject, "El título es inváido");
        Assert.hasText(body, "El cuerpo es inváido");

        // The PDF is rendered again on every call rather than read from storage.
        byte[] file = getQuotationPdf(cotizacion.getId());

        // The attachment name is derived from the quotation's serie and folio.
        String filename = ReportCache.cotizacionFileName(cotizacion.getSerie(), cotizacion.getFolio());

        // The mail goes out before the row is updated, so if sendReport throws, status and enviado
        // stay unchanged.
        globalData.mailService().sendReport(correoAccountId, to, subject, body, new UploadedFile(filename, file));

        Query q = update(getConnectionProvider().getDialect(), "cotizacion");

        // Only Pendiente moves to Enviada; a Facturada or Cancelada quotation keeps its status
        // when it is emailed again.
        if("Pendiente".equals(cotizacion.getStatus())) {
            q.addValue("status", "Enviada");
        }

        // Only the first recipient is recorded; later sends to other addresses leave enviado as it
        // is.
        if(cotizacion.getEnviado() == null) {
            q.addValue("enviado", to);
        }

        // When the quotation is already past Pendiente and enviado is set, no statement runs.
        if(q.getValues().size() > 0) {
            executeUpdate2(
                q.add(eq("id", id))
            );
        }

    }

    /**
     * Adds the label of an issued CFDI to the quotation's cfdis list if it is not there yet, sets
     * the status to Facturada, and returns the resulting list. The quotation is loaded by the
     * first argument and the ingreso by the second.
     */
    @Override
    public String addCfdi(int ingresoId, int id) {

        Assert.isTrue(ingresoId > 0, "El id del ingreso es inválido");
        CotizacionDto cotizacion = findOne(byId(ingresoId));
        Assert.notNull(cotizacion, "La cotización no existe con el id proporcionado");

        IngresoDto ingreso = empresaData.ingresoDao().getOneById(id);
        Assert.notNull(ingreso, "El CFDI emitido no existe con el id proporcionado");

        String label = CfdiReportUtils.ingresoLabel(ingreso);
        StringBuilder str = new StringBuilder(trimToEmpty(cotizacion.getCfdis()));

        // Wrapping both sides in ", " makes the check match whole entries only. For example, with
        // cfdis "A 1, A 12", the label "A 1" is found in ", A 1, A 12, ", so nothing changes. The
        // label "A 2" is not found, so the list becomes "A 1, A 12, A 2". A plain contains check
        // would wrongly match "A 1" inside "A 12".
        if(!(", " + str + ", ").contains(", " + label + ", ")) {

            if(str.length() > 0) {
                str.append(", ");
            }

            str.append(label);

            Query q = update(getConnectionProvider().getDialect(), "cotizacion")
                    .addValue("cfdis", str.toString())
                    .add(eq("id", cotizacion.getId()));

            // The status is set only when it is not already Facturada.
            if(!"Facturada".equals(cotizacion.getStatus())) {
                q.addValue("status", "Facturada");
            }

            executeUpdate2(q);
        }

        // The list is returned whether or not it changed.
        return str.toString();
    }

    /**
     * Sets the status directly to Enviada, Facturada or Cancelada. Pendiente is not accepted, so
     * this method cannot return a quotation to the editable state.
     */
    @Override
    public void setQuotationNote(int id, String status) {
        Assert.isTrue(id > 0, "El id del ingreso es inválido");
        Assert.isTrue("Enviada".equals(status) ||
                      "Facturada".equals(status) ||
                      "Cancelada".equals(status), "El status debe ser enviada, facturada o cancelada");
        CotizacionDto cotizacion = findOne(byId(id));
        Assert.notNull(cotizacion, "La cotización no existe con el id proporcionado");

        // Setting the current status again does nothing and writes nothing.
        if(cotizacion.getStatus().equals(status)) {
            return;
        }

        executeUpdate2(
            update(getConnectionProvider().getDialect(), "cotizacion")
                    .addValue("status", status)
                    .add(eq("id", id))
        );
    }

    /**
     * Creates a sale from the given products and records its ticket folio on the quotation. It
     * refuses when the quotation already has linked documents.
     */
    @Override
    public int convertToSale(int quotationId, VentaDto ventaDto, List<ProductoVentaDto> productos) {

        CotizacionDto quotation = findOne(byId(quotationId));

        Assert.notNull(quotation, "La orden de servicio no existe con el id proporcionado");
        Assert.isNull(trimToNull(quotation.getCfdis()),
                "La cotización fue facturada o cobrada en caja");

        // This overwrites the caller's ventaDto observaciones with a reference to the quotation
        // before the sale is inserted.
        ventaDto.setObservaciones("Cotización: " + CfdiReportUtils.cotizacionLabel(quotation));
        int ventaId = empresaData.ventaDao().insertSale(ventaDto, productos, null, 0);

        // The sale is reloaded so that the folio assigned when it was inserted can be read.
        VentaDto venta = empresaData.ventaDao().findOne(byId(ventaId));

        StringBuilder str = new StringBuilder(trimToEmpty(quotation.getCfdis()));

        if(str.length() > 0) {
            str.append(", ");
        }

        // Appends a "Ticket <folio>" entry. The now non-blank cfdis blocks a second conversion and
        // any deletion; the status is not changed.
        str.append("Ticket ").append(venta.getFolio());

        executeUpdate2(
            update(getConnectionProvider().getDialect(), "cotizacion")
                    .addValue("cfdis", str.toString())
                    .add(eq("id", quotation.getId()))
        );
        return ventaId;
    }

    /**
     * Counts quotations that match the filters. It uses the same aliases and left joins as
     * findPage, so a filter on su., cl. or co. columns works the same way in both, and count
     * agrees with the pages.
     */
    @Override
    public int count(List<Filter> filters) {

        Query q = select(getConnectionProvider().getDialect(), "cotizacion as e")
                .setProjection(
                        com.belnovio.querier.projection.Projections.count("e.id")
                )
                .leftJoin("sucursal as su", "su.id", "e.sucursal_id")
                .leftJoin("persona as cl", "cl.id", "e.cliente_id")
                .leftJoin("cotizador co", "co.id", "e.cotizador_id");

        applyFilters(q, filters);

        return queryInt(q);
    }

    /**
     * Lists quotations with their branch, client and cotizador details, filtered, ordered and
     * paged.
     */
    @Override
    public List<CotizacionDto> findPage(List<Filter> filters, List<Order> orders, int pageSize, int pageNumber) {

        Query q = select(getConnectionProvider().getDialect(), "cotizacion as e")
                .setProjection(createList()
                        .add(property("e.id"))
                        .add(property("su.id", "sucursalId"))
                        .add(property("su.alias", "sucursal"))
                        .add(property("cl.id", "clienteId"))
                        .add(sql("coalesce(cl.nombre, e.posiblecliente)", "clienteNombre"))
                        .add(property("cl.rfc", "clienteRfc"))
                        .add(property("e.domicilio_id", "domicilioId"))
                        .add(property("co.id", "cotizadorId"))
                        .add(property("co.nombre", "cotizador"))
                        .add(property("co.correo", "cotizadorCorreo"))
                        .add(property("co.telefono", "cotizadorTelefono"))
                        .add(property("e.contacto"))
                        .add(property("e.correo"))
                        .add(property("e.status"))
                        .add(property("e.motivo"))
                        .add(property("e.fecha"))
                        .add(property("e.vigencia"))
                        .add(property("e.serie"))
                        .add(property("e.folio"))
                        .add(property("e.subtotal"))
                        .add(property("e.descuento"))
                        .add(property("e.total"))
                        .add(property("e.moneda"))
                        .add(property("e.impuestosjson"))
                        .add(property("e.enviado"))
                        .add(property("e.extra"))
                        .add(property("e.cfdis"))
                )
                .leftJoin("sucursal as su", "su.id", "e.sucursal_id")
                .leftJoin("persona as cl", "cl.id", "e.cliente_id")
                .leftJoin("cotizador co", "co.id", "e.cotizador_id")
                .setPageSize(pageSize)
                .setPageNumber(pageNumber);

        applyFilters(q, filters);
        applyOrders(q, orders);

        // Each row becomes a CotizacionDto through CotizacionRowMapper.
        return queryList(q, new CotizacionRowMapper());
    }

    /**
     * Runs findPage with no orders and -1 for both the page size and page number, and returns the
     * result through singleOrNull. Every mutating method relies on this call.
     */
    public CotizacionDto findOne(List<Filter> filters) {
        return singleOrNull(findPage(filters, null, -1, -1));
    }

    /**
     * Returns a quotation's items ordered by id. updateQuotation keys its comparison map on these
     * ids.
     */
    @Override
    public List<PartidaCotizacionDto> listItems(int quotationId) {
        return queryList(
                select(getConnectionProvider().getDialect(), "partidacotizacion as e")
                        .setProjection(createList()
                                .add(property("e.id"))
                                .add(property("e.cotizacion_id", "cotizacionId"))
                                .add(property("e.codigo"))
                                .add(property("e.unidad"))
                                .add(property("e.descripcion"))
                                .add(property("e.cantidad"))
                                .add(property("e.precio"))
                                .add(property("e.importe"))
                                .add(property("e.descuento"))
                                .add(property("e.total"))
                                .add(property("e.impuestosjson"))
                                .add(property("e.comentarios"))
                        )
                        .add(eq("e.cotizacion_id", quotationId))
                        .sortAsc("e.id"),
                new PartidaCotizacionRowMapper()
        );
    }

    /**
     * Returns the distinct, non-null values of the posiblecliente column, sorted ascending.
     */
    @Override
    public List<String> listCodes() {
        return queryStrings(
                select(getConnectionProvider().getDialect(), "cotizacion as e")
                        .setProjection(
                                distinct("e.posiblecliente")
                        )
                        .add(isNotNull("e.posiblecliente"))
                        .sortAsc("e.posiblecliente")
        );
    }

    /**
     * Returns the distinct, non-null values of the serie column, sorted ascending.
     */
    @Override
    public List<String> listStatuses() {
        return queryStrings(
                select(getConnectionProvider().getDialect(), "cotizacion as e")
                        .setProjection(
                                distinct("e.serie")
                        )
                        .add(isNotNull("e.serie"))
                        .sortAsc("e.serie")
        );
    }

    /**
     * Passes a raw filter list on to findOne and returns the result as a plain Object.
     */
    public Object findOneAsObject(List filters) {
        return findOne(filters);
    }
}
