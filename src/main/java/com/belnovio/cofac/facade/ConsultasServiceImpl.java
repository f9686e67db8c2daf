/*
 * Answers read requests for the inventory, sales, payroll, CFDI, banking, accounting and tax DTOs
 * by forwarding each call to a DAO that it asks the injected EmpresaDataContext for at the moment
 * of the call. Most entities come as a trio of methods (a count by filters, a paged find with
 * orders, offset and limit, and a single find by filters), and a caller gets matching totals and
 * pages only by giving the count and the page the same filter list. No method here keeps a DAO, a
 * result or a configuration value between calls, so the only state shared across calls is the
 * logger and the context reference. Calls may arrive in any order, because no method depends on
 * another having run first. Results go back as the same references the DAOs return, and mutable
 * arguments such as Date, List, JSONObject and byte[] reach the DAOs uncopied.
 */
package com.belnovio.cofac.facade;

import com.belnovio.cofac.config.PropertyStore;
import com.belnovio.cofac.report.CatalogoDao;
import com.belnovio.cofac.util2.CfdiReportUtils;
import com.belnovio.cofac.dto.common.ArchivoDto;
import com.belnovio.cofac.dto.common.ConceptoNominaDto;
import com.belnovio.cofac.dto.common.PeriodoNominaDto;
import com.belnovio.cofac.dto.empresa.CertificadoEmisorDto;
import com.belnovio.cofac.dto.empresa.CertificadoPersonaDto;
import com.belnovio.cofac.dto.empresa.CfdiRelacionadoDto;
import com.belnovio.cofac.dto.empresa.CuentaBancariaDto;
import com.belnovio.cofac.dto.empresa.DomicilioCartaPorteDto;
import com.belnovio.cofac.dto.empresa.DomicilioFiscalDto;
import com.belnovio.cofac.dto.empresa.EgresoDto;
import com.belnovio.cofac.dto.empresa.FoliosCfdiDto;
import com.belnovio.cofac.dto.empresa.ImpuestoDto;
import com.belnovio.cofac.dto.empresa.IngresoDto;
import com.belnovio.cofac.dto.empresa.PartidaEgresoDto;
import com.belnovio.cofac.dto.empresa.PartidaIngresoDto;
import com.belnovio.cofac.dto.empresa.PersonaDto;
import com.belnovio.cofac.dto.empresa.SucursalDto;
import com.belnovio.cofac.dto.empresa.bancos.BancoMovimientoDto;
import com.belnovio.cofac.dto.empresa.bancos.CobroRealizadoDto;
import com.belnovio.cofac.dto.empresa.bancos.CuentaPorCobrarCreditoDto;
import com.belnovio.cofac.dto.empresa.bancos.CuentaPorCobrarDto;
import com.belnovio.cofac.dto.empresa.bancos.CuentaPorCobrarMovimientoDto;
import com.belnovio.cofac.dto.empresa.bancos.CuentaPorPagarCreditoDto;
import com.belnovio.cofac.dto.empresa.bancos.CuentaPorPagarDto;
import com.belnovio.cofac.dto.empresa.bancos.CuentaPorPagarMovimientoDto;
import com.belnovio.cofac.dto.empresa.bancos.PagoRealizadoDto;
import com.belnovio.cofac.dto.empresa.cfdi.arrendamiento.InmuebleDto;
import com.belnovio.cofac.dto.empresa.cfdi.cartaporte.CartaPorteDto;
import com.belnovio.cofac.dto.empresa.cfdi.cartaporte.TransporteDto;
import com.belnovio.cofac.dto.empresa.cfdi.donataria.DonatariaDto;
import com.belnovio.cofac.dto.empresa.cfdi.donataria.DonatariaObjetoSocialDto;
import com.belnovio.cofac.dto.empresa.cfdi.iedu.AlumnoDto;
import com.belnovio.cofac.dto.empresa.cfdi.iedu.IeduDto;
import com.belnovio.cofac.dto.empresa.cfdi.iedu.RvoeDto;
import com.belnovio.cofac.dto.empresa.cfdi.pago.MovimientoPagoEgresoDto;
import com.belnovio.cofac.dto.empresa.cfdi.pago.MovimientoPagoIngresoDto;
import com.belnovio.cofac.dto.empresa.cfdi.pago.PagoEgresoDto;
import com.belnovio.cofac.dto.empresa.cfdi.pago.PagoIngresoDto;
import com.belnovio.cofac.dto.empresa.cfdi.retencionpago.RetencionPagoEmitidoDto;
import com.belnovio.cofac.dto.empresa.cfdi.retencionpago.RetencionPagoRecibidoDto;
import com.belnovio.cofac.dto.empresa.contabilidad.ActivoFijoDepreciacionDto;
import com.belnovio.cofac.dto.empresa.contabilidad.ActivoFijoDto;
import com.belnovio.cofac.dto.empresa.contabilidad.CuentaContableDto;
import com.belnovio.cofac.dto.empresa.contabilidad.PolizaDto;
import com.belnovio.cofac.dto.empresa.contabilidad.PolizaMovimientoConsultaDto;
import com.belnovio.cofac.dto.empresa.contabilidad.PolizaMovimientoDto;
import com.belnovio.cofac.dto.empresa.contabilidad.RelacionPolizaCompletaDto;
import com.belnovio.cofac.dto.empresa.contabilidad.RelacionPolizaSimpleDto;
import com.belnovio.cofac.dto.empresa.cotizacion.CotizacionDto;
import com.belnovio.cofac.dto.empresa.cotizacion.CotizadorDto;
import com.belnovio.cofac.dto.empresa.cotizacion.PartidaCotizacionDto;
import com.belnovio.cofac.dto.empresa.impuestos.CalculoImpuestosDto;
import com.belnovio.cofac.dto.empresa.impuestos.CalculoSimplificadoDeConfianzaDirectoDto;
import com.belnovio.cofac.dto.empresa.impuestos.support.CalculoDirectoAnualDto;
import com.belnovio.cofac.dto.empresa.impuestos.support.CalculoDirectoAnualRegimenDto;
import com.belnovio.cofac.dto.empresa.impuestos.support.CalculoDirectoDto;
import com.belnovio.cofac.dto.empresa.impuestos.support.CalculoDirectoIepsDto;
import com.belnovio.cofac.dto.empresa.impuestos.support.CalculoDirectoIshDto;
import com.belnovio.cofac.dto.empresa.impuestos.support.CalculoDirectoIvaDto;
import com.belnovio.cofac.dto.empresa.impuestos.support.CalculoIncorporacionFiscalDirectoDto;
import com.belnovio.cofac.dto.empresa.inventarios.AlmacenProductoDto;
import com.belnovio.cofac.dto.empresa.inventarios.AtributoProductoDto;
import com.belnovio.cofac.dto.empresa.inventarios.CategoriaProductoDto;
import com.belnovio.cofac.dto.empresa.inventarios.EntidadAtributoDto;
import com.belnovio.cofac.dto.empresa.inventarios.ExistenciaProductoDto;
import com.belnovio.cofac.dto.empresa.inventarios.GrupoAtributoProductoDto;
import com.belnovio.cofac.dto.empresa.inventarios.ProductoDto;
import com.belnovio.cofac.dto.empresa.inventarios.ProductoMovimientoDto;
import com.belnovio.cofac.dto.empresa.inventarios.ProductoMovimientoSalidaDto;
import com.belnovio.cofac.dto.empresa.inventarios.ProductoMovimientoVirtualDto;
import com.belnovio.cofac.dto.empresa.nominas.AsistenciaDto;
import com.belnovio.cofac.dto.empresa.nominas.CalculoAnualNominaDto;
import com.belnovio.cofac.dto.empresa.nominas.CalculoFiniquitoDto;
import com.belnovio.cofac.dto.empresa.nominas.CalculoNominaDto;
import com.belnovio.cofac.dto.empresa.nominas.CfdiCanceladoNominaDto;
import com.belnovio.cofac.dto.empresa.nominas.CfdiNominaDto;
import com.belnovio.cofac.dto.empresa.nominas.CompensacionNominaDto;
import com.belnovio.cofac.dto.empresa.nominas.DeduccionDto;
import com.belnovio.cofac.dto.empresa.nominas.EmpleadoNominaDto;
import com.belnovio.cofac.dto.empresa.nominas.EventoSalarioDto;
import com.belnovio.cofac.dto.empresa.nominas.HoraExtraDto;
import com.belnovio.cofac.dto.empresa.nominas.IdentificacionPtuDto;
import com.belnovio.cofac.dto.empresa.nominas.IncapacidadDto;
import com.belnovio.cofac.dto.empresa.nominas.IncidenciaFijaNominaDto;
import com.belnovio.cofac.dto.empresa.nominas.IncidenciaNominaDto;
import com.belnovio.cofac.dto.empresa.nominas.MetadatoCalculoNominaDto;
import com.belnovio.cofac.dto.empresa.nominas.NominaDto;
import com.belnovio.cofac.dto.empresa.nominas.PagoPrimaVacacionalDto;
import com.belnovio.cofac.dto.empresa.nominas.PagoVacacionesDto;
import com.belnovio.cofac.dto.empresa.nominas.PercepcionDto;
import com.belnovio.cofac.dto.empresa.nominas.RegistroFiniquitoDto;
import com.belnovio.cofac.dto.empresa.nominas.RegistroNominaDto;
import com.belnovio.cofac.dto.empresa.nominas.RolAsistenciaDto;
import com.belnovio.cofac.dto.empresa.nominas.SubcontratacionNominaDto;
import com.belnovio.cofac.dto.empresa.nominas.TiempoExtraDto;
import com.belnovio.cofac.dto.empresa.nominas.VacacionesDto;
import com.belnovio.cofac.dto.empresa.nominas.support.DeduccionConsultaDto;
import com.belnovio.cofac.dto.empresa.nominas.support.PercepcionConsultaDto;
import com.belnovio.cofac.dto.empresa.support.CfdiStatusDto;
import com.belnovio.cofac.dto.empresa.support.ClienteConDomicilioDto;
import com.belnovio.cofac.dto.empresa.support.OpcionesParaCartaPorteDto;
import com.belnovio.cofac.dto.empresa.ventas.AgenteVentasDto;
import com.belnovio.cofac.dto.empresa.ventas.CajaDto;
import com.belnovio.cofac.dto.empresa.ventas.ListaPrecioDto;
import com.belnovio.cofac.dto.empresa.ventas.ListaPrecioProductoDto;
import com.belnovio.cofac.dto.empresa.ventas.MesaVentaDto;
import com.belnovio.cofac.dto.empresa.ventas.OrdenServicioDto;
import com.belnovio.cofac.dto.empresa.ventas.PisoVentaDto;
import com.belnovio.cofac.dto.empresa.ventas.PreCorteDto;
import com.belnovio.cofac.dto.empresa.ventas.ProductoOrdenServicioDto;
import com.belnovio.cofac.dto.empresa.ventas.ProductoVentaDto;
import com.belnovio.cofac.dto.empresa.ventas.TicketTemporalDto;
import com.belnovio.cofac.dto.empresa.ventas.TipoOrdenServicioDto;
import com.belnovio.cofac.dto.empresa.ventas.VentaCajaDto;
import com.belnovio.cofac.dto.empresa.ventas.VentaDto;
import com.belnovio.cofac.dto.empresa.ventas.VentaMovimientoDto;
import com.belnovio.cofac.dto.empresa.ventas.support.ProductoVentaConsultaDto;
import com.belnovio.cofac.dto.empresa.ventas.support.ProductoVentaPorDevolverSupport;
import com.belnovio.cofac.dto.fetcher.ImpuestoEgresoFetcherDto;
import com.belnovio.cofac.dto.fetcher.PartidaEgresoFetcherDto;
import com.belnovio.cofac.spring.main.EmpresaDataContext;
import com.belnovio.common.querier.Filter;
import com.belnovio.common.querier.Order;
import com.belnovio.common.util.CollectionUtils;

import java.math.BigDecimal;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.YearMonth;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang3.tuple.Triple;
import org.apache.log4j.Logger;
import org.json.JSONArray;
import org.json.JSONObject;
import org.springframework.beans.factory.annotation.Autowired;

/**
 * Read-only facade over the per-company DAOs held by EmpresaDataContext. Almost every method logs
 * a fixed debug marker and then hands its arguments unchanged to one DAO call. The exceptions are
 * listNombresCuaternarios, which builds its result here, the cast in findIngreso, the fixed
 * arguments in findCfdiRelacionado and listClavesEgreso, and guardarArchivoPorFecha, which stores
 * data.
 */
public class ConsultasServiceImpl implements CatalogoDao {

    /**
     * One logger per instance, named after this class. Every marker below goes out at debug level,
     * so none of them appear unless debug is enabled for this logger.
     */
    Logger logger = Logger.getLogger(ConsultasServiceImpl.class);

    /**
     * Filled in by Spring field injection. An instance created with new outside the container
     * keeps this field null, and the first delegating call then throws NullPointerException.
     */
    @Autowired
    private EmpresaDataContext dataContext;

    /**
     * Pairs with findAlmacenesProducto. A catalog page count matches its rows only when the caller
     * passes the same filter list to both, and nothing here enforces that. The same rule holds for
     * each count and find pair below.
     */
    @Override
    public int countAlmacenesProducto(final List<Filter> filters) {
        // The marker is written before the DAO is reached, so it appears in the debug log even
        // when the count that follows throws.
        logger.debug("### obtenerAlmacenProductoCantidadParaCatalogo");
        // The context accessor is called on each request rather than being kept in a field, so the
        // count is served by whichever DAO object the context returns at that moment.
        return dataContext.almacenProductoDao().count(filters);
    }

    /**
     * Filters, orders, offset and limit pass straight through. This class checks none of them for
     * null or range, so the DAO alone decides what happens with an empty filter list, a negative
     * offset or a zero limit. The same rule holds for every paged find method below.
     */
    @Override
    public List<AlmacenProductoDto> findAlmacenesProducto(final List<Filter> filters,
            final List<Order> orders, final int offset, final int limit) {
        // The marker differs from the count marker in countAlmacenesProducto only by its suffix,
        // so the two calls behind one catalog page can be told apart in the debug log.
        logger.debug("### obtenerAlmacenProductoListaParaCatalogo");
        // The arguments reach findPage in the declared order: filters, orders, offset, limit.
        // Offset and limit are both int, so swapping them at a call site still compiles and
        // quietly asks the DAO for a different window.
        return dataContext.almacenProductoDao().findPage(filters, orders, offset, limit);
    }

    /**
     * Single-result lookup by filters. What happens when no row or several rows match is decided
     * by the DAO; this class adds no check.
     */
    @Override
    public AlmacenProductoDto findAlmacenProducto(final List<Filter> filters) {
        // No order list is passed, unlike findAlmacenesProducto, so when several rows match the
        // filters the DAO alone decides which one comes back.
        logger.debug("### obtenerAlmacenProductoPorFiltros");
        return dataContext.almacenProductoDao().findOne(filters);
    }

    /**
     * The AlmacenProductoDto trio above and this CategoriaProductoDto trio both use the generic
     * count, findPage and findOne methods of their DAOs, so the same filter-list pairing rule
     * applies to both.
     */
    @Override
    public int countCategoriasProducto(final List<Filter> filters) {
        logger.debug("### obtenerCategoriaProductoCantidadParaCatalogo");
        return dataContext.categoriaProductoDao().count(filters);
    }

    /**
     * The page list goes back as the reference categoriaProductoDao returned, with no wrapping
     * here, so a caller that edits it edits that same list object.
     */
    @Override
    public List<CategoriaProductoDto> findCategoriasProducto(final List<Filter> filters,
            final List<Order> orders, final int offset, final int limit) {
        logger.debug("### obtenerCategoriaProductoListaParaCatalogo");
        return dataContext.categoriaProductoDao().findPage(filters, orders, offset, limit);
    }

    /**
     * Filters only and no order list, so a match on several categories is settled by the DAO; this
     * class adds no uniqueness check.
     */
    @Override
    public CategoriaProductoDto findCategoriaProducto(final List<Filter> filters) {
        logger.debug("### obtenerCategoriaProductoPorFiltros");
        return dataContext.categoriaProductoDao().findOne(filters);
    }

    /**
     * AtributoProductoDto, GrupoAtributoProductoDto and EntidadAtributoDto are all served by the
     * one atributoProductoDao, through named contar, listar and obtener methods rather than the
     * generic count, findPage and findOne used for the trios above.
     */
    @Override
    public int countAtributosProducto(final List<Filter> filters) {
        logger.debug("### obtenerAtributoProductoCantidadParaCatalogo");
        return dataContext.atributoProductoDao().contarAtributosProducto(filters);
    }

    /**
     * The paging window goes to listarAtributosProducto in declared order; to page correctly, take
     * the total from countAtributosProducto with the same filters.
     */
    @Override
    public List<AtributoProductoDto> findAtributosProducto(final List<Filter> filters,
            final List<Order> orders, final int offset, final int limit) {
        logger.debug("### obtenerAtributoProductoListaParaCatalogo");
        return dataContext.atributoProductoDao().listarAtributosProducto(filters, orders, offset, limit);
    }

    /**
     * The single attribute comes from obtenerAtributoProducto; what a non-matching filter list
     * yields is that method's result, returned without a null check here.
     */
    @Override
    public AtributoProductoDto findAtributoProducto(final List<Filter> filters) {
        logger.debug("### obtenerAtributoProductoPorFiltros");
        return dataContext.atributoProductoDao().obtenerAtributoProducto(filters);
    }

    /**
     * Groups are counted by contarGruposAtributoProducto, a separate count on the same DAO, so a
     * group total must not be paired with the attribute page above.
     */
    @Override
    public int countGruposAtributoProducto(final List<Filter> filters) {
        logger.debug("### obtenerGrupoAtributoProductoCantidadParaCatalogo");
        return dataContext.atributoProductoDao().contarGruposAtributoProducto(filters);
    }

    /**
     * Pair this page with countGruposAtributoProducto, not countAtributosProducto, when working
     * out page numbers; both live on the same DAO but count different rows.
     */
    @Override
    public List<GrupoAtributoProductoDto> findGruposAtributoProducto(final List<Filter> filters,
            final List<Order> orders, final int offset, final int limit) {
        logger.debug("### obtenerGrupoAtributoProductoListaParaCatalogo");
        return dataContext.atributoProductoDao().listarGruposAtributoProducto(filters, orders, offset, limit);
    }

    /**
     * One group chosen by obtenerGrupoAtributoProducto from the filters; its marker differs from
     * the group list marker only in the PorFiltros suffix.
     */
    @Override
    public GrupoAtributoProductoDto findGrupoAtributoProducto(final List<Filter> filters) {
        logger.debug("### obtenerGrupoAtributoProductoPorFiltros");
        return dataContext.atributoProductoDao().obtenerGrupoAtributoProducto(filters);
    }

    /**
     * The same JSONObject reference goes to the DAO and no copy is made here, so any change the
     * DAO makes to it is visible to the caller.
     */
    @Override
    public int countEntradasPorJson(final int id, final JSONObject json) {
        // The int handed back is buscarEntidadAtributo's return value for id and json in that
        // order; this class adds no reading or adjustment of that number.
        logger.debug("### buscarEntidadAtributo");
        return dataContext.atributoProductoDao().buscarEntidadAtributo(id, json);
    }

    /**
     * This count takes a filter list and uses contarEntidadesAtributo, while countEntradasPorJson
     * takes an id and a JSONObject and uses buscarEntidadAtributo on the same DAO.
     */
    @Override
    public int countEntidadesAtributo(final List<Filter> filters) {
        logger.debug("### obtenerEntidadAtributoCantidadParaCatalogo");
        return dataContext.atributoProductoDao().contarEntidadesAtributo(filters);
    }

    /**
     * EntidadAtributoDto page from listarEntidadesAtributo; take its total from
     * countEntidadesAtributo with the same filters, not from countEntradasPorJson.
     */
    @Override
    public List<EntidadAtributoDto> findEntidadesAtributo(final List<Filter> filters,
            final List<Order> orders, final int offset, final int limit) {
        logger.debug("### obtenerEntidadAtributoListaParaCatalogo");
        return dataContext.atributoProductoDao().listarEntidadesAtributo(filters, orders, offset, limit);
    }

    /**
     * One EntidadAtributoDto chosen by obtenerEntidadAtributo from the filters, returned as given.
     */
    @Override
    public EntidadAtributoDto findEntidadAtributo(final List<Filter> filters) {
        logger.debug("### obtenerEntidadAtributoPorFiltros");
        return dataContext.atributoProductoDao().obtenerEntidadAtributo(filters);
    }

    /**
     * The ProductoDto trio uses productoDao's named countProductos, findProductos and
     * findProducto; the same DAO also serves the three string lists and the stock and cost values
     * that follow.
     */
    @Override
    public int countProductos(final List<Filter> filters) {
        logger.debug("### obtenerProductoCantidadParaCatalogo");
        return dataContext.productoDao().countProductos(filters);
    }

    /**
     * The window reaches findProductos in declared order, and the returned list is the DAO's own
     * reference.
     */
    @Override
    public List<ProductoDto> findProductos(final List<Filter> filters, final List<Order> orders,
            final int offset, final int limit) {
        logger.debug("### obtenerProductoListaParaCatalogo");
        return dataContext.productoDao().findProductos(filters, orders, offset, limit);
    }

    /**
     * With no order list, a tie between several matching products is settled inside findProducto.
     */
    @Override
    public ProductoDto findProducto(final List<Filter> filters) {
        logger.debug("### obtenerProductoPorFiltros");
        return dataContext.productoDao().findProducto(filters);
    }

    /**
     * Takes no argument and returns productoDao.listUnidades as is, so the result does not depend
     * on any filter the caller holds and this class does not sort or deduplicate it.
     */
    @Override
    public List<String> listNombresCampos() {
        logger.debug("### obtenerProductoUnidades");
        return dataContext.productoDao().listUnidades();
    }

    /**
     * Same shape as listNombresCampos but read from listSecciones; the three no-argument product
     * lists differ only in which productoDao list they return.
     */
    @Override
    public List<String> listNombresCamposAlternos() {
        logger.debug("### obtenerProductoSecciones");
        return dataContext.productoDao().listSecciones();
    }

    /**
     * Third no-argument product list, backed by listFamilias and returned without copying.
     */
    @Override
    public List<String> listNombresCamposExtra() {
        logger.debug("### obtenerProductoFamilias");
        return dataContext.productoDao().listFamilias();
    }

    /**
     * Logs the same marker as calcularDecimal, so the debug log alone cannot tell these two
     * lookups apart. The JSONObject is passed by reference without copying.
     */
    @Override
    public BigDecimal calcularDecimalPorJson(final int almacenId, final int productoId, final String clave, final JSONObject json) {
        logger.debug("### obtenerProductoExistencia");
        // The arguments reach calculateStockValue as almacenId, productoId, clave, json, and the
        // BigDecimal returned is the DAO's own object; no default replaces a null here.
        return dataContext.productoDao().calculateStockValue(almacenId, productoId, clave, json);
    }

    /**
     * The four arguments reach the DAO in this order, with clave between id2 and id3. Callers must
     * keep that order, because three of them share the type int.
     */
    @Override
    public BigDecimal calcularDecimal(final int id, final int id2, final String clave, final int id3) {
        // Shares the obtenerProductoExistencia marker with calcularDecimalPorJson, but routes to
        // calculateStockQuantity rather than calculateStockValue, so the result comes from a
        // different DAO method.
        logger.debug("### obtenerProductoExistencia");
        return dataContext.productoDao().calculateStockQuantity(id, id2, clave, id3);
    }

    /**
     * almacenId comes first and productoId second. Both are int, so a swapped call still compiles
     * and quietly asks about a different pair.
     */
    @Override
    public BigDecimal calcularDecimalSimple(final int almacenId, final int productoId) {
        // The marker names the current cost and the value comes from getUnitCost; no rounding or
        // scale change is applied to the BigDecimal before it is returned.
        logger.debug("### obtenerProductoCostoActual");
        return dataContext.productoDao().getUnitCost(almacenId, productoId);
    }

    /**
     * Stock records are counted by countStockRecords, while findExistencias lists them by
     * listStockRecords on the same productoDao; give both the same filters so the count matches
     * the pages.
     */
    @Override
    public int countExistencias(final List<Filter> filters) {
        logger.debug("### obtenerExistenciaProductoCantidadParaCatalogo");
        return dataContext.productoDao().countStockRecords(filters);
    }

    /**
     * ExistenciaProductoDto page with the window passed through unchanged; its total comes from
     * countExistencias.
     */
    @Override
    public List<ExistenciaProductoDto> findExistencias(final List<Filter> filters,
            final List<Order> orders, final int offset, final int limit) {
        logger.debug("### obtenerExistenciaProductoListaParaCatalogo");
        return dataContext.productoDao().listStockRecords(filters, orders, offset, limit);
    }

    /**
     * One stock record chosen by findStockRecord from the filters, with no order list to break
     * ties.
     */
    @Override
    public ExistenciaProductoDto findExistencia(final List<Filter> filters) {
        logger.debug("### obtenerExistenciaProductoPorFiltros");
        return dataContext.productoDao().findStockRecord(filters);
    }

    /**
     * ListaPrecioDto rows are counted by countPriceLists; the ListaPrecioProductoDto trio below
     * has its own count, so the two totals are not interchangeable.
     */
    @Override
    public int countListasPrecio(final List<Filter> filters) {
        logger.debug("### obtenerListaPrecioCantidadParaCatalogo");
        return dataContext.listaPrecioDao().countPriceLists(filters);
    }

    /**
     * Page of ListaPrecioDto rows from findPriceLists, returned as the DAO's reference.
     */
    @Override
    public List<ListaPrecioDto> findListasPrecio(final List<Filter> filters,
            final List<Order> orders, final int offset, final int limit) {
        logger.debug("### obtenerListaPrecioListaParaCatalogo");
        return dataContext.listaPrecioDao().findPriceLists(filters, orders, offset, limit);
    }

    /**
     * One price list chosen by findPriceList from the filters.
     */
    @Override
    public ListaPrecioDto findListaPrecio(final List<Filter> filters) {
        logger.debug("### obtenerListaPrecioPorFiltros");
        return dataContext.listaPrecioDao().findPriceList(filters);
    }

    /**
     * Counts ListaPrecioProductoDto rows through countPriceListProducts, a different set of rows
     * from countListasPrecio.
     */
    @Override
    public int countListasPrecioProducto(final List<Filter> filters) {
        logger.debug("### obtenerListaPrecioProductoCantidadParaCatalogo");
        return dataContext.listaPrecioDao().countPriceListProducts(filters);
    }

    /**
     * ListaPrecioProductoDto page via findPriceListProducts; its total comes from
     * countListasPrecioProducto with the same filters.
     */
    @Override
    public List<ListaPrecioProductoDto> findListasPrecioProducto(final List<Filter> filters,
            final List<Order> orders, final int offset, final int limit) {
        logger.debug("### obtenerListaPrecioProductoListaParaCatalogo");
        return dataContext.listaPrecioDao().findPriceListProducts(filters, orders, offset, limit);
    }

    /**
     * One ListaPrecioProductoDto chosen by findPriceListProduct from the filters.
     */
    @Override
    public ListaPrecioProductoDto findListaPrecioProducto(final List<Filter> filters) {
        logger.debug("### obtenerListaPrecioProductoPorFiltros");
        return dataContext.listaPrecioDao().findPriceListProduct(filters);
    }

    /**
     * ProductoMovimientoDto rows are counted by countAllMovements; the virtual and outgoing
     * movement methods below use the same productoMovimientoDao with their own queries.
     */
    @Override
    public int countMovimientosProducto(final List<Filter> filters) {
        logger.debug("### obtenerProductoMovimientoCantidadParaCatalogo");
        return dataContext.productoMovimientoDao().countAllMovements(filters);
    }

    /**
     * Page from listAllMovements with the window in declared order; its total comes from
     * countMovimientosProducto.
     */
    @Override
    public List<ProductoMovimientoDto> findMovimientosProducto(final List<Filter> filters,
            final List<Order> orders, final int offset, final int limit) {
        logger.debug("### obtenerProductoMovimientoListaParaCatalogo");
        return dataContext.productoMovimientoDao().listAllMovements(filters, orders, offset, limit);
    }

    /**
     * One movement chosen by the DAO's generic findOne from the filters.
     */
    @Override
    public ProductoMovimientoDto findMovimientoProducto(final List<Filter> filters) {
        logger.debug("### obtenerProductoMovimientoPorFiltros");
        return dataContext.productoMovimientoDao().findOne(filters);
    }

    /**
     * java.util.Date is mutable, and the same instance is handed to the DAO without copying.
     */
    @Override
    public List<ProductoMovimientoDto> findMovimientosProductoPorFecha(final Date fecha) {
        logger.debug("### obtenerProductosPorCaducar");
        // The single Date is the only input, so the cut-off used by listExpiring is set entirely
        // by the caller's Date value and the DAO's reading of it.
        return dataContext.productoMovimientoDao().listExpiring(fecha);
    }

    /**
     * Virtual movements have their own count, countVirtualMovements, separate from the count in
     * countMovimientosProducto.
     */
    @Override
    public int countMovimientosVirtuales(final List<Filter> filters) {
        logger.debug("### obtenerProductoMovimientoVirtualCantidadParaCatalogo");
        return dataContext.productoMovimientoDao().countVirtualMovements(filters);
    }

    /**
     * ProductoMovimientoVirtualDto page via listVirtualMovements; pair it with
     * countMovimientosVirtuales.
     */
    @Override
    public List<ProductoMovimientoVirtualDto> findMovimientosVirtuales(final List<Filter> filters,
            final List<Order> orders, final int offset, final int limit) {
        logger.debug("### obtenerProductoMovimientoVirtualListaParaCatalogo");
        return dataContext.productoMovimientoDao().listVirtualMovements(filters, orders, offset, limit);
    }

    /**
     * One virtual movement chosen by findVirtualMovement from the filters.
     */
    @Override
    public ProductoMovimientoVirtualDto findMovimientoVirtual(final List<Filter> filters) {
        logger.debug("### obtenerProductoMovimientoVirtualPorFiltros");
        return dataContext.productoMovimientoDao().findVirtualMovement(filters);
    }

    /**
     * Outgoing movements are read by listOutgoingMovements into ProductoMovimientoSalidaDto rows,
     * with the window passed unchanged.
     */
    @Override
    public List<ProductoMovimientoSalidaDto> findMovimientosSalida(final List<Filter> filters,
            final List<Order> orders, final int offset, final int limit) {
        logger.debug("### obtenerProductoMovimientoDetalleSalidasParaCatalogo");
        return dataContext.productoMovimientoDao().listOutgoingMovements(filters, orders, offset, limit);
    }

    @Override
    public int countMovimientosSalida(final List<Filter> filters) {
        logger.debug("### obtenerPisoVentaCantidadParaCatalogo");
        return dataContext.pisoVentaDao().countPisos(filters);
    }

    /**
     * PisoVentaDto page from pisoVentaDao.findPisos, window passed through in declared order.
     */
    @Override
    public List<PisoVentaDto> findPisosVenta(final List<Filter> filters,
            final List<Order> orders, final int offset, final int limit) {
        logger.debug("### obtenerPisoVentaListaParaCatalogo");
        return dataContext.pisoVentaDao().findPisos(filters, orders, offset, limit);
    }

    /**
     * One floor chosen by the DAO's generic findOne from the filters.
     */
    @Override
    public PisoVentaDto findPisoVenta(final List<Filter> filters) {
        logger.debug("### obtenerPisoVentaPorFiltros");
        return dataContext.pisoVentaDao().findOne(filters);
    }

    /**
     * MesaVentaDto rows are counted by countSalesTables on the same pisoVentaDao that serves the
     * floors.
     */
    @Override
    public int countMesasVenta(final List<Filter> filters) {
        logger.debug("### obtenerMesaVentaCantidadParaCatalogo");
        return dataContext.pisoVentaDao().countSalesTables(filters);
    }

    /**
     * Writes the floor list marker, the same as findPisosVenta, although the rows are MesaVentaDto
     * from findSalesTables, so the debug log does not show which list ran.
     */
    @Override
    public List<MesaVentaDto> findMesasVenta(final List<Filter> filters,
            final List<Order> orders, final int offset, final int limit) {
        logger.debug("### obtenerPisoVentaListaParaCatalogo");
        return dataContext.pisoVentaDao().findSalesTables(filters, orders, offset, limit);
    }

    /**
     * One MesaVentaDto chosen by findSalesTable from the filters.
     */
    @Override
    public MesaVentaDto findMesaVenta(final List<Filter> filters) {
        logger.debug("### obtenerMesaVentaPorFiltros");
        return dataContext.pisoVentaDao().findSalesTable(filters);
    }

    /**
     * TipoOrdenServicioDto rows are counted by countServiceTypes on tipoOrdenServicioDao.
     */
    @Override
    public int countTiposOrdenServicio(final List<Filter> filters) {
        logger.debug("### obtenerTipoOrdenServicioCantidadParaCatalogo");
        return dataContext.tipoOrdenServicioDao().countServiceTypes(filters);
    }

    /**
     * Writes the same marker as findPisosVenta and findMesasVenta, so three different lists share
     * one debug line; the rows here come from listServiceTypes.
     */
    @Override
    public List<TipoOrdenServicioDto> findTiposOrdenServicio(final List<Filter> filters,
            final List<Order> orders, final int offset, final int limit) {
        logger.debug("### obtenerPisoVentaListaParaCatalogo");
        return dataContext.tipoOrdenServicioDao().listServiceTypes(filters, orders, offset, limit);
    }

    /**
     * One service-order type chosen by findServiceType from the filters.
     */
    @Override
    public TipoOrdenServicioDto findTipoOrdenServicio(final List<Filter> filters) {
        logger.debug("### obtenerTipoOrdenServicioPorFiltros");
        return dataContext.tipoOrdenServicioDao().findServiceType(filters);
    }

    /**
     * The TicketTemporalDto trio lives on ticketTemporalDao, using countTickets, findTickets and
     * findTicket.
     */
    @Override
    public int countTicketsTemporales(final List<Filter> filters) {
        logger.debug("### obtenerTicketTemporalCantidadParaCatalogo");
        return dataContext.ticketTemporalDao().countTickets(filters);
    }

    /**
     * Page of temporary tickets from findTickets, returned as the DAO's list.
     */
    @Override
    public List<TicketTemporalDto> findTicketsTemporales(final List<Filter> filters,
            final List<Order> orders, final int offset, final int limit) {
        logger.debug("### obtenerTicketTemporalListaParaCatalogo");
        return dataContext.ticketTemporalDao().findTickets(filters, orders, offset, limit);
    }

    /**
     * One temporary ticket chosen by findTicket from the filters.
     */
    @Override
    public TicketTemporalDto findTicketTemporal(final List<Filter> filters) {
        logger.debug("### obtenerTicketTemporalPorFiltros");
        return dataContext.ticketTemporalDao().findTicket(filters);
    }

    /**
     * The CajaDto trio uses cajaDao's generic count, findPage and findOne.
     */
    @Override
    public int countCajas(final List<Filter> filters) {
        logger.debug("### obtenerCajaCantidadParaCatalogo");
        return dataContext.cajaDao().count(filters);
    }

    /**
     * CajaDto page with the window passed through; its total comes from countCajas.
     */
    @Override
    public List<CajaDto> findCajas(final List<Filter> filters, final List<Order> orders,
            final int offset, final int limit) {
        logger.debug("### obtenerCajaListaParaCatalogo");
        return dataContext.cajaDao().findPage(filters, orders, offset, limit);
    }

    /**
     * One CajaDto chosen by findOne from the filters.
     */
    @Override
    public CajaDto findCaja(final List<Filter> filters) {
        logger.debug("### obtenerCajaPorFiltros");
        return dataContext.cajaDao().findOne(filters);
    }

    /**
     * ventaCajaDao serves three trios here, for VentaCajaDto, PreCorteDto and VentaMovimientoDto,
     * each through its own DAO methods.
     */
    @Override
    public int countVentasCaja(final List<Filter> filters) {
        logger.debug("### obtenerVentaCajaCantidadParaCatalogo");
        return dataContext.ventaCajaDao().countCashBoxes(filters);
    }

    /**
     * VentaCajaDto page from findCashBoxes with the window unchanged.
     */
    @Override
    public List<VentaCajaDto> findVentasCaja(final List<Filter> filters,
            final List<Order> orders, final int offset, final int limit) {
        logger.debug("### obtenerVentaCajaListaParaCatalogo");
        return dataContext.ventaCajaDao().findCashBoxes(filters, orders, offset, limit);
    }

    /**
     * The marker lacks the PorFiltros suffix used by most single lookups, yet the lookup is still
     * by filters, through findCashBox.
     */
    @Override
    public VentaCajaDto findVentaCaja(final List<Filter> filters) {
        logger.debug("### obtenerVentaCaja");
        return dataContext.ventaCajaDao().findCashBox(filters);
    }

    @Override
    public int countPreCortes(final List<Filter> filters) {
        logger.debug("### obtenerPreCorteCantidadParaCatalogo");
        return dataContext.ventaCajaDao().countCashSales(filters);
    }

    /**
     * PreCorteDto page via findPreCuts on ventaCajaDao.
     */
    @Override
    public List<PreCorteDto> findPreCortes(final List<Filter> filters,
            final List<Order> orders, final int offset, final int limit) {
        logger.debug("### obtenerPreCorteListaParaCatalogo");
        return dataContext.ventaCajaDao().findPreCuts(filters, orders, offset, limit);
    }

    /**
     * One PreCorteDto chosen by findPreCut from the filters.
     */
    @Override
    public PreCorteDto findPreCorte(final List<Filter> filters) {
        logger.debug("### obtenerPreCorte");
        return dataContext.ventaCajaDao().findPreCut(filters);
    }

    @Override
    public int countVentasMovimiento(final List<Filter> filters) {
        logger.debug("### obtenerVentaMovimientoCantidadParaCatalogo");
        return dataContext.ventaCajaDao().countPreCuts(filters);
    }

    /**
     * VentaMovimientoDto page via findCashSaleMovements, window passed in declared order.
     */
    @Override
    public List<VentaMovimientoDto> findVentasMovimiento(final List<Filter> filters,
            final List<Order> orders, final int offset, final int limit) {
        logger.debug("### obtenerVentaMovimientoListaParaCatalogo");
        return dataContext.ventaCajaDao().findCashSaleMovements(filters, orders, offset, limit);
    }

    /**
     * One VentaMovimientoDto chosen by findCashSaleMovement from the filters.
     */
    @Override
    public VentaMovimientoDto findVentaMovimiento(final List<Filter> filters) {
        logger.debug("### obtenerVentaMovimiento");
        return dataContext.ventaCajaDao().findCashSaleMovement(filters);
    }

    /**
     * Logs the same marker as countOrdenesServicio, though it counts by a string instead of by
     * filters. name reaches the DAO unchanged, including when it is null or empty.
     */
    @Override
    public int countPorNombre(final String name) {
        // countServiceOrdersByCode receives the string as is; whether the match is exact or
        // partial is decided there.
        logger.debug("### obtenerOrdenServicioCantidadParaCatalogo");
        return dataContext.ordenServicioDao().countServiceOrdersByCode(name);
    }

    /**
     * Filter-based service-order count through countOrdenes, the filter form beside
     * countPorNombre's string form.
     */
    @Override
    public int countOrdenesServicio(final List<Filter> filters) {
        logger.debug("### obtenerOrdenServicioCantidadParaCatalogo");
        return dataContext.ordenServicioDao().countOrdenes(filters);
    }

    /**
     * OrdenServicioDto page from findOrdenes; its total comes from countOrdenesServicio with the
     * same filters.
     */
    @Override
    public List<OrdenServicioDto> findOrdenesServicio(final List<Filter> filters,
            final List<Order> orders, final int offset, final int limit) {
        logger.debug("### obtenerOrdenServicioListaParaCatalogo");
        return dataContext.ordenServicioDao().findOrdenes(filters, orders, offset, limit);
    }

    /**
     * One service order chosen by findOrden from the filters.
     */
    @Override
    public OrdenServicioDto findOrdenServicio(final List<Filter> filters) {
        logger.debug("### obtenerOrdenServicio");
        return dataContext.ordenServicioDao().findOrden(filters);
    }

    @Override
    public int countProductosOrdenServicio(final List<Filter> filters) {
        logger.debug("### obtenerProductoOrdenServicioCantidadParaCatalogo");
        return dataContext.ordenServicioDao().countServiceOrders(filters);
    }

    /**
     * ProductoOrdenServicioDto page via findServiceOrderProducts on the same ordenServicioDao.
     */
    @Override
    public List<ProductoOrdenServicioDto> findProductosOrdenServicio(final List<Filter> filters,
            final List<Order> orders, final int offset, final int limit) {
        logger.debug("### obtenerProductoOrdenServicioListaParaCatalogo");
        return dataContext.ordenServicioDao().findServiceOrderProducts(filters, orders, offset, limit);
    }

    /**
     * One service-order product chosen by findServiceOrderProduct from the filters.
     */
    @Override
    public ProductoOrdenServicioDto findProductoOrdenServicio(final List<Filter> filters) {
        logger.debug("### obtenerProductoOrdenServicio");
        return dataContext.ordenServicioDao().findServiceOrderProduct(filters);
    }

    /**
     * Takes no argument and returns the strings of listServiceOrderCodes as the DAO builds them.
     */
    @Override
    public List<String> listNombresSecundarios() {
        logger.debug("### obtenerOrdenServicioHistoricoResponsables");
        return dataContext.ordenServicioDao().listServiceOrderCodes();
    }

    /**
     * The int id goes to listServiceOrderNotes, which returns the strings for that id; nothing is
     * filtered or sorted here.
     */
    @Override
    public List<String> listNombresPorIndice(final int id) {
        logger.debug("### obtenerOrdenServicioHistoricoLugares");
        return dataContext.ordenServicioDao().listServiceOrderNotes(id);
    }

    /**
     * The VentaDto trio on ventaDao uses countSales, findSales and findSale; the same DAO also
     * serves the report, history and id lists below.
     */
    @Override
    public int countVentas(final List<Filter> filters) {
        logger.debug("### obtenerVentaCantidadParaCatalogo");
        return dataContext.ventaDao().countSales(filters);
    }

    /**
     * VentaDto page from findSales with the window passed through.
     */
    @Override
    public List<VentaDto> findVentas(final List<Filter> filters,
            final List<Order> orders, final int offset, final int limit) {
        logger.debug("### obtenerVentaListaParaCatalogo");
        return dataContext.ventaDao().findSales(filters, orders, offset, limit);
    }

    /**
     * One sale chosen by findSale from the filters.
     */
    @Override
    public VentaDto findVenta(final List<Filter> filters) {
        logger.debug("### obtenerVentaPorFiltros");
        return dataContext.ventaDao().findSale(filters);
    }

    @Override
    public int countProductosVenta(final List<Filter> filters) {
        logger.debug("### obtenerProductoVentaCantidadParaCatalogo");
        return dataContext.ventaDao().countSaleInvoices(filters);
    }

    /**
     * ProductoVentaDto page via findSaleProducts, returned as the DAO's list.
     */
    @Override
    public List<ProductoVentaDto> findProductosVenta(final List<Filter> filters,
            final List<Order> orders, final int offset, final int limit) {
        logger.debug("### obtenerProductoVentaListaParaCatalogo");
        return dataContext.ventaDao().findSaleProducts(filters, orders, offset, limit);
    }

    /**
     * One ProductoVentaDto chosen by findSaleProduct from the filters.
     */
    @Override
    public ProductoVentaDto findProductoVenta(final List<Filter> filters) {
        logger.debug("### obtenerProductoVentaPorFiltros");
        return dataContext.ventaDao().findSaleProduct(filters);
    }

    /**
     * Logs the same marker as countProductosVenta, so the debug log does not show which of the two
     * counts ran.
     */
    @Override
    public int countProductosVentaConsulta(final List<Filter> filters) {
        logger.debug("### obtenerProductoVentaCantidadParaCatalogo");
        return dataContext.ventaDao().countSaleProducts(filters);
    }

    /**
     * Returns ProductoVentaConsultaDto rows from findSaleProductQueries, a different row type from
     * the ProductoVentaDto rows of findProductosVenta.
     */
    @Override
    public List<ProductoVentaConsultaDto> findProductosVentaConsulta(final List<Filter> filters,
            final List<Order> orders, final int offset, final int limit) {
        logger.debug("### obtenerProductoVentaConsultaListaParaCatalogo");
        return dataContext.ventaDao().findSaleProductQueries(filters, orders, offset, limit);
    }

    /**
     * pagadas is a boxed Boolean, so null reaches the DAO as a third possible value, while
     * incluirConsolidadas is primitive and is always true or false. clienteId is a list and is
     * passed as given, including when it is empty or null.
     */
    @Override
    public List<VentaDto> findVentasPorPeriodo(final Date desde, final Date hasta,
            final List<Integer> clienteId, final boolean incluirConsolidadas,
            final Boolean pagadas) {
        logger.debug("### obtenerVentasParaReporte");
        // The five values reach findSalesByDateRange in declared order, with the two Dates first;
        // swapping desde and hasta still compiles and changes the range asked for.
        return dataContext.ventaDao().findSalesByDateRange(desde, hasta, clienteId,
                incluirConsolidadas, pagadas);
    }

    /**
     * Same flag types as findVentasPorPeriodo: pagadas may be null, incluirConsolidadas may not.
     */
    @Override
    public List<ProductoVentaDto> findProductosVentaPorPeriodo(final Date desde, final Date hasta,
            final boolean incluirConsolidadas, final Boolean pagadas) {
        logger.debug("### obtenerProductosVentasParaReporte");
        // Unlike findVentasPorPeriodo there is no client list here, so the date range and the two
        // flags are the only inputs, passed in declared order.
        return dataContext.ventaDao().findSaleProductsByDateRange(desde, hasta, incluirConsolidadas,
                pagadas);
    }

    /**
     * No-argument string list from listSaleInvoiceCodes, returned as built.
     */
    @Override
    public List<String> listNombresTerciarios() {
        logger.debug("### obtenerVentaHistoricoClientes");
        return dataContext.ventaDao().listSaleInvoiceCodes();
    }

    /**
     * The int, named clienteId here, goes to listSaleProducts, and the result is full ProductoDto
     * rows rather than ProductoVentaDto lines.
     */
    @Override
    public List<ProductoDto> findProductosPorVenta(final int clienteId) {
        logger.debug("### obtenerVentaHistoricoProductos");
        return dataContext.ventaDao().listSaleProducts(clienteId);
    }

    /**
     * Integer ids from listSaleIds; this class neither sorts nor deduplicates them.
     */
    @Override
    public List<Integer> listIdsVenta() {
        logger.debug("### obtenerVentaIngresosSinTimbrar");
        return dataContext.ventaDao().listSaleIds();
    }

    /**
     * Second no-argument id list, from listOpenSaleIds; both id lists come straight from ventaDao.
     */
    @Override
    public List<Integer> listIdsVentaAlternos() {
        logger.debug("### obtenerVentaSucursalesSinIngreso");
        return dataContext.ventaDao().listOpenSaleIds();
    }

    /**
     * clienteId and desde pass unchanged, and the mutable Date is not copied.
     */
    @Override
    public List<Date> listFechasPorIndice(final int clienteId, final Date desde) {
        logger.debug("### obtenerVentaFechasSinIngreso");
        return dataContext.ventaDao().listSaleDatesByDay(clienteId, desde);
    }

    /**
     * Takes one sale id and returns support rows from listReturnableSaleProducts; which lines
     * count as returnable is decided by the DAO.
     */
    @Override
    public List<ProductoVentaPorDevolverSupport> findProductosVentaPorDevolver(final int ventaId) {
        logger.debug("### obtenerVentaSaldoDevolucion");
        return dataContext.ventaDao().listReturnableSaleProducts(ventaId);
    }

    /**
     * Returns LocalDate values, unlike listFechasPorIndice, which returns java.util.Date, though
     * both come from ventaDao.
     */
    @Override
    public List<LocalDate> listFechasVenta(final int id) {
        logger.debug("### obtenerVentaFechasVigencia");
        return dataContext.ventaDao().listSaleDates(id);
    }

    /**
     * The AgenteVentasDto trio on agenteVentasDao uses countAgents, listAgents and findAgent.
     */
    @Override
    public int countAgentesVentas(final List<Filter> filters) {
        logger.debug("### obtenerAgenteVentasCantidadParaCatalogo");
        return dataContext.agenteVentasDao().countAgents(filters);
    }

    /**
     * AgenteVentasDto page from listAgents with the window in declared order.
     */
    @Override
    public List<AgenteVentasDto> findAgentesVentas(final List<Filter> filters,
            final List<Order> orders, final int offset, final int limit) {
        logger.debug("### obtenerAgenteVentasListaParaCatalogo");
        return dataContext.agenteVentasDao().listAgents(filters, orders, offset, limit);
    }

    /**
     * One agent chosen by findAgent from the filters.
     */
    @Override
    public AgenteVentasDto findAgenteVentas(final List<Filter> filters) {
        logger.debug("### obtenerAgenteVentasPorFiltros");
        return dataContext.agenteVentasDao().findAgent(filters);
    }

    /**
     * The year is an int and the port a String; both are passed exactly as given, and this class
     * performs no parsing or range check.
     */
    @Override
    public String construirCadenaCompuesta(final String host, final String database,
            final int year, final String username, final String password, final String port) {
        logger.debug("### probarFrontRestConexion");
        // Only the fixed marker is logged. Host, database, user, password and port go straight to
        // the DAO, and this class never writes them to the log.
        return dataContext.importacionVentaDao().buildSaleFolio(host, database, year, username, password, port);
    }

    /**
     * The configuration readers from here on each take one key string and call a single typed
     * getter on configuracionDao; this one returns getInt's value.
     */
    @Override
    public int countPorClave(final String clave) {
        logger.debug("### obtenerConfInteger");
        // The result is returned as a primitive int. If the store ever yields a boxed null for a
        // missing key, unboxing throws NullPointerException here.
        return dataContext.configuracionDao().getInt(clave);
    }

    /**
     * Reads a flag with getBoolean, the same getter listNombresCuaternarios calls on the store for
     * each of its seven keys.
     */
    @Override
    public boolean existePorClave(final String clave) {
        logger.debug("### obtenerConfBoolean");
        // Returned as a primitive boolean, with the same unboxing rule as countPorClave when the
        // store yields a boxed null.
        return dataContext.configuracionDao().getBoolean(clave);
    }

    /**
     * Returns the store's value unchanged; a missing key is handled by the store, not by this
     * class.
     */
    @Override
    public String nombrePorClave(final String clave) {
        logger.debug("### obtenerConfString");
        return dataContext.configuracionDao().getString(clave);
    }

    /**
     * Returns a java.util.Date from getDate; the instance goes to the caller uncopied, so changing
     * it changes that object.
     */
    @Override
    public Date fechaPorClave(final String clave) {
        logger.debug("### obtenerConfFecha");
        return dataContext.configuracionDao().getDate(clave);
    }

    /**
     * The result is a LocalDate with no time part, read through getLocalDate, even though the
     * method name speaks of date and time.
     */
    @Override
    public LocalDate fechaHoraLocalPorClave(final String clave) {
        logger.debug("### obtenerConfLocalDate");
        return dataContext.configuracionDao().getLocalDate(clave);
    }

    /**
     * LocalDateTime reader through getLocalDateTime, the variant of the date readers that carries
     * a time of day.
     */
    @Override
    public LocalDateTime fechaHoraPorClave(final String clave) {
        logger.debug("### obtenerConfLocalDateTime");
        return dataContext.configuracionDao().getLocalDateTime(clave);
    }

    /**
     * BigDecimal from getDecimal, passed on with no rounding or scale change.
     */
    @Override
    public BigDecimal montoPorClave(final String clave) {
        logger.debug("### obtenerConfNumerico");
        return dataContext.configuracionDao().getDecimal(clave);
    }

    /**
     * JSONObject from getJsonObject; the caller receives the object the store returned, so this
     * class does not shield it from edits.
     */
    @Override
    public JSONObject jsonObjetoPorClave(final String clave) {
        logger.debug("### obtenerConfJson");
        return dataContext.configuracionDao().getJsonObject(clave);
    }

    /**
     * JSONArray reader through getJsonArray, the array form beside jsonObjetoPorClave.
     */
    @Override
    public JSONArray jsonArregloPorClave(final String clave) {
        logger.debug("### obtenerConfJsonArray");
        return dataContext.configuracionDao().getJsonArray(clave);
    }

    /**
     * The map is returned as the store builds it; this class neither copies it nor fills in
     * defaults for absent columns.
     */
    @Override
    public Map<String, Boolean> mapaBooleanosPorClave(final String clave) {
        logger.debug("### obtenerConfColumns");
        return dataContext.configuracionDao().getFlags(clave);
    }

    /**
     * Builds its result here instead of forwarding one DAO result: each of seven keys is read with
     * getBoolean and its value is handed, with a label, to CfdiReportUtils.addIfNotNullAndFlag,
     * which decides whether that label joins the list.
     */
    @Override
    public List<String> listNombresCuaternarios() {
        logger.debug("### obtenerAplicaPara");
        // Every call reads all seven flags from the store again; this class keeps no copy of them,
        // so a configuration change shows up on the next call.
        PropertyStore store = dataContext.configuracionDao();
        // collects the labels of the regimes enabled in the configuration
        List<String> aplicaPara = new ArrayList<>();
        // The order of these calls fixes the order of the labels in the returned list, and it does
        // not follow the numeric order of the keys. Moving a line moves its label for every caller
        // that relies on position.
        CfdiReportUtils.addIfNotNullAndFlag(aplicaPara, store.getBoolean("__330__"), "Sueldos y Salarios");
        // Each line stands alone: a value the helper rejects leaves out only its own label, and
        // the labels that are added keep their relative order.
        CfdiReportUtils.addIfNotNullAndFlag(aplicaPara, store.getBoolean("__331__"), "Actividad Empresarial");
        CfdiReportUtils.addIfNotNullAndFlag(aplicaPara, store.getBoolean("__335__"), "Servicios Profesionales");
        // Example: if the helper accepts only the values read for __330__ and __333__, the result
        // is a two-element list, Sueldos y Salarios followed by Arrendamiento.
        CfdiReportUtils.addIfNotNullAndFlag(aplicaPara, store.getBoolean("__333__"), "Arrendamiento");
        CfdiReportUtils.addIfNotNullAndFlag(aplicaPara, store.getBoolean("__336__"), "Simplificado de Confianza");
        // The accented letter is written as a Unicode escape, so the returned label holds that
        // character whatever encoding the source file is read with.
        CfdiReportUtils.addIfNotNullAndFlag(aplicaPara, store.getBoolean("__332__"), "Incorporaci\u00f3n Fiscal");
        // Last of the seven reads; when all seven values are accepted this label sits at index 6
        // of the returned list.
        CfdiReportUtils.addIfNotNullAndFlag(aplicaPara, store.getBoolean("__334__"), "Personas Morales");
        // A new list is built on each call, so a caller may add or remove entries without
        // affecting later calls or other callers.
        return aplicaPara;
    }

    /**
     * Returns the DAO's result as is; a missing id is handled by the DAO, not here.
     */
    @Override
    public ArchivoDto getArchivo(final int id) {
        logger.debug("### obtenerArchivo");
        return dataContext.archivoDao().getArchivo(id);
    }

    /**
     * Returns the XML as a String from getArchivoXml, while getArchivoData returns raw bytes; both
     * take the same kind of int id.
     */
    @Override
    public String getArchivoXml(final int archivoId) {
        logger.debug("### obtenerExt");
        return dataContext.archivoDao().getArchivoXml(archivoId);
    }

    /**
     * The DAO's array is returned as the same reference, without copying.
     */
    @Override
    public byte[] getArchivoData(final int archivoId) {
        logger.debug("### obtenerBytes");
        return dataContext.archivoDao().getArchivoData(archivoId);
    }

    /**
     * The only method in this class that stores data, and the only one that logs nothing before
     * delegating. The byte array is handed over as the same reference, so changing it afterwards
     * affects whatever the DAO kept of it.
     */
    @Override
    public void guardarArchivoPorFecha(final int tipo, final Date fecha, final byte[] bytes) {
        // tipo, fecha and bytes reach saveFileWithDate in that order, and the method returns
        // nothing, so any failure the caller learns of arrives as an exception from the DAO.
        dataContext.archivoDao().saveFileWithDate(tipo, fecha, bytes);
    }

    /**
     * The CotizadorDto trio on cotizadorDao uses countCotizadores, findCotizadores and
     * findFirstCotizador.
     */
    @Override
    public int countCotizadores(final List<Filter> filters) {
        logger.debug("### obtenerCotizadorCantidadParaCatalogo");
        return dataContext.cotizadorDao().countCotizadores(filters);
    }

    /**
     * CotizadorDto page from findCotizadores with the window passed through.
     */
    @Override
    public List<CotizadorDto> findCotizadores(final List<Filter> filters,
            final List<Order> orders, final int offset, final int limit) {
        logger.debug("### obtenerCotizadorListaParaCatalogo");
        return dataContext.cotizadorDao().findCotizadores(filters, orders, offset, limit);
    }

    /**
     * The single lookup goes to findFirstCotizador; this class adds no check for several matching
     * rows.
     */
    @Override
    public CotizadorDto findCotizador(final List<Filter> filters) {
        logger.debug("### obtenerCotizador");
        return dataContext.cotizadorDao().findFirstCotizador(filters);
    }

    /**
     * The SucursalDto trio uses sucursalDao's generic count, findPage and findOne.
     */
    @Override
    public int countSucursales(final List<Filter> filters) {
        logger.debug("### obtenerSucursalCantidadParaCatalogo");
        return dataContext.sucursalDao().count(filters);
    }

    /**
     * SucursalDto page with the window in declared order; its total comes from countSucursales.
     */
    @Override
    public List<SucursalDto> findSucursales(final List<Filter> filters,
            final List<Order> orders, final int offset, final int limit) {
        logger.debug("### obtenerSucursalListaParaCatalogo");
        return dataContext.sucursalDao().findPage(filters, orders, offset, limit);
    }

    /**
     * One branch chosen by findOne from the filters.
     */
    @Override
    public SucursalDto findSucursal(final List<Filter> filters) {
        logger.debug("### obtenerSucursal");
        return dataContext.sucursalDao().findOne(filters);
    }

    /**
     * Calls findAll with no filter or paging argument, so the list holds whatever that DAO method
     * returns in one piece.
     */
    @Override
    public List<CertificadoEmisorDto> listCertificadosEmisor() {
        logger.debug("### obtenerCertificadoEmisor");
        return dataContext.certificadoEmisorDao().findAll();
    }

    /**
     * One CertificadoEmisorDto looked up by its serial string through findBySerie.
     */
    @Override
    public CertificadoEmisorDto findCertificadoEmisor(final String serie) {
        logger.debug("### obtenerCertificadoEmisorPorSerie");
        return dataContext.certificadoEmisorDao().findBySerie(serie);
    }

    /**
     * The int id selects the person whose certificates obtenerCertificadosPorPersona returns.
     */
    @Override
    public List<CertificadoPersonaDto> listCertificadosPersona(final int id) {
        logger.debug("### obtenerCertificadoPersonaPorPersona");
        return dataContext.certificadoPersonaDao().obtenerCertificadosPorPersona(id);
    }

    /**
     * One CertificadoPersonaDto by serial, the per-person counterpart of findCertificadoEmisor.
     */
    @Override
    public CertificadoPersonaDto findCertificadoPersona(final String serie) {
        logger.debug("### obtenerCertificadoPersonaPorSerie");
        return dataContext.certificadoPersonaDao().obtenerCertificadoPersonaPorSerie(serie);
    }

    /**
     * One FoliosCfdiDto by int id; it shares its marker with listFoliosCfdiPorClave, so the log
     * does not tell the two apart.
     */
    @Override
    public FoliosCfdiDto findFoliosCfdi(final int id) {
        logger.debug("### obtenerFoliosCfdi");
        return dataContext.foliosCfdiDao().findFolio(id);
    }

    /**
     * Returns the FoliosCfdiDto list findFoliosBySerie gives for the string, as the DAO's list.
     */
    @Override
    public List<FoliosCfdiDto> listFoliosCfdiPorClave(final String clave) {
        logger.debug("### obtenerFoliosCfdi");
        return dataContext.foliosCfdiDao().findFoliosBySerie(clave);
    }

    /**
     * Series strings from findSeries for the given key, returned unchanged.
     */
    @Override
    public List<String> listClavesFoliosCfdi(final String clave) {
        logger.debug("### obtenerFoliosCfdiSeriesActuales");
        return dataContext.foliosCfdiDao().findSeries(clave);
    }

    /**
     * The two strings reach findFolioByKeys in the order clave, clave2; both are String, so
     * swapping them still compiles.
     */
    @Override
    public FoliosCfdiDto findFoliosCfdiPorRango(final String clave, final String clave2) {
        logger.debug("### obtenerFoliosCfdiActual");
        return dataContext.foliosCfdiDao().findFolioByKeys(clave, clave2);
    }

    /**
     * The PersonaDto trio on personaDao uses contarPersonas, listarPersonas and obtenerPersona;
     * the same DAO also serves the fiscal and carta porte addresses below.
     */
    @Override
    public int countPersonas(final List<Filter> filters) {
        logger.debug("### obtenerPersonaCantidadParaCatalogo");
        return dataContext.personaDao().contarPersonas(filters);
    }

    /**
     * PersonaDto page from listarPersonas with the window passed through.
     */
    @Override
    public List<PersonaDto> findPersonas(final List<Filter> filters,
            final List<Order> orders, final int offset, final int limit) {
        logger.debug("### obtenerPersonaListaParaCatalogo");
        return dataContext.personaDao().listarPersonas(filters, orders, offset, limit);
    }

    /**
     * One person chosen by obtenerPersona from the filters.
     */
    @Override
    public PersonaDto findPersona(final List<Filter> filters) {
        logger.debug("### obtenerPersona");
        return dataContext.personaDao().obtenerPersona(filters);
    }

    /**
     * The DAO's JSONObject is returned as is; this class does not read or interpret it.
     */
    @Override
    public JSONObject jsonObjetoPorIdPersona(final int personaId) {
        logger.debug("### puedeEliminarPersona");
        // The marker and the DAO method both carry the name puedeEliminarPersona, and the int id
        // goes to it unchanged.
        return dataContext.personaDao().puedeEliminarPersona(personaId);
    }

    /**
     * One DomicilioFiscalDto by filters via obtenerDomicilioFiscal; the list form is
     * findDomiciliosFiscales.
     */
    @Override
    public DomicilioFiscalDto findDomicilioFiscal(final List<Filter> filters) {
        logger.debug("### obtenerPersonaDomicilioFiscal");
        return dataContext.personaDao().obtenerDomicilioFiscal(filters);
    }

    /**
     * No offset or limit is passed, unlike the paged catalog methods, so this call cannot page its
     * results.
     */
    @Override
    public List<DomicilioFiscalDto> findDomiciliosFiscales(final List<Filter> filters,
            final List<Order> orders) {
        logger.debug("### obtenerPersonaDomiciliosFiscales");
        return dataContext.personaDao().obtenerDomiciliosFiscales(filters, orders);
    }

    /**
     * Filters only, with no order, offset or limit, so the DAO decides both the ordering and the
     * size of the result.
     */
    @Override
    public List<ClienteConDomicilioDto> findClientesConDomicilio(final List<Filter> filters) {
        logger.debug("### obtenerClientesConDomicilioFiscal");
        return dataContext.personaDao().obtenerClientesConDomicilioFiscal(filters);
    }

    /**
     * Each call asks the DAO afresh, and this class reserves nothing between calls, so the value
     * returned does not reflect any later insert.
     */
    @Override
    public int countSinParametros() {
        logger.debug("### obtenerDomicilioCpSiguienteNumero");
        return dataContext.personaDao().obtenerDomicilioCpSiguienteNumero();
    }

    /**
     * One DomicilioCartaPorteDto chosen by obtenerDomicilioCp from the filters.
     */
    @Override
    public DomicilioCartaPorteDto findDomicilioCartaPorte(final List<Filter> filters) {
        logger.debug("### obtenerPersonaDomicilioCp");
        return dataContext.personaDao().obtenerDomicilioCp(filters);
    }

    /**
     * Counts carta porte addresses with contarDomiciliosCp; pair it with
     * findDomiciliosCartaPorteLista using the same filters.
     */
    @Override
    public int countDomiciliosCartaPorte(final List<Filter> filters) {
        logger.debug("### obtenerPersonaDomicilioCpCantidadParaCatalogo");
        return dataContext.personaDao().contarDomiciliosCp(filters);
    }

    /**
     * DomicilioCartaPorteDto page via listarDomiciliosCp with the window in declared order.
     */
    @Override
    public List<DomicilioCartaPorteDto> findDomiciliosCartaPorteLista(final List<Filter> filters,
            final List<Order> orders, final int offset, final int limit) {
        logger.debug("### obtenerPersonaDomicilioCpListaParaCatalogo");
        return dataContext.personaDao().listarDomiciliosCp(filters, orders, offset, limit);
    }

    /**
     * The CuentaBancariaDto trio uses cuentaBancariaDao's generic count, findPage and findOne.
     */
    @Override
    public int countCuentasBancarias(final List<Filter> filters) {
        logger.debug("### obtenerCuentaBancariaCantidadParaCatalogo");
        return dataContext.cuentaBancariaDao().count(filters);
    }

    /**
     * CuentaBancariaDto page with the window passed through.
     */
    @Override
    public List<CuentaBancariaDto> findCuentasBancarias(final List<Filter> filters,
            final List<Order> orders, final int offset, final int limit) {
        logger.debug("### obtenerCuentaBancariaListaParaCatalogo");
        return dataContext.cuentaBancariaDao().findPage(filters, orders, offset, limit);
    }

    /**
     * One bank account chosen by findOne from the filters.
     */
    @Override
    public CuentaBancariaDto findCuentaBancaria(final List<Filter> filters) {
        logger.debug("### obtenerCuentaBancaria");
        return dataContext.cuentaBancariaDao().findOne(filters);
    }

    /**
     * The EmpleadoNominaDto trio uses empleadoNominaDao's generic methods; the salary events below
     * use the same DAO through named methods.
     */
    @Override
    public int countEmpleadosNomina(final List<Filter> filters) {
        logger.debug("### obtenerEmpleadoNominaCantidadParaCatalogo");
        return dataContext.empleadoNominaDao().count(filters);
    }

    /**
     * EmpleadoNominaDto page with the window in declared order.
     */
    @Override
    public List<EmpleadoNominaDto> findEmpleadosNomina(final List<Filter> filters,
            final List<Order> orders, final int offset, final int limit) {
        logger.debug("### obtenerEmpleadoNominaListaParaCatalogo");
        return dataContext.empleadoNominaDao().findPage(filters, orders, offset, limit);
    }

    /**
     * One employee chosen by findOne from the filters.
     */
    @Override
    public EmpleadoNominaDto findEmpleadoNomina(final List<Filter> filters) {
        logger.debug("### obtenerEmpleadoNomina");
        return dataContext.empleadoNominaDao().findOne(filters);
    }

    /**
     * No-argument string list from listSalaryEventCodes, returned as built.
     */
    @Override
    public List<String> listClavesEmpleados() {
        logger.debug("### obtenerEmpleadoMotivoBajaDiferente");
        return dataContext.empleadoNominaDao().listSalaryEventCodes();
    }

    /**
     * EventoSalarioDto rows are counted by countSalaryEvents on empleadoNominaDao.
     */
    @Override
    public int countEventosSalario(final List<Filter> filters) {
        logger.debug("### obtenerEventoSalarioCantidadParaCatalogo");
        return dataContext.empleadoNominaDao().countSalaryEvents(filters);
    }

    /**
     * EventoSalarioDto page via searchSalaryEvents; its total comes from countEventosSalario.
     */
    @Override
    public List<EventoSalarioDto> findEventosSalario(final List<Filter> filters,
            final List<Order> orders, final int offset, final int limit) {
        logger.debug("### obtenerEventoSalarioListaParaCatalogo");
        return dataContext.empleadoNominaDao().searchSalaryEvents(filters, orders, offset, limit);
    }

    /**
     * One salary event by filters via findSalaryEventByFilter, while findEventoSalarioPorFecha
     * looks one up by id and date instead.
     */
    @Override
    public EventoSalarioDto findEventoSalario(final List<Filter> filters) {
        logger.debug("### obtenerEventoSalario");
        return dataContext.empleadoNominaDao().findSalaryEventByFilter(filters);
    }

    /**
     * The employee id and the cut-off date pass unchanged; which event counts as newest relative
     * to date is decided by the DAO.
     */
    @Override
    public EventoSalarioDto findEventoSalarioPorFecha(final int id, final LocalDate date) {
        logger.debug("### obtenerEventoSalarioMasNuevo");
        return dataContext.empleadoNominaDao().findSalaryEventOn(id, date);
    }

    /**
     * The VacacionesDto trio uses vacacionesDao's generic methods; vacation pay and the
     * PagoPrimaVacacionalDto rows follow on the same DAO.
     */
    @Override
    public int countVacaciones(final List<Filter> filters) {
        logger.debug("### obtenerVacacionesCantidadParaCatalogo");
        return dataContext.vacacionesDao().count(filters);
    }

    /**
     * VacacionesDto page with the window passed through.
     */
    @Override
    public List<VacacionesDto> findVacaciones(final List<Filter> filters,
            final List<Order> orders, final int offset, final int limit) {
        logger.debug("### obtenerVacacionesListaParaCatalogo");
        return dataContext.vacacionesDao().findPage(filters, orders, offset, limit);
    }

    /**
     * One VacacionesDto chosen by findOne from the filters.
     */
    @Override
    public VacacionesDto findVacacion(final List<Filter> filters) {
        logger.debug("### obtenerVacaciones");
        return dataContext.vacacionesDao().findOne(filters);
    }

    @Override
    public int countPagosVacaciones(final List<Filter> filters) {
        logger.debug("### obtenerPagoVacacionesCantidadParaCatalogo");
        return dataContext.vacacionesDao().countVacations(filters);
    }

    /**
     * PagoVacacionesDto page via searchVacationPayments.
     */
    @Override
    public List<PagoVacacionesDto> findPagosVacaciones(final List<Filter> filters,
            final List<Order> orders, final int offset, final int limit) {
        logger.debug("### obtenerPagoVacacionesListaParaCatalogo");
        return dataContext.vacacionesDao().searchVacationPayments(filters, orders, offset, limit);
    }

    /**
     * One PagoVacacionesDto chosen by findVacationPayment from the filters.
     */
    @Override
    public PagoVacacionesDto findPagoVacaciones(final List<Filter> filters) {
        logger.debug("### obtenerPagoVacaciones");
        return dataContext.vacacionesDao().findVacationPayment(filters);
    }

    @Override
    public int countPagosPrimaVacacional(final List<Filter> filters) {
        logger.debug("### obtenerPagoPrimaVacacionalCantidadParaCatalogo");
        return dataContext.vacacionesDao().countVacationPayments(filters);
    }

    /**
     * PagoPrimaVacacionalDto page via searchVacationBonuses with the window unchanged.
     */
    @Override
    public List<PagoPrimaVacacionalDto> findPagosPrimaVacacional(final List<Filter> filters,
            final List<Order> orders, final int offset, final int limit) {
        logger.debug("### obtenerPagoPrimaVacacionalListaParaCatalogo");
        return dataContext.vacacionesDao().searchVacationBonuses(filters, orders, offset, limit);
    }

    /**
     * One PagoPrimaVacacionalDto chosen by findVacationBonus from the filters.
     */
    @Override
    public PagoPrimaVacacionalDto findPagoPrimaVacacional(final List<Filter> filters) {
        logger.debug("### obtenerPagoPrimaVacacional");
        return dataContext.vacacionesDao().findVacationBonus(filters);
    }

    /**
     * The ConceptoNominaDto trio uses conceptoNominaDao's generic count, findPage and findOne.
     */
    @Override
    public int countConceptosNomina(final List<Filter> filters) {
        logger.debug("### obtenerConceptoNominaCantidadParaCatalogo");
        return dataContext.conceptoNominaDao().count(filters);
    }

    /**
     * The marker leaves out the word Nomina used by the other two concept markers; the page still
     * comes from findPage.
     */
    @Override
    public List<ConceptoNominaDto> findConceptosNomina(final List<Filter> filters,
            final List<Order> orders, final int offset, final int limit) {
        logger.debug("### obtenerConceptoListaParaCatalogo");
        return dataContext.conceptoNominaDao().findPage(filters, orders, offset, limit);
    }

    /**
     * One concept chosen by findOne from the filters.
     */
    @Override
    public ConceptoNominaDto findConceptoNomina(final List<Filter> filters) {
        logger.debug("### obtenerConceptoNomina");
        return dataContext.conceptoNominaDao().findOne(filters);
    }

    /**
     * The IncidenciaNominaDto trio uses incidenciaNominaDao; the fixed incidents below are served
     * by a separate DAO.
     */
    @Override
    public int countIncidenciasNomina(final List<Filter> filters) {
        logger.debug("### obtenerIncidenciaNominaCantidadParaCatalogo");
        return dataContext.incidenciaNominaDao().count(filters);
    }

    /**
     * IncidenciaNominaDto page with the window in declared order.
     */
    @Override
    public List<IncidenciaNominaDto> findIncidenciasNomina(final List<Filter> filters,
            final List<Order> orders, final int offset, final int limit) {
        logger.debug("### obtenerIncidenciaNominaListaParaCatalogo");
        return dataContext.incidenciaNominaDao().findPage(filters, orders, offset, limit);
    }

    /**
     * One incident chosen by findOne from the filters.
     */
    @Override
    public IncidenciaNominaDto findIncidenciaNomina(final List<Filter> filters) {
        logger.debug("### obtenerIncidenciaNomina");
        return dataContext.incidenciaNominaDao().findOne(filters);
    }

    /**
     * IncidenciaFijaNominaDto rows go to incidenciaFijaNominaDao, kept apart from the DAO for
     * regular incidents.
     */
    @Override
    public int countIncidenciasFijasNomina(final List<Filter> filters) {
        logger.debug("### obtenerIncidenciaFijaNominaCantidadParaCatalogo");
        return dataContext.incidenciaFijaNominaDao().count(filters);
    }

    /**
     * IncidenciaFijaNominaDto page with the window passed through.
     */
    @Override
    public List<IncidenciaFijaNominaDto> findIncidenciasFijasNomina(final List<Filter> filters,
            final List<Order> orders, final int offset, final int limit) {
        logger.debug("### obtenerIncidenciaFijaNominaListaParaCatalogo");
        return dataContext.incidenciaFijaNominaDao().findPage(filters, orders, offset, limit);
    }

    /**
     * One fixed incident chosen by findOne from the filters.
     */
    @Override
    public IncidenciaFijaNominaDto findIncidenciaFijaNomina(final List<Filter> filters) {
        logger.debug("### obtenerIncidenciaFijaNomina");
        return dataContext.incidenciaFijaNominaDao().findOne(filters);
    }

    /**
     * The RolAsistenciaDto trio uses rolAsistenciaDao's generic methods.
     */
    @Override
    public int countRolesAsistencia(final List<Filter> filters) {
        logger.debug("### obtenerRolAsistenciaCantidadParaCatalogo");
        return dataContext.rolAsistenciaDao().count(filters);
    }

    /**
     * RolAsistenciaDto page with the window in declared order.
     */
    @Override
    public List<RolAsistenciaDto> findRolesAsistencia(final List<Filter> filters,
            final List<Order> orders, final int offset, final int limit) {
        logger.debug("### obtenerRolAsistenciaListaParaCatalogo");
        return dataContext.rolAsistenciaDao().findPage(filters, orders, offset, limit);
    }

    /**
     * One role chosen by findOne from the filters.
     */
    @Override
    public RolAsistenciaDto findRolAsistencia(final List<Filter> filters) {
        logger.debug("### obtenerRolAsistencia");
        return dataContext.rolAsistenciaDao().findOne(filters);
    }

    /**
     * The AsistenciaDto trio uses asistenciaDao's generic methods.
     */
    @Override
    public int countAsistencias(final List<Filter> filters) {
        logger.debug("### obtenerAsistenciaCantidadParaCatalogo");
        return dataContext.asistenciaDao().count(filters);
    }

    /**
     * AsistenciaDto page with the window passed through.
     */
    @Override
    public List<AsistenciaDto> findAsistencias(final List<Filter> filters,
            final List<Order> orders, final int offset, final int limit) {
        logger.debug("### obtenerAsistenciaListaParaCatalogo");
        return dataContext.asistenciaDao().findPage(filters, orders, offset, limit);
    }

    /**
     * One attendance row chosen by findOne from the filters.
     */
    @Override
    public AsistenciaDto findAsistencia(final List<Filter> filters) {
        logger.debug("### obtenerAsistencia");
        return dataContext.asistenciaDao().findOne(filters);
    }

    /**
     * The TiempoExtraDto trio uses tiempoExtraDao, while the per-payroll HoraExtraDto list comes
     * from nominaDao in listHorasExtra.
     */
    @Override
    public int countTiemposExtra(final List<Filter> filters) {
        logger.debug("### obtenerTiempoExtraCantidadParaCatalogo");
        return dataContext.tiempoExtraDao().count(filters);
    }

    /**
     * TiempoExtraDto page with the window in declared order.
     */
    @Override
    public List<TiempoExtraDto> findTiemposExtra(final List<Filter> filters,
            final List<Order> orders, final int offset, final int limit) {
        logger.debug("### obtenerTiempoExtraListaParaCatalogo");
        return dataContext.tiempoExtraDao().findPage(filters, orders, offset, limit);
    }

    /**
     * One TiempoExtraDto chosen by findOne from the filters.
     */
    @Override
    public TiempoExtraDto findTiempoExtra(final List<Filter> filters) {
        logger.debug("### obtenerTiempoExtra");
        return dataContext.tiempoExtraDao().findOne(filters);
    }

    /**
     * The SubcontratacionNominaDto trio uses subcontratacionNominaDao's generic methods.
     */
    @Override
    public int countSubcontratacionesNomina(final List<Filter> filters) {
        logger.debug("### obtenerSubcontratacionNominaCantidadParaCatalogo");
        return dataContext.subcontratacionNominaDao().count(filters);
    }

    /**
     * SubcontratacionNominaDto page with the window passed through.
     */
    @Override
    public List<SubcontratacionNominaDto> findSubcontratacionesNomina(final List<Filter> filters,
            final List<Order> orders, final int offset, final int limit) {
        logger.debug("### obtenerSubcontratacionNominaListaParaCatalogo");
        return dataContext.subcontratacionNominaDao().findPage(filters, orders, offset, limit);
    }

    /**
     * One subcontracting row chosen by findOne from the filters.
     */
    @Override
    public SubcontratacionNominaDto findSubcontratacionNomina(final List<Filter> filters) {
        logger.debug("### obtenerSubcontratacionNomina");
        return dataContext.subcontratacionNominaDao().findOne(filters);
    }

    /**
     * The map and its lists are returned as the DAO builds them, with no copying here.
     */
    @Override
    public Map<String, List<String>> mapaListasClaves() {
        logger.debug("### obtenerSubcontratacionHistoricoEmpresa");
        return dataContext.subcontratacionNominaDao().getSubcontractingSummary();
    }

    /**
     * The key string goes to findByCategoria on impuestoDao, the same DAO listClavesEgreso uses
     * for its fixed-key lookup.
     */
    @Override
    public List<ImpuestoDto> listImpuestosPorClave(final String clave) {
        logger.debug("### obtenerImpuesto");
        return dataContext.impuestoDao().findByCategoria(clave);
    }

    /**
     * One InmuebleDto by int id through findProperty; findInmueblePorClave looks one up by a
     * string code instead.
     */
    @Override
    public InmuebleDto findInmueble(final int inmuebleId) {
        logger.debug("### obtenerInmueblePorId");
        return dataContext.inmuebleDao().findProperty(inmuebleId);
    }

    /**
     * The catastral string goes to findPropertyByCode unchanged, with no trimming or case change
     * here.
     */
    @Override
    public InmuebleDto findInmueblePorClave(final String catastral) {
        logger.debug("### obtenerInmueblePorPredial");
        return dataContext.inmuebleDao().findPropertyByCode(catastral);
    }

    /**
     * InmuebleDto rows are counted by inmuebleDao's generic count; pair it with findInmuebles
     * using the same filters.
     */
    @Override
    public int countInmuebles(final List<Filter> filters) {
        logger.debug("### obtenerInmuebleCantidadParaCatalogo");
        return dataContext.inmuebleDao().count(filters);
    }

    /**
     * InmuebleDto page with the window in declared order.
     */
    @Override
    public List<InmuebleDto> findInmuebles(final List<Filter> filters,
            final List<Order> orders, final int offset, final int limit) {
        logger.debug("### obtenerInmuebleListaParaCatalogo");
        return dataContext.inmuebleDao().findPage(filters, orders, offset, limit);
    }

    /**
     * Takes no argument and returns getDefaultDonee's result; which donee is the default is
     * decided by the DAO.
     */
    @Override
    public DonatariaDto findDonataria() {
        logger.debug("### obtenerDonatariaActiva");
        return dataContext.donatariaDao().getDefaultDonee();
    }

    /**
     * Calls listDonees with no argument, so no filter or paging narrows the list here.
     */
    @Override
    public List<DonatariaDto> listDonatarias() {
        logger.debug("### obtenerDonatarias");
        return dataContext.donatariaDao().listDonees();
    }

    /**
     * DonatariaObjetoSocialDto list from listSocialObjects, no argument taken.
     */
    @Override
    public List<DonatariaObjetoSocialDto> listDonatariasObjetoSocial() {
        logger.debug("### obtenerDonatariaObjetosSociales");
        return dataContext.donatariaDao().listSocialObjects();
    }

    /**
     * One RvoeDto by int id through findRvoe.
     */
    @Override
    public RvoeDto findRvoe(final int rvoeId) {
        logger.debug("### obtenerRvoePorId");
        return dataContext.rvoeDao().findRvoe(rvoeId);
    }

    /**
     * RvoeDto count via rvoeDao's generic count; pair it with findRvoes.
     */
    @Override
    public int countRvoes(final List<Filter> filters) {
        logger.debug("### obtenerRvoeCantidadParaCatalogo");
        return dataContext.rvoeDao().count(filters);
    }

    /**
     * RvoeDto page with the window passed through.
     */
    @Override
    public List<RvoeDto> findRvoes(final List<Filter> filters,
            final List<Order> orders, final int offset, final int limit) {
        logger.debug("### obtenerRvoeListaParaCatalogo");
        return dataContext.rvoeDao().findPage(filters, orders, offset, limit);
    }

    /**
     * The TransporteDto trio uses transporteDao's generic methods.
     */
    @Override
    public int countTransportes(final List<Filter> filters) {
        logger.debug("### obtenerTransporteCantidadParaCatalogo");
        return dataContext.transporteDao().count(filters);
    }

    /**
     * TransporteDto page with the window in declared order.
     */
    @Override
    public List<TransporteDto> findTransportes(final List<Filter> filters,
            final List<Order> orders, final int offset, final int limit) {
        logger.debug("### obtenerTransporteListaParaCatalogo");
        return dataContext.transporteDao().findPage(filters, orders, offset, limit);
    }

    /**
     * One TransporteDto chosen by findOne from the filters.
     */
    @Override
    public TransporteDto findTransporte(final List<Filter> filters) {
        logger.debug("### obtenerTransporte");
        return dataContext.transporteDao().findOne(filters);
    }

    /**
     * The PeriodoNominaDto trio uses periodoNominaDao's generic methods.
     */
    @Override
    public int countPeriodosNomina(final List<Filter> filters) {
        logger.debug("### obtenerPeriodoNominaCantidadParaCatalogo");
        return dataContext.periodoNominaDao().count(filters);
    }

    /**
     * PeriodoNominaDto page with the window passed through.
     */
    @Override
    public List<PeriodoNominaDto> findPeriodosNomina(final List<Filter> filters,
            final List<Order> orders, final int offset, final int limit) {
        logger.debug("### obtenerPeriodoNominaListaParaCatalogo");
        return dataContext.periodoNominaDao().findPage(filters, orders, offset, limit);
    }

    /**
     * One payroll period chosen by findOne from the filters.
     */
    @Override
    public PeriodoNominaDto findPeriodoNomina(final List<Filter> filters) {
        logger.debug("### obtenerPeriodoNomina");
        return dataContext.periodoNominaDao().findOne(filters);
    }

    /**
     * The CalculoNominaDto trio uses calculoNominaDao, which also serves the records, metadata,
     * payroll CFDIs and canceled CFDIs below.
     */
    @Override
    public int countCalculosNomina(final List<Filter> filters) {
        logger.debug("### obtenerCalculoNominaCantidadParaCatalogo");
        return dataContext.calculoNominaDao().count(filters);
    }

    /**
     * CalculoNominaDto page with the window in declared order.
     */
    @Override
    public List<CalculoNominaDto> findCalculosNomina(final List<Filter> filters,
            final List<Order> orders, final int offset, final int limit) {
        logger.debug("### obtenerCalculoNominaListaParaCatalogo");
        return dataContext.calculoNominaDao().findPage(filters, orders, offset, limit);
    }

    /**
     * One payroll calculation chosen by findOne from the filters.
     */
    @Override
    public CalculoNominaDto findCalculoNomina(final List<Filter> filters) {
        logger.debug("### obtenerCalculoNomina");
        return dataContext.calculoNominaDao().findOne(filters);
    }

    /**
     * RegistroNominaDto page via searchPayrollRecords, with the window passed through unchanged.
     */
    @Override
    public List<RegistroNominaDto> findRegistrosNomina(final List<Filter> filters,
            final List<Order> orders, final int offset, final int limit) {
        logger.debug("### obtenerCalculoNominaRegistrosParaCatalogo");
        return dataContext.calculoNominaDao().searchPayrollRecords(filters, orders, offset, limit);
    }

    /**
     * The id and both string lists reach the DAO in this order. Both lists have the same type, so
     * swapping values and values2 still compiles.
     */
    @Override
    public List<RegistroNominaDto> findRegistrosNominaPorClaves(final int id, final List<String> values,
            final List<String> values2) {
        logger.debug("### obtenerCalculoNominaRegistros");
        return dataContext.calculoNominaDao().findPayrollRecords(id, values, values2);
    }

    /**
     * Two Integer lists of the same type are passed positionally, so their order at the call site
     * matters.
     */
    @Override
    public List<MetadatoCalculoNominaDto> findMetadatosCalculoNomina(final List<Integer> id,
            final List<Integer> id2) {
        logger.debug("### obtenerCalculoNominaMetadatos");
        return dataContext.calculoNominaDao().findPayrollMetadata(id, id2);
    }

    /**
     * Paged CfdiNominaDto rows via searchPayrollCfdis, while listCfdisNominaPorIndice returns the
     * CFDIs for one id without paging.
     */
    @Override
    public List<CfdiNominaDto> findCfdisNomina(final List<Filter> filters,
            final List<Order> orders, final int offset, final int limit) {
        logger.debug("### obtenerCalculoNominaCfdisPorListaParaCatalogo");
        return dataContext.calculoNominaDao().searchPayrollCfdis(filters, orders, offset, limit);
    }

    /**
     * The CFDIs for one int id via findPayrollCfdis, with no offset or limit.
     */
    @Override
    public List<CfdiNominaDto> listCfdisNominaPorIndice(final int id) {
        logger.debug("### obtenerCalculoNominaCfdis");
        return dataContext.calculoNominaDao().findPayrollCfdis(id);
    }

    @Override
    public int countCfdisCancelados(final List<Filter> filters) {
        logger.debug("### obtenerCfdiCanceladoCantidadParaCatalogo");
        return dataContext.calculoNominaDao().countPayrollRecords(filters);
    }

    /**
     * CfdiCanceladoNominaDto page via searchCanceledCfdis.
     */
    @Override
    public List<CfdiCanceladoNominaDto> findCfdisCancelados(final List<Filter> filters,
            final List<Order> orders, final int offset, final int limit) {
        logger.debug("### obtenerCfdiCanceladoListaParaCatalogo");
        return dataContext.calculoNominaDao().searchCanceledCfdis(filters, orders, offset, limit);
    }

    /**
     * One canceled CFDI chosen by findCanceledCfdiByFilter from the filters.
     */
    @Override
    public CfdiCanceladoNominaDto findCfdiCancelado(final List<Filter> filters) {
        logger.debug("### obtenerCfdiCanceladoPorFiltros");
        return dataContext.calculoNominaDao().findCanceledCfdiByFilter(filters);
    }

    /**
     * The IdentificacionPtuDto trio uses calculoPtuDao's generic methods.
     */
    @Override
    public int countIdentificacionesPtu(final List<Filter> filters) {
        logger.debug("### obtenerIdentificacionPtuCantidadParaCatalogo");
        return dataContext.calculoPtuDao().count(filters);
    }

    /**
     * IdentificacionPtuDto page with the window passed through.
     */
    @Override
    public List<IdentificacionPtuDto> findIdentificacionesPtu(final List<Filter> filters,
            final List<Order> orders, final int offset, final int limit) {
        logger.debug("### obtenerIdentificacionPtuListaParaCatalogo");
        return dataContext.calculoPtuDao().findPage(filters, orders, offset, limit);
    }

    /**
     * One PTU identification chosen by findOne from the filters.
     */
    @Override
    public IdentificacionPtuDto findIdentificacionPtu(final List<Filter> filters) {
        logger.debug("### obtenerIdentificacionPtu");
        return dataContext.calculoPtuDao().findOne(filters);
    }

    /**
     * The CalculoFiniquitoDto trio uses calculoFiniquitoDao; the two id-list lookups on the same
     * DAO follow.
     */
    @Override
    public int countCalculosFiniquito(final List<Filter> filters) {
        logger.debug("### obtenerCalculoFiniquitoCantidadParaCatalogo");
        return dataContext.calculoFiniquitoDao().count(filters);
    }

    /**
     * CalculoFiniquitoDto page with the window in declared order.
     */
    @Override
    public List<CalculoFiniquitoDto> findCalculosFiniquito(final List<Filter> filters,
            final List<Order> orders, final int offset, final int limit) {
        logger.debug("### obtenerCalculoFiniquitoListaParaCatalogo");
        return dataContext.calculoFiniquitoDao().findPage(filters, orders, offset, limit);
    }

    /**
     * One severance calculation chosen by findOne from the filters.
     */
    @Override
    public CalculoFiniquitoDto findCalculoFiniquito(final List<Filter> filters) {
        logger.debug("### obtenerCalculoFiniquito");
        return dataContext.calculoFiniquitoDao().findOne(filters);
    }

    /**
     * The id list is passed as given; this class does not deduplicate it or handle an empty list.
     */
    @Override
    public List<RegistroFiniquitoDto> findRegistrosFiniquito(final List<Integer> ids) {
        logger.debug("### obtenerCalculoFiniquitoRegistros");
        return dataContext.calculoFiniquitoDao().findSeveranceRecords(ids);
    }

    /**
     * Same id-list rule as findRegistrosFiniquito: no deduplication and no special case for empty
     * input here.
     */
    @Override
    public List<MetadatoCalculoNominaDto> findMetadatosCalculoNominaPorIds(final List<Integer> ids) {
        logger.debug("### obtenerCalculoFiniquitoMetadatos");
        return dataContext.calculoFiniquitoDao().findSeveranceMetadata(ids);
    }

    /**
     * The CalculoAnualNominaDto trio uses calculoAnualNominaDao's generic methods.
     */
    @Override
    public int countCalculosAnuales(final List<Filter> filters) {
        logger.debug("### obtenerCalculoAnualNominaCantidadParaCatalogo");
        return dataContext.calculoAnualNominaDao().count(filters);
    }

    /**
     * CalculoAnualNominaDto page with the window passed through.
     */
    @Override
    public List<CalculoAnualNominaDto> findCalculosAnuales(final List<Filter> filters,
            final List<Order> orders, final int offset, final int limit) {
        logger.debug("### obtenerCalculoAnualNominaListaParaCatalogo");
        return dataContext.calculoAnualNominaDao().findPage(filters, orders, offset, limit);
    }

    /**
     * One annual calculation chosen by findOne from the filters.
     */
    @Override
    public CalculoAnualNominaDto findCalculoAnual(final List<Filter> filters) {
        logger.debug("### obtenerCalculoAnualNomina");
        return dataContext.calculoAnualNominaDao().findOne(filters);
    }

    /**
     * Each call asks the DAO for the next folio, and this class holds nothing between calls, so
     * two calls made before any insert can return the same value.
     */
    @Override
    public int countPorClaveNomina(final String id) {
        logger.debug("### obtenerCotizacionSiguienteFolio");
        return dataContext.cotizacionDao().findIdByFolio(id);
    }

    /**
     * The CotizacionDto trio uses cotizacionDao's generic methods; the quotation lines, string
     * lists and PDF bytes follow on the same DAO.
     */
    @Override
    public int countCotizaciones(final List<Filter> filters) {
        logger.debug("### obtenerCotizacionCantidadParaCatalogo");
        return dataContext.cotizacionDao().count(filters);
    }

    /**
     * CotizacionDto page with the window in declared order.
     */
    @Override
    public List<CotizacionDto> findCotizaciones(final List<Filter> filters,
            final List<Order> orders, final int offset, final int limit) {
        logger.debug("### obtenerCotizacionListaParaCatalogo");
        return dataContext.cotizacionDao().findPage(filters, orders, offset, limit);
    }

    /**
     * One quotation chosen by findOne from the filters.
     */
    @Override
    public CotizacionDto findCotizacion(final List<Filter> filters) {
        logger.debug("### obtenerCotizacionPorFiltros");
        return dataContext.cotizacionDao().findOne(filters);
    }

    /**
     * Lines of one quotation, selected by its id through listItems.
     */
    @Override
    public List<PartidaCotizacionDto> findPartidasCotizacion(final int cotizacionId) {
        logger.debug("### obtenerCotizacionPartidas");
        return dataContext.cotizacionDao().listItems(cotizacionId);
    }

    /**
     * No-argument string list from listCodes, returned as built.
     */
    @Override
    public List<String> listNombresCotizacion() {
        logger.debug("### obtenerCotizacionHistoricoPosiblesClientes");
        return dataContext.cotizacionDao().listCodes();
    }

    /**
     * No-argument string list from listStatuses, returned as built.
     */
    @Override
    public List<String> listNombresCotizacionAlternos() {
        logger.debug("### obtenerCotizacionHistoricoSeries");
        return dataContext.cotizacionDao().listStatuses();
    }

    /**
     * Returns the array getQuotationPdf gives for the id as the same reference, uncopied.
     */
    @Override
    public byte[] findBytesCotizacion(final int cotizacionId) {
        logger.debug("### obtenerCotizacionPdf");
        // The message is built by string concatenation before debug() checks the level, so this
        // work runs on every call even with debug output off.
        logger.debug("# cotizacionId: " + cotizacionId);
        // The id was logged on the line above before this call, so it is already in the debug log
        // if the read throws.
        return dataContext.cotizacionDao().getQuotationPdf(cotizacionId);
    }

    /**
     * Logs the same marker as existePorClaveAlterna; the three strings pass in tipo, subtipo,
     * nombre order.
     */
    @Override
    public boolean existePorTresClaves(final String tipo, final String subtipo, final String nombre) {
        logger.debug("### obtenerIngresoExiste");
        return dataContext.ingresoDao().existsByFields(tipo, subtipo, nombre);
    }

    /**
     * Shares its log marker with existePorTresClaves, so the debug log does not say which
     * existence check ran.
     */
    @Override
    public boolean existePorClaveAlterna(final String folio) {
        logger.debug("### obtenerIngresoExiste");
        return dataContext.ingresoDao().existsByUuid(folio);
    }

    /**
     * Same rule as countPorClaveNomina: the next folio is read fresh and nothing is reserved here.
     */
    @Override
    public int countPorClaveAlterna(final String id) {
        logger.debug("### obtenerIngresoSiguienteFolio");
        return dataContext.ingresoDao().countByUuid(id);
    }

    /**
     * The IngresoDto trio uses ingresoDao's getCount, getList and getOne; the same DAO serves the
     * many ingreso lookups below.
     */
    @Override
    public int countIngresos(final List<Filter> filters) {
        logger.debug("### obtenerIngresoCantidadParaCatalogo");
        return dataContext.ingresoDao().getCount(filters);
    }

    /**
     * IngresoDto page from getList with the window in declared order.
     */
    @Override
    public List<IngresoDto> findIngresos(final List<Filter> filters,
            final List<Order> orders, final int offset, final int limit) {
        logger.debug("### obtenerIngresoListaParaCatalogo");
        return dataContext.ingresoDao().getList(filters, orders, offset, limit);
    }

    @Override
    public IngresoDto findIngreso(final List<Filter> filters) {
        logger.debug("### obtenerIngresoPorFiltros");
        // The cast requires the DAO to return an IngresoDto at runtime; any other type throws
        // ClassCastException here. A null result passes the cast and is returned as null.
        return dataContext.ingresoDao().getOne(filters);
    }

    /**
     * Lines of one ingreso by id via findPartidas; the two filter-based pages follow.
     */
    @Override
    public List<PartidaIngresoDto> findPartidasIngreso(final int ingresoId) {
        logger.debug("### obtenerIngresoPartidas");
        return dataContext.ingresoDao().findPartidas(ingresoId);
    }

    /**
     * Filter-based line page via findPage, a separate route from findPartidasIngresoPaginadas,
     * which uses findPageAlt.
     */
    @Override
    public List<PartidaIngresoDto> findPartidasIngresoLista(final List<Filter> filters,
            final List<Order> orders, final int offset, final int limit) {
        logger.debug("### obtenerIngresoPartidasSimple");
        return dataContext.ingresoDao().findPage(filters, orders, offset, limit);
    }

    /**
     * Counts lines via countByFilters; its marker names sale lines and matches the marker of
     * findPartidasIngresoPaginadas.
     */
    @Override
    public int countPartidasIngreso(final List<Filter> filters) {
        logger.debug("### obtenerIngresoCantidadPartidasParaVenta");
        return dataContext.ingresoDao().countByFilters(filters);
    }

    /**
     * Second line page via findPageAlt; its marker pairs it with countPartidasIngreso for paging.
     */
    @Override
    public List<PartidaIngresoDto> findPartidasIngresoPaginadas(final List<Filter> filters,
            final List<Order> orders, final int offset, final int limit) {
        logger.debug("### obtenerIngresoPartidasParaVenta");
        return dataContext.ingresoDao().findPageAlt(filters, orders, offset, limit);
    }

    /**
     * Related CFDIs for one ingreso id via findRelated; it shares its marker with
     * findCfdiRelacionado.
     */
    @Override
    public List<CfdiRelacionadoDto> findCfdisRelacionados(final int ingresoId) {
        logger.debug("### obtenerIngresoCfdiRelacionados");
        return dataContext.ingresoDao().findRelated(ingresoId);
    }

    @Override
    public List<CfdiRelacionadoDto> findCfdiRelacionado(final List<Filter> filters) {
        logger.debug("### obtenerIngresoCfdiRelacionados");
        // The second argument is fixed to false, so callers of this method cannot choose the other
        // value; findCfdisRelacionados looks up by ingreso id instead of by filters.
        return dataContext.ingresoDao().findRelatedByFilters(filters, false);
    }

    /**
     * The moneda string goes to findUuidList and the resulting strings are returned as built.
     */
    @Override
    public List<String> listClavesCfdiRelacionado(final String moneda) {
        logger.debug("### obtenerIngresoHistorialSerie");
        return dataContext.ingresoDao().findUuidList(moneda);
    }

    /**
     * Same input as listClavesCfdiRelacionado but read through findUuidListAlt, so the two lists
     * come from different DAO methods.
     */
    @Override
    public List<String> listNombresCfdiRelacionado(final String moneda) {
        logger.debug("### obtenerIngresoHistorialCondicionesPago");
        return dataContext.ingresoDao().findUuidListAlt(moneda);
    }

    /**
     * Date range passed unchanged, and whether the bounds are inclusive is decided by the DAO.
     * Shares its log marker with findEstatusCfdiPorClaves.
     */
    @Override
    public List<CfdiStatusDto> findEstatusCfdi(final Date desde, final Date hasta) {
        logger.debug("### obtenerIngresoCfdiStatus");
        return dataContext.ingresoDao().findStatusBetween(desde, hasta);
    }

    /**
     * Looks up by uuid list instead of by date; an empty or null list goes to the DAO unchanged.
     */
    @Override
    public List<CfdiStatusDto> findEstatusCfdiPorClaves(final List<String> uuids) {
        logger.debug("### obtenerIngresoCfdiStatus");
        return dataContext.ingresoDao().findStatusByUuids(uuids);
    }

    /**
     * Returns findPdf's bytes for the id, while findBytesAlternos reads through findXml for the
     * same kind of id.
     */
    @Override
    public byte[] findBytesPorIndice(final int id) {
        logger.debug("### obtenerIngresoPdfPreview");
        return dataContext.ingresoDao().findPdf(id);
    }

    /**
     * Bytes from findXml for the id, returned as the DAO's array.
     */
    @Override
    public byte[] findBytesAlternos(final int id) {
        logger.debug("### obtenerIngresoPdf");
        return dataContext.ingresoDao().findXml(id);
    }

    @Override
    public String formatearCadenaPorIndices(final int id, final int id2) {
        logger.debug("### debugIngresoXml");
        // The debug lines label id as a cuenta id and id2 as an ingreso id. Both reach
        // debugXmlIngreso in that order, so swapping them at a call site reverses their roles in
        // the query and in the log.
        logger.debug("# cuentaId: " + id);
        logger.debug("# ingresoId: " + id2);
        return dataContext.ingresoDao().getStatusText(id, id2);
    }

    /**
     * ingresoId is logged before the call, so it appears in the debug log even if the PDF lookup
     * throws.
     */
    @Override
    public byte[] findBytesPorId(final int ingresoId) {
        logger.debug("### obtenerAcuseCancelacionIngresoPdf");
        logger.debug("# ingresoId: " + ingresoId);
        return dataContext.ingresoDao().findAcuse(ingresoId);
    }

    /**
     * Returns the boolean existsByIds gives for the id list; the same list object is first logged
     * and then passed on.
     */
    @Override
    public boolean existePorIds(final List<Integer> id) {
        logger.debug("### obtenerSiIngresosTienenMoviemientosInventario");
        // Concatenating the list calls its toString, so a long id list gives a long log line and a
        // null list logs as the text null. The same list is then passed to the DAO.
        logger.debug("# ingresosId: " + id);
        return dataContext.ingresoDao().existsByIds(id);
    }

    /**
     * One AlumnoDto by int id via findStudent; the count and page below use alumnoDao's generic
     * methods.
     */
    @Override
    public AlumnoDto findAlumno(final int alumnoId) {
        logger.debug("### obtenerAlumnoPorId");
        return dataContext.alumnoDao().findStudent(alumnoId);
    }

    /**
     * AlumnoDto count; pair it with findAlumnos using the same filters.
     */
    @Override
    public int countAlumnos(final List<Filter> filters) {
        logger.debug("### obtenerAlumnoCantidadParaCatalogo");
        return dataContext.alumnoDao().count(filters);
    }

    /**
     * AlumnoDto page with the window passed through.
     */
    @Override
    public List<AlumnoDto> findAlumnos(final List<Filter> filters,
            final List<Order> orders, final int offset, final int limit) {
        logger.debug("### obtenerAlumnoListaParaCatalogo");
        return dataContext.alumnoDao().findPage(filters, orders, offset, limit);
    }

    /**
     * One IeduDto by int id via obtenerIedu.
     */
    @Override
    public IeduDto findIedu(final int id) {
        logger.debug("### obtenerIeduPorId");
        return dataContext.ieduDao().obtenerIedu(id);
    }

    /**
     * id and clave go to obtenerIeduUltimoParaPersona in that order; the marker names the latest
     * record for a person.
     */
    @Override
    public IeduDto findIeduPorClave(final int id, final String clave) {
        logger.debug("### obtenerIeduUltimoParaPersona");
        return dataContext.ieduDao().obtenerIeduUltimoParaPersona(id, clave);
    }

    /**
     * The only input is the int id sent to getPayroll, even though the marker also names a period
     * start date.
     */
    @Override
    public NominaDto findNomina(final int id) {
        logger.debug("### obtenerNominaUltimaParaPersonaYFechaInicialPeriodo");
        return dataContext.nominaDao().getPayroll(id);
    }

    /**
     * The mutable Date passes to the DAO as the same instance.
     */
    @Override
    public NominaDto findNominaPorFecha(final int id, final Date fecha) {
        logger.debug("### obtenerNominaAnteriorAlPeriodo");
        return dataContext.nominaDao().findPayrollOn(id, fecha);
    }

    /**
     * Perceptions for one payroll id via findPerceptions; the deduction, disability and overtime
     * lists below take the same kind of id.
     */
    @Override
    public List<PercepcionDto> listPercepciones(final int id) {
        logger.debug("### obtenerNominaPercepciones");
        return dataContext.nominaDao().findPerceptions(id);
    }

    /**
     * Deductions for the id via findDeductions.
     */
    @Override
    public List<DeduccionDto> listDeducciones(final int id) {
        logger.debug("### obtenerNominaDeducciones");
        return dataContext.nominaDao().findDeductions(id);
    }

    /**
     * IncapacidadDto rows for the id via findDisabilities.
     */
    @Override
    public List<IncapacidadDto> listIncapacidades(final int id) {
        logger.debug("### obtenerNominaIncapacidades");
        return dataContext.nominaDao().findDisabilities(id);
    }

    /**
     * HoraExtraDto rows for the id via findOvertime.
     */
    @Override
    public List<HoraExtraDto> listHorasExtra(final int id) {
        logger.debug("### obtenerNominaHorasExtras");
        return dataContext.nominaDao().findOvertime(id);
    }

    /**
     * The map is returned as the DAO builds it, without copying.
     */
    @Override
    public Map<String, String> mapaClaveValorNomina(final int id) {
        logger.debug("### obtenerNominaMetadatos");
        return dataContext.nominaDao().getPayrollExtras(id);
    }

    /**
     * One CompensacionNominaDto for the id via findCompensation.
     */
    @Override
    public CompensacionNominaDto findCompensacionNomina(final int id) {
        logger.debug("### obtenerNominaCompensacion");
        return dataContext.nominaDao().findCompensation(id);
    }

    /**
     * The id list passes unchanged; the paired deduction lookup below takes the same kind of list.
     */
    @Override
    public List<PercepcionDto> listPercepcionesPorIds(final List<Integer> ids) {
        logger.debug("### obtenerNominaPercepcionesPorIngresos");
        return dataContext.nominaDao().findPerceptionsByEmployees(ids);
    }

    /**
     * Deduction counterpart of listPercepcionesPorIds, taking the same kind of id list through
     * findDeductionsByEmployees.
     */
    @Override
    public List<DeduccionDto> listDeduccionesPorIds(final List<Integer> ids) {
        logger.debug("### obtenerNominaDeduccionesPorIngresos");
        return dataContext.nominaDao().findDeductionsByEmployees(ids);
    }

    @Override
    public int countPercepcionesConsulta(final List<Filter> filters) {
        logger.debug("### obtenerPercepcionesCantidadParaCatalogo");
        return dataContext.nominaDao().countPayrolls(filters);
    }

    /**
     * PercepcionConsultaDto page via searchPerceptions.
     */
    @Override
    public List<PercepcionConsultaDto> findPercepcionesConsulta(final List<Filter> filters,
            final List<Order> orders, final int offset, final int limit) {
        logger.debug("### obtenerPercepcionesListaParaCatalogo");
        return dataContext.nominaDao().searchPerceptions(filters, orders, offset, limit);
    }

    @Override
    public int countDeduccionesConsulta(final List<Filter> filters) {
        logger.debug("### obtenerDeduccionesCantidadParaCatalogo");
        return dataContext.nominaDao().countPayrollEntries(filters);
    }

    /**
     * DeduccionConsultaDto page via searchDeductions.
     */
    @Override
    public List<DeduccionConsultaDto> findDeduccionesConsulta(final List<Filter> filters,
            final List<Order> orders, final int offset, final int limit) {
        logger.debug("### obtenerDeduccionesListaParaCatalogo");
        return dataContext.nominaDao().searchDeductions(filters, orders, offset, limit);
    }

    /**
     * CartaPorteDto for an ingreso id via obtenerCartaPorte.
     */
    @Override
    public CartaPorteDto findCartaPorte(final int ingresoId) {
        logger.debug("### obtenerCartaPortePorId");
        return dataContext.cartaPorteDao().obtenerCartaPorte(ingresoId);
    }

    /**
     * No-argument options object from obtenerOpciones, returned as given.
     */
    @Override
    public OpcionesParaCartaPorteDto findOpcionesCartaPorte() {
        logger.debug("### obtenerCartaPorteOpciones");
        return dataContext.cartaPorteDao().obtenerOpciones();
    }

    /**
     * Movements of one payment id via findPaymentMovements; the filter-based page is
     * findMovimientosPagoIngreso.
     */
    @Override
    public List<MovimientoPagoIngresoDto> listMovimientosPagoIngreso(final int pagoId) {
        logger.debug("### obtenerCfdiOrigenMovimientos");
        return dataContext.pagoIngresoDao().findPaymentMovements(pagoId);
    }

    /**
     * The PagoIngresoDto trio uses pagoIngresoDao's generic methods.
     */
    @Override
    public int countPagosIngreso(final List<Filter> filters) {
        logger.debug("### obtenerPagoIngresoCantidadParaCatalogo");
        return dataContext.pagoIngresoDao().count(filters);
    }

    /**
     * PagoIngresoDto page with the window passed through.
     */
    @Override
    public List<PagoIngresoDto> findPagosIngreso(final List<Filter> filters,
            final List<Order> orders, final int offset, final int limit) {
        logger.debug("### obtenerPagoIngresoListaParaCatalogo");
        return dataContext.pagoIngresoDao().findPage(filters, orders, offset, limit);
    }

    /**
     * One PagoIngresoDto chosen by findOne from the filters.
     */
    @Override
    public PagoIngresoDto findPagoIngreso(final List<Filter> filters) {
        logger.debug("### obtenerPagoIngresoPorFiltros");
        return dataContext.pagoIngresoDao().findOne(filters);
    }

    @Override
    public int countMovimientosPagoIngreso(final List<Filter> filters) {
        logger.debug("### obtenerMovimientoPagoIngresoCantidadParaCatalogo");
        return dataContext.pagoIngresoDao().countPayments(filters);
    }

    /**
     * MovimientoPagoIngresoDto page via searchPaymentMovements.
     */
    @Override
    public List<MovimientoPagoIngresoDto> findMovimientosPagoIngreso(final List<Filter> filters,
            final List<Order> orders, final int offset, final int limit) {
        logger.debug("### obtenerMovimientoPagoIngresoListaParaCatalogo");
        return dataContext.pagoIngresoDao().searchPaymentMovements(filters, orders, offset, limit);
    }

    /**
     * Uses the same PorFiltros marker as findPagoIngreso although it returns a movement through
     * findPaymentMovement.
     */
    @Override
    public MovimientoPagoIngresoDto findMovimientoPagoIngreso(final List<Filter> filters) {
        logger.debug("### obtenerPagoIngresoPorFiltros");
        return dataContext.pagoIngresoDao().findPaymentMovement(filters);
    }

    /**
     * Shares its log marker with validarPorClave; the three strings pass in tipo, subtipo, nombre
     * order.
     */
    @Override
    public boolean validarPorTresClaves(final String tipo, final String subtipo, final String nombre) {
        logger.debug("### obtenerEgresoExiste");
        return dataContext.egresoDao().existsByFields(tipo, subtipo, nombre);
    }

    /**
     * Logs the same marker as validarPorTresClaves, so the two egreso existence checks look alike
     * in the debug log.
     */
    @Override
    public boolean validarPorClave(final String clave) {
        logger.debug("### obtenerEgresoExiste");
        return dataContext.egresoDao().existsByUuid(clave);
    }

    /**
     * The EgresoDto trio uses egresoDao's generic methods; lines, related CFDIs, history lists and
     * status lookups follow on the same DAO.
     */
    @Override
    public int countEgresos(final List<Filter> filters) {
        logger.debug("### obtenerEgresoCantidadParaCatalogo");
        return dataContext.egresoDao().count(filters);
    }

    /**
     * EgresoDto page with the window in declared order.
     */
    @Override
    public List<EgresoDto> findEgresos(final List<Filter> filters, final List<Order> orders,
            final int offset, final int limit) {
        logger.debug("### obtenerEgresoListaParaCatalogo");
        return dataContext.egresoDao().findPage(filters, orders, offset, limit);
    }

    /**
     * One egreso chosen by findOne from the filters.
     */
    @Override
    public EgresoDto findEgreso(final List<Filter> filters) {
        logger.debug("### obtenerEgresoPorFiltros");
        return dataContext.egresoDao().findOne(filters);
    }

    /**
     * Lines of one egreso by id via findDetails.
     */
    @Override
    public List<PartidaEgresoDto> listPartidasEgreso(final int id) {
        logger.debug("### obtenerEgresoPartidas");
        return dataContext.egresoDao().findDetails(id);
    }

    /**
     * Filter-based line page via findDetailsPage, separate from the findPageAlt route of
     * findPartidasEgresoPaginadas.
     */
    @Override
    public List<PartidaEgresoDto> findPartidasEgresoLista(final List<Filter> filters,
            final List<Order> orders, final int offset, final int limit) {
        logger.debug("### obtenerEgresoPartidasSimple");
        return dataContext.egresoDao().findDetailsPage(filters, orders, offset, limit);
    }

    /**
     * Line count via countByFilters; its marker matches the gasto marker of
     * findPartidasEgresoPaginadas.
     */
    @Override
    public int countPartidasEgreso(final List<Filter> filters) {
        logger.debug("### obtenerEgresoCantidadPartidasParaGasto");
        return dataContext.egresoDao().countByFilters(filters);
    }

    /**
     * Second line page via findPageAlt, pairing by marker with countPartidasEgreso.
     */
    @Override
    public List<PartidaEgresoDto> findPartidasEgresoPaginadas(final List<Filter> filters,
            final List<Order> orders, final int offset, final int limit) {
        logger.debug("### obtenerEgresoPartidasParaGasto");
        return dataContext.egresoDao().findPageAlt(filters, orders, offset, limit);
    }

    /**
     * Related CFDIs for one egreso id via findRelated; it shares its marker with
     * findCfdiRelacionadoEgreso.
     */
    @Override
    public List<CfdiRelacionadoDto> findCfdisRelacionadosEgreso(final int id) {
        logger.debug("### obtenerEgresoCfdiRelacionados");
        return dataContext.egresoDao().findRelated(id);
    }

    /**
     * Filter-based related CFDIs; unlike the ingreso version, only the filter list is passed and
     * no second argument is fixed.
     */
    @Override
    public List<CfdiRelacionadoDto> findCfdiRelacionadoEgreso(final List<Filter> filters) {
        logger.debug("### obtenerEgresoCfdiRelacionados");
        return dataContext.egresoDao().findRelatedByFilters(filters);
    }

    @Override
    public List<String> listClavesEgreso() {
        logger.debug("### obtenerEgresoHistorialImpuestos");
        // The key handed to the impuesto DAO is fixed here and the method takes no argument, so
        // every call returns the history for that same key.
        return dataContext.impuestoDao().findConfigKeys("__5004__");
    }

    /**
     * The six egreso history lists from here each take one int id and read a different egresoDao
     * method; this one uses findUuids.
     */
    @Override
    public List<String> listNombresEgreso(final int id) {
        logger.debug("### obtenerEgresoHistorialFormaPago");
        return dataContext.egresoDao().findUuids(id);
    }

    /**
     * Strings from findSerials for the id.
     */
    @Override
    public List<String> listNombresEgresoAlternos(final int id) {
        logger.debug("### obtenerEgresoHistorialCondicionesPago");
        return dataContext.egresoDao().findSerials(id);
    }

    /**
     * Strings from findFolios for the id.
     */
    @Override
    public List<String> listNombresEgresoExtra(final int id) {
        logger.debug("### obtenerEgresoHistorialTipoComprobante");
        return dataContext.egresoDao().findFolios(id);
    }

    /**
     * Strings from findNotes for the id.
     */
    @Override
    public List<String> listNombresEgresoOtros(final int id) {
        logger.debug("### obtenerEgresoHistorialMetodoPago");
        return dataContext.egresoDao().findNotes(id);
    }

    /**
     * Strings from findCodes for the id.
     */
    @Override
    public List<String> listNombresEgresoMas(final int id) {
        logger.debug("### obtenerEgresoHistorialCuentaPago");
        return dataContext.egresoDao().findCodes(id);
    }

    /**
     * Strings from findNames for the id, logged with the moneda history marker.
     */
    @Override
    public List<String> listNombresEgresoFinal(final int id) {
        logger.debug("### obtenerEgresoHistorialMoneda");
        return dataContext.egresoDao().findNames(id);
    }

    /**
     * Logs the same marker as listNombresEgresoFinal but calls the unfiltered DAO method, so the
     * log does not tell the two apart.
     */
    @Override
    public List<String> listClavesEgresoAlternas() {
        logger.debug("### obtenerEgresoHistorialMoneda");
        return dataContext.egresoDao().listAll();
    }

    /**
     * Date range passed unchanged. Shares its log marker with findEstatusCfdiEgresoPorClaves.
     */
    @Override
    public List<CfdiStatusDto> findEstatusCfdiEgreso(final Date desde, final Date hasta) {
        logger.debug("### obtenerEgresoCfdiStatus");
        return dataContext.egresoDao().findStatusBetween(desde, hasta);
    }

    /**
     * The uuid list passes unchanged to findStatusByUuids, including when it is empty or null.
     */
    @Override
    public List<CfdiStatusDto> findEstatusCfdiEgresoPorClaves(final List<String> uuids) {
        logger.debug("### obtenerEgresoCfdiStatus");
        return dataContext.egresoDao().findStatusByUuids(uuids);
    }

    /**
     * Returns loadXml's bytes for the id, even though the marker names a PDF.
     */
    @Override
    public byte[] findBytesEgreso(final int id) {
        logger.debug("### obtenerEgresoPdf");
        return dataContext.egresoDao().loadXml(id);
    }

    /**
     * The PagoEgresoDto trio uses pagoEgresoDao's contarPagosEgreso, listarPagosEgreso and
     * obtenerPagoEgreso.
     */
    @Override
    public int countPagosEgreso(final List<Filter> filters) {
        logger.debug("### obtenerPagoEgresoCantidadParaCatalogo");
        return dataContext.pagoEgresoDao().contarPagosEgreso(filters);
    }

    /**
     * PagoEgresoDto page with the window passed through.
     */
    @Override
    public List<PagoEgresoDto> findPagosEgreso(final List<Filter> filters, final List<Order> orders,
            final int offset, final int limit) {
        logger.debug("### obtenerPagoEgresoListaParaCatalogo");
        return dataContext.pagoEgresoDao().listarPagosEgreso(filters, orders, offset, limit);
    }

    /**
     * One PagoEgresoDto chosen by obtenerPagoEgreso from the filters.
     */
    @Override
    public PagoEgresoDto findPagoEgreso(final List<Filter> filters) {
        logger.debug("### obtenerPagoEgresoPorFiltros");
        return dataContext.pagoEgresoDao().obtenerPagoEgreso(filters);
    }

    /**
     * MovimientoPagoEgresoDto count via contarMovimientosPagoEgreso.
     */
    @Override
    public int countMovimientosPagoEgreso(final List<Filter> filters) {
        logger.debug("### obtenerMovimientoPagoEgresoCantidadParaCatalogo");
        return dataContext.pagoEgresoDao().contarMovimientosPagoEgreso(filters);
    }

    /**
     * MovimientoPagoEgresoDto page via listarMovimientosPagoEgreso.
     */
    @Override
    public List<MovimientoPagoEgresoDto> findMovimientosPagoEgreso(final List<Filter> filters,
            final List<Order> orders, final int offset, final int limit) {
        logger.debug("### obtenerMovimientoPagoEgresoListaParaCatalogo");
        return dataContext.pagoEgresoDao().listarMovimientosPagoEgreso(filters, orders, offset, limit);
    }

    /**
     * Same PorFiltros marker as findPagoEgreso, but returns a movement via
     * obtenerMovimientoPagoEgreso.
     */
    @Override
    public MovimientoPagoEgresoDto findMovimientoPagoEgreso(final List<Filter> filters) {
        logger.debug("### obtenerPagoEgresoPorFiltros");
        return dataContext.pagoEgresoDao().obtenerMovimientoPagoEgreso(filters);
    }

    /**
     * PartidaEgresoFetcherDto rows via fetcherDao.findPartidas with the window in declared order.
     */
    @Override
    public List<PartidaEgresoFetcherDto> findPartidasEgresoFetcher(final List<Filter> filters,
            final List<Order> orders, final int offset, final int limit) {
        logger.debug("### obtenerFetcherPartidasEgreso");
        return dataContext.fetcherDao().findPartidas(filters, orders, offset, limit);
    }

    /**
     * ImpuestoEgresoFetcherDto rows via fetcherDao.findImpuestos.
     */
    @Override
    public List<ImpuestoEgresoFetcherDto> findImpuestosEgresoFetcher(final List<Filter> filters,
            final List<Order> orders, final int offset, final int limit) {
        logger.debug("### obtenerFetcherImpuestosEgreso");
        return dataContext.fetcherDao().findImpuestos(filters, orders, offset, limit);
    }

    /**
     * Checks existsByUuid on retencionPagoEmitidoDao; validarClaveRetencion makes the same check
     * on the received-retention DAO.
     */
    @Override
    public boolean validarClaveEgreso(final String clave) {
        logger.debug("### obtenerRetencionPagoEmitidoExiste");
        return dataContext.retencionPagoEmitidoDao().existsByUuid(clave);
    }

    /**
     * The RetencionPagoEmitidoDto trio uses its DAO's generic methods.
     */
    @Override
    public int countRetencionesEmitidas(final List<Filter> filters) {
        logger.debug("### obtenerRetencionPagoEmitidoCantidadParaCatalogo");
        return dataContext.retencionPagoEmitidoDao().count(filters);
    }

    /**
     * RetencionPagoEmitidoDto page with the window passed through.
     */
    @Override
    public List<RetencionPagoEmitidoDto> findRetencionesEmitidas(final List<Filter> filters, final List<Order> orders,
            final int offset, final int limit) {
        logger.debug("### obtenerRetencionPagoEmitidoListaParaCatalogo");
        return dataContext.retencionPagoEmitidoDao().findPage(filters, orders, offset, limit);
    }

    /**
     * One emitted retention chosen by findOne from the filters.
     */
    @Override
    public RetencionPagoEmitidoDto findRetencionEmitida(final List<Filter> filters) {
        logger.debug("### obtenerRetencionPagoEmitidoPorFiltros");
        return dataContext.retencionPagoEmitidoDao().findOne(filters);
    }

    /**
     * Bytes from getIssuedRetentionXml, although the marker names a PDF.
     */
    @Override
    public byte[] findBytesRetencion(final int id) {
        logger.debug("### obtenerRetencionPagoEmitidoPdf");
        return dataContext.retencionPagoEmitidoDao().getIssuedRetentionXml(id);
    }

    /**
     * Unlike the ingreso and egreso status lookups, this one takes LocalDateTime bounds, so no
     * conversion from Date happens here.
     */
    @Override
    public List<CfdiStatusDto> findEstatusCfdiPorFechaHora(final LocalDateTime desde, final LocalDateTime hasta) {
        logger.debug("### obtenerRetencionPagoEmitidoCfdiStatus");
        return dataContext.retencionPagoEmitidoDao().listIssuedStatusesBetween(desde, hasta);
    }

    /**
     * Shares its log marker with findEstatusCfdiPorFechaHora; the uuid list passes unchanged.
     */
    @Override
    public List<CfdiStatusDto> findEstatusCfdiRetencionPorClaves(final List<String> uuids) {
        logger.debug("### obtenerRetencionPagoEmitidoCfdiStatus");
        return dataContext.retencionPagoEmitidoDao().listIssuedStatusesByUuid(uuids);
    }

    /**
     * existsByUuid on retencionPagoRecibidoDao for the given string.
     */
    @Override
    public boolean validarClaveRetencion(final String clave) {
        logger.debug("### obtenerRetencionPagoRecibidoExiste");
        return dataContext.retencionPagoRecibidoDao().existsByUuid(clave);
    }

    /**
     * The RetencionPagoRecibidoDto trio uses its DAO's generic methods.
     */
    @Override
    public int countRetencionesRecibidas(final List<Filter> filters) {
        logger.debug("### obtenerRetencionPagoRecibidoCantidadParaCatalogo");
        return dataContext.retencionPagoRecibidoDao().count(filters);
    }

    /**
     * RetencionPagoRecibidoDto page with the window passed through.
     */
    @Override
    public List<RetencionPagoRecibidoDto> findRetencionesRecibidas(final List<Filter> filters, final List<Order> orders,
            final int offset, final int limit) {
        logger.debug("### obtenerRetencionPagoRecibidoListaParaCatalogo");
        return dataContext.retencionPagoRecibidoDao().findPage(filters, orders, offset, limit);
    }

    /**
     * One received retention chosen by findOne from the filters.
     */
    @Override
    public RetencionPagoRecibidoDto findRetencionRecibida(final List<Filter> filters) {
        logger.debug("### obtenerRetencionPagoRecibidoPorFiltros");
        return dataContext.retencionPagoRecibidoDao().findOne(filters);
    }

    /**
     * Bytes from getReceivedRetentionXml, although the marker names a PDF.
     */
    @Override
    public byte[] findBytesRetencionRecibida(final int id) {
        logger.debug("### obtenerRetencionPagoRecibidoPdf");
        return dataContext.retencionPagoRecibidoDao().getReceivedRetentionXml(id);
    }

    /**
     * Uses LocalDateTime bounds, like the emitted-retention lookup above.
     */
    @Override
    public List<CfdiStatusDto> findEstatusCfdiRecibidoPorFechaHora(final LocalDateTime desde, final LocalDateTime hasta) {
        logger.debug("### obtenerRetencionPagoRecibidoCfdiStatus");
        return dataContext.retencionPagoRecibidoDao().listStatusesBetween(desde, hasta);
    }

    /**
     * Shares its log marker with findEstatusCfdiRecibidoPorFechaHora.
     */
    @Override
    public List<CfdiStatusDto> findEstatusCfdiRecibidoPorClaves(final List<String> uuids) {
        logger.debug("### obtenerRetencionPagoRecibidoCfdiStatus");
        return dataContext.retencionPagoRecibidoDao().listStatusesByUuid(uuids);
    }

    @Override
    public int countRetencionesRecibidasAlternas(final List<Filter> filters) {
        logger.debug("### obtenerCuentaPorCobrarCantidadParaCatalogo");
        return dataContext.cuentaPorCobrarDao().countCuentasPorCobrar(filters);
    }

    /**
     * CuentaPorCobrarDto page via findCuentasPorCobrar with the window in declared order.
     */
    @Override
    public List<CuentaPorCobrarDto> findCuentasPorCobrar(final List<Filter> filters,
            final List<Order> orders, final int offset, final int limit) {
        logger.debug("### obtenerCuentaPorCobrarListaParaCatalogo");
        return dataContext.cuentaPorCobrarDao().findCuentasPorCobrar(filters, orders, offset, limit);
    }

    /**
     * One receivable via findOneCuentaPorCobrar; the credit and movement single lookups reuse this
     * obtenerCuentaPorCobrar marker.
     */
    @Override
    public CuentaPorCobrarDto findCuentaPorCobrar(final List<Filter> filters) {
        logger.debug("### obtenerCuentaPorCobrar");
        return dataContext.cuentaPorCobrarDao().findOneCuentaPorCobrar(filters);
    }

    /**
     * CuentaPorCobrarCreditoDto count via countCharges.
     */
    @Override
    public int countCuentasPorCobrarCredito(final List<Filter> filters) {
        logger.debug("### obtenerCuentaPorCobrarCreditoCantidadParaCatalogo");
        return dataContext.cuentaPorCobrarDao().countCharges(filters);
    }

    /**
     * Logs the receivable list marker also used by findCuentasPorCobrar, while its rows come from
     * findCreditCharges.
     */
    @Override
    public List<CuentaPorCobrarCreditoDto> findCuentasPorCobrarCredito(final List<Filter> filters,
            final List<Order> orders, final int offset, final int limit) {
        logger.debug("### obtenerCuentaPorCobrarListaParaCatalogo");
        return dataContext.cuentaPorCobrarDao().findCreditCharges(filters, orders, offset, limit);
    }

    /**
     * One CuentaPorCobrarCreditoDto chosen by findCreditCharge from the filters.
     */
    @Override
    public CuentaPorCobrarCreditoDto findCuentaPorCobrarCredito(final List<Filter> filters) {
        logger.debug("### obtenerCuentaPorCobrar");
        return dataContext.cuentaPorCobrarDao().findCreditCharge(filters);
    }

    /**
     * Returns the String getCollectionReference gives for the cobro id.
     */
    @Override
    public String findNombreCobro(final int cobroId) {
        logger.debug("### obtenerCobroRealizadoCuentaRegimen");
        return dataContext.cobroRealizadoDao().getCollectionReference(cobroId);
    }

    /**
     * The CobroRealizadoDto trio uses cobroRealizadoDao's contarCobros, buscarCobros and
     * buscarCobro.
     */
    @Override
    public int countCobrosRealizados(final List<Filter> filters) {
        logger.debug("### obtenerCobroRealizadoCantidadParaCatalogo");
        return dataContext.cobroRealizadoDao().contarCobros(filters);
    }

    /**
     * CobroRealizadoDto page with the window passed through.
     */
    @Override
    public List<CobroRealizadoDto> findCobrosRealizados(final List<Filter> filters,
            final List<Order> orders, final int offset, final int limit) {
        logger.debug("### obtenerCobroRealizadoListaParaCatalogo");
        return dataContext.cobroRealizadoDao().buscarCobros(filters, orders, offset, limit);
    }

    /**
     * One cobro chosen by buscarCobro from the filters.
     */
    @Override
    public CobroRealizadoDto findCobroRealizado(final List<Filter> filters) {
        logger.debug("### obtenerCobroRealizado");
        return dataContext.cobroRealizadoDao().buscarCobro(filters);
    }

    /**
     * Returns the ingreso ids for the given cobro, and listIdsCobroAlternos returns the egreso
     * ids. Both take the same int id, so callers must pick the method, not the argument, for the
     * side they want.
     */
    @Override
    public List<Integer> listIdsCobro(final int id) {
        logger.debug("### obtenerCobroRealizadoIngresosOrigen");
        return dataContext.cobroRealizadoDao().listCollectionIds(id);
    }

    @Override
    public List<Integer> listIdsCobroAlternos(final int id) {
        logger.debug("### obtenerCobroRealizadoEgresosOrigen");
        return dataContext.cobroRealizadoDao().listCollectionIdsByAccount(id);
    }

    /**
     * CuentaPorCobrarMovimientoDto rows are counted by countCollections on cobroRealizadoDao, not
     * on cuentaPorCobrarDao.
     */
    @Override
    public int countCuentasPorCobrarMovimiento(final List<Filter> filters) {
        logger.debug("### obtenerCuentaPorCobrarMovimientoCantidadParaCatalogo");
        return dataContext.cobroRealizadoDao().countCollections(filters);
    }

    /**
     * Movement page via listCobros; it logs the receivable list marker shared with two other
     * methods.
     */
    @Override
    public List<CuentaPorCobrarMovimientoDto> findCuentasPorCobrarMovimiento(final List<Filter> filters,
            final List<Order> orders, final int offset, final int limit) {
        logger.debug("### obtenerCuentaPorCobrarListaParaCatalogo");
        return dataContext.cobroRealizadoDao().listCobros(filters, orders, offset, limit);
    }

    /**
     * One receivable movement chosen by findCollectionMovement from the filters.
     */
    @Override
    public CuentaPorCobrarMovimientoDto findCuentaPorCobrarMovimiento(final List<Filter> filters) {
        logger.debug("### obtenerCuentaPorCobrar");
        return dataContext.cobroRealizadoDao().findCollectionMovement(filters);
    }

    @Override
    public int countCuentasPorCobrarMovimientoAlternas(final List<Filter> filters) {
        logger.debug("### obtenerCuentaPorPagarCantidadParaCatalogo");
        return dataContext.cuentaPorPagarDao().countPayables2(filters);
    }

    /**
     * CuentaPorPagarDto page via listPayables.
     */
    @Override
    public List<CuentaPorPagarDto> findCuentasPorPagar(final List<Filter> filters,
            final List<Order> orders, final int offset, final int limit) {
        logger.debug("### obtenerCuentaPorPagarListaParaCatalogo");
        return dataContext.cuentaPorPagarDao().listPayables(filters, orders, offset, limit);
    }

    /**
     * One payable via findPayable; the credit and movement single lookups reuse the
     * obtenerCuentaPorPagar marker.
     */
    @Override
    public CuentaPorPagarDto findCuentaPorPagar(final List<Filter> filters) {
        logger.debug("### obtenerCuentaPorPagar");
        return dataContext.cuentaPorPagarDao().findPayable(filters);
    }

    /**
     * Same split as the cobro methods: ingreso origins here, egreso origins in
     * listIdsPagoPorPagarAlternos.
     */
    @Override
    public List<Integer> listIdsPagoPorPagar(final int id) {
        logger.debug("### obtenerCuentaPorPagarIngresosOrigen");
        return dataContext.cuentaPorPagarDao().listPayableIds(id);
    }

    /**
     * Egreso-origin ids for the id via listPayableIdsByAccount.
     */
    @Override
    public List<Integer> listIdsPagoPorPagarAlternos(final int id) {
        logger.debug("### obtenerCuentaPorPagarEgresosOrigen");
        return dataContext.cuentaPorPagarDao().listPayableIdsByAccount(id);
    }

    /**
     * CuentaPorPagarCreditoDto count via countPayables.
     */
    @Override
    public int countCuentasPorPagarCredito(final List<Filter> filters) {
        logger.debug("### obtenerCuentaPorPagarCreditoCantidadParaCatalogo");
        return dataContext.cuentaPorPagarDao().countPayables(filters);
    }

    /**
     * Payable credit page via findPayableCredits, logged with the payable list marker.
     */
    @Override
    public List<CuentaPorPagarCreditoDto> findCuentasPorPagarCredito(final List<Filter> filters,
            final List<Order> orders, final int offset, final int limit) {
        logger.debug("### obtenerCuentaPorPagarListaParaCatalogo");
        return dataContext.cuentaPorPagarDao().findPayableCredits(filters, orders, offset, limit);
    }

    /**
     * One payable credit chosen by findPayableCredit from the filters.
     */
    @Override
    public CuentaPorPagarCreditoDto findCuentaPorPagarCredito(final List<Filter> filters) {
        logger.debug("### obtenerCuentaPorPagar");
        return dataContext.cuentaPorPagarDao().findPayableCredit(filters);
    }

    /**
     * The PagoRealizadoDto trio uses pagoRealizadoDao's contarPagos, listarPagos and
     * obtenerPagoRealizado.
     */
    @Override
    public int countPagosRealizados(final List<Filter> filters) {
        logger.debug("### obtenerPagoRealizadoCantidadParaCatalogo");
        return dataContext.pagoRealizadoDao().contarPagos(filters);
    }

    /**
     * PagoRealizadoDto page with the window passed through.
     */
    @Override
    public List<PagoRealizadoDto> findPagosRealizados(final List<Filter> filters,
            final List<Order> orders, final int offset, final int limit) {
        logger.debug("### obtenerPagoRealizadoListaParaCatalogo");
        return dataContext.pagoRealizadoDao().listarPagos(filters, orders, offset, limit);
    }

    /**
     * One payment chosen by obtenerPagoRealizado from the filters.
     */
    @Override
    public PagoRealizadoDto findPagoRealizado(final List<Filter> filters) {
        logger.debug("### obtenerPagoRealizado");
        return dataContext.pagoRealizadoDao().obtenerPagoRealizado(filters);
    }

    /**
     * Ingreso-origin ids for the payment id via listPaymentIds.
     */
    @Override
    public List<Integer> listIdsPagoRealizado(final int id) {
        logger.debug("### obtenerPagoRealizadoIngresosOrigen");
        return dataContext.pagoRealizadoDao().listPaymentIds(id);
    }

    /**
     * Egreso-origin ids via listPaymentIdsByAccount.
     */
    @Override
    public List<Integer> listIdsPagoRealizadoAlternos(final int id) {
        logger.debug("### obtenerPagoRealizadoEgresosOrigen");
        return dataContext.pagoRealizadoDao().listPaymentIdsByAccount(id);
    }

    /**
     * Unlike listIdsPagoRealizado, this goes through the cxp route in the DAO, although it takes
     * the same int id.
     */
    @Override
    public List<Integer> listIdsPagoRealizadoExtra(final int id) {
        logger.debug("### obtenerPagoRealizadoIngresosOrigenPorCxp");
        return dataContext.pagoRealizadoDao().listLinkedPaymentIds(id);
    }

    /**
     * CuentaPorPagarMovimientoDto rows are counted by countPayments on pagoRealizadoDao.
     */
    @Override
    public int countCuentasPorPagarMovimiento(final List<Filter> filters) {
        logger.debug("### obtenerCuentaPorPagarMovimientoCantidadParaCatalogo");
        return dataContext.pagoRealizadoDao().countPayments(filters);
    }

    /**
     * Movement page via findPaymentMovements, logged with the payable list marker.
     */
    @Override
    public List<CuentaPorPagarMovimientoDto> findCuentasPorPagarMovimiento(final List<Filter> filters,
            final List<Order> orders, final int offset, final int limit) {
        logger.debug("### obtenerCuentaPorPagarListaParaCatalogo");
        return dataContext.pagoRealizadoDao().findPaymentMovements(filters, orders, offset, limit);
    }

    /**
     * One payable movement chosen by findPaymentMovement from the filters.
     */
    @Override
    public CuentaPorPagarMovimientoDto findCuentaPorPagarMovimiento(final List<Filter> filters) {
        logger.debug("### obtenerCuentaPorPagar");
        return dataContext.pagoRealizadoDao().findPaymentMovement(filters);
    }

    @Override
    public int countCuentasPorPagarMovimientoAlternas(final List<Filter> filters) {
        logger.debug("### obtenerBancoMovimientoCantidadParaCatalogo");
        return dataContext.bancoMovimientoDao().countMovimientos(filters);
    }

    /**
     * BancoMovimientoDto page via bancoMovimientoDao.findMovimientos.
     */
    @Override
    public List<BancoMovimientoDto> findMovimientosBancarios(final List<Filter> filters,
            final List<Order> orders, final int offset, final int limit) {
        logger.debug("### obtenerBancoMovimientoListaParaCatalogo");
        return dataContext.bancoMovimientoDao().findMovimientos(filters, orders, offset, limit);
    }

    /**
     * One bank movement chosen by findOne from the filters.
     */
    @Override
    public BancoMovimientoDto findMovimientoBancario(final List<Filter> filters) {
        logger.debug("### obtenerBancoMovimiento");
        return dataContext.bancoMovimientoDao().findOne(filters);
    }

    /**
     * The CuentaContableDto trio uses contarCuentasContables, listarCuentasContables and
     * obtenerCuentaContable.
     */
    @Override
    public int countCuentasContables(final List<Filter> filters) {
        logger.debug("### obtenerCuentaContableCantidadParaCatalogo");
        return dataContext.cuentaContableDao().contarCuentasContables(filters);
    }

    /**
     * CuentaContableDto page with the window passed through.
     */
    @Override
    public List<CuentaContableDto> findCuentasContables(final List<Filter> filters,
            final List<Order> orders, final int offset, final int limit) {
        logger.debug("### obtenerCuentaContableListaParaCatalogo");
        return dataContext.cuentaContableDao().listarCuentasContables(filters, orders, offset, limit);
    }

    /**
     * One ledger account chosen by obtenerCuentaContable from the filters.
     */
    @Override
    public CuentaContableDto findCuentaContable(final List<Filter> filters) {
        logger.debug("### obtenerCuentaContable");
        return dataContext.cuentaContableDao().obtenerCuentaContable(filters);
    }

    /**
     * Returns the boolean esAfectableConMovimientos gives for the account id; the rule behind that
     * answer lives in the DAO.
     */
    @Override
    public boolean validarIdCuentaContable(final int id) {
        logger.debug("### obtenerCuentaContableEsAfectableConMovimientos");
        return dataContext.cuentaContableDao().esAfectableConMovimientos(id);
    }

    /**
     * ActivoFijoDto count via contarActivosFijos.
     */
    @Override
    public int countActivosFijosAlternos(final List<Filter> filters) {
        logger.debug("### obtenerActivoFijoCantidadParaCatalogo");
        return dataContext.activoFijoDao().contarActivosFijos(filters);
    }

    /**
     * ActivoFijoDto page via listarActivosFijos.
     */
    @Override
    public List<ActivoFijoDto> findActivosFijos(final List<Filter> filters,
            final List<Order> orders, final int offset, final int limit) {
        logger.debug("### obtenerActivoFijoListaParaCatalogo");
        return dataContext.activoFijoDao().listarActivosFijos(filters, orders, offset, limit);
    }

    /**
     * One fixed asset chosen by obtenerActivoFijo from the filters.
     */
    @Override
    public ActivoFijoDto findActivoFijo(final List<Filter> filters) {
        logger.debug("### obtenerActivoFijo");
        return dataContext.activoFijoDao().obtenerActivoFijo(filters);
    }

    /**
     * Depreciation rows are counted by contarDepreciaciones on the same activoFijoDao.
     */
    @Override
    public int countActivosFijosDepreciacion(final List<Filter> filters) {
        logger.debug("### obtenerActivoFijoDepreciacionCantidadParaCatalogo");
        return dataContext.activoFijoDao().contarDepreciaciones(filters);
    }

    /**
     * ActivoFijoDepreciacionDto page via listarDepreciaciones.
     */
    @Override
    public List<ActivoFijoDepreciacionDto> findActivosFijosDepreciacion(final List<Filter> filters,
            final List<Order> orders, final int offset, final int limit) {
        logger.debug("### obtenerActivoFijoDepreciacionListaParaCatalogo");
        return dataContext.activoFijoDao().listarDepreciaciones(filters, orders, offset, limit);
    }

    /**
     * One depreciation chosen by obtenerDepreciacion from the filters.
     */
    @Override
    public ActivoFijoDepreciacionDto findActivoFijoDepreciacion(final List<Filter> filters) {
        logger.debug("### obtenerActivoFijoDepreciacion");
        return dataContext.activoFijoDao().obtenerDepreciacion(filters);
    }

    @Override
    public List<PolizaMovimientoDto> listMovimientosPoliza(final int polizaId) {
        logger.debug("### obtenerPolizaMovimientos");
        // The single id is wrapped in a one-element list so that the same batch query serves both
        // overloads. This returns the same result as listMovimientosPolizaPorIds called with a
        // list holding only polizaId.
        return dataContext.polizaDao().obtenerMovimientosPolizas(CollectionUtils.toList(new Integer[]{new Integer(polizaId)}));
    }

    /**
     * The list reaches the batch query as given; an empty or null list is handled by the DAO.
     */
    @Override
    public List<PolizaMovimientoDto> listMovimientosPolizaPorIds(final List<Integer> polizasId) {
        logger.debug("### obtenerPolizaMovimientos");
        return dataContext.polizaDao().obtenerMovimientosPolizas(polizasId);
    }

    /**
     * The PolizaDto trio uses contarPolizas, listarPolizas and obtenerPoliza.
     */
    @Override
    public int countPolizas(final List<Filter> filters) {
        logger.debug("### obtenerPolizaCantidadParaCatalogo");
        return dataContext.polizaDao().contarPolizas(filters);
    }

    /**
     * PolizaDto page with the window passed through.
     */
    @Override
    public List<PolizaDto> findPolizas(final List<Filter> filters, final List<Order> orders,
            final int offset, final int limit) {
        logger.debug("### obtenerPolizaListaParaCatalogo");
        return dataContext.polizaDao().listarPolizas(filters, orders, offset, limit);
    }

    /**
     * One poliza chosen by obtenerPoliza from the filters.
     */
    @Override
    public PolizaDto findPoliza(final List<Filter> filters) {
        logger.debug("### obtenerPoliza");
        return dataContext.polizaDao().obtenerPoliza(filters);
    }

    /**
     * No-argument concept history strings from obtenerHistorialConcepto.
     */
    @Override
    public List<String> listClavesPoliza() {
        logger.debug("### obtenerPolizaHistorialConcepto");
        return dataContext.polizaDao().obtenerHistorialConcepto();
    }

    /**
     * Returns the simple relation form from listarRelacionesPoliza, paged by the window given.
     */
    @Override
    public List<RelacionPolizaSimpleDto> findRelacionesPolizaSimple(final List<Filter> filters,
            final List<Order> orders, final int offset, final int limit) {
        // Logs the same marker as findRelacionesPolizaCompleta, though this one pages by filters
        // and the other looks up by id.
        logger.debug("### obtenerRelacionesPoliza");
        return dataContext.polizaDao().listarRelacionesPoliza(filters, orders, offset, limit);
    }

    /**
     * The complete relations for one poliza id via obtenerRelacionesPoliza, with no paging.
     */
    @Override
    public List<RelacionPolizaCompletaDto> findRelacionesPolizaCompleta(final int id) {
        logger.debug("### obtenerRelacionesPoliza");
        return dataContext.polizaDao().obtenerRelacionesPoliza(id);
    }

    /**
     * ejercicio and id pass unchanged, and both are int, so swapped arguments still compile.
     */
    @Override
    public List<PolizaMovimientoDto> listMovimientosPolizaPorRango(final int ejercicio, final int id) {
        logger.debug("### obtenerMovimientosParaPolizaCierre");
        return dataContext.polizaDao().obtenerMovimientosParaCierre(ejercicio, id);
    }

    /**
     * PolizaMovimientoConsultaDto count via contarPolizaMovimientos.
     */
    @Override
    public int countMovimientosPolizaConsulta(final List<Filter> filters) {
        logger.debug("### obtenerPolizaMovimientoCantidadParaCatalogo");
        return dataContext.polizaDao().contarPolizaMovimientos(filters);
    }

    /**
     * PolizaMovimientoConsultaDto page via listarPolizaMovimientos.
     */
    @Override
    public List<PolizaMovimientoConsultaDto> findMovimientosPolizaConsulta(final List<Filter> filters,
            final List<Order> orders, final int offset, final int limit) {
        logger.debug("### obtenerPolizaMovimientoListaParaCatalogo");
        return dataContext.polizaDao().listarPolizaMovimientos(filters, orders, offset, limit);
    }

    /**
     * Checks a single period within ejercicio, while validarPoliza checks the whole ejercicio;
     * both log the same marker.
     */
    @Override
    public boolean validarRangoPoliza(final int ejercicio, final int id) {
        logger.debug("### obtenerStatusEjercicioCerrado");
        return dataContext.statusEjercicioDao().estaPeriodoCerrado(ejercicio, id);
    }

    /**
     * Whole-ejercicio check, as opposed to the per-period check in validarRangoPoliza.
     */
    @Override
    public boolean validarPoliza(final int ejercicio) {
        logger.debug("### obtenerStatusEjercicioCerrado");
        return dataContext.statusEjercicioDao().estaEjercicioCerrado(ejercicio);
    }

    /**
     * The ejercicio numbers from obtenerEjercicios, returned as an Integer list.
     */
    @Override
    public List<Integer> listIdsPoliza() {
        logger.debug("### obtenerEjercicios");
        return dataContext.statusEjercicioDao().obtenerEjercicios();
    }

    /**
     * The filter list passes unchanged; this class performs no calculation of its own here.
     */
    @Override
    public List<CalculoImpuestosDto> calcularImpuestos(final List<Filter> filters) {
        logger.debug("### obtenerCalculosImpuestos");
        return dataContext.calculoImpuestosDao().obtenerCalculos(filters);
    }

    /**
     * periodo and limitar pass unchanged to the regime-specific calculation. The same holds for
     * every monthly calculation below; only the DAO method differs between them.
     */
    @Override
    public CalculoDirectoDto calcularDirectoMes(final YearMonth periodo, final boolean limitar) {
        logger.debug("### realizarCalculoImpuestosActividadEmpresarial");
        return dataContext.calculoImpuestosDao().realizarCalculoActividadEmpresarial(periodo, limitar);
    }

    /**
     * Servicios profesionales variant of the monthly calculation, taking the same periodo and
     * limitar.
     */
    @Override
    public CalculoDirectoDto calcularDirectoMesAlterno(final YearMonth periodo, final boolean limitar) {
        logger.debug("### realizarCalculoImpuestosServiciosProfesionales");
        return dataContext.calculoImpuestosDao().realizarCalculoServiciosProfesionales(periodo, limitar);
    }

    /**
     * Arrendamiento variant, returning the general CalculoDirectoDto.
     */
    @Override
    public CalculoDirectoDto calcularDirectoMesExtra(final YearMonth periodo, final boolean limitar) {
        logger.debug("### realizarCalculoImpuestosArrendamiento");
        return dataContext.calculoImpuestosDao().realizarCalculoArrendamiento(periodo, limitar);
    }

    /**
     * Returns the incorporacion fiscal result type rather than the general CalculoDirectoDto, so
     * callers cannot treat it interchangeably with the other regimes.
     */
    @Override
    public CalculoIncorporacionFiscalDirectoDto calcularIncorporacionFiscal(final YearMonth periodo,
            final boolean limitar) {
        logger.debug("### realizarCalculoImpuestosIncorporacionFiscal");
        return dataContext.calculoImpuestosDao().realizarCalculoIncorporacionFiscal(periodo, limitar);
    }

    /**
     * Has its own result type, like calcularIncorporacionFiscal, while the persona moral variant
     * below returns CalculoDirectoDto.
     */
    @Override
    public CalculoSimplificadoDeConfianzaDirectoDto calcularSimplificadoConfianza(final YearMonth periodo,
            final boolean limitar) {
        logger.debug("### realizarCalculoImpuestosSimplificadoDeConfianza");
        return dataContext.calculoImpuestosDao().realizarCalculoSimplificadoDeConfianza(periodo, limitar);
    }

    /**
     * Persona moral coefficient variant, returning CalculoDirectoDto.
     */
    @Override
    public CalculoDirectoDto calcularDirectoMesOtro(final YearMonth periodo, final boolean limitar) {
        logger.debug("### realizarCalculoImpuestosPersonaMoralCoeficiente");
        return dataContext.calculoImpuestosDao().realizarCalculoPersonaMoralCoeficiente(periodo, limitar);
    }

    /**
     * Persona moral variant with the same two inputs.
     */
    @Override
    public CalculoDirectoDto calcularDirectoMesMas(final YearMonth periodo, final boolean limitar) {
        logger.debug("### realizarCalculoImpuestosPersonaMoral");
        return dataContext.calculoImpuestosDao().realizarCalculoPersonaMoral(periodo, limitar);
    }

    /**
     * Persona moral simplificado de confianza variant, returning CalculoDirectoDto.
     */
    @Override
    public CalculoDirectoDto calcularDirectoMesFinal(final YearMonth periodo, final boolean limitar) {
        logger.debug("### realizarCalculoImpuestosPersonaMoralSimplificadoDeConfianza");
        return dataContext.calculoImpuestosDao().realizarCalculoPersonaMoralSimplificadoDeConfianza(periodo, limitar);
    }

    /**
     * The IVA, IEPS and ISH calculations each return their own result type; all three take the
     * same periodo and limitar arguments.
     */
    @Override
    public CalculoDirectoIvaDto calcularIva(final YearMonth periodo, final boolean limitar) {
        logger.debug("### realizarCalculoImpuestosIva");
        return dataContext.calculoImpuestosDao().realizarCalculoIva(periodo, limitar);
    }

    /**
     * IEPS calculation with its own result type, CalculoDirectoIepsDto.
     */
    @Override
    public CalculoDirectoIepsDto calcularIeps(final YearMonth periodo, final boolean limitar) {
        logger.debug("### realizarCalculoImpuestosIeps");
        return dataContext.calculoImpuestosDao().realizarCalculoIeps(periodo, limitar);
    }

    /**
     * ISH calculation with its own result type, CalculoDirectoIshDto.
     */
    @Override
    public CalculoDirectoIshDto calcularIsh(final YearMonth periodo, final boolean limitar) {
        logger.debug("### realizarCalculoImpuestosIsh");
        return dataContext.calculoImpuestosDao().realizarCalculoIsh(periodo, limitar);
    }

    /**
     * Yearly determination keyed only by the int ejercicio; no month or limitar flag is involved.
     */
    @Override
    public CalculoDirectoAnualDto calcularDirectoAnual(final int ejercicio) {
        logger.debug("### realizarDeterminacionAnual");
        return dataContext.calculoImpuestosDao().realizarDeterminacionAnual(ejercicio);
    }

    /**
     * Same ejercicio key as calcularDirectoAnual, but it returns the regime-specific annual result
     * type.
     */
    @Override
    public CalculoDirectoAnualRegimenDto calcularDirectoAnualRegimen(final int ejercicio) {
        logger.debug("### realizarDeterminacionAnualPersonaFisicaSimplificadoDeConfianza");
        return dataContext.calculoImpuestosDao().realizarDeterminacionAnualSimplificadoDeConfianza(ejercicio);
    }

    /**
     * Each Triple is returned as the DAO builds it; this class neither sorts nor sums the entries.
     */
    @Override
    public List<Triple<Integer, String, BigDecimal>> listTripletasImpuestos(final String aplicaPara, final YearMonth ejercicio) {
        // The marker names a per-employee breakdown of salary ISR withheld; the Integer, String
        // and BigDecimal in each Triple are all filled by the DAO.
        logger.debug("### obtenerDesgloseIsrRetenidoSalariosPorEmpleado");
        // aplicaPara and the period are logged before the DAO call, so they are already in the
        // debug log if that call throws.
        logger.debug("# aplicaPara: " + aplicaPara);
        logger.debug("# periodo: " + ejercicio);
        return dataContext.calculoImpuestosDao().obtenerDesgloseIsrRetenidoSalarios(aplicaPara, ejercicio);
    }

    /**
     * Same shape and inputs as listTripletasImpuestos, but the entries come from a different DAO
     * breakdown.
     */
    @Override
    public List<Triple<Integer, String, BigDecimal>> listTripletasImpuestosAlternas(final String aplicaPara, final YearMonth ejercicio) {
        // The marker names a per-employee housing payment breakdown, read through
        // obtenerDesglosePagoVivienda.
        logger.debug("### obtenerDesglosePagoViviendaPorEmpleado");
        // Same ordering as listTripletasImpuestos: the inputs are logged first, so a failing DAO
        // call still leaves them in the log.
        logger.debug("# aplicaPara: " + aplicaPara);
        logger.debug("# periodo: " + ejercicio);
        return dataContext.calculoImpuestosDao().obtenerDesglosePagoVivienda(aplicaPara, ejercicio);
    }

}
