package com.belnovio.cofac.ingreso;

import com.belnovio.cofac.data.api.dao.CfdiStamping;
import com.belnovio.cofac.accounting2.ExtraJsonParser;
import com.belnovio.cofac.accounting2.FilterBuilder;
import com.belnovio.cofac.cfdi.CfdiServices;
import com.belnovio.cofac.update.UpdaterBase;
import com.belnovio.cofac.dto.empresa.CfdiRelacionadoDto;
import com.belnovio.cofac.dto.empresa.DomicilioFiscalDto;
import com.belnovio.cofac.dto.empresa.FoliosCfdiDto;
import com.belnovio.cofac.dto.empresa.IngresoDto;
import com.belnovio.cofac.dto.empresa.PartidaIngresoDto;
import com.belnovio.cofac.dto.empresa.SucursalDto;
import com.belnovio.cofac.dto.empresa.cfdi.donataria.DonatariaDto;
import com.belnovio.cofac.dto.empresa.cfdi.donataria.DonatariaObjetoSocialDto;
import com.belnovio.cofac.dto.empresa.cfdi.iedu.IeduDto;
import com.belnovio.cofac.dto.empresa.nominas.NominaDto;
import com.belnovio.cofac.dto.empresa.ventas.AgenteVentasDto;
import com.belnovio.cofac.spring.main.EmpresaDataContext;
import com.belnovio.cofac.spring.main.GlobalDataContext;
import com.belnovio.cofac.spring.main.ReportContext;
import com.belnovio.common.querier.FilterFactory;
import com.belnovio.common.util.DateUtils;
import com.belnovio.common.util.FormatUtils;
import com.belnovio.querier.Query;
import com.belnovio.querier.projection.Projections;
import com.belnovio.querier.restriction.Restrictions;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;
import org.apache.commons.lang3.StringUtils;
import org.json.JSONObject;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.util.Assert;

/**
 * Creates and queries ingreso comprobantes. All row ids come from the shared ingreso_sequence.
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

    /**
     * True when a comprobante exists for the client RFC and folio. A blank serie adds no serie
     * filter, so it matches the folio under any serie.
     */
    @Override
    public boolean existsByRfcSerieFolio(String rfc, String serie, String folio) {
        Query query = Query.select(getQueryContext().getDataSource(), "ingreso as e")
            .setProjection(Projections.count("*"))
            .add(Restrictions.eq("p.rfc", rfc))
            .add(Restrictions.eq("e.folio", folio))
            .leftJoin("persona as p", "p.id", "e.persona_id");
        if (StringUtils.isNotBlank(serie)) {
            query.add(Restrictions.eq("e.serie", serie));
        }
        return queryInt(query) > 0;
    }

    /**
     * Counts ingreso rows by UUID. A null or blank UUID is rejected before querying.
     */
    @Override
    public boolean existsByUuid(String uuid) {
        Assert.hasText(uuid, "El UUID es inválido");
        Query query = Query.select(getQueryContext().getDataSource(), "ingreso")
            .setProjection(Projections.count("*"))
            .add(Restrictions.eq("uuid", uuid));
        return queryInt(query) > 0;
    }

    @Override
    public int maxFolioBySerie(String serie) {
        // The folio column is text, so every non-digit is stripped and the rest cast to integer
        // before taking the max. For example, "A-0012" becomes 12. A blank or null serie is
        // compared as the empty string, and empty folios are excluded.
        Query query = Query.select(getQueryContext().getDataSource(), "ingreso as e")
            .setProjection(Projections.free("max(regexp_replace(e.folio, '\\D', '', 'g')::integer)", "max"))
            .add(Restrictions.eq("e.serie", StringUtils.trimToEmpty(serie)))
            .add(Restrictions.sql("length(e.folio) > 0"));
        return queryInt(query);
    }

    /**
     * Validates the whole request before the first write, so any failed check throws
     * IllegalArgumentException and inserts nothing. It then inserts the ingreso, its partidas, and
     * its related CFDIs, and advances the folio range. Returns the new ingreso id.
     */
    @Override
    public int createIngreso(IngresoDto dto, List<PartidaIngresoDto> partidas, List<CfdiRelacionadoDto> cfdiRelacionados) {
        Assert.notNull(dto, "El dto es inválido");
        Assert.notEmpty(partidas, "No existen partidas");
        Assert.isTrue("CFDI 3.3".equals(dto.getModalidad()) || "CFDI 4.0".equals(dto.getModalidad()), "Solo CFDI 3.3 y 4.0 son soportados");
        var persona = empresaContext.personaDao().find(FilterBuilder.filterById(dto.getPersonaId()));
        Assert.notNull(persona, "El cliente no existe con el id proporcionado");
        // The keys of this configuration object are read as persona ids. A key that is not an
        // integer makes parseInt throw. An empty object skips the check.
        var cfgRFCSOM = empresaContext.configuracionDao().getJson("__297__");
        if (cfgRFCSOM.length() > 0) {
            List<Integer> personaIdsSOM = cfgRFCSOM.keySet().stream().map(Integer::parseInt).collect(Collectors.toList());
            boolean isPersonaSOM = personaIdsSOM.contains(persona.getId());
            Assert.isTrue(!isPersonaSOM, "No está permitido crear CFDI's al cliente indicado");
        }
        Assert.hasText(dto.getUso(), "El uso para el cliente es requerido");
        if (cfdiRelacionados != null && cfdiRelacionados.size() > 0) {
            Set<Integer> relSet = new HashSet<>();
            for (var cfdiRelacionado : cfdiRelacionados) {
                // Duplicates are detected by destino id before the other fields are checked, so a
                // repeated id fails with the duplicate message.
                Assert.isTrue(!relSet.contains(cfdiRelacionado.getDestinoId()), "Algun CFDI relacionado está duplicado");
                relSet.add(cfdiRelacionado.getDestinoId());
                Assert.hasText(cfdiRelacionado.getTipoRelacion(), "El tipo de relación es inválido");
                Assert.isTrue(cfdiRelacionado.getGrupo() > 0, "El grupo del cfdi relacionado es inválido");
                Assert.isTrue(cfdiRelacionado.getDestinoId() > 0, "El id del cfdi relacionado es inválido");
                Assert.hasText(cfdiRelacionado.getDestinoUuid(), "El UUID del cfdi relacionado es inválido");
                // The related destino must match exactly one ingreso row.
                var existeCfdiDestino = countIngresos(FilterFactory.toList(FilterFactory.eq("e.id", cfdiRelacionado.getDestinoId())));
                Assert.isTrue(existeCfdiDestino == 1, "Algún CFDI emitido relacionado no existe con el ID proporcionado");
            }
        }
        //
        // Verificar si ya se agoto la secuencia de folios
        //
        List<String> filterCategorias = new ArrayList<>();
        filterCategorias.add(dto.getCategoria());
        FoliosCfdiDto foliosCfdiDto;
        // A "Global" comprobante draws folios from the "Factura" range, so the duplicate folio
        // check below must look at both categories that share that sequence.
        if ("Global".equals(dto.getCategoria())) {
            filterCategorias.add("Factura");
            foliosCfdiDto = empresaContext.foliosCfdiDao().findDisponible("Factura", dto.getSerie());
        } else {
            foliosCfdiDto = empresaContext.foliosCfdiDao().findDisponible(dto.getCategoria(), dto.getSerie());
        }
        Assert.notNull(foliosCfdiDto, "No existen folios disponibles para la serie indicada ('" + dto.getSerie() + "'), agregue un nuevo rango");
        String folio = StringUtils.EMPTY;
        // Zero in ultimoFolioUsado means the range has not been used yet, so the first folio is
        // the range start. For example, folioInicial 100 with ultimo 0 gives "100", and ultimo 105
        // gives "106".
        if (foliosCfdiDto.getUltimoFolioUsado() == 0) {
            folio = Integer.toString(foliosCfdiDto.getFolioInicial());
        } else {
            folio = Integer.toString(foliosCfdiDto.getUltimoFolioUsado() + 1);
        }
        //
        // El folio solo se valida contra los comprobantes no importados
        //
        var qv = Query.select(getQueryContext().getDataSource(), "ingreso")
            .setProjection(Projections.count("*"))
            .add(Restrictions.in("modalidad", new Object[]{"CFDI", "CFDI 3.3", "CFDI 4.0"}))
            .add(Restrictions.in("categoria", filterCategorias))
            .add(Restrictions.eq("serie", dto.getSerie()))
            .add(Restrictions.eq("folio", folio))
            .add(Restrictions.eq("importado", false));
        long cc = queryInt(qv);
        if (cc > 0) {
            Assert.isTrue(false, "Ya existe el comprobante de categoria '" + dto.getCategoria() + "' para la serie: '" + dto.getSerie() + "' y el folio: " + folio + ", actualize el número de folio");
        }
        //
        // Eliminar los milisegundos de la fecha de expedición
        //
        Calendar calendar = DateUtils.getCalendar();
        calendar.setTime(dto.getFechaExpedicion());
        calendar.set(Calendar.MILLISECOND, 0);
        dto.setFechaExpedicion(calendar.getTime());
        //
        // Verificar si ya se agregó el comprobante para el cliente y fecha
        //
        var qv2 = Query.select(getQueryContext().getDataSource(), "ingreso")
            .setProjection(Projections.count("*"))
            .add(Restrictions.eq("persona_id", persona.getId()))
            .add(Restrictions.eq("fechaExpedicion", dto.getFechaExpedicion()));
        cc = queryInt(qv2);
        if (cc > 0) {
            Assert.isTrue(false, "Ya existe el comprobante para el cliente: '" + persona.getNombre() + "' con fecha de expedicion: " + FormatUtils.FullDateTimeSecsFormat.format(dto.getFechaExpedicion()) + ", modifique la fecha de expedición");
        }
        //
        // El código postal de expedición depende de la sucursal actual
        //
        SucursalDto sucursalDto = null;
        if (dto.getSucursalId() > 0) {
            sucursalDto = empresaContext.sucursalDao().find(FilterFactory.toList(FilterFactory.eq("e.id", dto.getSucursalId())));
            Assert.notNull(sucursalDto, "La sucursal no existe con el id proporcionado");
        }
        // Without a sucursal, the expedition postal code falls back to a configuration value.
        // Either way it must appear exactly once in the postal code catalog.
        String lugarExpedicion = sucursalDto != null ? sucursalDto.getCodigoPostal() : empresaContext.configuracionDao().getValue("__016__");
        var codigoPostal = globalContext.globalCodigoPostalDao().count(FilterFactory.toList(FilterFactory.eq("e.codigo", lugarExpedicion)));
        Assert.isTrue(codigoPostal == 1, "El código postal '" + lugarExpedicion + "' no se encuentra en el catálogo del SAT");
        //
        // Obtener el domicilio fiscal del cliente si se proporciona
        //
        DomicilioFiscalDto domicilioFiscalDto = null;
        if (dto.getDomicilioId() > 0) {
            domicilioFiscalDto = empresaContext.personaDao().findDomicilioFiscal(FilterFactory.toList(FilterFactory.eq("e.id", dto.getDomicilioId())));
            Assert.notNull(domicilioFiscalDto, "El domicilio del cliente no existe con el id especificado");
        }
        //
        // Obtener la donataria si se indico, igualmente obtener el objeto social
        //
        DonatariaDto donatariaDto = null;
        DonatariaObjetoSocialDto donatariaObjetoSocialDto = null;
        if (dto.getDonatariaId() > 0) {
            donatariaDto = empresaContext.donatariaDao().findActiva();
            Assert.notNull(donatariaDto, "La factura tiene indicada una donataria pero no existe una activa");
            // Only the currently active donataria may be referenced; any other id is rejected even
            // if it exists.
            Assert.isTrue(dto.getDonatariaId() == donatariaDto.getId(), "La donataria indicada en la factura no es la activa");
            donatariaObjetoSocialDto = empresaContext.donatariaDao().findObjetoSocial(dto.getDonatariaObjetoSocialId());
            Assert.notNull(donatariaObjetoSocialDto, "La factura tiene indicada una donataria pero no un objeto social");
        }
        //
        // Obtener la nómina si se indico
        //
        NominaDto nominaDto = null;
        if (dto.getNominaId() > 0) {
            nominaDto = empresaContext.nominaDao().findById(dto.getNominaId());
            Assert.notNull(nominaDto, "La factura tiene indicada una nómina pero no se encontro el registro");
        }
        //
        // Verificar partidas antes de agregar la factura
        //
        for (var partidaDto : partidas) {
            Assert.hasText(partidaDto.getCodigoSat(), "La clave del producto o servicio del catálogo del SAT es requerida");
            Assert.hasText(partidaDto.getUnidadSat(), "La clave de la unidad de medida del catálogo del SAT es requerida");
            if ("CFDI 4.0".equals(dto.getModalidad())) {
                Assert.hasText(partidaDto.getObjetoImpuesto(), "El obejto de impuesto es requerido para CFDI 4.0");
            }
            if (partidaDto.getInmuebleId() > 0) {
                Assert.notNull(empresaContext.inmuebleDao().findById(partidaDto.getInmuebleId()), "El inmueble no existe con el id proporcionado");
            }
            if (partidaDto.getIeduDto() != null) {
                IeduDto ieduDto = partidaDto.getIeduDto();
                // The IEDU record is inserted together with the partida below, so it must not
                // carry an id yet.
                Assert.isTrue(ieduDto.getId() == 0, "El id del comprobante IEDU no es cero");
                Assert.hasText(ieduDto.getAlumno(), "El nombre del alumno es inválido");
                // StringUtils.length returns 0 for null, so a missing CURP also fails here.
                Assert.isTrue(StringUtils.length(ieduDto.getCurp()) == 18, "El CURP no es de 18 dígitos");
                Assert.hasText(ieduDto.getNivelEducativo(), "El nivel educativo del alumno es inválido");
                Assert.hasText(ieduDto.getRvoe(), "La clave RVOE es inválida");
            }
        }
        //
        // El agente de ventas es opcional
        //
        AgenteVentasDto agenteVentas = null;
        if (dto.getAgenteVentasId() > 0) {
            agenteVentas = empresaContext.agenteVentasDao().find(FilterBuilder.filterById(dto.getAgenteVentasId()));
            Assert.notNull(agenteVentas, "El agente de ventas no existe con el id proporcionado");
        }
        //
        // Verificar que se proporcione la propiedad rf que corresponde al régimen fiscal
        //
        JSONObject extraJson = ExtraJsonParser.parse(dto.getExtra());
        // "rf" is required for every modalidad. CFDI 4.0 additionally needs "rf_rec", a client
        // domicilio and exportacion.
        Assert.isTrue(extraJson.has("rf"), "El régimen fiscal no ha sido proporcionado");
        if ("CFDI 4.0".equals(dto.getModalidad())) {
            Assert.isTrue(domicilioFiscalDto != null, "El domicilio del cliente es requerida para el CFDI 4.0");
            Assert.hasText(dto.getExportacion(), "La exportación es requerida para el CFDI 4.0");
            Assert.isTrue(extraJson.has("rf_rec"), "El régimen fiscal del cliente es requerido para el CFDI 4.0");
        }
        //
        // Agregar invoice
        //
        int ingresoId = queryInt(Query.fromSequence(getQueryContext().getDataSource(), "ingreso_sequence"));
        Query query = Query.insert(getQueryContext().getDataSource(), "ingreso")
            .addValue("id", ingresoId)
            .addValue("modalidad", dto.getModalidad())
            .addValue("sucursal_id", sucursalDto != null ? sucursalDto.getId() : null)
            .addValue("persona_id", persona.getId())
            .addValue("domicilio_id", domicilioFiscalDto != null ? domicilioFiscalDto.getId() : null)
            .addValue("agenteventas_id", agenteVentas != null ? agenteVentas.getId() : null)
            .addValue("uso", dto.getUso())
            .addValue("categoria", dto.getCategoria())
            .addValue("status", "Pendiente")
            .addValue("fechaExpedicion", dto.getFechaExpedicion())
            .addValue("fechaCancelacion", null)
            .addValue("serie", dto.getSerie())
            .addValue("folio", folio)
            .addValue("formaPago", dto.getFormaPago())
            .addValue("condicionesPago", StringUtils.trimToNull(dto.getCondicionesPago()))
            .addValue("tipoComprobante", dto.getTipoComprobante())
            .addValue("exportacion", dto.getExportacion())
            .addValue("metodoPago", dto.getMetodoPago())
            .addValue("cuentaPago", StringUtils.trimToNull(dto.getCuentaPago()))
            .addValue("lugarExpedicion", lugarExpedicion)
            .addValue("descuento", dto.getDescuento())
            .addValue("motivoDescuento", StringUtils.trimToEmpty(dto.getMotivoDescuento()))
            .addValue("moneda", dto.getMoneda())
            .addValue("tipoCambio", dto.getTipoCambio())
            .addValue("subtotal", dto.getSubtotal())
            .addValue("total", dto.getTotal())
            .addValue("totalLetra", dto.getTotalLetra())
            .addValue("confirmacion", StringUtils.trimToNull(dto.getConfirmacion()))
            .addValue("impuestos", StringUtils.trimToNull(dto.getImpuestos()))
            .addValue("xml_id", null)
            .addValue("uuid", null)
            .addValue("importado", false)
            .addValue("ignorar", false)
            .addValue("enviado", null)
            .addValue("enviadocancelacion", null)
            .addValue("folioscfdi_id", foliosCfdiDto.getId())
            .addValue("certificadoemisor", null)
            .addValue("donataria_id", donatariaDto != null ? donatariaDto.getId() : null)
            .addValue("donatariaobjetosocial_id", donatariaObjetoSocialDto != null ? donatariaObjetoSocialDto.getId() : null)
            .addValue("origen_id", null)
            .addValue("nomina_id", nominaDto != null ? nominaDto.getId() : null)
            .addValue("contabilidad", null)
            .addValue("statusbanco", null)
            .addValue("tipodocumento", null)
            .addValue("fechacompletado", null)
            .addValue("extra", extraJson.toString());
        // The ingreso starts as "Pendiente", with no uuid or xml, and not imported. The folio
        // range id is kept so the row can be traced back to its range.
        executeUpdate(query);
        //
        // Agregar las partidas de la factura actual
        //
        for (var partidaDto : partidas) {
            // An ieduId of 0 means no IEDU and is stored as null.
            int ieduId = 0;
            if (partidaDto.getIeduDto() != null) {
                ieduId = empresaContext.ieduDao().insert(partidaDto.getIeduDto());
            }
            int partidaId = queryInt(Query.fromSequence(getQueryContext().getDataSource(), "ingreso_sequence"));
            query = Query.insert(getQueryContext().getDataSource(), "partidaingreso")
                .addValue("id", partidaId)
                .addValue("codigosat", StringUtils.trimToNull(partidaDto.getCodigoSat()))
                .addValue("unidadsat", StringUtils.trimToNull(partidaDto.getUnidadSat()))
                .addValue("cantidad", partidaDto.getCantidad())
                .addValue("codigo", partidaDto.getCodigo())
                .addValue("unidad", partidaDto.getUnidad())
                .addValue("descripcion", partidaDto.getDescripcion())
                .addValue("comentarios", partidaDto.getComentarios())
                .addValue("costoUnitario", partidaDto.getCostoUnitario())
                .addValue("importe", partidaDto.getImporte())
                .addValue("descuento", partidaDto.getDescuento())
                .addValue("objetoimpuesto", StringUtils.trimToNull(partidaDto.getObjetoImpuesto()))
                .addValue("impuestos", partidaDto.getImpuestos())
                .addValue("ingreso_id", ingresoId)
                .addValue("inmueble_id", partidaDto.getInmuebleId() > 0 ? partidaDto.getInmuebleId() : null)
                .addValue("iedu_id", ieduId > 0 ? ieduId : null)
                .addValue("movimiento_id", null)
                .addValue("virtual_id", null);
            executeUpdate(query);
        }
        //
        // Agregar CFDI's relacionados si se proporcionan
        //
        if (cfdiRelacionados != null && cfdiRelacionados.size() > 0) {
            for (var cfdiRelacionado : cfdiRelacionados) {
                int cfdiRelacionadoId = queryInt(Query.fromSequence(getQueryContext().getDataSource(), "ingreso_sequence"));
                query = Query.insert(getQueryContext().getDataSource(), "cfdirelacionadoingreso")
                    .addValue("id", cfdiRelacionadoId)
                    .addValue("tiporelacion", cfdiRelacionado.getTipoRelacion())
                    .addValue("grupo", cfdiRelacionado.getGrupo())
                    .addValue("origen_id", ingresoId)
                    .addValue("destino_id", cfdiRelacionado.getDestinoId())
                    .addValue("destinouuid", cfdiRelacionado.getDestinoUuid());
                executeUpdate(query);
            }
        }
        //
        // Asignar uso predeterminado al cliente
        //
        if (StringUtils.isBlank(persona.getUsoPredeterminado())) {
            query = Query.update(getQueryContext().getDataSource(), "persona")
                .addValue("usopredeterminado", dto.getUso())
                .add(Restrictions.eq("id", persona.getId()));
            executeUpdate(query);
        }
        //
        // Actualizar el último folio utilizado
        //
        empresaContext.foliosCfdiDao().updateUltimoFolioUsado(foliosCfdiDto.getId(), Integer.parseInt(folio));
        //
        // Registrar los impuestos del comprobante
        //
        empresaContext.impuestoDao().saveUltimo("__5003__", dto.getImpuestos());
        return ingresoId;
    }
}
