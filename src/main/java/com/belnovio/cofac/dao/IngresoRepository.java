/*
 * Reads ingreso rows into IngresoDto by building one query. baseQuery selects from the ingreso
 * table under alias e. prepareQuery adds left joins to persona, agenteventas, nomina and a second
 * copy of ingreso. getProjections gives each selected column an alias, and getRowMapper copies
 * each aliased column into a new IngresoDto. The alias prefixes e, p, av, n and ori used in the
 * projections must match those declared in baseQuery and prepareQuery. Every label read in the row
 * mapper must match an alias in getProjections, so a column that is added or renamed has to change
 * in both places.
 */
package com.belnovio.cofac.dao;

import com.belnovio.cofac.dto.empresa.IngresoDto;

import org.springframework.stereotype.Repository;

/**
 * Registered as a Spring repository bean; it supplies the table, joins, columns and row mapping
 * through the overridden hooks below.
 */
@Repository
public class IngresoRepository extends IngresoService {

    /**
     * Reports the DTO type that rows of this repository become, the same type the row mapper
     * builds.
     */
    public Class<IngresoDto> dtoClass() {
        return IngresoDto.class;
    }

    @Override
    protected com.belnovio.querier.Query baseQuery() {
        // Alias e is the name every projection and join condition uses for the main ingreso row,
        // so it cannot change alone.
        return com.belnovio.querier.Query.select(getTableName(), "ingreso as e");
    }

    @Override
    protected com.belnovio.querier.Query prepareQuery(com.belnovio.querier.Query query) {
        // Every join is a left join, so an ingreso with no persona, agent, nomina or origin still
        // appears, and that table's columns read as SQL NULL. The last join brings in ingreso a
        // second time as ori, linked through e.origen_id, so a row can show the serie and folio of
        // the document it came from.
        return query
                .leftJoin("persona as p", "p.id", "e.persona_id")
                .leftJoin("agenteventas as av", "av.id", "e.agenteventas_id")
                .leftJoin("nomina as n", "n.id", "e.nomina_id")
                .leftJoin("ingreso as ori", "ori.id", "e.origen_id");
    }

    @Override
    protected org.springframework.jdbc.core.RowMapper<IngresoDto> getRowMapper() {
        // Builds one IngresoDto per result row, reading each value by column label. When a
        // left-joined table has no match, JDBC null rules apply: getString, getTimestamp and
        // getBigDecimal give null, getInt gives 0 and getBoolean gives false. For example, a row
        // with no nomina has nominaId 0 and nominaDiasPagados 0.
        return (rs, rowNum) -> {
            var m = new IngresoDto();
            m.setId(rs.getInt("id"));
            m.setModalidad(rs.getString("modalidad"));
            // getInt maps a NULL foreign key to 0, so a 0 in this and the other id fields cannot
            // be told apart from a stored id of 0.
            m.setSucursalId(rs.getInt("sucursalId"));
            m.setPersonaId(rs.getInt("personaId"));
            m.setPersonaNombre(rs.getString("personaNombre"));
            m.setPersonaRfc(rs.getString("personaRfc"));
            m.setDomicilioId(rs.getInt("domicilioId"));
            m.setAgenteVentasId(rs.getInt("agenteVentasId"));
            m.setAgenteVentas(rs.getString("agenteVentas"));
            m.setUso(rs.getString("uso"));
            m.setCategoria(rs.getString("categoria"));
            m.setStatus(rs.getString("status"));
            // Timestamps keep both date and time, while the nomina dates below are read as SQL
            // dates and converted through toLocalDate2.
            m.setFechaExpedicion(rs.getTimestamp("fechaExpedicion"));
            m.setFechaCancelacion(rs.getTimestamp("fechaCancelacion"));
            m.setSerie(rs.getString("serie"));
            m.setFolio(rs.getString("folio"));
            m.setFormaPago(rs.getString("formaPago"));
            m.setCondicionesPago(rs.getString("condicionesPago"));
            m.setTipoComprobante(rs.getString("tipoComprobante"));
            m.setExportacion(rs.getString("exportacion"));
            m.setMetodoPago(rs.getString("metodoPago"));
            m.setCuentaPago(rs.getString("cuentaPago"));
            m.setLugarExpedicion(rs.getString("lugarExpedicion"));
            // Money amounts are read as BigDecimal and stay null when the column is NULL.
            m.setDescuento(rs.getBigDecimal("descuento"));
            m.setMotivoDescuento(rs.getString("motivoDescuento"));
            m.setMoneda(rs.getString("moneda"));
            m.setTipoCambio(rs.getBigDecimal("tipoCambio"));
            m.setSubtotal(rs.getBigDecimal("subtotal"));
            m.setTotal(rs.getBigDecimal("total"));
            m.setTotalLetra(rs.getString("totalLetra"));
            m.setConfirmacion(rs.getString("confirmacion"));
            m.setImpuestos(rs.getString("impuestos"));
            m.setXmlId(rs.getInt("xmlId"));
            m.setCancelacionId(rs.getInt("cancelacionId"));
            m.setUuid(rs.getString("uuid"));
            // A NULL importado or ignorar value reads as false.
            m.setImportado(rs.getBoolean("importado"));
            m.setIgnorar(rs.getBoolean("ignorar"));
            m.setEnviado(rs.getString("enviado"));
            m.setEnviadoCancelacion(rs.getString("enviadoCancelacion"));
            m.setFoliosCfdiId(rs.getInt("foliosCfdiId"));
            m.setCertificadoEmisor(rs.getString("certificadoEmisor"));
            m.setDonatariaId(rs.getInt("donatariaId"));
            m.setDonatariaObjetoSocialId(rs.getInt("donatariaObjetoSocialId"));
            m.setOrigenId(rs.getInt("origenId"));
            // origen is not a stored column; it is the serie and folio text computed in
            // getProjections.
            m.setOrigen(rs.getString("origen"));
            m.setNominaId(rs.getInt("nominaId"));
            m.setNominaFechaPago(toLocalDate2(rs.getDate("nominaFechaPago")));
            m.setNominaFechaInicialPago(toLocalDate2(rs.getDate("nominaFechaInicialPago")));
            m.setNominaFechaFinalPago(toLocalDate2(rs.getDate("nominaFechaFinalPago")));
            m.setNominaDiasPagados(rs.getInt("nominaDiasPagados"));
            m.setNominaRegistroPatronal(rs.getString("nominaRegistroPatronal"));
            m.setContabilidad(rs.getString("contabilidad"));
            m.setStatusBanco(rs.getString("statusBanco"));
            m.setTipoDocumento(rs.getString("tipoDocumento"));
            m.setExtra(rs.getString("extra"));
            // rfEmisor is the rf field pulled out of the extra JSON column, while extra above
            // holds the whole JSON text.
            m.setRfEmisor(rs.getString("rfEmisor"));
            return m;
        };
    }

    @Override
    protected java.util.List<com.belnovio.querier.projection.Projection> getProjections() {
        // Each Projections.property pairs a qualified column with the label the row mapper reads;
        // order in the list does not matter to the mapper, which reads by label. Two entries are
        // raw SQL. origen joins ori.serie to ori.folio only when e.origen_id is set, so serie A
        // and folio 15 give A15, and because || yields NULL when either part is NULL, a missing
        // serie gives null. rfEmisor uses the PostgreSQL ->> operator to take the rf key of extra
        // as text, which is NULL when the key is absent.
        return java.util.Arrays.asList(
                com.belnovio.querier.projection.Projections.property("e.id", "id"),
                com.belnovio.querier.projection.Projections.property("e.modalidad", "modalidad"),
                com.belnovio.querier.projection.Projections.property("e.sucursal_id", "sucursalId"),
                com.belnovio.querier.projection.Projections.property("e.persona_id", "personaId"),
                com.belnovio.querier.projection.Projections.property("p.nombre", "personaNombre"),
                com.belnovio.querier.projection.Projections.property("p.rfc", "personaRfc"),
                com.belnovio.querier.projection.Projections.property("e.domicilio_id", "domicilioId"),
                com.belnovio.querier.projection.Projections.property("e.agenteventas_id", "agenteVentasId"),
                com.belnovio.querier.projection.Projections.property("av.nombre", "agenteVentas"),
                com.belnovio.querier.projection.Projections.property("e.uso", "uso"),
                com.belnovio.querier.projection.Projections.property("e.categoria", "categoria"),
                com.belnovio.querier.projection.Projections.property("e.status", "status"),
                com.belnovio.querier.projection.Projections.property("e.fechaexpedicion", "fechaExpedicion"),
                com.belnovio.querier.projection.Projections.property("e.fechacancelacion", "fechaCancelacion"),
                com.belnovio.querier.projection.Projections.property("e.serie", "serie"),
                com.belnovio.querier.projection.Projections.property("e.folio", "folio"),
                com.belnovio.querier.projection.Projections.property("e.formapago", "formaPago"),
                com.belnovio.querier.projection.Projections.property("e.condicionespago", "condicionesPago"),
                com.belnovio.querier.projection.Projections.property("e.tipocomprobante", "tipoComprobante"),
                com.belnovio.querier.projection.Projections.property("e.exportacion", "exportacion"),
                com.belnovio.querier.projection.Projections.property("e.metodopago", "metodoPago"),
                com.belnovio.querier.projection.Projections.property("e.cuentapago", "cuentaPago"),
                com.belnovio.querier.projection.Projections.property("e.lugarexpedicion", "lugarExpedicion"),
                com.belnovio.querier.projection.Projections.property("e.descuento", "descuento"),
                com.belnovio.querier.projection.Projections.property("e.motivodescuento", "motivoDescuento"),
                com.belnovio.querier.projection.Projections.property("e.moneda", "moneda"),
                com.belnovio.querier.projection.Projections.property("e.tipocambio", "tipoCambio"),
                com.belnovio.querier.projection.Projections.property("e.subtotal", "subtotal"),
                com.belnovio.querier.projection.Projections.property("e.total", "total"),
                com.belnovio.querier.projection.Projections.property("e.totalletra", "totalLetra"),
                com.belnovio.querier.projection.Projections.property("e.confirmacion", "confirmacion"),
                com.belnovio.querier.projection.Projections.property("e.impuestos", "impuestos"),
                com.belnovio.querier.projection.Projections.property("e.xml_id", "xmlId"),
                com.belnovio.querier.projection.Projections.property("e.cancelacion_id", "cancelacionId"),
                com.belnovio.querier.projection.Projections.property("e.uuid", "uuid"),
                com.belnovio.querier.projection.Projections.property("e.importado", "importado"),
                com.belnovio.querier.projection.Projections.property("e.ignorar", "ignorar"),
                com.belnovio.querier.projection.Projections.property("e.enviado", "enviado"),
                com.belnovio.querier.projection.Projections.property("e.enviadocancelacion", "enviadoCancelacion"),
                com.belnovio.querier.projection.Projections.property("e.folioscfdi_id", "foliosCfdiId"),
                com.belnovio.querier.projection.Projections.property("e.certificadoemisor", "certificadoEmisor"),
                com.belnovio.querier.projection.Projections.property("e.donataria_id", "donatariaId"),
                com.belnovio.querier.projection.Projections.property("e.donatariaobjetosocial_id", "donatariaObjetoSocialId"),
                com.belnovio.querier.projection.Projections.property("e.origen_id", "origenId"),
                com.belnovio.querier.projection.Projections.sql("case when e.origen_id is not null then (ori.serie || ori.folio) else null end", "origen"),
                com.belnovio.querier.projection.Projections.property("e.nomina_id", "nominaId"),
                com.belnovio.querier.projection.Projections.property("n.fechapago", "nominaFechaPago"),
                com.belnovio.querier.projection.Projections.property("n.fechainicialpago", "nominaFechaInicialPago"),
                com.belnovio.querier.projection.Projections.property("n.fechafinalpago", "nominaFechaFinalPago"),
                com.belnovio.querier.projection.Projections.property("n.diaspagados", "nominaDiasPagados"),
                com.belnovio.querier.projection.Projections.property("n.registropatronal", "nominaRegistroPatronal"),
                com.belnovio.querier.projection.Projections.property("e.contabilidad", "contabilidad"),
                com.belnovio.querier.projection.Projections.property("e.statusbanco", "statusBanco"),
                com.belnovio.querier.projection.Projections.property("e.tipodocumento", "tipoDocumento"),
                com.belnovio.querier.projection.Projections.property("e.extra", "extra"),
                com.belnovio.querier.projection.Projections.sql("e.extra->>'rf'", "rfEmisor")
        );
    }
}
