package com.belnovio.cofac.ingreso;

import com.belnovio.cfdi.model.xml.node.XmlNode;
import com.belnovio.cfdi.CfdiUtil;
import com.belnovio.cofac.cfdi.Cfdi33Converter;
import com.belnovio.cofac.cfdi.CfdiConverter;
import com.belnovio.cofac.dao.api.empresa.CfdiStamping;
import com.belnovio.cofac.dao.api.empresa.ConfiguracionDao;
import com.belnovio.cofac.dto.empresa.CertificadoEmisorDto;
import com.belnovio.cofac.dto.empresa.DomicilioFiscalDto;
import com.belnovio.cofac.dto.empresa.IngresoDto;
import com.belnovio.cofac.dto.empresa.PartidaIngresoDto;
import com.belnovio.cofac.dto.empresa.SucursalDto;
import com.belnovio.cofac.dto.empresa.bancos.CuentaPorCobrarDto;
import com.belnovio.cofac.dto.empresa.cfdi.donataria.DonatariaDto;
import com.belnovio.cofac.dto.empresa.cfdi.pago.MovimientoPagoIngresoDto;
import com.belnovio.cofac.dto.empresa.cfdi.pago.PagoIngresoDto;
import com.belnovio.cofac.dto.empresa.nominas.CompensacionNominaDto;
import com.belnovio.cofac.dto.empresa.nominas.NominaDto;
import com.belnovio.cofac.accounting2.CfdiTaxUtils;
import com.belnovio.cofac.accounting2.CurrencyUtils;
import com.belnovio.cofac.accounting2.DocumentFileCache;
import com.belnovio.cofac.accounting2.ExtraJsonParser;
import com.belnovio.cofac.accounting2.FilterBuilder;
import com.belnovio.cofac.services.CfdiServices;
import com.belnovio.cofac.spring.main.EmpresaDataContext;
import com.belnovio.cofac.spring.main.GlobalDataContext;
import com.belnovio.cofac.update.UpdaterBase;
import com.belnovio.cofac.util.CertificateUtils;
import com.belnovio.common.querier.FilterFactory;
import com.belnovio.common.querier.Order;
import com.belnovio.querier.Helper;
import com.belnovio.querier.Query;
import com.belnovio.querier.projection.Projections;
import com.belnovio.querier.restriction.Restrictions;
import java.io.File;
import java.security.PrivateKey;
import java.time.LocalDate;
import java.time.Month;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.tuple.Pair;
import org.json.JSONArray;
import org.json.JSONObject;
import org.jsoup.nodes.Document;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.util.Assert;

public class IngresoService extends QueryDaoSupport implements CfdiStamping {
    @Autowired
    private GlobalDataContext globalContext;
    @Autowired
    private EmpresaDataContext empresaContext;
    @Autowired
    private UpdaterBase querySource;
    @Autowired
    private CfdiServices cfdiServices;

    @Override
    public Pair<XmlNode, Map<String, Object>> buildComprobante(IngresoDto dto) {
        Assert.isTrue("Pendiente".equals(dto.getStatus()),
                "El ingreso ya fué timbrado");
        Assert.isTrue("CFDI 4.0".equals(dto.getModalidad()),
                "Solo se soporta timbrado de CFDI 4.0");
        SucursalDto sucursal = null;
        if (dto.getSucursalId() > 0) {
            sucursal = empresaContext.sucursalDao().getSucursal(FilterFactory.toList(FilterFactory.eq("e.id", dto.getSucursalId())));
        }
        DomicilioFiscalDto domicilio = null;
        if (dto.getDomicilioId() > 0) {
            domicilio = empresaContext.personaDao().getDomicilioFiscal(FilterFactory.toList(FilterFactory.eq("e.id", dto.getDomicilioId())));
        }
        IngresoDto origenDto = null;
        if (dto.getOrigenId() > 0) {
            origenDto = getIngreso(FilterFactory.toList(FilterFactory.eq("e.id", dto.getOrigenId())));
        }
        DonatariaDto donat = null;
        if (dto.getDonatariaId() > 0) {
            donat = empresaContext.donatariaDao().getDonataria(dto.getDonatariaId());
        }
        List<PagoIngresoDto> pagos = null;

        NominaDto nomina = null;
        if (dto.getNominaId() > 0) {
            nomina = empresaContext.nominaDao().getNomina(dto.getNominaId());
        }

        // Payments are loaded only for the "Pago" category. For other categories "pagos" stays
        // null in the context.
        if ("Pago".equals(dto.getCategoria())) {
            pagos = empresaContext.pagoIngresoDao().findPagos(
                    FilterBuilder.filterEq("e.ingreso_id", dto.getId()),
                    Order.toList(Order.asc("e.id")), -1, -1);
            Map<Integer,PagoIngresoDto> mapPagos = new HashMap<>();
            List<Integer> pagosIds = new ArrayList<>();
            // Each pago gets a fresh list before movements are attached, so a pago without
            // movements ends up with an empty list.
            for (PagoIngresoDto pago : pagos) {
                pago.setMovs(new ArrayList<>());
                mapPagos.put(pago.getId(),pago);
                pagosIds.add(pago.getId());
            }
            // Ordering by id keeps each pago's movements in ascending id order after they are
            // distributed.
            List<MovimientoPagoIngresoDto> movimientoPagoIngresoList = empresaContext.pagoIngresoDao().findMovimientos(
                    FilterBuilder.filterIn("e.pagoingreso_id", pagosIds),
                    Order.toList(Order.asc("e.id")), -1,-1);
            for (MovimientoPagoIngresoDto dtoMov : movimientoPagoIngresoList) {
                mapPagos.get(dtoMov.getPagoIngresoId()).getMovs().add(dtoMov);
            }
        }

        // Stamping needs a current certificate. The private key file is opened with the clave
        // stored alongside it.
        CertificadoEmisorDto certificadoEmisorDto = empresaContext.certificadoEmisorDao().getVigente();
        Assert.notNull(certificadoEmisorDto, "No existen CSD Vigentes");
        File fileCert = DocumentFileCache.loadCertificateFile(getQueryContext(),
                certificadoEmisorDto.getArchivoCerId(), empresaContext.archivoDao());
        File fileKey = DocumentFileCache.loadKeyFile(getQueryContext(),
                certificadoEmisorDto.getArchivoKeyId(), empresaContext.archivoDao());
        String certificadoStr = CertificateUtils.toBase64(CertificateUtils.toCertificate(CertificateUtils.readFile(fileCert)));
        PrivateKey key = CertificateUtils.loadPrivateKey(fileKey,
                certificadoEmisorDto.getClave());

        // The moneda must exist in the global catalogue before anything is converted.
        Map<?, ?> monedas = globalContext.globalMonedaDao().getMonedaMap();
        // Validar Moneda
        Assert.isTrue(monedas.containsKey(dto.getMoneda()), "La moneda del CFDI no está registrada en el catálogo de monedas");

        Map<String,Object> cxt = new HashMap<>();
        cxt.put("monMap", monedas); // Datos de Moneda
        cxt.put("eCxt", empresaContext);
        cxt.put("gCxt", globalContext);

        ConfiguracionDao configuracionDao = empresaContext.configuracionDao();

        JSONObject extraJs = ExtraJsonParser.parse(dto.getExtra());

        // Carga de Datos
        cxt.put("dto", dto);
        cxt.put("persona", empresaContext.personaDao().getPersona(FilterBuilder.filterById(dto.getPersonaId())));
        cxt.put("partidas", findPartidasByIngreso(dto.getId()));
        cxt.put("impuestos", CfdiTaxUtils.parseTaxesFromJson(dto.getImpuestos()));
        cxt.put("relaciones", findCfdiRelacionadosByOrigen(dto.getId()));
        cxt.put("nombre", configuracionDao.getValue("__003__"));
        cxt.put("rfc", configuracionDao.getValue("__004__"));
        cxt.put("curp", configuracionDao.getValue("__005__"));
        cxt.put("calle", configuracionDao.getValue("__007__"));
        cxt.put("exterior", configuracionDao.getValue("__008__"));
        cxt.put("interior", configuracionDao.getValue("__009__"));
        cxt.put("colonia", configuracionDao.getValue("__010__"));
        cxt.put("localidad", configuracionDao.getValue("__011__"));
        cxt.put("referencia", configuracionDao.getValue("__012__"));
        cxt.put("municipio", configuracionDao.getValue("__013__"));
        cxt.put("estado", configuracionDao.getValue("__014__"));
        cxt.put("pais", configuracionDao.getValue("__015__"));
        cxt.put("codigoPostal", configuracionDao.getValue("__016__"));
        cxt.put("sucursal", sucursal);
        cxt.put("domicilioReceptor", domicilio);

        cxt.put("origen", origenDto);

        cxt.put("donat", donat);
        cxt.put("nomina", nomina);
        cxt.put("pagos", pagos);

        cxt.put("extra", extraJs);

        // Agregar campos extra
        cxt.put("certSerie", certificadoEmisorDto.getSerie());
        cxt.put("certBase64", certificadoStr);
        cxt.put("pkey", key);

        // This sets a static base directory before every conversion, so it applies to every caller
        // of CfdiUtil.
        CfdiUtil.setBaseDir("data/global/xslt/");
        if ("CFDI 3.3".equals(dto.getModalidad())) {
            return Pair.of(Cfdi33Converter.createComprobante(cxt), cxt);
        } else {
            return Pair.of(CfdiConverter.createComprobante(cxt), cxt);
        }
    }

    @Override
    public void deleteIngreso(int id) {
        IngresoDto ingreso = getIngreso(FilterFactory.toList(FilterFactory.eq("e.id", id)));
        // An ingreso referenced by any payment movement cannot be deleted. This check runs before
        // anything is removed.
        Assert.isTrue(queryInt(
                Query.select(getQueryContext().getDialect(), "movimientopagoingreso as e")
                        .setProjection(Projections.count("e.*"))
                        .add(Restrictions.eq("e.ingreso_id", ingreso.getId()))) == 0,
                "El comprobante forma parte de un CFDI de pago");
        // Revisar si fue Agregado en Facturas por Cobrar
        CuentaPorCobrarDto cob = empresaContext.cuentaPorCobrarDao().getCuentaPorCobrar(FilterBuilder.filterEq("e.ingreso_id", id));
        // A linked cuenta por cobrar is removed only when it has no cobros. Otherwise the
        // assertion stops the deletion.
        if (cob != null) {
            Assert.isTrue(empresaContext.cobroRealizadoDao().countCobros(FilterBuilder.filterEq("e.cuenta_id", cob.getId())) == 0,
                    "El CFDI fue enviado a cuentas por cobrar que ya posee movimientos de cobro, debe eliminarlos primero");
            empresaContext.cuentaPorCobrarDao().deleteCuentaPorCobrar(cob.getId());
        }

        // Imported comprobantes skip the stamping check, the folio rollback and the unlinking of
        // ventas and ordenes de servicio.
        if (!ingreso.isImportado()) {
            Assert.isTrue(ingreso.getXmlId() == 0,
                    "El comprobante ya fue timbrado");
            // Only the range with the highest folioInicial for the categoria and serie is read.
            // The result is null when no range exists, and then the counter is left untouched.
            Integer[] vfolioId = (Integer[]) queryOne(Query.select(getQueryContext().getDialect(), "folioscfdi")
                    .setProjection(Projections.createList()
                            .add(Projections.property("id")) // [0]
                            .add(Projections.property("folioInicial")) // [1]
                            .add(Projections.property("ultimoFolioUsado"))) // [2]
                    .add(Restrictions.eq("categoria", ingreso.getCategoria()))
                    .add(Restrictions.eq("serie", ingreso.getSerie()))
                    .orderDesc("folioInicial")
                    .setPageSize(1), new FoliosCfdiMapper(this));
            if (vfolioId != null) {
                int foliosId = vfolioId[0];
                int folioInicial = vfolioId[1];
                int ultimoFolioUsado = vfolioId[2];
                // This throws NumberFormatException for a non-numeric folio, but only when a folio
                // range exists for this categoria and serie.
                int folioBorrado = Integer.parseInt(ingreso.getFolio());
                // The counter rolls back only when the deleted ingreso belongs to the newest folio
                // range and holds its last used folio. For example, with folioInicial 100 and
                // ultimoFolioUsado 105, deleting folio 105 sets the counter to 104, and deleting
                // folio 100 when it is also the last used sets it to 0. Deleting folio 103 leaves
                // the counter at 105, so that folio is not reused.
                if (ingreso.getFoliosCfdiId() == foliosId && folioBorrado == ultimoFolioUsado) {
                    empresaContext.foliosCfdiDao().updateUltimoFolioUsado(ingreso.getFoliosCfdiId(),
                            folioInicial == folioBorrado ? 0 : folioBorrado - 1);
                }
            }
            // Desvincular Ventas
            executeUpdate(Query.update(getQueryContext().getDialect(), "venta")
                    .addValue("ingreso_id", null)
                    .add(Restrictions.eq("ingreso_id", id)));
            // Desvincular Ordenes de Servicio
            executeUpdate(Query.update(getQueryContext().getDialect(), "ordenservicio")
                    .addValue("ingreso_id", null)
                    .add(Restrictions.eq("ingreso_id", id)));
        }
        // The partidas are read before their rows are deleted below, because the list is still
        // needed afterwards to remove product movements and iedu rows.
        List<PartidaIngresoDto> partidaIngresoList = findPartidaIngresos(FilterBuilder.filterEq("e.ingreso_id",
                        id), null, -1, -1);
        List<Integer> partidas = new ArrayList<>();
        List<Integer> idus = new ArrayList<>();
        for (PartidaIngresoDto dto : partidaIngresoList) {
            partidas.add(dto.getId());
            if (dto.getIeduId()>0) {
                idus.add(dto.getIeduId());
            }
        }
        // Borrar también eliminar de relacionados
        executeUpdate(Query.delete(getQueryContext().getDialect(), "cfdirelacionadoingreso")
                .add(Restrictions.in("origen_id", ingreso.getId())));

        if ("Nómina".equals(ingreso.getCategoria())) {
            // Realizar desvinculación de Nominas
            executeUpdate(Query.update(getQueryContext().getDialect(), "cfdinomina")
                    .addValue("ingreso_id", null)
                    .add(Restrictions.in("ingreso_id", ingreso.getId())));
        }

        if ("Pago".equals(ingreso.getCategoria())) {
            // Desvincular cobros realizados
            executeUpdate(Query.update(getQueryContext().getDialect(), "cobrorealizado")
                    .addValue("emitido_id", null)
                    .add(Restrictions.in("emitido_id", ingreso.getId())));
            // Realizar Eliminación de Pago
            empresaContext.pagoIngresoDao().deletePagosByIngreso(ingreso.getId());
        }

        executeUpdate(Query.delete(getQueryContext().getDialect(), "partidaingreso").add(Restrictions.eq("ingreso_id", id)));
        // Revisar si tiene Movimientos
        for (PartidaIngresoDto partidaIngresoDto : partidaIngresoList) {
            if (partidaIngresoDto.getMovimientoId()>0 || partidaIngresoDto.getVirtualId()>0) {
                // Product movements are removed only for tipoComprobante "ingreso". For other
                // types they are left in place.
                if ("ingreso".equals(ingreso.getTipoComprobante())) {
                    empresaContext.productoMovimientoDao().deleteMovimiento(partidaIngresoDto.getMovimientoId(),
                            partidaIngresoDto.getVirtualId());
                }
            }
        }

        if (ingreso.getUuid() != null) {
            if (ingreso.getUuid().startsWith("AAAAAAAA") || ingreso.getUuid().startsWith("FFFFFFFFF")) {
                executeUpdate(Query.delete(getQueryContext().getDialect(), "cfdicanceladonomina")
                        .add(Restrictions.eq("ingreso_id", ingreso.getId())));
            }
        }
        // This is skipped when no partida had an iedu, so no IN restriction is built from an empty
        // list.
        if (idus.size()>0) {
            executeUpdate(Query.delete(getQueryContext().getDialect(), "iedu").add(Restrictions.in("id", idus)));
        }
        if ("Carta Porte".equals(ingreso.getCategoria())) {
            executeUpdate(Query.delete(getQueryContext().getDialect(), "cartaporte").add(Restrictions.eq("id", ingreso.getId())));
        }
        executeUpdate(Query.delete(getQueryContext().getDialect(), "cfdirelacionadoingreso")
                .add(Restrictions.eq("origen_id", ingreso.getId())));
        executeUpdate(Query.delete(getQueryContext().getDialect(), "ingreso").add(Restrictions.eq("id", id)));
        // Rows keyed by nomina_id are deleted before the nomina row itself.
        if (ingreso.getNominaId()>0) {
            executeUpdate(Query.delete(getQueryContext().getDialect(), "percepcion")
                    .add(Restrictions.eq("nomina_id", ingreso.getNominaId())));
            executeUpdate(Query.delete(getQueryContext().getDialect(), "incapacidad")
                    .add(Restrictions.eq("nomina_id", ingreso.getNominaId())));
            executeUpdate(Query.delete(getQueryContext().getDialect(), "deduccion")
                    .add(Restrictions.eq("nomina_id", ingreso.getNominaId())));
            executeUpdate(Query.delete(getQueryContext().getDialect(), "horaextra")
                    .add(Restrictions.eq("nomina_id", ingreso.getNominaId())));
            executeUpdate(Query.delete(getQueryContext().getDialect(), "metadatonomina")
                    .add(Restrictions.eq("nomina_id", ingreso.getNominaId())));
            // Sin cálculo asociado se elimina la compensación, de lo contrario solo se desvincula
            CompensacionNominaDto comp = empresaContext.nominaDao().getCompensacion(ingreso.getNominaId());
            if (comp != null) {
                if (comp.getCalculoId() == 0) {
                    executeUpdate(Query.delete(getQueryContext().getDialect(), "compensacionnomina")
                            .add(Restrictions.eq("id", comp.getId())));
                } else {
                    executeUpdate(Query.update(getQueryContext().getDialect(), "compensacionnomina")
                            .addValue("nomina_id", null)
                            .add(Restrictions.eq("id", comp.getId())));
                }
            }
            executeUpdate(Query.delete(getQueryContext().getDialect(), "nomina").add(Restrictions.eq("id", ingreso.getNominaId())));
        }
        if (ingreso.getXmlId()>0) {
            // Borrar XML Asociado
            empresaContext.archivoDao().deleteArchivo(ingreso.getXmlId());
        }
        // The tax keys used by every stored ingreso issued on or after the fixed cutoff are
        // recollected into {"t":[...], "r":[...]}. A key whose "t" field counts as a retención
        // goes to "r", and every other key goes to "t". The sets drop keys repeated across
        // ingresos. An empty set leaves its array out.
        if ("ingreso".equals(ingreso.getTipoComprobante())) {
            // Actualizar Estadísticas de Impuestos Vigentes
            List<String> impuestosList = queryStrings(Query.select(getQueryContext().getDialect(), "ingreso as e")
                    .setProjection(Projections.property("e.impuestos"))
                    .add(Restrictions.ge("e.fechaexpedicion", LocalDate.of(2017, Month.JULY,1)))
                    .add(Restrictions.isNotNull("e.impuestos")));
            Set<String> traslados = new HashSet<>();
            Set<String> retenciones = new HashSet<>();
            for (String js : impuestosList) {
                    // Revisar Impuestos
                    JSONObject obj  = new JSONObject(js);
                    for (String key : obj.keySet()) {
                        JSONObject t = obj.getJSONObject(key);
                        if (CurrencyUtils.isRetencion(t.getString("t"))) {
                            retenciones.add(key);
                        } else {
                            traslados.add(key);
                        }
                    }
            }
            JSONObject rtraslado = empresaContext.configuracionDao().getJson("__5003__");
            JSONObject ntrslado = new JSONObject();
            if (traslados.size()>0) {
                JSONArray a = new JSONArray();
                for (String c : traslados) {
                    a.put(c);
                }
                ntrslado.put("t",a);
            }
            if (retenciones.size()>0) {
                JSONArray a = new JSONArray();
                for (String c : retenciones) {
                    a.put(c);
                }
                ntrslado.put("r",a);
            }
            // The configuration is written only when the recomputed value differs from the stored
            // one.
            if (Helper.isDiff(rtraslado, ntrslado)) {
                empresaContext.configuracionDao().setJson("__5003__", ntrslado);
            }
        }
    }

    @Override
    public String generateXml(int logLevel, int ingresoId) {
        // buildComprobante applies the same preconditions here, so an ingreso that is already
        // stamped, or not in modality "CFDI 4.0", throws instead of producing XML.
        IngresoDto dtoLocal = getIngreso(FilterFactory.toList(FilterFactory.eq("e.id", ingresoId)));
        // Generar Documento
        Document doc = CfdiUtil.createXmlDocument();
        Pair<XmlNode, Map<String,Object>> pairNode = buildComprobante(dtoLocal);
        XmlNode node = pairNode.getLeft();
        node.write(doc);
        // With logLevel above 0 the XML is mailed with the given level and the method returns
        // null. Callers must handle that null.
        if (logLevel>0) {
            // Generar correo a soporte del sistema
            StringBuilder subject = new StringBuilder("Debug Ingreso, ");
            subject.append(dtoLocal.getPersonaNombre());
            subject.append(": ").append(StringUtils.trimToEmpty(dtoLocal.getSerie())).append(StringUtils.trimToEmpty(dtoLocal.getFolio()));
            globalContext.mailService().send(logLevel, "soporte@support.example", subject.toString(),
                    doc.toString());
            return null;
        } else {
            return doc.toString();
        }
    }
}
