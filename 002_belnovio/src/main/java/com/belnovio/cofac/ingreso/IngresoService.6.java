package com.belnovio.cofac.ingreso;

import com.belnovio.payroll.catalog.PayrollConcepts;
import com.belnovio.payroll.catalog.PaymentCodes;
import com.belnovio.payroll.catalog.ConceptoDeduccion;
import com.belnovio.payroll.catalog.RegimenFiscalUtils;
import com.belnovio.sat.cfdi.emision.model.ComprobanteCfdi;
import com.belnovio.sat.cfdi.model.Comprobante;
import com.belnovio.sat.cfdi.model.TimbreResult;
import com.belnovio.aux.cancel.SatFielCfdiConnection;
import com.belnovio.aux.cancel.SatPasswordCfdiConnection;
import com.belnovio.cfdi.CfdiUtil;
import com.belnovio.cofac.accounting2.CfdiTaxUtils;
import com.belnovio.cofac.accounting2.CurrencyUtils;
import com.belnovio.cofac.accounting2.DocumentFileCache;
import com.belnovio.cofac.accounting2.ExtraJsonParser;
import com.belnovio.cofac.accounting2.FilterBuilder;
import com.belnovio.cofac.services.CfdiServices;
import com.belnovio.cofac.dao.api.empresa.CfdiStamping;
import com.belnovio.cofac.cfdi.Cfdi33Converter;
import com.belnovio.cofac.cfdi.CfdiConverter;
import com.belnovio.cofac.dto.empresa.DomicilioFiscalDto;
import com.belnovio.cofac.dto.empresa.IngresoDto;
import com.belnovio.cofac.dto.empresa.PartidaIngresoDto;
import com.belnovio.cofac.dto.empresa.SucursalDto;
import com.belnovio.cofac.dto.empresa.cfdi.donataria.DonatariaDto;
import com.belnovio.cofac.dto.empresa.cfdi.pago.MovimientoPagoIngresoDto;
import com.belnovio.cofac.dto.empresa.cfdi.pago.PagoIngresoDto;
import com.belnovio.cofac.dto.empresa.inventarios.ProductoDto;
import com.belnovio.cofac.dto.empresa.inventarios.ProductoMovimientoDto;
import com.belnovio.cofac.dto.empresa.nominas.DeduccionDto;
import com.belnovio.cofac.dto.empresa.nominas.NominaDto;
import com.belnovio.cofac.dto.empresa.nominas.PercepcionDto;
import com.belnovio.cofac.dto.global.CfdiGeneradoDto;
import com.belnovio.cofac.spring.main.EmpresaDataContext;
import com.belnovio.cofac.spring.main.GlobalDataContext;
import com.belnovio.cofac.update.UpdaterBase;
import com.belnovio.cofac.util.CertificateUtils;
import com.belnovio.common.querier.FilterFactory;
import com.belnovio.common.querier.Order;
import com.belnovio.common.util.FormatUtils;
import com.belnovio.common.util.NumericUtils;
import com.belnovio.querier.Query;
import com.belnovio.querier.restriction.Restrictions;
import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.io.FileUtils;
import org.apache.commons.lang3.StringUtils;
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

    /**
     * Builds, signs and stamps a pending, non-imported CFDI 3.3 or 4.0 ingreso, stores the XML,
     * marks the ingreso Vigente and returns its identifying data.
     */
    @Override
    public Object[] timbrar(final int id, final String conexionId) {
        // obtener el ingreso
        final var dto = this.getIngreso(FilterFactory.toList(FilterFactory.eq("e.id", id)));
        // checar estatus
        Assert.isTrue("Pendiente".equals(dto.getStatus()), "El CFDI ya fue timbrado");
        Assert.isTrue(!dto.isImportado(), "No puede timbrar un CFDI que fue importado");
        // checar modalidad
        Assert.isTrue("CFDI 3.3".equals(dto.getModalidad()) || "CFDI 4.0".equals(dto.getModalidad()),
                "Solo se soporta timbrado de CFDI 3.3 y 4.0");
        // cargar los datos relacionados que esten asignados
        SucursalDto sucDto = null;
        // An id of 0 or less means nothing is assigned, and the matching context entry stays null.
        if (dto.getSucursalId() > 0) {
            sucDto = this.empresaContext.sucursalDao()
                    .findSucursal(FilterFactory.toList(FilterFactory.eq("e.id", dto.getSucursalId())));
        }
        DomicilioFiscalDto domDto = null;
        if (dto.getDomicilioId() > 0) {
            domDto = this.empresaContext.personaDao()
                    .findDomicilio(FilterFactory.toList(FilterFactory.eq("e.id", dto.getDomicilioId())));
        }
        IngresoDto origen = null;
        if (dto.getOrigenId() > 0) {
            origen = this.getIngreso(FilterFactory.toList(FilterFactory.eq("e.id", dto.getOrigenId())));
        }
        DonatariaDto donat = null;
        if (dto.getDonatariaId() > 0) {
            donat = this.empresaContext.donatariaDao().getDonataria(dto.getDonatariaId());
        }
        NominaDto nominaDto = null;
        if (dto.getNominaId() > 0) {
            nominaDto = this.empresaContext.nominaDao().getNomina(dto.getNominaId());
        }
        List<PagoIngresoDto> pagos = null;
        if ("Pago".equals(dto.getCategoria())) {
            pagos = this.empresaContext.pagoIngresoDao().findPagos(FilterBuilder.filterEq("e.ingreso_id", dto.getId()),
                    Order.toList(Order.asc("e.id")), -1, -1);
            // Each payment's movement list is reset before filling, so it holds only the movements
            // loaded here. Both queries are ordered by ascending id.
            final var pagosMap = new HashMap<Integer, PagoIngresoDto>();
            final var pagosIdList = new ArrayList<Integer>();
            for (final var pagoDto : pagos) {
                pagoDto.setMovs(new ArrayList<>());
                pagosMap.put(pagoDto.getId(), pagoDto);
                pagosIdList.add(pagoDto.getId());
            }
            for (final MovimientoPagoIngresoDto movDto : this.empresaContext.pagoIngresoDao()
                    .findMovimientos(FilterBuilder.filterIn("e.pagoingreso_id", pagosIdList), Order.toList(Order.asc("e.id")), -1, -1)) {
                // The IN filter on pagosIdList limits movements to the payments loaded above.
                pagosMap.get(movDto.getPagoIngresoId()).getMovs().add(movDto);
            }
        }
        // buscar la moneda en el catalogo
        final var monMap = this.globalContext.globalMonedaDao().getMonedas();
        // The currency must be in the catalog before conversion, because the converters receive
        // the whole currency map.
        Assert.isTrue(monMap.containsKey(dto.getMoneda()), "La moneda del CFDI no está registrada en el catálogo de monedas");
        // Map of named values read by Cfdi33Converter or CfdiConverter. Each key put here is part
        // of what the converters read.
        final Map<String, Object> cxt = new HashMap<>();
        cxt.put("monMap", monMap);
        cxt.put("eCxt", this.empresaContext);
        cxt.put("gCxt", this.globalContext);
        final var configuracionDao = this.empresaContext.configuracionDao();
        final var extraJson = ExtraJsonParser.parse(dto.getExtra());
        // obtener los conceptos
        final List<PartidaIngresoDto> partidas = this.findPartidasByIngreso(id);
        // leer los datos basicos de la factura
        cxt.put("dto", dto);
        cxt.put("persona", this.empresaContext.personaDao().findPersona(FilterBuilder.filterById(dto.getPersonaId())));
        cxt.put("partidas", partidas);
        cxt.put("impuestos", CfdiTaxUtils.parseTaxesFromJson(dto.getImpuestos()));
        cxt.put("relaciones", this.findCfdiRelacionadosByOrigen(id));
        // leer los datos de la empresa
        cxt.put("nombre", configuracionDao.getValor("__003__"));
        cxt.put("rfc", configuracionDao.getValor("__004__"));
        cxt.put("curp", configuracionDao.getValor("__005__"));
        cxt.put("calle", configuracionDao.getValor("__007__"));
        cxt.put("exterior", configuracionDao.getValor("__008__"));
        cxt.put("interior", configuracionDao.getValor("__009__"));
        cxt.put("colonia", configuracionDao.getValor("__010__"));
        cxt.put("localidad", configuracionDao.getValor("__011__"));
        cxt.put("referencia", configuracionDao.getValor("__012__"));
        cxt.put("municipio", configuracionDao.getValor("__013__"));
        cxt.put("estado", configuracionDao.getValor("__014__"));
        cxt.put("pais", configuracionDao.getValor("__015__"));
        cxt.put("codigoPostal", configuracionDao.getValor("__016__"));
        cxt.put("sucursal", sucDto);
        cxt.put("domicilioReceptor", domDto);
        cxt.put("origen", origen);
        cxt.put("donat", donat);
        cxt.put("nomina", nominaDto);
        cxt.put("pagos", pagos);
        cxt.put("extra", extraJson);
        // revisar la nomina para corregir la descripcion de los conceptos
        if ("Nómina".equals(dto.getCategoria())
                && RegimenFiscalUtils.aplica(this.empresaContext.empleadoNominaDao()
                        .findEmpleado(FilterFactory.toList(FilterFactory.eq("e.persona_id", dto.getPersonaId()))).getRegimenFiscal())) {
            final List<PercepcionDto> percepciones = this.empresaContext.nominaDao().getPercepciones(nominaDto.getId());
            final List<DeduccionDto> deducciones = this.empresaContext.nominaDao().getDeducciones(nominaDto.getId());
            for (final PercepcionDto percepcion : percepciones) {
                if (PayrollConcepts.annualBonus.getName().equals(percepcion.getSatClave())
                        && !PayrollConcepts.annualBonus.getDescription().equals(percepcion.getDescripcion())) {
                    this.executeUpdate(Query.update(this.getEmpresa().getId(), "percepcion")
                            .addValue("descripcion", PayrollConcepts.annualBonus.getDescription())
                            .add(Restrictions.eq("id", percepcion.getId())));
                } else if (PayrollConcepts.scholarships.getName().equals(percepcion.getSatClave())
                        && !PayrollConcepts.scholarships.getDescription().equals(percepcion.getDescripcion())) {
                    this.executeUpdate(Query.update(this.getEmpresa().getId(), "percepcion")
                            .addValue("descripcion", PayrollConcepts.scholarships.getDescription())
                            .add(Restrictions.eq("id", percepcion.getId())));
                }
            }
            for (final DeduccionDto deduccion : deducciones) {
                if (ConceptoDeduccion.conceptoRevisado.getName().equals(deduccion.getSatClave())
                        && !ConceptoDeduccion.conceptoRevisado.getDescription().equals(deduccion.getDescripcion())) {
                    this.executeUpdate(Query.update(this.getEmpresa().getId(), "deduccion")
                            .addValue("descripcion", ConceptoDeduccion.conceptoRevisado.getDescription())
                            .add(Restrictions.eq("id", deduccion.getId())));
                }
            }
        }
        // checar si es un ingreso valido para poder generar los movimientos
        final var esPDV = extraJson.has("pdv");
        final var esOrdSer = extraJson.has("ord_ser");
        var manageProds = false;
        // Inventory is handled only for a "Factura" of type "ingreso" whose extra JSON has neither
        // "pdv" nor "ord_ser", and only when the configuration flag is active.
        if ("ingreso".equals(dto.getTipoComprobante()) && !esPDV && !esOrdSer && "Factura".equals(dto.getCategoria())) {
            manageProds = this.empresaContext.configuracionDao().isActivo("__711__");
        }
        final Map<String, ProductoDto> productosMap = new HashMap<>();
        int almacenId = 0;
        if (manageProds) {
            final var almacenPredeterminadoJson = this.empresaContext.configuracionDao().getJson("__707__");
            // The warehouse is read from key "0" of the JSON. If it is absent, the value is 0 and
            // the assertion stops stamping.
            almacenId = almacenPredeterminadoJson.optInt("0", 0);
            Assert.isTrue(almacenId > 0,
                    "No existe almacén predeterminado de donde se toman los productos para la salida de inventario");
            // Every line is checked before the loop below registers any movement, so a missing
            // product or an earlier movement stops stamping with no new inventory movement
            // written.
            for (final var partidaDto : partidas) {
                Assert.isTrue(partidaDto.getMovimientoId() == 0,
                        "El CFDI generó movimientos de inventario antes del timbrado, debe eliminarlo y volverlo a hacer");
                Assert.isTrue(partidaDto.getVirtualId() == 0,
                        "El CFDI generó movimientos virtuales de inventario antes del timbrado, debe eliminarlo y volverlo a hacer");
                // Lines with a blank code are skipped and each code is looked up only once. A code
                // must exist in the catalog, but only inventoried "Producto" or "Kit/Receta" items
                // enter the map and get a movement.
                if (StringUtils.trimToNull(partidaDto.getCodigo()) != null
                        && !productosMap.containsKey(partidaDto.getCodigo())) {
                    final var productoDto = this.empresaContext.productoDao()
                            .findProducto(FilterBuilder.filterEq("e.codigo", partidaDto.getCodigo()));
                    Assert.notNull(productoDto, "El producto no existe en el catálogo de productos y servicios con el código: "
                            + partidaDto.getCodigo());
                    if (productoDto.isInventario() && ("Producto".equals(productoDto.getTipo())
                            || "Kit/Receta".equals(productoDto.getTipo()))) {
                        productosMap.put(partidaDto.getCodigo(), productoDto);
                    }
                }
            }
        }

        if (manageProds) {
            for (final var partidaDto : partidas) {
                // checar si el producto debe procesarse
                if (productosMap.containsKey(partidaDto.getCodigo())) {
                    final var productoDto = productosMap.get(partidaDto.getCodigo());
                    // capturar la salida de inventario
                    final var productoMovimientoDto = new ProductoMovimientoDto();
                    productoMovimientoDto.setAlmacenId(almacenId);
                    productoMovimientoDto.setProductoId(productoDto.getId());
                    productoMovimientoDto.setVentaCajaId(0);
                    productoMovimientoDto.setCosto(partidaDto.getCostoUnitario());
                    productoMovimientoDto.setCantidad(partidaDto.getCantidad());
                    productoMovimientoDto.setObservaciones(
                            "CFDI de " + dto.getTipoComprobante() + ": " + CurrencyUtils.formatSerieFolio(dto.getSerie(), dto.getFolio(), null));
                    final var movimientosInventario = this.empresaContext.productoMovimientoDao()
                            .registrarMovimiento(productoMovimientoDto, null, true, true);
                    final var updQuery = Query.update(this.getEmpresa().getId(), "partidaingreso");
                    // registrarMovimiento returns the stock movement id at index 0 and the virtual
                    // movement id at index 1. Only positive ids are stored on the line, and the
                    // update is skipped when neither is positive.
                    if (movimientosInventario[0] > 0) {
                        updQuery.addValue("movimiento_id", movimientosInventario[0]);
                    }
                    if (movimientosInventario[1] > 0) {
                        updQuery.addValue("virtual_id", movimientosInventario[1]);
                    }
                    if (updQuery.getValues().size() > 0) {
                        this.executeUpdate(updQuery.add(Restrictions.eq("id", partidaDto.getId())));
                    }
                }
            }
        }
        // indica si el timbrado es simulado y el CFDI se marca como importado
        final var modoTimbradoImportar = configuracionDao.isActivo("__830__");
        final var modoPlantilla = this.empresaContext.configuracionDao().isActivo("__831__");
        // generar el CFDI con complemento
        File xml = null;
        ComprobanteCfdi cfdi;
        // The portal connection is used only when import mode is off and a connection id is given.
        // In import mode the local CSD path runs even if a connection id was passed.
        if (!modoTimbradoImportar && conexionId != null) {
            // revisar licencia
            final var licenseStatus = this.querySource.getLicense().isVigente();
            // si esta expirada
            if (!licenseStatus) {
                throw new RuntimeException("Su licencia ha expirado");
            }
            // revisar si no es complemento de Escuelas porque el SAT no ha implementado
            // eso!
            Assert.isTrue(!"Escuelas".equals(dto.getCategoria()),
                    "El SAT no implementa timbrar CFDI's con complemento para escuelas");
            // Carta Porte is accepted only with CFDI 4.0. Other categories pass this check under
            // either version.
            Assert.isTrue("CFDI 4.0".equals(dto.getModalidad()) || !"Carta Porte".equals(dto.getCategoria()),
                    "El SAT no implementa timbrar CFDI's con complemento para carta porte para la versión 3.3");
            final var portalCfdi = this.empresaContext.portalCfdiDao().getConexion(conexionId);
            Assert.notNull(portalCfdi, "La conexión al SAT no existe con el id proporcionado");
            cxt.put("certSerie", portalCfdi.getCertificadoSerie());
            cxt.put("certBase64", portalCfdi.getCertificadoBase64());
            // On the portal path no private key is supplied; only the portal's certificate serial
            // number and base64 text go to the converter.
            cxt.put("pkey", null);
            cfdi = "CFDI 3.3".equals(dto.getModalidad()) ? Cfdi33Converter.convert(cxt)
                    : CfdiConverter.convert(cxt);
            // If the client already has an XML for this comprobante, that file is used and no new
            // stamping request is sent.
            xml = portalCfdi.getCliente().obtenerXml(this.getEmpresa().getId(), dto.getCategoria(), cfdi);
            if (xml == null || !xml.exists()) {
                // en CFDI 4.0 se envia ademas el mapa de descripciones
                if ("CFDI 4.0".equals(dto.getModalidad())) {
                    final var desc = this.buildDescriptionMap(cxt);
                    // The cast requires a CFDI 4.0 connection's client to be a
                    // SatFielCfdiConnection, and a 3.3 one's a SatPasswordCfdiConnection; any
                    // other client type throws ClassCastException.
                    xml = ((SatFielCfdiConnection) portalCfdi.getCliente()).timbrarConDescripciones(this.getEmpresa().getId(),
                            dto.getCategoria(), cfdi, portalCfdi.getCredencial(), modoPlantilla, desc);
                } else {
                    xml = ((SatPasswordCfdiConnection) portalCfdi.getCliente()).timbrar(this.getEmpresa().getId(), dto.getCategoria(),
                            cfdi, portalCfdi.getCredencial(), modoPlantilla);
                }
                // si el proceso de timbrado termina con un null
                if (xml == null) {
                    throw new RuntimeException("Xml despues de timbrar es nulo");
                }
            }
            // leer el XML de vuelta
            cfdi = (ComprobanteCfdi) CfdiUtil.readCfdi(xml);
        } else {
            // revisar CSD
            final var certificadoEmisor = this.empresaContext.certificadoEmisorDao().getVigente();
            Assert.notNull(certificadoEmisor, "No existen CSD Vigentes");
            // leer el archivo .CER convertido a base64
            final var certFile = DocumentFileCache.getCerFileForCompany(this.getEmpresa(), certificadoEmisor.getArchivoCerId(),
                    this.empresaContext.archivoDao());
            final var keyFile = DocumentFileCache.getKeyFileForCompany(this.getEmpresa(), certificadoEmisor.getArchivoKeyId(),
                    this.empresaContext.archivoDao());
            final var certificado = CertificateUtils
                    .trimWhitespace(CertificateUtils.encodeCertificateBase64(CertificateUtils.loadCertificate(certFile)));
            final var pkey = CertificateUtils.loadPrivateKey(keyFile, certificadoEmisor.getClave());
            cxt.put("certSerie", certificadoEmisor.getSerie());
            cxt.put("certBase64", certificado);
            cxt.put("pkey", pkey);
            cfdi = "CFDI 3.3".equals(dto.getModalidad()) ? Cfdi33Converter.convert(cxt)
                    : CfdiConverter.convert(cxt);
            TimbreResult timbreResult;
            // Outside import mode the CFDI is stamped through cfdiServices. In import mode the
            // fake stamper signs with the local private key.
            if (!modoTimbradoImportar) {
                timbreResult = this.cfdiServices.timbrar(this.getEmpresa().getId(), cfdi);
            } else {
                final Map<String, Object> context = new HashMap<>();
                context.put("pkey", pkey);
                timbreResult = this.globalContext.fakeCfdiTimbradorCancelador().timbrar(cfdi, context);
            }
            // agregar el timbre al xml
            cfdi.getComplemento().setTimbre(timbreResult);
            // escribir el xml a un archivo
            xml = CfdiUtil.writeCfdiToTempFile(cfdi);
        }
        // The UUID is upper-cased before it is used as the file name, stored on the ingreso and
        // sent to the global registry, so all three agree whatever case the stamp returned, e.g.
        // "a1b2" becomes "A1B2".
        cfdi.getComplemento().getTimbre().setUuid(StringUtils.upperCase(cfdi.getComplemento().getTimbre().getUuid()));
        dto.setUuid(cfdi.getComplemento().getTimbre().getUuid());
        final var xmlKey = DocumentFileCache.buildFileName(dto.getUuid(), "xml");
        int xmlId;
        try {
            final var xmlBytes = FileUtils.readFileToByteArray(xml);
            xmlId = this.empresaContext.archivoDao().guardar(xmlKey, xmlBytes);
            // Status, XML id, certificate number and UUID are written in one update filtered by
            // the ingreso id.
            final var updQuery = Query.update(this.getEmpresa().getId(), "ingreso").addValue("status", "Vigente").addValue("xml_id", xmlId)
                    .addValue("certificadoemisor", cfdi.getNoCertificado())
                    .addValue("uuid", cfdi.getComplemento().getTimbre().getUuid()).add(Restrictions.eq("id", id));
            if (modoTimbradoImportar) {
                // marcar el CFDI como importado
                updQuery.addValue("importado", true);
            }
            this.executeUpdate(updQuery);
        } catch (final Exception e) {
            // Any failure while reading the file, saving it or updating the ingreso is rethrown
            // unchecked.
            throw new RuntimeException(e);
        }
        // Import mode does not register the CFDI in the global registry.
        if (!modoTimbradoImportar) {
            final var cfdiGeneradoDto = new CfdiGeneradoDto();
            cfdiGeneradoDto.setUuid(cfdi.getComplemento().getTimbre().getUuid());
            cfdiGeneradoDto.setEmpresaId(this.getEmpresa().getId());
            cfdiGeneradoDto.setRfcEmisor(StringUtils.trimToEmpty(cfdi.getEmisorCfdi().getRfc()));
            cfdiGeneradoDto.setNombreEmisor(StringUtils.trimToEmpty(cfdi.getEmisorCfdi().getNombre()));
            cfdiGeneradoDto.setRfcReceptor(StringUtils.trimToEmpty(cfdi.getReceptor().getRfc()));
            cfdiGeneradoDto.setNombreReceptor(StringUtils.trimToEmpty(cfdi.getReceptor().getNombre()));
            cfdiGeneradoDto.setFechaEmision(FormatUtils.parse(FormatUtils.TimestampSatFormat, cfdi.getFecha()));
            cfdiGeneradoDto.setFechaCertificacion(FormatUtils.parse(FormatUtils.TimestampSatFormat,
                    cfdi.getComplemento().getTimbre().getFechaTimbrado()));
            cfdiGeneradoDto.setTotal(dto.getTotal());
            cfdiGeneradoDto.setEfecto(dto.getTipoComprobante());
            cfdiGeneradoDto.setStatus(dto.getStatus());
            // Notificado is set only on the local CSD path. Trs is true only when a portal
            // connection id was given.
            cfdiGeneradoDto.setNotificado(conexionId == null ? new Date() : null);
            cfdiGeneradoDto.setNomina("Nómina".equals(dto.getCategoria()));
            cfdiGeneradoDto.setTrs(conexionId != null);
            this.globalContext.globalCfdiGeneradoDao().registrar(cfdiGeneradoDto);
        }
        // generar la cuenta por cobrar en caso de que no exista
        if (!"CFDI".equals(dto.getModalidad()) && "ingreso".equals(dto.getTipoComprobante())
                && dto.getMetodoPago().startsWith(PaymentCodes.MetodoPago.getName()) && NumericUtils.gtZero(dto.getTotal())
                && this.empresaContext.cuentaPorCobrarDao().count(FilterBuilder.filterEq("e.ingreso_id", dto.getId())) == 0) {
            this.empresaContext.cuentaPorCobrarDao().generar(dto.getId(), dto.getFechaExpedicion(),
                    "CFDI " + CurrencyUtils.formatFolio(dto), null);
            // se vuelven a leer el status banco y el tipo documento del ingreso
            final var dtoRenew = this.getIngreso(FilterBuilder.filterById(dto.getId()));
            dto.setStatusBanco(dtoRenew.getStatusBanco());
            dto.setTipoDocumento(dtoRenew.getTipoDocumento());
        }
        // Result order: XML file id, UUID, serie, folio, bank status, document type.
        // registrarXmlTimbrado returns the same order.
        return new Object[] { new Integer(xmlId), dto.getUuid(), dto.getSerie(), dto.getFolio(), dto.getStatusBanco(),
                dto.getTipoDocumento() };

    }

    /**
     * Registers an XML stamped elsewhere for a pending ingreso. No inventory movement or
     * receivable is generated, and the CFDI is always registered with trs true.
     */
    @Override
    public Object[] registrarXmlTimbrado(final int id, final byte[] xmlBytes) {
        final var dto = this.getIngreso(FilterFactory.toList(FilterFactory.eq("e.id", id)));
        // checar estatus
        Assert.isTrue("Pendiente".equals(dto.getStatus()), "El CFDI ya fue timbrado");
        Assert.isTrue(!dto.isImportado(), "No puede timbrar un CFDI que fue importado");
        // escribir los bytes en un archivo temporal y leer el comprobante
        File xmlFile = null;
        Comprobante cfdi;
        try {
            // The bytes go through a temporary file because CfdiUtil.readCfdi reads from a File.
            xmlFile = File.createTempFile("cfdi", ".xml");
            FileUtils.writeByteArrayToFile(xmlFile, xmlBytes);
        } catch (final IOException e) {
            e.printStackTrace();
            throw new RuntimeException(e);
        }
        cfdi = CfdiUtil.readCfdi(xmlFile);
        // comparar con el ingreso
        {
            // rfc del receptor en el xml vs el del sistema
            Assert.isTrue(dto.getPersonaRfc().equals(cfdi.getReceptor().getRfc()),
                    "El receptor del archivo XML no es el mismo del sistema");
            // la serie del sistema sea la misma que la serie dentro del xml
            Assert.isTrue(StringUtils.trimToEmpty(dto.getSerie()).equals(StringUtils.trimToEmpty(cfdi.getSerie())),
                    "La serie del archivo XML no es el mismo del sistema");
            // el folio del sistema sea el mismo que el folio dentro del xml
            Assert.isTrue(dto.getFolio().equals(cfdi.getFolio()),
                    "El folio del archivo XML no es el mismo del sistema");
            // el xml tenga informacion del timbrado
            Assert.notNull(cfdi.getComplemento(), "El archivo XML no tiene información del complemento");
            // The complemento is checked first, so a missing one reports its own message instead
            // of failing on getTimbre.
            Assert.notNull(cfdi.getComplemento().getTimbre(), "El archivo XML no tiene información del timbrado");
        }
        cfdi.getComplemento().getTimbre().setUuid(StringUtils.upperCase(cfdi.getComplemento().getTimbre().getUuid()));
        dto.setUuid(cfdi.getComplemento().getTimbre().getUuid());
        final var xmlKey = DocumentFileCache.buildFileName(dto.getUuid(), "xml");
        int xmlId;
        try {
            // The uploaded bytes are stored unchanged. Only the UUID stored on the ingreso and
            // sent to the registry is upper-cased.
            xmlId = this.empresaContext.archivoDao().guardar(xmlKey, xmlBytes);
            final var updQuery = Query.update(this.getEmpresa().getId(), "ingreso").addValue("status", "Vigente").addValue("xml_id", xmlId)
                    .addValue("certificadoemisor", cfdi.getNoCertificado())
                    .addValue("uuid", cfdi.getComplemento().getTimbre().getUuid()).add(Restrictions.eq("id", id));
            this.executeUpdate(updQuery);
        } catch (final Exception e) {
            throw new RuntimeException(e);
        }
        final var cfdiGeneradoDto = new CfdiGeneradoDto();
        cfdiGeneradoDto.setUuid(cfdi.getComplemento().getTimbre().getUuid());
        cfdiGeneradoDto.setEmpresaId(this.getEmpresa().getId());
        cfdiGeneradoDto.setRfcEmisor(StringUtils.trimToEmpty(cfdi.getEmisor().getRfc()));
        cfdiGeneradoDto.setNombreEmisor(StringUtils.trimToEmpty(cfdi.getEmisor().getNombre()));
        cfdiGeneradoDto.setRfcReceptor(StringUtils.trimToEmpty(cfdi.getReceptor().getRfc()));
        cfdiGeneradoDto.setNombreReceptor(StringUtils.trimToEmpty(cfdi.getReceptor().getNombre()));
        cfdiGeneradoDto.setFechaEmision(FormatUtils.parse(FormatUtils.TimestampSatFormat, cfdi.getFecha()));
        cfdiGeneradoDto.setFechaCertificacion(FormatUtils.parse(FormatUtils.TimestampSatFormat,
                cfdi.getComplemento().getTimbre().getFechaTimbrado()));
        cfdiGeneradoDto.setTotal(dto.getTotal());
        cfdiGeneradoDto.setEfecto(dto.getTipoComprobante());
        cfdiGeneradoDto.setStatus(dto.getStatus());
        cfdiGeneradoDto.setNotificado(null);
        cfdiGeneradoDto.setTrs(true);
        this.globalContext.globalCfdiGeneradoDao().registrar(cfdiGeneradoDto);
        return new Object[] { new Integer(xmlId), dto.getUuid(), dto.getSerie(), dto.getFolio(), dto.getStatusBanco(),
                dto.getTipoDocumento() };
    }

}
