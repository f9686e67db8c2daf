/*
 * Routes record operations for inventory, sales, billing, payroll, receivables, payables, banking
 * and accounting to DAOs taken from the injected EmpresaDataContext, and writes debug log lines
 * before each call. Arguments reach each DAO in the order received, a few methods add fixed extra
 * values, and results come back without checks or conversion. Most methods carry Spring's
 * @Transactional, so when called through a Spring proxy the logging and the DAO call share one
 * transaction. The two document methods near the end carry no such annotation. Beyond the logger
 * and the data context the facade keeps no state, so it needs no order of calls of its own, and
 * rules on ids, amounts, dates or lists live in the DAOs.
 */
package com.belnovio.cofac.facade;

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
import com.belnovio.cofac.dto.empresa.bancos.CuentaPorCobrarMovimientoDto;
import com.belnovio.cofac.dto.empresa.bancos.CuentaPorPagarMovimientoDto;
import com.belnovio.cofac.dto.empresa.bancos.PagoRealizadoDto;
import com.belnovio.cofac.dto.empresa.cfdi.arrendamiento.InmuebleDto;
import com.belnovio.cofac.dto.empresa.cfdi.cartaporte.CartaPorteDto;
import com.belnovio.cofac.dto.empresa.cfdi.cartaporte.TransporteDto;
import com.belnovio.cofac.dto.empresa.cfdi.donataria.DonatariaDto;
import com.belnovio.cofac.dto.empresa.cfdi.donataria.DonatariaObjetoSocialDto;
import com.belnovio.cofac.dto.empresa.cfdi.iedu.AlumnoDto;
import com.belnovio.cofac.dto.empresa.cfdi.iedu.RvoeDto;
import com.belnovio.cofac.dto.empresa.cfdi.pago.PagoEgresoDto;
import com.belnovio.cofac.dto.empresa.cfdi.pago.PagoIngresoDto;
import com.belnovio.cofac.dto.empresa.contabilidad.ActivoFijoDto;
import com.belnovio.cofac.dto.empresa.contabilidad.CuentaContableDto;
import com.belnovio.cofac.dto.empresa.contabilidad.PolizaDto;
import com.belnovio.cofac.dto.empresa.contabilidad.PolizaMovimientoDto;
import com.belnovio.cofac.dto.empresa.contabilidad.StatusEjercicioDto;
import com.belnovio.cofac.dto.empresa.cotizacion.CotizacionDto;
import com.belnovio.cofac.dto.empresa.cotizacion.CotizadorDto;
import com.belnovio.cofac.dto.empresa.cotizacion.PartidaCotizacionDto;
import com.belnovio.cofac.dto.empresa.inventarios.AlmacenProductoDto;
import com.belnovio.cofac.dto.empresa.inventarios.AtributoProductoDto;
import com.belnovio.cofac.dto.empresa.inventarios.CategoriaProductoDto;
import com.belnovio.cofac.dto.empresa.inventarios.GrupoAtributoProductoDto;
import com.belnovio.cofac.dto.empresa.inventarios.ProductoDto;
import com.belnovio.cofac.dto.empresa.inventarios.ProductoMovimientoDto;
import com.belnovio.cofac.dto.empresa.nominas.AsistenciaDto;
import com.belnovio.cofac.dto.empresa.nominas.CalculoFiniquitoDto;
import com.belnovio.cofac.dto.empresa.nominas.CfdiCanceladoNominaDto;
import com.belnovio.cofac.dto.empresa.nominas.CompensacionNominaDto;
import com.belnovio.cofac.dto.empresa.nominas.DeduccionDto;
import com.belnovio.cofac.dto.empresa.nominas.EmpleadoNominaDto;
import com.belnovio.cofac.dto.empresa.nominas.EventoSalarioDto;
import com.belnovio.cofac.dto.empresa.nominas.HoraExtraDto;
import com.belnovio.cofac.dto.empresa.nominas.IdentificacionPtuDto;
import com.belnovio.cofac.dto.empresa.nominas.IncapacidadDto;
import com.belnovio.cofac.dto.empresa.nominas.IncidenciaFijaNominaDto;
import com.belnovio.cofac.dto.empresa.nominas.IncidenciaNominaDto;
import com.belnovio.cofac.dto.empresa.nominas.NominaDto;
import com.belnovio.cofac.dto.empresa.nominas.PagoPrimaVacacionalDto;
import com.belnovio.cofac.dto.empresa.nominas.PagoVacacionesDto;
import com.belnovio.cofac.dto.empresa.nominas.PercepcionDto;
import com.belnovio.cofac.dto.empresa.nominas.PrestamoNominaDto;
import com.belnovio.cofac.dto.empresa.nominas.RolAsistenciaDto;
import com.belnovio.cofac.dto.empresa.nominas.SubcontratacionNominaDto;
import com.belnovio.cofac.dto.empresa.nominas.TiempoExtraDto;
import com.belnovio.cofac.dto.empresa.nominas.support.ResultadoCalculoFiniquitoDto;
import com.belnovio.cofac.dto.empresa.nominas.support.ResultadoCalculoNominaDto;
import com.belnovio.cofac.dto.empresa.support.FacturacionEgresoDto;
import com.belnovio.cofac.dto.empresa.support.FacturacionIngresoDto;
import com.belnovio.cofac.dto.empresa.support.FacturacionRetencionPagoEmitidoDto;
import com.belnovio.cofac.dto.empresa.support.FacturacionRetencionPagoRecibidoDto;
import com.belnovio.cofac.dto.empresa.ventas.AgenteVentasDto;
import com.belnovio.cofac.dto.empresa.ventas.CajaDto;
import com.belnovio.cofac.dto.empresa.ventas.ListaPrecioDto;
import com.belnovio.cofac.dto.empresa.ventas.ListaPrecioProductoDto;
import com.belnovio.cofac.dto.empresa.ventas.MesaVentaDto;
import com.belnovio.cofac.dto.empresa.ventas.OrdenServicioDto;
import com.belnovio.cofac.dto.empresa.ventas.PisoVentaDto;
import com.belnovio.cofac.dto.empresa.ventas.ProductoOrdenServicioDto;
import com.belnovio.cofac.dto.empresa.ventas.ProductoVentaDto;
import com.belnovio.cofac.dto.empresa.ventas.TipoOrdenServicioDto;
import com.belnovio.cofac.dto.empresa.ventas.VentaDto;
import com.belnovio.cofac.dto.empresa.ventas.VentaMovimientoDetalleDto;
import com.belnovio.cofac.dto.empresa.ventas.support.DevolverSupport;
import com.belnovio.cofac.dto.rest.CrearXmlCfdi;
import com.belnovio.cofac.report.RecordService;
import com.belnovio.cofac.spring.main.EmpresaDataContext;

import java.math.BigDecimal;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.YearMonth;
import java.util.Date;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang3.tuple.Triple;
import org.apache.log4j.Logger;
import org.json.JSONArray;
import org.json.JSONObject;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.transaction.annotation.Transactional;

public class BusinessFacade implements RecordService
{
    /**
     * Each debug line is built by string concatenation before debug() is called. Every argument's
     * toString therefore runs on every call, even when debug output is off. Concatenating a null
     * argument prints "null" rather than failing. Only the methods that call size() on a list fail
     * on null input before the DAO runs.
     */
    Logger logger = Logger.getLogger(BusinessFacade.class);

    /**
     * Field injection by Spring. It must be set before any method here is used, otherwise each
     * call fails with a NullPointerException on its delegation line, after the log lines have
     * already been written.
     */
    @Autowired
    private EmpresaDataContext dataContext;

    /* ALMACEN PRODUCTO */

    @Transactional
    @Override
    public int saveAlmacenProducto(final AlmacenProductoDto dto) {
        // Lines starting with "###" name the operation and lines starting with "#" show one input
        // each. Every method below follows the same pattern, which makes the log searchable by
        // operation.
        logger.debug("### crearAlmacenProducto");
        logger.debug("# dto: " + dto);
        // Returns the int from saveWarehouseProduct untouched. Under Spring's default rules, an
        // unchecked exception from this call rolls the transaction back and reaches the caller.
        // The two log lines above have already been written by then and stay in the log either
        // way.
        return dataContext.almacenProductoDao().saveWarehouseProduct(dto);
    }

    /**
     * Hands the DTO to updateWarehouseProduct, and the log tags the call editarAlmacenProducto, so
     * searches for this entry point use that label. Nothing is returned, so a caller learns of a
     * failure only through an exception.
     */
    @Transactional
    @Override
    public void deleteAlmacenProducto(final AlmacenProductoDto dto) {
        logger.debug("### editarAlmacenProducto");
        logger.debug("# dto: " + dto);
        dataContext.almacenProductoDao().updateWarehouseProduct(dto);
    }

    /**
     * The id goes to deleteWarehouseProduct and is logged under eliminarAlmacenProducto. A
     * primitive int cannot be null, so zero or a negative id is forwarded like any other value and
     * left for the DAO to judge.
     */
    @Transactional
    @Override
    public void cancelAlmacenProducto(final int id) {
        logger.debug("### eliminarAlmacenProducto");
        logger.debug("# id: " + id);
        dataContext.almacenProductoDao().deleteWarehouseProduct(id);
    }

    /* CATEGORIA PRODUCTO */

    @Transactional
    @Override
    public int saveCategoriaProductoImage(final CategoriaProductoDto dto, final byte[] imagenArr, final String imagenExt) {
        // The image bytes are never written to the log; only the DTO goes there.
        logger.debug("### crearCategoriaProducto");
        logger.debug("# dto: " + dto);
        // The DTO, the raw bytes and the extension reach saveCategory in that order. Nothing here
        // checks that the extension matches the bytes, and a null array or extension is forwarded
        // as is.
        return dataContext.categoriaProductoDao().saveCategory(dto, imagenArr, imagenExt);
    }

    /**
     * This variant carries no image and goes to updateCategory under the label
     * modificarCategoriaProducto. Picture changes go through updateCategoriaProductoImage, which
     * reaches updateCategoryImage instead.
     */
    @Transactional
    @Override
    public void saveCategoriaProducto(final CategoriaProductoDto dto) {
        logger.debug("### modificarCategoriaProducto");
        logger.debug("# dto: " + dto);
        dataContext.categoriaProductoDao().updateCategory(dto);
    }

    /**
     * Targets an existing category by id alone, unlike saveCategoriaProductoImage, which carries a
     * whole DTO. The byte array and the extension travel together to updateCategoryImage in the
     * same order as received.
     */
    @Transactional
    @Override
    public void updateCategoriaProductoImage(final int id, final byte[] imagenArr, final String imagenExt) {
        // Only the id is logged here; the byte array and extension are not.
        logger.debug("### setCategoriaProductoImagen");
        logger.debug("# categoriaId: " + id);
        dataContext.categoriaProductoDao().updateCategoryImage(id, imagenArr, imagenExt);
    }

    /**
     * The id is sent to deactivateCategory and logged as eliminarCategoriaProducto. Whether the
     * row is removed or only flagged is decided by that DAO method, not here.
     */
    @Transactional
    @Override
    public void deleteCategoriaProducto(final int id) {
        logger.debug("### eliminarCategoriaProducto");
        logger.debug("# id: " + id);
        dataContext.categoriaProductoDao().deactivateCategory(id);
    }

    /* ATRIBUTO PRODUCTO */

    @Transactional
    @Override
    public int saveAtributoProducto(final AtributoProductoDto dto) {
        // The attribute and attribute-group methods all reach the same atributoProductoDao object
        // from the data context. This one returns the int from saveAtributoProducto without
        // looking at it.
        logger.debug("### crearAtributoProducto");
        logger.debug("# dto: " + dto);
        return dataContext.atributoProductoDao().saveAtributoProducto(dto);
    }

    /**
     * The DTO goes to updateAttribute, and the call is logged as modificarAtributoProducto. No
     * value is returned to the caller.
     */
    @Transactional
    @Override
    public void deleteAtributoProducto(final AtributoProductoDto dto) {
        logger.debug("### modificarAtributoProducto");
        logger.debug("# dto: " + dto);
        dataContext.atributoProductoDao().updateAttribute(dto);
    }

    /**
     * The id goes to removeAtributoProducto and is logged as eliminarAtributoProducto. The facade
     * neither looks the attribute up first nor reports whether it existed.
     */
    @Transactional
    @Override
    public void deactivateAtributoProducto(final int id) {
        logger.debug("### eliminarAtributoProducto");
        logger.debug("# id: " + id);
        dataContext.atributoProductoDao().removeAtributoProducto(id);
    }

    /* GRUPO ATRIBUTO PRODUCTO */

    @Transactional
    @Override
    public int saveGrupoAtributoProducto(final GrupoAtributoProductoDto dto) {
        // Groups reach the same atributoProductoDao as single attributes, through
        // saveGrupoAtributoProducto, and the int it yields is returned unchanged.
        logger.debug("### crearGrupoAtributoProducto");
        logger.debug("# dto: " + dto);
        return dataContext.atributoProductoDao().saveGrupoAtributoProducto(dto);
    }

    /**
     * The group DTO goes to updateGroup under the label modificarGrupoAtributoProducto, and
     * nothing comes back.
     */
    @Transactional
    @Override
    public void deleteGrupoAtributoProducto(final GrupoAtributoProductoDto dto) {
        logger.debug("### modificarGrupoAtributoProducto");
        logger.debug("# dto: " + dto);
        dataContext.atributoProductoDao().updateGroup(dto);
    }

    /**
     * The group id goes to removeGrupoAtributoProducto, logged as eliminarGrupoAtributoProducto.
     * Attributes inside the group are passed to no call here, so any cascade belongs to the DAO.
     */
    @Transactional
    @Override
    public void deactivateGrupoAtributoProducto(final int id) {
        logger.debug("### eliminarGrupoAtributoProducto");
        logger.debug("# id: " + id);
        dataContext.atributoProductoDao().removeGrupoAtributoProducto(id);
    }

    /* PRODUCTO ATRIBUTOS */

    @Transactional
    @Override
    public int saveProductoAttributes(final int id, final JSONObject obj) {
        // Pairs a numeric id with a JSONObject of values and returns the int from
        // saveProductoAttributes. The object is logged through JSONObject.toString, which renders
        // the whole content as compact JSON text, so large value sets produce long log lines.
        logger.debug("### buscarOCrearEntidadAtributo");
        logger.debug("# id: " + id);
        logger.debug("# valoresJson: " + obj);
        return dataContext.atributoProductoDao().saveProductoAttributes(id, obj);
    }

    /* PRODUCTO */

    @Transactional
    @Override
    public void importProductoPrices(final List<ProductoDto> dtos, final Map<String, Map<String, BigDecimal>> mapeoExcel) {
        // The Excel mapping is a map from String keys to maps of String to BigDecimal. It is
        // neither logged nor read here, and it travels to importPrices beside the product list.
        logger.debug("### importarProducto");
        // dtos must not be null, because size() is read for this log line. A null list throws
        // NullPointerException before the DAO is reached. Only the count is logged, not the rows.
        logger.debug("# dtos: " + dtos.size());
        dataContext.productoDao().importPrices(dtos, mapeoExcel);
    }

    /**
     * Returns the int produced by saveProduct as is, and logs the DTO through its toString before
     * the call.
     */
    @Transactional
    @Override
    public int saveProducto(final ProductoDto dto) {
        logger.debug("### crearProducto");
        logger.debug("# dto: " + dto);
        return dataContext.productoDao().saveProduct(dto);
    }

    /**
     * The product DTO goes to updateProduct, and the log names the operation editarProducto.
     * Nothing comes back to the caller.
     */
    @Transactional
    @Override
    public void deleteProducto(final ProductoDto dto) {
        logger.debug("### editarProducto");
        logger.debug("# dto: " + dto);
        dataContext.productoDao().updateProduct(dto);
    }

    /**
     * The line tagged nombre prints the extension argument, and the byte array is never logged.
     * The id, the bytes and the extension go to saveProductImage, whose int result is returned.
     */
    @Transactional
    @Override
    public int updateProductoImage(final int productoId, final byte[] imagenArr, final String imagenExt) {
        logger.debug("### setProductoImagen");
        logger.debug("# productoId: " + productoId);
        logger.debug("# nombre: " + imagenExt);
        return dataContext.productoDao().saveProductImage(productoId, imagenArr, imagenExt);
    }

    /**
     * The id goes to deleteProduct under the label eliminarProducto. The facade does not check
     * whether the product is still referenced by movements, lists or sales.
     */
    @Transactional
    @Override
    public void deactivateProducto(final int id) {
        logger.debug("### eliminarProducto");
        logger.debug("# id: " + id);
        dataContext.productoDao().deleteProduct(id);
    }

    /* LISTA PRECIO */

    @Transactional
    @Override
    public int saveListaPrecio(final ListaPrecioDto dto) {
        // Price lists and their product entries further down share listaPrecioDao. insertPriceList
        // receives the DTO, and its int result is returned unchanged.
        logger.debug("### crearListaPrecio");
        logger.debug("# dto: " + dto);
        return dataContext.listaPrecioDao().insertPriceList(dto);
    }

    /**
     * The list DTO goes to updatePriceList, logged as editarListaPrecio, and no value is returned.
     */
    @Transactional
    @Override
    public void deleteListaPrecio(final ListaPrecioDto dto) {
        logger.debug("### editarListaPrecio");
        logger.debug("# dto: " + dto);
        dataContext.listaPrecioDao().updatePriceList(dto);
    }

    /**
     * The id is logged as listaPrecioId and sent to removePriceList. Product entries of the list
     * are handled by separate methods below, not by this call.
     */
    @Transactional
    @Override
    public void deactivateListaPrecio(final int id) {
        logger.debug("### eliminarListaPrecio");
        logger.debug("# listaPrecioId: " + id);
        dataContext.listaPrecioDao().removePriceList(id);
    }

    /**
     * Takes one list id and a map from String keys to BigDecimal prices. The whole map is logged
     * through its toString, so every entry appears in the debug output. An empty or null map still
     * reaches applyPriceListPrices.
     */
    @Transactional
    @Override
    public void updateListaPrecioPrices(final int id, final Map<String, BigDecimal> mapeoExcel) {
        logger.debug("### importarListaPrecioProductoPrecios");
        logger.debug("# listaPrecioId: " + id);
        logger.debug("# preciosMap: " + mapeoExcel);
        dataContext.listaPrecioDao().applyPriceListPrices(id, mapeoExcel);
    }

    /* LISTA PRECIO PRODUCTO */

    @Transactional
    @Override
    public int saveListaPrecioProducto(final ListaPrecioProductoDto dto) {
        // Product entries of a price list go through insertPriceListProduct on the same
        // listaPrecioDao, and the int it returns is passed back.
        logger.debug("### crearListaPrecioProducto");
        logger.debug("# dto: " + dto);
        return dataContext.listaPrecioDao().insertPriceListProduct(dto);
    }

    /**
     * The entry DTO goes to updatePriceListProduct under the label editarListaPrecioProducto, and
     * nothing is returned.
     */
    @Transactional
    @Override
    public void deleteListaPrecioProducto(final ListaPrecioProductoDto dto) {
        logger.debug("### editarListaPrecioProducto");
        logger.debug("# dto: " + dto);
        dataContext.listaPrecioDao().updatePriceListProduct(dto);
    }

    /**
     * The entry id goes to removePriceListProduct, logged as eliminarListaPrecioProducto. The
     * owning list is left alone, since deactivateListaPrecio handles that.
     */
    @Transactional
    @Override
    public void deactivateListaPrecioProducto(final int id) {
        logger.debug("### eliminarListaPrecioProducto");
        logger.debug("# id: " + id);
        dataContext.listaPrecioDao().removePriceListProduct(id);
    }

    /* PRODUCTO MOVIMIENTO */

    @Transactional
    @Override
    public void saveProductoMovimientos(final List<ProductoMovimientoDto> dtos) {
        // All movements travel in one call to registerMovements. Under Spring's default rollback
        // rules, an unchecked failure on any of them therefore undoes the whole batch.
        logger.debug("### importarProductoMovimiento");
        // Unlike the other list-taking methods, a null list is tolerated here. The log prints
        // "null" and the null is forwarded as is, so the DAO decides what an absent list means.
        logger.debug("# dtos: " + (dtos == null ? "null" : dtos.size()));
        dataContext.productoMovimientoDao().registerMovements(dtos);
    }

    /**
     * Unlike saveProductoMovimientos, which logs a count, this logs the whole list through its
     * toString. The int is labelled egresoId in the log and goes first to registerMovementsFor.
     */
    @Transactional
    @Override
    public void replaceProductoMovimientos(final int entradaId, final List<ProductoMovimientoDto> dtos) {
        logger.debug("### importarProductoMovimientoDesdeEgreso");
        logger.debug("# egresoId: " + entradaId);
        logger.debug("# dtos: " + dtos);
        dataContext.productoMovimientoDao().registerMovementsFor(entradaId, dtos);
    }

    /**
     * The int is logged as egresoId and sent to deleteMovement. No result is returned, so the
     * caller cannot tell from here whether anything was removed.
     */
    @Transactional
    @Override
    public void cancelProductoMovimiento(final int id) {
        logger.debug("### eliminarImportacionProductoMovimientoDesdeEgreso");
        logger.debug("# egresoId: " + id);
        dataContext.productoMovimientoDao().deleteMovement(id);
    }

    /**
     * The boolean is logged as consumirVirtual and reaches saveMovement right after the DTO. The
     * int result is returned as is.
     */
    @Transactional
    @Override
    public int saveProductoMovimiento(final ProductoMovimientoDto dto, final boolean virtuales) {
        logger.debug("### crearProductoMovimientoEntrada");
        logger.debug("# dto: " + dto);
        logger.debug("# consumirVirtual: " + virtuales);
        return dataContext.productoMovimientoDao().saveMovement(dto, virtuales);
    }

    /**
     * Returns the DAO's int array without copying or inspecting it, so the caller holds the same
     * array object that applyMovement produced.
     */
    @Transactional
    @Override
    public int[] applyProductoMovimiento(final ProductoMovimientoDto dto, final boolean virtuales) {
        logger.debug("### crearProductoMovimientoSalida");
        logger.debug("# dto: " + dto);
        logger.debug("# crearVirtual: " + virtuales);
        // The DAO method takes two more arguments than this entry point exposes. From here the
        // second DAO argument is always null and the fourth is always true.
        return dataContext.productoMovimientoDao().applyMovement(dto, null, virtuales, true);
    }

    /**
     * The java.util.Date is logged through Date.toString, which formats it in the JVM's default
     * time zone. The logged text for the same instant can therefore differ between servers.
     */
    @Transactional
    @Override
    public void addProductoStock(final int entradaId, final Date fechaInicial, final int almacenId, final BigDecimal cantidadFaltante, final BigDecimal costoPromedio) {
        logger.debug("### actualizarProductoMovimientoCosto");
        logger.debug("# movId: " + entradaId);
        logger.debug("# fecha: " + fechaInicial);
        logger.debug("# almacenId: " + almacenId);
        logger.debug("# cantidad: " + cantidadFaltante);
        logger.debug("# costo: " + costoPromedio);
        // entradaId and almacenId are both int and are forwarded by position, so swapping them
        // would still compile. The order must match the DAO signature.
        dataContext.productoMovimientoDao().adjustStock(entradaId, fechaInicial, almacenId, cantidadFaltante, costoPromedio);
    }

    /**
     * Both ints go to cancelCashSaleEntry in the order received. The log shows the first as movId
     * and the second under the label ventaCajaId.
     */
    @Transactional
    @Override
    public void setAlmacenStock(final int salidaId, final int almacenId) {
        logger.debug("### eliminarProductoMovimientoEntrada");
        logger.debug("# movId: " + salidaId);
        logger.debug("# ventaCajaId: " + almacenId);
        dataContext.productoMovimientoDao().cancelCashSaleEntry(salidaId, almacenId);
    }

    /**
     * Returns the BigDecimal from calculateBalance with no null check and no rounding, so its
     * scale and any null are exactly what the DAO produced.
     */
    @Transactional
    @Override
    public BigDecimal calculateProductoCost(final int entradaId, final BigDecimal cantidadRequerida) {
        logger.debug("### consumirProductoMovimientoVirtual");
        logger.debug("# virtualId: " + entradaId);
        logger.debug("# cantidad: " + cantidadRequerida);
        return dataContext.productoMovimientoDao().calculateBalance(entradaId, cantidadRequerida);
    }

    /**
     * Both LocalDateTime bounds go to purgeMovementsBetween. No check here orders them, so whether
     * the range is inclusive, and what a reversed range does, are decided by the DAO.
     */
    @Transactional
    @Override
    public void purgeProductoMovimientos(final LocalDateTime desde, final LocalDateTime hasta) {
        logger.debug("### ejecutarProductosAnalisisAbc");
        logger.debug("# desde: " + desde);
        logger.debug("# hasta: " + hasta);
        dataContext.productoMovimientoDao().purgeMovementsBetween(desde, hasta);
    }

    /**
     * The movement id goes to recalculateStock, logged under
     * ajusteProductoMovimientoDetalleSalidaInventario, and nothing is returned.
     */
    @Transactional
    @Override
    public void confirmInventario(final int movId) {
        logger.debug("### ajusteProductoMovimientoDetalleSalidaInventario");
        logger.debug("# movId: " + movId);
        dataContext.productoMovimientoDao().recalculateStock(movId);
    }

    /**
     * In the log, cantidadActual appears as entradaId, almacenId as salidaId and stockActual as
     * costo. Those lines must be read by position against the signature.
     */
    @Transactional
    @Override
    public void addInventarioAjuste(final int productoId, final Date fechaFinal, final int cantidadActual, final int almacenId, final BigDecimal stockActual, final BigDecimal cantidad) {
        logger.debug("### crearProductoMovimientoDetalleSalida");
        logger.debug("# productoId: " + productoId);
        logger.debug("# fecha: " + fechaFinal);
        logger.debug("# entradaId: " + cantidadActual);
        logger.debug("# salidaId: " + almacenId);
        logger.debug("# costo: " + stockActual);
        logger.debug("# cantidad: " + cantidad);
        // productoId, cantidadActual and almacenId are all int, and stockActual and cantidad are
        // both BigDecimal. Arguments are forwarded by position, so a swap inside either group
        // compiles silently.
        dataContext.productoMovimientoDao().adjustStockByPeriod(productoId, fechaFinal, cantidadActual, almacenId, stockActual, cantidad);
    }

    /**
     * The four values go to deleteOutgoingBreakdown, and the log tags the call
     * eliminarProductoMovimientoDetalleSalida. Each int is logged under its own parameter name.
     */
    @Transactional
    @Override
    public void addInventarioConteo(final int productoId, final Date fecha, final int entradaId, final int salidaId) {
        logger.debug("### eliminarProductoMovimientoDetalleSalida");
        logger.debug("# productoId: " + productoId);
        logger.debug("# fecha: " + fecha);
        logger.debug("# entradaId: " + entradaId);
        logger.debug("# salidaId: " + salidaId);
        // Three int ids are forwarded by position, with the date between the first and the other
        // two. The order must match the DAO signature.
        dataContext.productoMovimientoDao().deleteOutgoingBreakdown(productoId, fecha, entradaId, salidaId);
    }

    /* CAJA */

    @Transactional
    @Override
    public int saveCaja(final CajaDto dto) {
        // Returns the int from insertCashRegister unchanged, after logging the DTO through its
        // toString.
        logger.debug("### crearCaja");
        logger.debug("# dto: " + dto);
        return dataContext.cajaDao().insertCashRegister(dto);
    }

    /**
     * The register DTO goes to updateCashRegister under the label modificarCaja, and nothing is
     * returned.
     */
    @Transactional
    @Override
    public void deleteCaja(final CajaDto dto) {
        logger.debug("### modificarCaja");
        logger.debug("# dto: " + dto);
        dataContext.cajaDao().updateCashRegister(dto);
    }

    /**
     * The register id goes to removeCashRegister under the label eliminarCaja. The facade makes no
     * check for open sales or tickets on that register.
     */
    @Transactional
    @Override
    public void closeCaja(final int cajaId) {
        logger.debug("### eliminarCaja");
        logger.debug("# cajaId: " + cajaId);
        dataContext.cajaDao().removeCashRegister(cajaId);
    }

    /* PISO VENTA */

    @Transactional
    @Override
    public int savePisoVentaImage(final PisoVentaDto dto, final byte[] imagenArr, final String imagenExt) {
        // The sales floor DTO and its image bytes and extension reach insertSalesFloor in one
        // call. Only the DTO is logged, and the int result is returned.
        logger.debug("### crearPisoVenta");
        logger.debug("# dto: " + dto);
        return dataContext.pisoVentaDao().insertSalesFloor(dto, imagenArr, imagenExt);
    }

    /**
     * Same argument shape as savePisoVentaImage, but sent to updateSalesFloor under
     * modificarPisoVenta, and nothing is returned.
     */
    @Transactional
    @Override
    public void updatePisoVentaImage(final PisoVentaDto dto, final byte[] imagenArr, final String imagenExt) {
        logger.debug("### modificarPisoVenta");
        logger.debug("# dto: " + dto);
        dataContext.pisoVentaDao().updateSalesFloor(dto, imagenArr, imagenExt);
    }

    /**
     * The id goes to removeSalesFloor, logged as eliminarPisoVentaImagen. closePisoVenta sends the
     * same kind of id to deactivateSalesFloor, so the two differ only in the DAO method they
     * reach.
     */
    @Transactional
    @Override
    public void openPisoVenta(final int pisoVentaId) {
        logger.debug("### eliminarPisoVentaImagen");
        logger.debug("# pisoVentaId: " + pisoVentaId);
        dataContext.pisoVentaDao().removeSalesFloor(pisoVentaId);
    }

    /**
     * Logged as eliminarPisoVenta. The id goes to deactivateSalesFloor, and no result is returned.
     */
    @Transactional
    @Override
    public void closePisoVenta(final int pisoVentaId) {
        logger.debug("### eliminarPisoVenta");
        logger.debug("# pisoVentaId: " + pisoVentaId);
        dataContext.pisoVentaDao().deactivateSalesFloor(pisoVentaId);
    }

    /* MESA VENTA */

    @Transactional
    @Override
    public int saveMesaVenta(final MesaVentaDto dto) {
        // Tables share pisoVentaDao with sales floors. insertSalesTable receives the DTO, and its
        // int result is returned.
        logger.debug("### crearMesaVenta");
        logger.debug("# dto: " + dto);
        return dataContext.pisoVentaDao().insertSalesTable(dto);
    }

    /**
     * The table DTO goes to updateSalesTable under modificarMesaVenta, and nothing is returned.
     */
    @Transactional
    @Override
    public void deleteMesaVenta(final MesaVentaDto dto) {
        logger.debug("### modificarMesaVenta");
        logger.debug("# dto: " + dto);
        dataContext.pisoVentaDao().updateSalesTable(dto);
    }

    /**
     * The table id goes to removeSalesTable under eliminarMesaVenta. No state of an open ticket on
     * that table is checked here.
     */
    @Transactional
    @Override
    public void occupyMesaVenta(final int mesaVentaId) {
        logger.debug("### eliminarMesaVenta");
        logger.debug("# mesaVentaId: " + mesaVentaId);
        dataContext.pisoVentaDao().removeSalesTable(mesaVentaId);
    }

    /* ORDEN SERVICIO TIPO */

    @Transactional
    @Override
    public int saveTipoOrdenServicio(final TipoOrdenServicioDto dto) {
        // Returns the int from insertServiceOrderType, logged as crearTipoOrdenServicio, with the
        // DTO shown through its toString.
        logger.debug("### crearTipoOrdenServicio");
        logger.debug("# dto: " + dto);
        return dataContext.tipoOrdenServicioDao().insertServiceOrderType(dto);
    }

    /**
     * The type DTO goes to updateServiceOrderType under modificarTipoOrdenServicio, and nothing is
     * returned.
     */
    @Transactional
    @Override
    public void deleteTipoOrdenServicio(final TipoOrdenServicioDto dto) {
        logger.debug("### modificarTipoOrdenServicio");
        logger.debug("# dto: " + dto);
        dataContext.tipoOrdenServicioDao().updateServiceOrderType(dto);
    }

    /**
     * Takes a service order type id, logs it as tipoId and sends it to
     * tipoOrdenServicioDao.removeServiceOrderType. No sales table DAO is involved.
     */
    @Transactional
    @Override
    public void releaseMesaVenta(final int tipoOrdenServicioId) {
        logger.debug("### eliminarTipoOrdenServicio");
        logger.debug("# tipoId: " + tipoOrdenServicioId);
        dataContext.tipoOrdenServicioDao().removeServiceOrderType(tipoOrdenServicioId);
    }

    /* TICKET TEMPORAL Y VENTA CAJA */

    @Transactional
    @Override
    public int saveConfiguracionVenta(final boolean efectivo, final String tipoCambio, final int monedaId, final int incluirImpuestos, final int clienteId, final int mesaVentaId, final String formaPago, final int agenteVentasId, final boolean noFacturado, final int cajaId, final boolean devolucion, final boolean canceladas) {
        // The # labels follow a different list than the parameters: efectivo prints as conFolio,
        // tipoCambio as nombre, monedaId as sucursalId, and so on. Each line must therefore be
        // matched to its argument by position. The int returned by createTemporaryTicket is passed
        // back.
        logger.debug("### abrirCaja");
        logger.debug("# conFolio: " + efectivo);
        logger.debug("# nombre: " + tipoCambio);
        logger.debug("# sucursalId: " + monedaId);
        logger.debug("# terminalId: " + incluirImpuestos);
        logger.debug("# clienteId: " + clienteId);
        logger.debug("# domicilioId: " + mesaVentaId);
        logger.debug("# mesero: " + formaPago);
        logger.debug("# mesaId: " + agenteVentasId);
        logger.debug("# incluirImpuestos: " + noFacturado);
        logger.debug("# listaPreciosId: " + cajaId);
        logger.debug("# paraLlevar: " + devolucion);
        logger.debug("# entregaDomicilio: " + canceladas);
        // Twelve arguments are forwarded by position, including runs of booleans and ints.
        // Reordering any of them here or in the DAO still compiles, so both signatures must change
        // together.
        return dataContext.ticketTemporalDao().createTemporaryTicket(efectivo, tipoCambio, monedaId, incluirImpuestos, clienteId, mesaVentaId, formaPago, agenteVentasId, noFacturado, cajaId, devolucion, canceladas);
    }

    /**
     * The int egresoMonto is logged as noProductos and the BigDecimal as total. The JSONObject is
     * logged in full, and all four values go to applyTicketDiscount in order.
     */
    @Transactional
    @Override
    public void addVentaDetalle(final int ventaCajaId, final JSONObject formaPagoBanco, final int egresoMonto, final BigDecimal depositoPago) {
        logger.debug("### actualizarTicketTemporalProductos");
        logger.debug("# ticketId: " + ventaCajaId);
        logger.debug("# productos: " + formaPagoBanco);
        logger.debug("# noProductos: " + egresoMonto);
        logger.debug("# total: " + depositoPago);
        dataContext.ticketTemporalDao().applyTicketDiscount(ventaCajaId, formaPagoBanco, egresoMonto, depositoPago);
    }

    /**
     * An id, a free-text String and a second id reach updateTicketLine. The two ints sit on either
     * side of the String, so swapping them still compiles.
     */
    @Transactional
    @Override
    public void addVentaPago(final int ventaCajaId, final int clienteId, final String cliente, final int domicilioId) {
        logger.debug("### cambiarTicketTemporalCliente");
        logger.debug("# ticketId: " + ventaCajaId);
        logger.debug("# clienteId: " + clienteId);
        logger.debug("# cliente: " + cliente);
        logger.debug("# domicilioId: " + domicilioId);
        dataContext.ticketTemporalDao().updateTicketLine(ventaCajaId, clienteId, cliente, domicilioId);
    }

    /**
     * The String is logged as mesero and stored through setTicketNote. A null logs as null and is
     * forwarded.
     */
    @Transactional
    @Override
    public void setVentaNota(final int ventaCajaId, final String nota) {
        logger.debug("### cambiarTicketTemporalMesero");
        logger.debug("# ticketId: " + ventaCajaId);
        logger.debug("# mesero: " + nota);
        dataContext.ticketTemporalDao().setTicketNote(ventaCajaId, nota);
    }

    /**
     * Both ints reach setTicketCustomer in order, with the second logged as mesaId. The facade
     * adds no lookup between the ticket and the table.
     */
    @Transactional
    @Override
    public void removeVentaDetalle(final int ticketId, final int mesaId) {
        logger.debug("### cambiarTicketTemporalMesa");
        logger.debug("# ticketId: " + ticketId);
        logger.debug("# mesaId: " + mesaId);
        dataContext.ticketTemporalDao().setTicketCustomer(ticketId, mesaId);
    }

    /**
     * The boolean is logged as incluirImpuestos and passed to setTicketPrinted after the ticket
     * id.
     */
    @Transactional
    @Override
    public void setVentaFacturada(final int ticketId, final boolean incluirImpuestos) {
        logger.debug("### cambiarTicketTemporalIncluirImpuestos");
        logger.debug("# ticketId: " + ticketId);
        logger.debug("# incluirImpuestos: " + incluirImpuestos);
        dataContext.ticketTemporalDao().setTicketPrinted(ticketId, incluirImpuestos);
    }

    /**
     * The second int is logged as listaPreciosId and goes to assignTicketSeries. No lookup of that
     * id is made here.
     */
    @Transactional
    @Override
    public void moveVentaMesa(final int ticketId, final int mesaId) {
        logger.debug("### cambiarTicketTemporalListaPrecios");
        logger.debug("# ticketId: " + ticketId);
        logger.debug("# listaPreciosId: " + mesaId);
        dataContext.ticketTemporalDao().assignTicketSeries(ticketId, mesaId);
    }

    /**
     * The two booleans are adjacent and reach setTicketFlags by position. Swapping paraLlevar and
     * entregaDomicilio would compile and invert both flags.
     */
    @Transactional
    @Override
    public void setVentaEstado(final int ticketId, final boolean paraLlevar, final boolean entregaDomicilio) {
        logger.debug("### cambiarTicketTemporalParaLlevarEntregaDomicilio");
        logger.debug("# ticketId: " + ticketId);
        logger.debug("# paraLlevar: " + paraLlevar);
        logger.debug("# entregaDomicilio: " + entregaDomicilio);
        dataContext.ticketTemporalDao().setTicketFlags(ticketId, paraLlevar, entregaDomicilio);
    }

    /**
     * The ticket id goes to cancelTemporaryTicket, logged as eliminarTicketTemporalSinFolio, and
     * nothing is returned.
     */
    @Transactional
    @Override
    public void cancelVenta(final int ticketId) {
        logger.debug("### eliminarTicketTemporalSinFolio");
        logger.debug("# ticketId: " + ticketId);
        dataContext.ticketTemporalDao().cancelTemporaryTicket(ticketId);
    }

    /**
     * Shares the abrirCaja label with saveConfiguracionVenta, so only the # lines that follow tell
     * the two calls apart in the log. The three BigDecimals are consecutive and positional, and
     * the int array from calculateCashChange is returned as is.
     */
    @Transactional
    @Override
    public int[] calculateVentaTotales(final int ventaCajaId, final BigDecimal importeAnterior, final BigDecimal existenciasAnterior, final BigDecimal expectedUtilidadAnterior) {
        logger.debug("### abrirCaja");
        logger.debug("# cajaId: " + ventaCajaId);
        logger.debug("# saldoInicial: " + importeAnterior);
        logger.debug("# tipoCambioUsd: " + existenciasAnterior);
        logger.debug("# saldoIniciaProveedores: " + expectedUtilidadAnterior);
        return dataContext.ventaCajaDao().calculateCashChange(ventaCajaId, importeAnterior, existenciasAnterior, expectedUtilidadAnterior);
    }

    /**
     * This takes the same four inputs as applyVentaDetalle below, but returns the DAO's int array.
     * applyVentaDetalle returns nothing.
     */
    @Transactional
    @Override
    public int[] calculateVentaDetalle(final int ventaCajaId, final JSONObject importesJson, final int ventaCajaAnteriorId, final JSONObject conteosJson) {
        // The two ints and the two JSONObjects alternate, so swapping the ids or the objects still
        // compiles. The order here matches computeCashSplit, and both objects are logged in full.
        logger.debug("### preCorteCaja");
        logger.debug("# ventaCajaId: " + ventaCajaId);
        logger.debug("# desgloseJson: " + importesJson);
        logger.debug("# ventaCajaIdProvedores: " + ventaCajaAnteriorId);
        logger.debug("# desgloseJsonProvedores: " + conteosJson);
        return dataContext.ventaCajaDao().computeCashSplit(ventaCajaId, importesJson, ventaCajaAnteriorId, conteosJson);
    }

    /**
     * Logged as cerrarCaja, while calculateVentaDetalle logs preCorteCaja for the same four
     * inputs, which is how the two show apart in the log. The arguments go to applyCashSplit.
     */
    @Transactional
    @Override
    public void applyVentaDetalle(final int ventaCajaId, final JSONObject importesJson, final int ventaCajaAnteriorId, final JSONObject conteosJson) {
        logger.debug("### cerrarCaja");
        logger.debug("# ventaCajaId: " + ventaCajaId);
        logger.debug("# desgloseJson: " + importesJson);
        logger.debug("# ventaCajaIdProvedores: " + ventaCajaAnteriorId);
        logger.debug("# desgloseJsonProvedores: " + conteosJson);
        dataContext.ventaCajaDao().applyCashSplit(ventaCajaId, importesJson, ventaCajaAnteriorId, conteosJson);
    }

    /**
     * The id and the text go to setCashNote. The text is logged under motivo and the operation
     * under reabrirCaja.
     */
    @Transactional
    @Override
    public void setVentaObservacion(final int ventaCajaId, final String observaciones) {
        logger.debug("### reabrirCaja");
        logger.debug("# ventaCajaId: " + ventaCajaId);
        logger.debug("# motivo: " + observaciones);
        dataContext.ventaCajaDao().setCashNote(ventaCajaId, observaciones);
    }

    /**
     * An id and a String go to setCashReference. setVentaFolio below sends the same pair of types
     * to updateCashReference instead.
     */
    @Transactional
    @Override
    public void setVentaReferencia(final int ventaCajaId, final String observaciones) {
        logger.debug("### setVentaCajaObservaciones");
        logger.debug("# ventaCajaId: " + ventaCajaId);
        logger.debug("# observaciones: " + observaciones);
        dataContext.ventaCajaDao().setCashReference(ventaCajaId, observaciones);
    }

    /**
     * The id is logged as precorteId and the text as observaciones before both reach
     * updateCashReference.
     */
    @Transactional
    @Override
    public void setVentaFolio(final int id, final String observaciones) {
        logger.debug("### setPrecorteObservaciones");
        logger.debug("# precorteId: " + id);
        logger.debug("# observaciones: " + observaciones);
        dataContext.ventaCajaDao().updateCashReference(id, observaciones);
    }

    /**
     * The detalles list is logged in full through its toString. A null list logs as null and is
     * forwarded, and openCashSale's int result is returned.
     */
    @Transactional
    @Override
    public int saveVentaMovimientos(final int ventaCajaId, final String concepto, final BigDecimal egreso, final String idDeposito, final String observaciones, final int monedaId, final List<VentaMovimientoDetalleDto> detalles) {
        logger.debug("### crearVentaMovimiento");
        logger.debug("# ventaCajaId: " + ventaCajaId);
        logger.debug("# tipo: " + concepto);
        logger.debug("# importe: " + egreso);
        logger.debug("# formaPago: " + idDeposito);
        logger.debug("# observaciones: " + observaciones);
        logger.debug("# clienteId: " + monedaId);
        logger.debug("# detalles: " + detalles);
        // idDeposito and observaciones are adjacent Strings, and ventaCajaId and monedaId are both
        // int. Positional forwarding means a swap compiles silently.
        return dataContext.ventaCajaDao().openCashSale(ventaCajaId, concepto, egreso, idDeposito, observaciones, monedaId, detalles);
    }

    /**
     * The movement id goes to closeCashSale under cancelarVentaMovimiento, and nothing is
     * returned.
     */
    @Transactional
    @Override
    public void finalizeVenta(final int id) {
        logger.debug("### cancelarVentaMovimiento");
        logger.debug("# ventaMovId: " + id);
        dataContext.ventaCajaDao().closeCashSale(id);
    }

    /* ORDEN SERVICIO */

    @Transactional
    @Override
    public int saveOrdenServicio(final OrdenServicioDto dto, final List<ProductoOrdenServicioDto> list) {
        // The order DTO and its product lines reach insertServiceOrder in one call, and its int
        // result is returned to the caller.
        logger.debug("### crearOrdenServicio");
        logger.debug("# dto: " + dto);
        // list must not be null; its size() is read for this log line.
        logger.debug("# productos: " + list.size());
        return dataContext.ordenServicioDao().insertServiceOrder(dto, list);
    }

    @Transactional
    @Override
    public void updateOrdenServicio(final OrdenServicioDto dto, final List<ProductoOrdenServicioDto> list) {
        // Mirrors saveOrdenServicio but goes to updateServiceOrder and returns nothing. The list
        // count, not its contents, is logged.
        logger.debug("### modificarOrdenServicio");
        logger.debug("# dto: " + dto);
        // list must not be null; its size() is read for this log line.
        logger.debug("# productos: " + list.size());
        dataContext.ordenServicioDao().updateServiceOrder(dto, list);
    }

    /**
     * The id goes to cancelServiceOrder under eliminarOrdenServicio, and nothing is returned.
     */
    @Transactional
    @Override
    public void cancelOrdenServicio(final int ordenId) {
        logger.debug("### eliminarOrdenServicio");
        logger.debug("# ordenId: " + ordenId);
        dataContext.ordenServicioDao().cancelServiceOrder(ordenId);
    }

    /**
     * Six values go to setServiceOrderDetails by position. The two trailing Strings are adjacent,
     * and the Date is logged through its toString before the call.
     */
    @Transactional
    @Override
    public void addOrdenServicioLinea(final int ordenId, final int usuarioRevisoId, final BigDecimal mandoDiagnostico, final Date dedujoGarantia, final String recibidoPor, final String entregadoA) {
        logger.debug("### terminarOrdenServicio");
        logger.debug("# ordenId: " + ordenId);
        logger.debug("# servicioId: " + usuarioRevisoId);
        logger.debug("# totalServicio: " + mandoDiagnostico);
        logger.debug("# retorno: " + dedujoGarantia);
        logger.debug("# diagnostico: " + recibidoPor);
        logger.debug("# observaciones: " + entregadoA);
        dataContext.ordenServicioDao().setServiceOrderDetails(ordenId, usuarioRevisoId, mandoDiagnostico, dedujoGarantia, recibidoPor, entregadoA);
    }

    /**
     * The id and the text go to setServiceOrderNote. They are logged as cancelarOrdenServicio,
     * with the text under observaciones.
     */
    @Transactional
    @Override
    public void setOrdenServicioNota(final int ordenId, final String motivo) {
        logger.debug("### cancelarOrdenServicio");
        logger.debug("# ordenId: " + ordenId);
        logger.debug("# observaciones: " + motivo);
        dataContext.ordenServicioDao().setServiceOrderNote(ordenId, motivo);
    }

    /**
     * Only the order id is logged. The VentaDto and the product list go unlogged to
     * convertServiceOrderToSale, whose int is returned.
     */
    @Transactional
    @Override
    public int saveVentaProductos(final int ordenId, final VentaDto dto, final List<ProductoVentaDto> productos) {
        logger.debug("### crearOrdenServicioVenta");
        logger.debug("# ordenId: " + ordenId);
        return dataContext.ordenServicioDao().convertServiceOrderToSale(ordenId, dto, productos);
    }

    /**
     * Logs the same crearOrdenServicioVenta label as saveVentaProductos but calls
     * convertServiceOrderToIncome with an income DTO and its lines. Only the order id is logged.
     */
    @Transactional
    @Override
    public int saveIngresoPartidas(final int ordenId, final IngresoDto dto, final List<PartidaIngresoDto> partidas) {
        logger.debug("### crearOrdenServicioVenta");
        logger.debug("# ordenId: " + ordenId);
        return dataContext.ordenServicioDao().convertServiceOrderToIncome(ordenId, dto, partidas);
    }

    /* VENTA */

    @Transactional
    @Override
    public int registerVentaFactura(final VentaDto dto, final List<ProductoVentaDto> list, final List<Integer> movIds, final int ticketId) {
        // Four inputs go to insertSale in one call, and its int is returned. ticketId is a
        // primitive, so the log always shows a number for it.
        logger.debug("### crearVenta");
        logger.debug("# dto: " + dto);
        // list must not be null; its size() is read for this log line. movIds may be null and is
        // logged as "null".
        logger.debug("# productos: " + list.size());
        logger.debug("# otrasVentasId: " + movIds);
        logger.debug("# ticketTemporalId: " + ticketId);
        return dataContext.ventaDao().insertSale(dto, list, movIds, ticketId);
    }

    /**
     * The id is logged as prodVentaId and goes to ventaDao.cancelSaleInvoice. No service order DAO
     * is called here.
     */
    @Transactional
    @Override
    public void reopenOrdenServicio(final int ordenId) {
        logger.debug("### crearMovsSalidaAjusteVenta");
        logger.debug("# prodVentaId: " + ordenId);
        dataContext.ventaDao().cancelSaleInvoice(ordenId);
    }

    /**
     * The # labels (remId, ventaCajaId, pago, cambio and the rest) name the arguments by position
     * rather than by parameter name. Nothing is returned from updateSaleInvoice.
     */
    @Transactional
    @Override
    public void saveVentaCargos(final int ventaId, final int impresiones, final BigDecimal egresos, final BigDecimal efectivoRecibido, final String formaPago, final BigDecimal efectivoCambio, final String idCobro, final String metodoPagoReal, final String nombreReal, final String telefonoReal, final String tipoImpuestoReal) {
        logger.debug("### pagarVenta");
        logger.debug("# remId: " + ventaId);
        logger.debug("# ventaCajaId: " + impresiones);
        logger.debug("# pago: " + egresos);
        logger.debug("# cambio: " + efectivoRecibido);
        logger.debug("# moneda: " + formaPago);
        logger.debug("# montoUsd: " + efectivoCambio);
        logger.debug("# metodoPago: " + idCobro);
        logger.debug("# documento: " + metodoPagoReal);
        logger.debug("# documentoDos: " + nombreReal);
        logger.debug("# documentoTres: " + telefonoReal);
        logger.debug("# mpDetalle: " + tipoImpuestoReal);
        // Eleven arguments are forwarded by position. ventaId and impresiones are both int, three
        // BigDecimal amounts are interleaved with Strings, and the last four are consecutive
        // Strings. A swap among same-typed arguments compiles silently.
        dataContext.ventaDao().updateSaleInvoice(ventaId, impresiones, egresos, efectivoRecibido, formaPago, efectivoCambio, idCobro, metodoPagoReal, nombreReal, telefonoReal, tipoImpuestoReal);
    }

    /**
     * The int and the String go to setSaleInvoiceNote. The log shows the int as ventaId and the
     * text as metodoPago.
     */
    @Transactional
    @Override
    public void setVentaCliente(final int clienteId, final String idCobro) {
        logger.debug("### modificarVenta");
        logger.debug("# ventaId: " + clienteId);
        logger.debug("# metodoPago: " + idCobro);
        dataContext.ventaDao().setSaleInvoiceNote(clienteId, idCobro);
    }

    /**
     * Both ints go to setSaleInvoiceStatus by position, the first logged as ventaId and the second
     * as clienteId.
     */
    @Transactional
    @Override
    public void setVentaVendedor(final int clienteId, final int agenteVentasId) {
        logger.debug("### modificarVenta");
        logger.debug("# ventaId: " + clienteId);
        logger.debug("# clienteId: " + agenteVentasId);
        dataContext.ventaDao().setSaleInvoiceStatus(clienteId, agenteVentasId);
    }

    /**
     * The id is logged as remId and sent to convertRemisionToSale, whose int result is returned to
     * the caller.
     */
    @Transactional
    @Override
    public int cancelVentaDevolucion(final int clienteId) {
        logger.debug("### convertirVenta");
        logger.debug("# remId: " + clienteId);
        return dataContext.ventaDao().convertRemisionToSale(clienteId);
    }

    /**
     * prodsVentaDev is a list of DevolverSupport items logged through its toString. The int result
     * of returnSaleItems is returned as is.
     */
    @Transactional
    @Override
    public int saveDevolucion(final int ventaId, final List<DevolverSupport> prodsVentaDev, final String metodoPago, final int idCobro, final int ventaCajaId, final int cajaId) {
        logger.debug("### devolverVenta");
        logger.debug("# ventaId: " + ventaId);
        logger.debug("# prodsVentaDev: " + prodsVentaDev);
        logger.debug("# metodoPago: " + metodoPago);
        logger.debug("# terminalId: " + idCobro);
        logger.debug("# ventaCajaId: " + ventaCajaId);
        logger.debug("# almacenId: " + cajaId);
        // idCobro, ventaCajaId and cajaId are three consecutive ints forwarded by position.
        return dataContext.ventaDao().returnSaleItems(ventaId, prodsVentaDev, metodoPago, idCobro, ventaCajaId, cajaId);
    }

    /**
     * The id goes to markSaleReturned, logged as cancelarVenta, and nothing is returned.
     */
    @Transactional
    @Override
    public void closeDevolucion(final int ventaId) {
        logger.debug("### cancelarVenta");
        logger.debug("# ventaId: " + ventaId);
        dataContext.ventaDao().markSaleReturned(ventaId);
    }

    /* INGRESO */

    @Transactional
    @Override
    public int registerIngresoCfdi(final List<Integer> ventasIds, final IngresoDto ingreso, final List<PartidaIngresoDto> partidas, final List<CfdiRelacionadoDto> relaciones) {
        // Goes to ventaDao rather than ingresoDao. linkSaleToIncome receives the sale ids, the
        // income DTO, its lines and the related CFDI list in a single call.
        logger.debug("### crearIngresoDesdeVentas");
        logger.debug("# ventaIds: " + ventasIds);
        logger.debug("# ingresoDto: " + ingreso);
        // partidas must not be null; its size() is read for this log line. relaciones is forwarded
        // without being logged.
        logger.debug("# partidas: " + partidas.size());
        return dataContext.ventaDao().linkSaleToIncome(ventasIds, ingreso, partidas, relaciones);
    }

    /**
     * The sale id goes to clearSaleInvoice, logged as incrementarVentaImpresion, and nothing is
     * returned.
     */
    @Transactional
    @Override
    public void cancelIngreso2(final int ventaId) {
        logger.debug("### incrementarVentaImpresion");
        logger.debug("# ventaId: " + ventaId);
        dataContext.ventaDao().clearSaleInvoice(ventaId);
    }

    /* AGENTE VENTAS */

    @Transactional
    @Override
    public int saveAgenteVentas(final AgenteVentasDto dto) {
        // Returns the int from insertSalesAgent, after logging the DTO.
        logger.debug("### crearAgenteVentas");
        logger.debug("# dto: " + dto);
        return dataContext.agenteVentasDao().insertSalesAgent(dto);
    }

    /**
     * The agent DTO goes to updateSalesAgent under modificarAgenteVentas, and nothing is returned.
     */
    @Transactional
    @Override
    public void deleteAgenteVentas(final AgenteVentasDto dto) {
        logger.debug("### modificarAgenteVentas");
        logger.debug("# dto: " + dto);
        dataContext.agenteVentasDao().updateSalesAgent(dto);
    }

    /**
     * The id is logged as agenteVentasId and goes to removeSalesAgent with no result.
     */
    @Transactional
    @Override
    public void deactivateAgenteVentas(final int id) {
        logger.debug("### eliminarAgenteVentas");
        logger.debug("# agenteVentasId: " + id);
        dataContext.agenteVentasDao().removeSalesAgent(id);
    }

    /**
     * The int, logged as sucursalId, and the Date, logged as desde, go to countSalesByDate, and
     * its int result is returned. This method and the next share the label
     * importarVentasFrontRest.
     */
    @Override
    @Transactional
    public int setFechaVenta(final int ventaId, final Date fechaVenta) {
        logger.debug("### importarVentasFrontRest");
        logger.debug("# sucursalId: " + ventaId);
        logger.debug("# desde: " + fechaVenta);
        return dataContext.importacionVentaDao().countSalesByDate(ventaId, fechaVenta);
    }

    /**
     * Returns the VentaDto from findSale as is, including null if the DAO yields null. The
     * annotation is not readOnly, so the lookup runs in a read-write transaction.
     */
    @Override
    @Transactional
    public VentaDto findVentaByFolio(final int ventaCajaId, final String cliente, final int mesero) {
        logger.debug("### importarVentasFrontRest");
        logger.debug("# sucursalId: " + ventaCajaId);
        logger.debug("# serie: " + cliente);
        logger.debug("# numero: " + mesero);
        return dataContext.importacionVentaDao().findSale(ventaCajaId, cliente, mesero);
    }

    /**
     * The id goes to importacionVentaDao.cancelSale under eliminarVentaFrontRest, and nothing is
     * returned.
     */
    @Override
    @Transactional
    public void cancelCobro(final int ventaId) {
        logger.debug("### eliminarVentaFrontRest");
        logger.debug("# ventaId: " + ventaId);
        dataContext.importacionVentaDao().cancelSale(ventaId);
    }

    /* CONFIGURACION */

    @Transactional
    @Override
    public void setStringInt(final String nombre, final int valor) {
        // Each configuration setter from here through setConfiguracionLista shares the guardarConf
        // label and logs nombre and valor, so the value's type shows only through its printed
        // text. This one hands an int to setInt.
        logger.debug("### guardarConf");
        logger.debug("# nombre: " + nombre);
        logger.debug("# valor: " + valor);
        dataContext.configuracionDao().setInt(nombre, valor);
    }

    @Transactional
    @Override
    public void setConfiguracionBoolean(final String nombre, final boolean valor) {
        // A primitive boolean prints as true or false and goes to setBoolean under the given key.
        logger.debug("### guardarConf");
        logger.debug("# nombre: " + nombre);
        logger.debug("# valor: " + valor);
        dataContext.configuracionDao().setBoolean(nombre, valor);
    }

    @Transactional
    @Override
    public void setConfiguracionTexto(final String nombre, final String valor) {
        // The String value goes to setString. A null logs as null and is forwarded.
        logger.debug("### guardarConf");
        logger.debug("# nombre: " + nombre);
        logger.debug("# valor: " + valor);
        dataContext.configuracionDao().setString(nombre, valor);
    }

    @Transactional
    @Override
    public void setConfiguracionFecha(final String nombre, final Date valor) {
        // A java.util.Date is logged through Date.toString in the JVM's default time zone and
        // passed to setDate unchanged.
        logger.debug("### guardarConf");
        logger.debug("# nombre: " + nombre);
        logger.debug("# valor: " + valor);
        dataContext.configuracionDao().setDate(nombre, valor);
    }

    @Transactional
    @Override
    public void setConfiguracionFechaLocal(final String nombre, final LocalDate valor) {
        // LocalDate.toString prints year, month and day in ISO form, so this log line does not
        // depend on the time zone. The value goes to setLocalDate.
        logger.debug("### guardarConf");
        logger.debug("# nombre: " + nombre);
        logger.debug("# valor: " + valor);
        dataContext.configuracionDao().setLocalDate(nombre, valor);
    }

    @Transactional
    @Override
    public void setConfiguracionFechaHora(final String nombre, final LocalDateTime valor) {
        // LocalDateTime has no zone, so the logged text and the value sent to setLocalDateTime
        // carry no offset.
        logger.debug("### guardarConf");
        logger.debug("# nombre: " + nombre);
        logger.debug("# valor: " + valor);
        dataContext.configuracionDao().setLocalDateTime(nombre, valor);
    }

    @Transactional
    @Override
    public void setConfiguracionDecimal(final String nombre, final BigDecimal valor) {
        // Concatenation uses BigDecimal.toString, which can print scientific notation: new
        // BigDecimal("1E+3") logs as 1E+3, not 1000. The value reaches setDecimal with its scale
        // unchanged.
        logger.debug("### guardarConf");
        logger.debug("# nombre: " + nombre);
        logger.debug("# valor: " + valor);
        dataContext.configuracionDao().setDecimal(nombre, valor);
    }

    @Transactional
    @Override
    public void setConfiguracionObjeto(final String nombre, final JSONObject valor) {
        // The JSONObject is logged as compact JSON text, and the same object is handed to
        // setJsonObject.
        logger.debug("### guardarConf");
        logger.debug("# nombre: " + nombre);
        logger.debug("# valor: " + valor);
        dataContext.configuracionDao().setJsonObject(nombre, valor);
    }

    @Transactional
    @Override
    public void setConfiguracionLista(final String nombre, final JSONArray array) {
        // The JSONArray is logged as JSON text, and the same object is handed to setJsonArray.
        logger.debug("### guardarConf");
        logger.debug("# nombre: " + nombre);
        logger.debug("# valor: " + array);
        dataContext.configuracionDao().setJsonArray(nombre, array);
    }

    @Transactional
    @Override
    public void setConfiguracionMapa(final String nombre, final Map<String, Boolean> columnas) {
        // Logged under guardarConfColumns rather than guardarConf, with the name printed as tabla.
        // The map of Boolean flags goes to setFlags.
        logger.debug("### guardarConfColumns");
        logger.debug("# tabla: " + nombre);
        // columnas must not be null; its size() is read for this log line. Only the entry count is
        // logged, not the map contents.
        logger.debug("# columnas: " + columnas.size());
        dataContext.configuracionDao().setFlags(nombre, columnas);
    }

    /* ARCHIVO */

    @Transactional
    @Override
    public int saveArchivoConfiguracion(final String uid, final byte[] data) {
        // The uid is logged as nombre. The byte array goes unlogged to saveFile, whose int result
        // is returned.
        logger.debug("### crearArchivo");
        logger.debug("# nombre: " + uid);
        return dataContext.archivoDao().saveFile(uid, data);
    }

    @Transactional
    @Override
    public void cancelCotizacionLegacy(final int archivoId) {
        // The id goes to archivoDao.deleteFile, logged as eliminarArchivo. No quotation DAO is
        // reached.
        logger.debug("### eliminarArchivo");
        logger.debug("# archivoId: " + archivoId);
        dataContext.archivoDao().deleteFile(archivoId);
    }

    @Transactional
    @Override
    public void printVenta(final int archivoId) {
        // The id goes to clearFile under corregirArchivoTfdNs, and nothing is returned.
        logger.debug("### corregirArchivoTfdNs");
        logger.debug("# archivoId: " + archivoId);
        dataContext.archivoDao().clearFile(archivoId);
    }

    /* COTIZADOR */

    @Transactional
    @Override
    public int saveCotizador(final CotizadorDto dto, final String uid, final byte[] data) {
        // The uid is logged as firma, and the bytes are not logged. The DTO, uid and bytes reach
        // saveQuoter in order, and its int is returned.
        logger.debug("### crearCotizador");
        logger.debug("# dto: " + dto);
        logger.debug("# firma: " + uid);
        return dataContext.cotizadorDao().saveQuoter(dto, uid, data);
    }

    @Transactional
    @Override
    public void updateCotizador(final CotizadorDto dto, final String uid, final byte[] data) {
        // Same arguments as saveCotizador, sent to updateQuoter under editarCotizador, and nothing
        // is returned.
        logger.debug("### editarCotizador");
        logger.debug("# dto: " + dto);
        logger.debug("# firma: " + uid);
        dataContext.cotizadorDao().updateQuoter(dto, uid, data);
    }


    /**
     * The id goes to deleteQuoter under eliminarCotizador, with no result.
     */
    @Transactional
    @Override
    public void printCotizacion(final int id) {
        logger.debug("### eliminarCotizador");
        logger.debug("# id: " + id);
        dataContext.cotizadorDao().deleteQuoter(id);
    }

    /**
     * The id goes to removeQuoterSignature, logged as eliminarCotizadorFirma. The quoter itself is
     * passed to no delete call here.
     */
    @Transactional
    @Override
    public void printOrdenServicio(final int id) {
        logger.debug("### eliminarCotizadorFirma");
        logger.debug("# id: " + id);
        dataContext.cotizadorDao().removeQuoterSignature(id);
    }

    /* SUCURSAL */

    @Transactional
    @Override
    public int saveSucursal(final SucursalDto dto) {
        // Returns the int from saveBranch, after logging the branch DTO.
        logger.debug("### crearSucursal");
        logger.debug("# dto: " + dto);
        return dataContext.sucursalDao().saveBranch(dto);
    }

    /**
     * The branch DTO goes to updateBranch under editarSucursal, and nothing is returned.
     */
    @Transactional
    @Override
    public void deleteSucursal(final SucursalDto dto) {
        logger.debug("### editarSucursal");
        logger.debug("# dto: " + dto);
        dataContext.sucursalDao().updateBranch(dto);
    }

    /**
     * The branch id goes to deleteBranch, logged as eliminarSucursal.
     */
    @Transactional
    @Override
    public void printFactura(final int sucursalId) {
        logger.debug("### eliminarSucursal");
        logger.debug("# id: " + sucursalId);
        dataContext.sucursalDao().deleteBranch(sucursalId);
    }

    /* CERTIFICADO EMISOR */

    @Transactional
    @Override
    public CertificadoEmisorDto saveCertificadoEmisor(final CertificadoEmisorDto dto, final ArchivoDto certdato, final ArchivoDto keydato) {
        // Both ArchivoDto arguments are logged through their toString and go to saveCertificado
        // after the DTO. The CertificadoEmisorDto it returns is passed back whether or not it is
        // the same object as the input.
        logger.debug("### CertificadoEmisorDto");
        logger.debug("# dto: " + dto);
        logger.debug("# archivoCer: " + certdato);
        logger.debug("# archivoKey: " + keydato);
        return dataContext.certificadoEmisorDao().saveCertificado(dto, certdato, keydato);
    }

    /**
     * The serie String goes to deleteBySerie on the emisor certificate DAO, logged as
     * eliminarCertificadoEmisor.
     */
    @Transactional
    @Override
    public void setEmpresaRfc(final String serie) {
        logger.debug("### eliminarCertificadoEmisor");
        logger.debug("# serie: " + serie);
        dataContext.certificadoEmisorDao().deleteBySerie(serie);
    }

    /* CERTIFICADO PERSONA */

    @Transactional
    @Override
    public CertificadoPersonaDto saveCertificadoPersona(final CertificadoPersonaDto dto, final ArchivoDto certdato) {
        // Takes one file, unlike saveCertificadoEmisor, which takes two. It returns the
        // CertificadoPersonaDto from saveCertificadoPersona.
        logger.debug("### crearCertificadoPersona");
        logger.debug("# dto: " + dto);
        logger.debug("# archivoDto: " + certdato);
        return dataContext.certificadoPersonaDao().saveCertificadoPersona(dto, certdato);
    }

    /**
     * Same single String argument as setEmpresaRfc, but it goes to certificadoPersonaDao.delete,
     * so the two differ only in the DAO reached.
     */
    @Transactional
    @Override
    public void deleteEmpresaRfc(final String serie) {
        logger.debug("### eliminarCertificadoPersona");
        logger.debug("# serie: " + serie);
        dataContext.certificadoPersonaDao().delete(serie);
    }

    /* FOLIOS CFDI */

    @Transactional
    @Override
    public int saveFoliosCfdi(final FoliosCfdiDto dto) {
        // Returns the int from saveFolio, logged as crearFoliosCfdi.
        logger.debug("### crearFoliosCfdi");
        logger.debug("# dto: " + dto);
        return dataContext.foliosCfdiDao().saveFolio(dto);
    }

    /**
     * The DTO goes to updateFolio under actualizarFoliosCfdi, and nothing is returned.
     */
    @Transactional
    @Override
    public void deleteFoliosCfdi(final FoliosCfdiDto dto) {
        logger.debug("### actualizarFoliosCfdi");
        logger.debug("# dto: " + dto);
        dataContext.foliosCfdiDao().updateFolio(dto);
    }

    /**
     * The id goes to deleteFolio under eliminarFoliosCfdi.
     */
    @Transactional
    @Override
    public void printReciboPago(final int ventaCajaId) {
        logger.debug("### eliminarFoliosCfdi");
        logger.debug("# id: " + ventaCajaId);
        dataContext.foliosCfdiDao().deleteFolio(ventaCajaId);
    }

    /**
     * Both ints go to setFolioRange by position, the second logged as ultimoFolioUsado, so
     * swapping them would compile.
     */
    @Transactional
    @Override
    public void setFolioSiguiente(final int id, final int folio) {
        logger.debug("### actualizarFoliosCfdiUltimoFolio");
        logger.debug("# id: " + id);
        logger.debug("# ultimoFolioUsado: " + folio);
        dataContext.foliosCfdiDao().setFolioRange(id, folio);
    }

    /* PERSONA */

    @Transactional
    @Override
    public int savePersona(final PersonaDto dto, final List<DomicilioFiscalDto> domicilios) {
        // The person DTO and its list of fiscal addresses go to savePersona together. The list is
        // logged in full, and a null list is forwarded.
        logger.debug("### crearPersona");
        logger.debug("# dto: " + dto);
        logger.debug("# doms: " + domicilios);
        return dataContext.personaDao().savePersona(dto, domicilios);
    }

    /**
     * Same pair as savePersona, sent to updatePersona under editarPersona, and nothing is
     * returned.
     */
    @Transactional
    @Override
    public void updatePersona(final PersonaDto dto, final List<DomicilioFiscalDto> domicilios) {
        logger.debug("### editarPersona");
        logger.debug("# dto: " + dto);
        logger.debug("# doms: " + domicilios);
        dataContext.personaDao().updatePersona(dto, domicilios);
    }

    /**
     * The id goes to removePersona, logged as eliminarPersona. No address method is called here.
     */
    @Transactional
    @Override
    public void printEtiquetaPersona(final int personaId) {
        logger.debug("### eliminarPersona");
        logger.debug("# personaId: " + personaId);
        dataContext.personaDao().removePersona(personaId);
    }

    /**
     * The two Strings are adjacent and reach updateTipoProveedorServicio by position, logged as
     * tipoProveedor and tipoServicio.
     */
    @Transactional
    @Override
    public void setPersonaContacto(final int id, final String tipoProveedor, final String tipoServicio) {
        logger.debug("### setPersonaTipoProveedor");
        logger.debug("# personaId: " + id);
        logger.debug("# tipoProveedor: " + tipoProveedor);
        logger.debug("# tipoServicio: " + tipoServicio);
        dataContext.personaDao().updateTipoProveedorServicio(id, tipoProveedor, tipoServicio);
    }

    /**
     * This is a lookup, but the annotation is not readOnly. It runs in an ordinary read-write
     * transaction that commits on normal return, like the writes around it.
     */
    @Transactional
    @Override
    public PersonaDto findPersonaByRfc(final String rfc) {
        // The RFC String goes to markClienteByRfc, and its PersonaDto is returned unchanged,
        // including null if that is what the DAO yields.
        logger.debug("### isCliente");
        logger.debug("# rfc: " + rfc);
        return dataContext.personaDao().markClienteByRfc(rfc);
    }

    @Transactional
    @Override
    public PersonaDto findPersonaByNombre(final String nombre) {
        // Logged under the same isCliente label as findPersonaByRfc. The String argument goes to
        // markProveedorByRfc, and the PersonaDto it returns is passed back as is.
        logger.debug("### isCliente");
        logger.debug("# rfc: " + nombre);
        return dataContext.personaDao().markProveedorByRfc(nombre);
    }

    /**
     * Neither id is logged for this operation, only its label.
     */
    @Transactional
    @Override
    public void setPersonaPrincipal(final int id, final int agenteVentasId) {
        // Both ints reach movePersona by position, so swapping them compiles silently.
        logger.debug("### moverPersona");
        dataContext.personaDao().movePersona(id, agenteVentasId);
    }

    @Transactional
    @Override
    public int saveDomicilioFiscal(final DomicilioFiscalDto dto) {
        // Returns the int from saveDomicilioFiscal on personaDao. Only the DTO is passed.
        logger.debug("### crearPersonaDomicilio");
        logger.debug("# dto: " + dto);
        return dataContext.personaDao().saveDomicilioFiscal(dto);
    }

    /**
     * The address DTO goes to updateDomicilioFiscal under editarPersonaDomicilio.
     */
    @Transactional
    @Override
    public void deleteDomicilioFiscal(final DomicilioFiscalDto dto) {
        logger.debug("### editarPersonaDomicilio");
        logger.debug("# dto: " + dto);
        dataContext.personaDao().updateDomicilioFiscal(dto);
    }

    /**
     * Cargo addresses use saveDomicilioCartaPorte on the same personaDao, and its int is returned.
     */
    @Transactional
    @Override
    public int saveDomicilioCartaPorte(final DomicilioCartaPorteDto dto) {
        logger.debug("### crearPersonaDomicilioCp");
        logger.debug("# dto: " + dto);
        return dataContext.personaDao().saveDomicilioCartaPorte(dto);
    }

    /**
     * The DTO goes to updateDomicilioCartaPorte under editarPersonaDomicilioCp.
     */
    @Transactional
    @Override
    public void deleteDomicilioCartaPorte(final DomicilioCartaPorteDto dto) {
        logger.debug("### editarPersonaDomicilioCp");
        logger.debug("# dto: " + dto);
        dataContext.personaDao().updateDomicilioCartaPorte(dto);
    }

    /**
     * Logged with the same editarPersonaDomicilioCp label as the update above, but it sends the id
     * to removeDomicilio.
     */
    @Transactional
    @Override
    public void printDomicilio(final int domicilioId) {
        logger.debug("### editarPersonaDomicilioCp");
        logger.debug("# domicilioId: " + domicilioId);
        dataContext.personaDao().removeDomicilio(domicilioId);
    }

    /* CUENTA BANCARIA */

    @Transactional
    @Override
    public int saveCuentaBancaria(final CuentaBancariaDto dto) {
        // Returns the int from saveAccount, after logging the account DTO.
        logger.debug("### crearCuentaBancaria");
        logger.debug("# dto: " + dto);
        return dataContext.cuentaBancariaDao().saveAccount(dto);
    }

    /**
     * The DTO goes to updateAccount under editarCuentaBancaria, and nothing is returned.
     */
    @Transactional
    @Override
    public void deleteCuentaBancaria(final CuentaBancariaDto dto) {
        logger.debug("### editarCuentaBancaria");
        logger.debug("# dto: " + dto);
        dataContext.cuentaBancariaDao().updateAccount(dto);
    }

    /**
     * The id goes to deleteAccount under eliminarCuentaBancaria.
     */
    @Transactional
    @Override
    public void printCuentaBancaria(final int id) {
        logger.debug("### eliminarCuentaBancaria");
        logger.debug("# id: " + id);
        dataContext.cuentaBancariaDao().deleteAccount(id);
    }

    /* EMPLEADO NOMINA */

    @Transactional
    @Override
    public int saveEmpleadoNomina(final EmpleadoNominaDto dto, final PersonaDto persona, final List<DomicilioFiscalDto> domicilios) {
        // The employee, person and address list go to saveEmployee in one call, and its int result
        // is returned.
        logger.debug("### crearEmpleadoNomina");
        logger.debug("# dto: " + dto);
        logger.debug("# persona: " + persona);
        logger.debug("# doms: " + domicilios);
        return dataContext.empleadoNominaDao().saveEmployee(dto, persona, domicilios);
    }

    /**
     * The person is logged before the DTO, but the DAO still receives the DTO, the person and the
     * list in signature order.
     */
    @Transactional
    @Override
    public void updateEmpleadoNomina(final EmpleadoNominaDto dto, final PersonaDto persona, final List<DomicilioFiscalDto> domicilios) {
        logger.debug("### editarEmpleadoNomina");
        logger.debug("# persona: " + persona);
        logger.debug("# dto: " + dto);
        logger.debug("# doms: " + domicilios);
        dataContext.empleadoNominaDao().updateEmployee(dto, persona, domicilios);
    }

    /**
     * Uses the one-argument updateEmployee overload, whereas updateEmpleadoNomina uses the
     * three-argument one. Both are logged as editarEmpleadoNomina, as is setEmpleadoActivo.
     */
    @Transactional
    @Override
    public void deleteEmpleadoNomina(final EmpleadoNominaDto dto) {
        logger.debug("### editarEmpleadoNomina");
        logger.debug("# dto: " + dto);
        dataContext.empleadoNominaDao().updateEmployee(dto);
    }

    /**
     * The boolean is logged as ignorarIsn and passed to setEmployeeActive after the id.
     */
    @Transactional
    @Override
    public void setEmpleadoActivo(final int id, final boolean sdi) {
        logger.debug("### editarEmpleadoNomina");
        logger.debug("# empleadoId: " + id);
        logger.debug("# ignorarIsn: " + sdi);
        dataContext.empleadoNominaDao().setEmployeeActive(id, sdi);
    }

    /**
     * Both ints go to deleteEmployee, the second logged as empleadoIdParaCfdis. Their order is
     * positional and not checked.
     */
    @Transactional
    @Override
    public void setEmpleadoJornada(final int id, final int personaRelacionId) {
        logger.debug("### eliminarEmpleadoNomina");
        logger.debug("# empleadoId: " + id);
        logger.debug("# empleadoIdParaCfdis: " + personaRelacionId);
        dataContext.empleadoNominaDao().deleteEmployee(id, personaRelacionId);
    }

    /**
     * Logged under activarEmpleado. Labels follow position: tipoIdentificadorPtu prints as
     * tablaVacaciones, periodoPagoNombre as tipoSalario and ptuValor as dpvp.
     */
    @Transactional
    @Override
    public void saveContratoNomina(final int empleadoId, final LocalDate fechaAntiguedad, final LocalDate fechaImss, final int diasAguinaldo, final String tipoIdentificadorPtu, final BigDecimal salarioOrdinario, final BigDecimal factorIntegracion, final BigDecimal salarioDiarioIntegrado, final BigDecimal sueldoBaseCotizacion, final String periodoPagoNombre, final String tipoContratoNombre, final BigDecimal diasAsimilables, final int tipoJornadaId, final BigDecimal ptuValor) {
        logger.debug("### activarEmpleado");
        logger.debug("# empleadoId: " + empleadoId);
        logger.debug("# fechaIngreso: " + fechaAntiguedad);
        logger.debug("# fechaImss: " + fechaImss);
        logger.debug("# diasAguinaldo: " + diasAguinaldo);
        logger.debug("# tablaVacaciones: " + tipoIdentificadorPtu);
        logger.debug("# sd: " + salarioOrdinario);
        logger.debug("# factor: " + factorIntegracion);
        logger.debug("# sdi: " + salarioDiarioIntegrado);
        logger.debug("# sbc: " + sueldoBaseCotizacion);
        logger.debug("# tipoSalario: " + periodoPagoNombre);
        logger.debug("# tipoPago: " + tipoContratoNombre);
        logger.debug("# dap: " + diasAsimilables);
        logger.debug("# dvdp: " + tipoJornadaId);
        logger.debug("# dpvp: " + ptuValor);
        // Fourteen arguments are forwarded by position, including two LocalDates and four
        // consecutive BigDecimals: salarioOrdinario, factorIntegracion, salarioDiarioIntegrado and
        // sueldoBaseCotizacion. A swap among these compiles silently and changes which salary
        // figure is stored where.
        dataContext.empleadoNominaDao().updateEmploymentData(empleadoId, fechaAntiguedad, fechaImss, diasAguinaldo, tipoIdentificadorPtu, salarioOrdinario, factorIntegracion, salarioDiarioIntegrado, sueldoBaseCotizacion, periodoPagoNombre, tipoContratoNombre, diasAsimilables, tipoJornadaId, ptuValor);
    }

    /**
     * The id, date and BigDecimal go to addSalaryChange, with the amount logged as sueldoPeriodo.
     */
    @Transactional
    @Override
    public void addSalarioNomina(final int empleadoId, final LocalDate fecha, final BigDecimal orden) {
        logger.debug("### activarAsimilables");
        logger.debug("# empleadoId: " + empleadoId);
        logger.debug("# fechaIngreso: " + fecha);
        logger.debug("# sueldoPeriodo: " + orden);
        dataContext.empleadoNominaDao().addSalaryChange(empleadoId, fecha, orden);
    }

    /**
     * The employee id goes to closeEmployment under cancelarActivacionEmpleado.
     */
    @Transactional
    @Override
    public void cancelNomina(final int empleadoId) {
        logger.debug("### cancelarActivacionEmpleado");
        logger.debug("# empleadoId: " + empleadoId);
        dataContext.empleadoNominaDao().closeEmployment(empleadoId);
    }

    /**
     * Returns the EventoSalarioDto from createSalaryEvent. The three Strings sit at positions
     * three, nine and ten, with five BigDecimals between them logged as valor, sd, factor, sdi and
     * sbc.
     */
    @Transactional
    @Override
    public EventoSalarioDto saveEventoSalario(final int idPersonaRelacion, final LocalDate fechaInicio, final String fechaAsimilados, final BigDecimal metodoCfdi, final BigDecimal bandera, final BigDecimal nombreCompleto, final BigDecimal montoAnterior, final BigDecimal montoActual, final String incrementoSalario, final String bonoSalario) {
        logger.debug("### crearEmpleadoEventoSalario");
        logger.debug("# empleadoId: " + idPersonaRelacion);
        logger.debug("# fecha: " + fechaInicio);
        logger.debug("# tipo: " + fechaAsimilados);
        logger.debug("# valor: " + metodoCfdi);
        logger.debug("# sd: " + bandera);
        logger.debug("# factor: " + nombreCompleto);
        logger.debug("# sdi: " + montoAnterior);
        logger.debug("# sbc: " + montoActual);
        logger.debug("# tipoSalario: " + incrementoSalario);
        logger.debug("# tipoPago: " + bonoSalario);
        // Five consecutive BigDecimals and several Strings are forwarded by position. Keep the
        // order matched to the DAO signature, because a swap compiles silently.
        return dataContext.empleadoNominaDao().createSalaryEvent(idPersonaRelacion, fechaInicio, fechaAsimilados, metodoCfdi, bandera, nombreCompleto, montoAnterior, montoActual, incrementoSalario, bonoSalario);
    }

    /**
     * Passes the id list with one date, one String and one BigDecimal to createSalaryEvents, and
     * returns its list as is.
     */
    @Transactional
    @Override
    public List<EventoSalarioDto> saveEventosSalario(final List<Integer> idPersonaRelacion, final LocalDate fechaInicio, final String fechaAsimilados, final BigDecimal metodoCfdi) {
        logger.debug("### crearEmpleadosEventoSalario");
        logger.debug("# empleadosId: " + idPersonaRelacion);
        logger.debug("# fecha: " + fechaInicio);
        logger.debug("# tipo: " + fechaAsimilados);
        logger.debug("# valor: " + metodoCfdi);
        // The id list is logged through its toString, so a null list is logged as "null" and
        // forwarded to the DAO.
        return dataContext.empleadoNominaDao().createSalaryEvents(idPersonaRelacion, fechaInicio, fechaAsimilados, metodoCfdi);
    }

    /**
     * Shares the crearEmpleadosEventoSalario label with saveEventosSalario, but goes to
     * createAsimiladoSalaryEvent for one id and returns its EventoSalarioDto.
     */
    @Transactional
    @Override
    public EventoSalarioDto updateEventoSalario(final int idPersonaRelacion, final LocalDate fechaInicio, final BigDecimal metodoCfdi) {
        logger.debug("### crearEmpleadosEventoSalario");
        logger.debug("# empleadoId: " + idPersonaRelacion);
        logger.debug("# fecha: " + fechaInicio);
        logger.debug("# sueldoPeriodo: " + metodoCfdi);
        return dataContext.empleadoNominaDao().createAsimiladoSalaryEvent(idPersonaRelacion, fechaInicio, metodoCfdi);
    }

    /**
     * The id goes to cancelSalaryEvent under eliminarEmpleadoEventoSalario.
     */
    @Transactional
    @Override
    public void closeNomina(final int eventoSalarioId) {
        logger.debug("### eliminarEmpleadoEventoSalario");
        logger.debug("# eventoSalarioId: " + eventoSalarioId);
        dataContext.empleadoNominaDao().cancelSalaryEvent(eventoSalarioId);
    }

    @Transactional
    @Override
    public void recalcularNominas() {
        logger.debug("### procesarVacaciones");
        // Both DAO arguments are always null from this entry point. The method itself takes no
        // input.
        dataContext.vacacionesDao().setVacationStart(null, null);
    }

    /**
     * Goes to vacacionesDao.saveVacation. The second int is logged as anio and the String as
     * tablaVac, and the int result is returned.
     */
    @Transactional
    @Override
    public int saveNominaPeriodo(final int empleadoId, final int ejercicio, final String notas) {
        logger.debug("### crearVacaciones");
        logger.debug("# empleadoId: " + empleadoId);
        logger.debug("# anio: " + ejercicio);
        logger.debug("# tablaVac: " + notas);
        return dataContext.vacacionesDao().saveVacation(empleadoId, ejercicio, notas);
    }

    /**
     * The id and the String go to setVacationNote, logged as vacacionesId and tablaVac.
     */
    @Transactional
    @Override
    public void setNominaNota(final int nominaPeriodoId, final String notas) {
        logger.debug("### actualizarVacaciones");
        logger.debug("# vacacionesId: " + nominaPeriodoId);
        logger.debug("# tablaVac: " + notas);
        dataContext.vacacionesDao().setVacationNote(nominaPeriodoId, notas);
    }

    /**
     * The id goes to deleteVacation under eliminarVacaciones.
     */
    @Transactional
    @Override
    public void reopenNomina(final int vacacionesId) {
        logger.debug("### eliminarVacaciones");
        logger.debug("# vacacionesId: " + vacacionesId);
        dataContext.vacacionesDao().deleteVacation(vacacionesId);
    }

    /**
     * The int fechaBaja is logged as dias. The id, date and count reach scheduleVacationDays, and
     * its list is returned unchanged.
     */
    @Transactional
    @Override
    public List<PagoVacacionesDto> listPagosVacaciones(final int nominaPeriodoId, final LocalDate fechaAcuse, final int fechaBaja) {
        logger.debug("### programarVacacionesDisfrutadas");
        logger.debug("# vacacionesId: " + nominaPeriodoId);
        logger.debug("# fechaInicio: " + fechaAcuse);
        logger.debug("# dias: " + fechaBaja);
        return dataContext.vacacionesDao().scheduleVacationDays(nominaPeriodoId, fechaAcuse, fechaBaja);
    }

    /**
     * The BigDecimal is logged as diasPago, and the PagoVacacionesDto from addVacationPayment
     * comes back as is.
     */
    @Transactional
    @Override
    public PagoVacacionesDto savePagoVacaciones(final int nominaPeriodoId, final LocalDate fechaTermino, final BigDecimal diasSaldo) {
        logger.debug("### programarVacacionesTrabajadas");
        logger.debug("# vacacionesId: " + nominaPeriodoId);
        logger.debug("# fecha: " + fechaTermino);
        logger.debug("# diasPago: " + diasSaldo);
        return dataContext.vacacionesDao().addVacationPayment(nominaPeriodoId, fechaTermino, diasSaldo);
    }

    /**
     * The id goes to deleteVacationPayment under eliminarPagoVacaciones.
     */
    @Transactional
    @Override
    public void cancelPagoVacaciones(final int pagoVacacionesId) {
        logger.debug("### eliminarPagoVacaciones");
        logger.debug("# pagoVacacionesId: " + pagoVacacionesId);
        dataContext.vacacionesDao().deleteVacationPayment(pagoVacacionesId);
    }

    /**
     * The String is logged as tipoPago and the BigDecimal as diasPago before all four values reach
     * addVacationBonus, whose DTO is returned.
     */
    @Transactional
    @Override
    public PagoPrimaVacacionalDto savePagoPrimaVacacional(final int nominaPeriodoId, final LocalDate fechaPago, final String notas, final BigDecimal diasProteccion) {
        logger.debug("### programarPagoPrimaVacacional");
        logger.debug("# vacacionesId: " + nominaPeriodoId);
        logger.debug("# fechaPago: " + fechaPago);
        logger.debug("# tipoPago: " + notas);
        logger.debug("# diasPago: " + diasProteccion);
        return dataContext.vacacionesDao().addVacationBonus(nominaPeriodoId, fechaPago, notas, diasProteccion);
    }

    /**
     * The id goes to deleteVacationBonus under eliminarPagoPrimaVacacional.
     */
    @Transactional
    @Override
    public void cancelPagoVacacion(final int pagoPrimaVacacionalId) {
        logger.debug("### eliminarPagoPrimaVacacional");
        logger.debug("# pagoPrimaVacacionalId: " + pagoPrimaVacacionalId);
        dataContext.vacacionesDao().deleteVacationBonus(pagoPrimaVacacionalId);
    }

    /* IMPUESTO CONFIG */

    @Transactional
    @Override
    public ImpuestoDto saveImpuesto(final ImpuestoDto dto) {
        // Returns the ImpuestoDto from insertImpuesto rather than an int, so the caller gets
        // whatever object the DAO built.
        logger.debug("### crearImpuesto");
        logger.debug("# dto: " + dto);
        return dataContext.impuestoDao().insertImpuesto(dto);
    }

    /**
     * The String key comes before the DTO and is logged as nombreUnico. Both go to updateImpuesto.
     */
    @Transactional
    @Override
    public void setImpuestoConfig(final String cuenta, final ImpuestoDto dto) {
        logger.debug("### editarImpuesto");
        logger.debug("# nombreUnico: " + cuenta);
        logger.debug("# dto: " + dto);
        dataContext.impuestoDao().updateImpuesto(cuenta, dto);
    }

    /**
     * Two Strings go to deleteImpuesto by position, logged as categoria and nombreUnico, so a swap
     * compiles silently.
     */
    @Transactional
    @Override
    public void deleteConfiguracionTexto(final String cuentaPago, final String cuenta) {
        logger.debug("### eliminarImpuesto");
        logger.debug("# categoria: " + cuentaPago);
        logger.debug("# nombreUnico: " + cuenta);
        dataContext.impuestoDao().deleteImpuesto(cuentaPago, cuenta);
    }


    /* CONCEPTO NOMINA */

    @Transactional
    @Override
    public int saveConceptoNomina(final ConceptoNominaDto dto) {
        // Returns the int from insertConcepto, logged as crearConceptoNomina.
        logger.debug("### crearConceptoNomina");
        logger.debug("# dto: " + dto);
        return dataContext.conceptoNominaDao().insertConcepto(dto);
    }

    /**
     * The DTO goes to updateConcepto under editarConceptoNomina.
     */
    @Transactional
    @Override
    public void deleteConceptoNomina(final ConceptoNominaDto dto) {
        logger.debug("### editarConceptoNomina");
        logger.debug("# dto: " + dto);
        dataContext.conceptoNominaDao().updateConcepto(dto);
    }

    /**
     * The id goes to removeConcepto under eliminarConceptoNomina.
     */
    @Transactional
    @Override
    public void deactivateConceptoNomina(final int id) {
        logger.debug("### eliminarConceptoNomina");
        logger.debug("# conceptoNominaId: " + id);
        dataContext.conceptoNominaDao().removeConcepto(id);
    }

    /* INCIDENCIA NOMINA */

    @Transactional
    @Override
    public int saveIncidenciaNomina(final IncidenciaNominaDto dto) {
        // Returns the int from saveIncident, logged as crearIncidenciaNomina.
        logger.debug("### crearIncidenciaNomina");
        logger.debug("# dto: " + dto);
        return dataContext.incidenciaNominaDao().saveIncident(dto);
    }

    /**
     * The DTO goes to updateIncident under editarIncidenciaNomina.
     */
    @Transactional
    @Override
    public void deleteIncidenciaNomina(final IncidenciaNominaDto dto) {
        logger.debug("### editarIncidenciaNomina");
        logger.debug("# dto: " + dto);
        dataContext.incidenciaNominaDao().updateIncident(dto);
    }

    /**
     * The id goes to deleteIncident under eliminarIncidenciaNomina.
     */
    @Transactional
    @Override
    public void cancelIncidenciaNomina(final int id) {
        logger.debug("### eliminarIncidenciaNomina");
        logger.debug("# incidenciaNominaId: " + id);
        dataContext.incidenciaNominaDao().deleteIncident(id);
    }

    /**
     * The String argument is logged as periodicidad, and all four values reach registerIncidents
     * in one call.
     */
    @Transactional
    @Override
    public void saveIncidenciasNomina(final int anio, final int periodo, final String personaId, final List<IncidenciaNominaDto> dtos) {
        logger.debug("### importarIncidenciaNomina");
        logger.debug("# anio: " + anio);
        logger.debug("# periodo: " + periodo);
        logger.debug("# periodicidad: " + personaId);
        logger.debug("# dtos: " + dtos);
        // anio and periodo are consecutive ints forwarded by position. The list is logged in full
        // through its toString.
        dataContext.incidenciaNominaDao().registerIncidents(anio, periodo, personaId, dtos);
    }

    /* INCIDENCIA FIJA NOMINA */

    @Transactional
    @Override
    public int saveIncidenciaFijaNomina(final IncidenciaFijaNominaDto dto) {
        // Returns the int from createFixedIncident, after logging the DTO.
        logger.debug("### crearIncidenciaFijaNomina");
        logger.debug("# dto: " + dto);
        return dataContext.incidenciaFijaNominaDao().createFixedIncident(dto);
    }

    /**
     * The DTO goes to updateFixedIncident under editarIncidenciaFijaNomina.
     */
    @Transactional
    @Override
    public void deleteIncidenciaFijaNomina(final IncidenciaFijaNominaDto dto) {
        logger.debug("### editarIncidenciaFijaNomina");
        logger.debug("# dto: " + dto);
        dataContext.incidenciaFijaNominaDao().updateFixedIncident(dto);
    }

    /**
     * The id goes to deleteFixedIncident under eliminarIncidenciaFijaNomina.
     */
    @Transactional
    @Override
    public void cancelIncidenciaFija(final int id) {
        logger.debug("### eliminarIncidenciaFijaNomina");
        logger.debug("# incidenciaFijaNominaId: " + id);
        dataContext.incidenciaFijaNominaDao().deleteFixedIncident(id);
    }

    /**
     * The second and third ints are logged as periodoInicial and periodoFinal, and the String as
     * periodicidad. The list is logged in full.
     */
    @Transactional
    @Override
    public void saveIncidenciasFijasNomina(final int anio, final int periodo, final int ejercicio, final String personaId, final List<IncidenciaFijaNominaDto> dtos) {
        logger.debug("### importarIncidenciaFijaNomina");
        logger.debug("# anio: " + anio);
        logger.debug("# periodoInicial: " + periodo);
        logger.debug("# periodoFinal: " + ejercicio);
        logger.debug("# periodicidad: " + personaId);
        logger.debug("# dtos: " + dtos);
        // anio, periodo and ejercicio are three consecutive ints forwarded by position, so a swap
        // compiles silently.
        dataContext.incidenciaFijaNominaDao().applyFixedIncidents(anio, periodo, ejercicio, personaId, dtos);
    }

    /**
     * The id list is logged through its toString and sent to removeFixedIncidents. An empty list
     * is forwarded like any other.
     */
    @Transactional
    @Override
    public void deleteNominas(final List<Integer> ids) {
        logger.debug("### cancelarIncidenciaFijaNomina");
        logger.debug("# ids: " + ids);
        dataContext.incidenciaFijaNominaDao().removeFixedIncidents(ids);
    }

    /**
     * Same argument shape as deleteNominas, but sent to lockFixedIncidents under
     * activarIncidenciaFijaNomina.
     */
    @Transactional
    @Override
    public void timbrarNominas(final List<Integer> ids) {
        logger.debug("### activarIncidenciaFijaNomina");
        logger.debug("# ids: " + ids);
        dataContext.incidenciaFijaNominaDao().lockFixedIncidents(ids);
    }

    /* ROL ASISTENCIA */

    @Transactional
    @Override
    public int saveRolAsistencia(final RolAsistenciaDto dto, final boolean actualizar) {
        // The boolean is logged as checarCalculo and goes to saveAttendanceRoster after the DTO,
        // and the int result is returned.
        logger.debug("### guardarRolAsistencia");
        logger.debug("# dto: " + dto);
        logger.debug("# checarCalculo: " + actualizar);
        return dataContext.rolAsistenciaDao().saveAttendanceRoster(dto, actualizar);
    }

    /**
     * The id goes to deleteAttendanceRoster under eliminarRolAsistencia.
     */
    @Transactional
    @Override
    public void cancelRolAsistencia(final int id) {
        logger.debug("### eliminarRolAsistencia");
        logger.debug("# id: " + id);
        dataContext.rolAsistenciaDao().deleteAttendanceRoster(id);
    }

    /**
     * Attendance records use asistenciaDao, separate from the roster DAO. The boolean is logged as
     * checarCalculo.
     */
    @Transactional
    @Override
    public int saveAsistencia(final AsistenciaDto dto, final boolean baja) {
        logger.debug("### guardarAsistencia");
        logger.debug("# dto: " + dto);
        logger.debug("# checarCalculo: " + baja);
        return dataContext.asistenciaDao().saveAttendance(dto, baja);
    }

    /**
     * The id goes to asistenciaDao.deleteAttendance under eliminarAsistencia, not to the roster
     * DAO.
     */
    @Transactional
    @Override
    public void closeRolAsistencia(final int id) {
        logger.debug("### eliminarAsistencia");
        logger.debug("# id: " + id);
        dataContext.asistenciaDao().deleteAttendance(id);
    }

    /* TIEMPO EXTRA */

    @Transactional
    @Override
    public int saveTiempoExtra(final TiempoExtraDto dto) {
        // Returns the int from createOvertime, after logging the DTO.
        logger.debug("### guardarTiempoExtra");
        logger.debug("# dto: " + dto);
        return dataContext.tiempoExtraDao().createOvertime(dto);
    }

    /**
     * The id goes to deleteOvertime under eliminarTiempoExtra.
     */
    @Transactional
    @Override
    public void cancelTiempoExtra(final int id) {
        logger.debug("### eliminarTiempoExtra");
        logger.debug("# id: " + id);
        dataContext.tiempoExtraDao().deleteOvertime(id);
    }

    /* PRESTAMO NOMINA */

    @Transactional
    @Override
    public int savePrestamoNomina(final PrestamoNominaDto dto) {
        // Returns the int from createLoan, logged as crearPrestamo.
        logger.debug("### crearPrestamo");
        logger.debug("# dto: " + dto);
        return dataContext.prestamoNominaDao().createLoan(dto);
    }

    /**
     * The DTO goes to updateLoan under modificarPrestamo.
     */
    @Transactional
    @Override
    public void deletePrestamoNomina(final PrestamoNominaDto dto) {
        logger.debug("### modificarPrestamo");
        logger.debug("# dto: " + dto);
        dataContext.prestamoNominaDao().updateLoan(dto);
    }

    /**
     * The id goes to deleteLoan under eliminarPrestamo.
     */
    @Transactional
    @Override
    public void cancelPrestamoNomina(final int id) {
        logger.debug("### eliminarPrestamo");
        logger.debug("# prestamoId: " + id);
        dataContext.prestamoNominaDao().deleteLoan(id);
    }

    /**
     * The id list and the boolean go to setLoansStatus, and the log labels them prestamosId and
     * pausado.
     */
    @Transactional
    @Override
    public void setNominasPagadas(final List<Integer> ids, final boolean pagadas) {
        logger.debug("### setPausadoPrestamos");
        logger.debug("# prestamosId: " + ids);
        logger.debug("# pausado: " + pagadas);
        dataContext.prestamoNominaDao().setLoansStatus(ids, pagadas);
    }

    /**
     * Logged as agregarAbonoPrestamo and sent to prestamoNominaDao.createLoanDetail. The boolean
     * is logged as condonado, and the int result is returned.
     */
    @Transactional
    @Override
    public int calculateHoraExtra(final int idPersonaRelacion, final LocalDate fechaInicio, final BigDecimal numeroDias, final BigDecimal tiempoDoble, final boolean tiempoTriple, final String fechaAsimilados) {
        logger.debug("### agregarAbonoPrestamo");
        logger.debug("# prestamoId: " + idPersonaRelacion);
        logger.debug("# fecha: " + fechaInicio);
        logger.debug("# capital: " + numeroDias);
        logger.debug("# interes: " + tiempoDoble);
        logger.debug("# condonado: " + tiempoTriple);
        logger.debug("# comentarios: " + fechaAsimilados);
        // numeroDias and tiempoDoble are consecutive BigDecimals forwarded by position.
        return dataContext.prestamoNominaDao().createLoanDetail(idPersonaRelacion, fechaInicio, numeroDias, tiempoDoble, tiempoTriple, fechaAsimilados);
    }

    /**
     * The id is logged as abonoId and goes to cancelLoan.
     */
    @Transactional
    @Override
    public void cancelHoraExtra(final int abonoId) {
        logger.debug("### eliminarAbonoPrestamo");
        logger.debug("# abonoId: " + abonoId);
        dataContext.prestamoNominaDao().cancelLoan(abonoId);
    }

    /* MOVIMIENTOS NOMINA */

    @Transactional
    @Override
    public int calculateIncapacidad(final int empleadoId, final String saldoInicial, final BigDecimal importe, final BigDecimal saldoFinal, final String motivo) {
        // Logged under capturarMovimientoNominaSaldoInicial, and the int from registerLoanPayment
        // is returned.
        logger.debug("### capturarMovimientoNominaSaldoInicial");
        logger.debug("# empleadoId: " + empleadoId);
        logger.debug("# control: " + saldoInicial);
        logger.debug("# montoUno: " + importe);
        logger.debug("# montoDos: " + saldoFinal);
        logger.debug("# comentarios: " + motivo);
        // importe and saldoFinal are consecutive BigDecimals forwarded by position.
        return dataContext.movimientoNominaDao().registerLoanPayment(empleadoId, saldoInicial, importe, saldoFinal, motivo);
    }

    /**
     * Logged under capturarEntregaMovimientoNomina. Nothing is returned from applyLoanInterest.
     */
    @Transactional
    @Override
    public void calculatePtuReparto(final String idDocumento, final LocalDate fechaAsimilados, final String mes, final Map<Integer, Triple<BigDecimal, BigDecimal, BigDecimal>> ejercicio) {
        logger.debug("### capturarEntregaMovimientoNomina");
        logger.debug("# control: " + idDocumento);
        logger.debug("# fecha: " + fechaAsimilados);
        logger.debug("# comentarios: " + mes);
        logger.debug("# pagosMap: " + ejercicio);
        // Each map value is a Triple of three BigDecimals keyed by an int. The whole map is
        // written to the log through its toString.
        dataContext.movimientoNominaDao().applyLoanInterest(idDocumento, fechaAsimilados, mes, ejercicio);
    }

    /**
     * The id goes to deleteLoanMovement under eliminarSaldoInicialMovimientoNomina.
     */
    @Transactional
    @Override
    public void cancelPtu(final int id) {
        logger.debug("### eliminarSaldoInicialMovimientoNomina");
        logger.debug("# movimientoId: " + id);
        dataContext.movimientoNominaDao().deleteLoanMovement(id);
    }

    /**
     * The id goes to cancelLoanMovement under eliminarEntregaMovimientoNomina, while cancelPtu
     * above sends its id to deleteLoanMovement instead.
     */
    @Transactional
    @Override
    public void cancelSubcontratacion(final int id) {
        logger.debug("### eliminarEntregaMovimientoNomina");
        logger.debug("# movimientoId: " + id);
        dataContext.movimientoNominaDao().cancelLoanMovement(id);
    }

    /* SUBCONTRATACION NOMINA */

    @Transactional
    @Override
    public int saveSubcontratacionNomina(final SubcontratacionNominaDto dto) {
        // Returns the int from saveSubcontracting, after logging the DTO.
        logger.debug("### crearSubcontratacionNomina");
        logger.debug("# dto: " + dto);
        return dataContext.subcontratacionNominaDao().saveSubcontracting(dto);
    }

    /**
     * The DTO goes to updateSubcontracting under editarSubcontratacionNomina.
     */
    @Transactional
    @Override
    public void deleteSubcontratacionNomina(final SubcontratacionNominaDto dto) {
        logger.debug("### editarSubcontratacionNomina");
        logger.debug("# dto: " + dto);
        dataContext.subcontratacionNominaDao().updateSubcontracting(dto);
    }

    /**
     * The id goes to deleteSubcontracting under eliminarSubcontratacionNomina.
     */
    @Transactional
    @Override
    public void closeSubcontratacion(final int id) {
        logger.debug("### eliminarSubcontratacionNomina");
        logger.debug("# subcontratacionNominaId: " + id);
        dataContext.subcontratacionNominaDao().deleteSubcontracting(id);
    }

    /* INMUEBLE */

    @Transactional
    @Override
    public int saveInmueble(final InmuebleDto dto) {
        // Returns the int from saveProperty, after logging the DTO.
        logger.debug("### crearInmueble");
        logger.debug("# dto: " + dto);
        return dataContext.inmuebleDao().saveProperty(dto);
    }

    /**
     * Logged with the same crearInmueble label as saveInmueble, but the DTO goes to updateProperty
     * and nothing is returned.
     */
    @Transactional
    @Override
    public void deleteInmueble(final InmuebleDto dto) {
        logger.debug("### crearInmueble");
        logger.debug("# dto: " + dto);
        dataContext.inmuebleDao().updateProperty(dto);
    }

    /**
     * The id goes to deleteProperty under eliminarInmueble.
     */
    @Transactional
    @Override
    public void cancelArrendamiento(final int id) {
        logger.debug("### eliminarInmueble");
        logger.debug("# inmuebleId: " + id);
        dataContext.inmuebleDao().deleteProperty(id);
    }

    /* DONATARIA */

    @Transactional
    @Override
    public int saveDonataria(final DonatariaDto dto) {
        // Returns the int from saveDonee, after logging the DTO.
        logger.debug("### crearDonataria");
        logger.debug("# dto: " + dto);
        return dataContext.donatariaDao().saveDonee(dto);
    }

    /**
     * The DTO goes to updateDonee under editarDonataria.
     */
    @Transactional
    @Override
    public void deleteDonataria(final DonatariaDto dto) {
        logger.debug("### editarDonataria");
        logger.debug("# dto: " + dto);
        dataContext.donatariaDao().updateDonee(dto);
    }

    /**
     * The id goes to deleteDonee. cancelDonataria logs the same eliminarDonataria label but calls
     * reactivateDonee.
     */
    @Transactional
    @Override
    public void closeDonataria(final int id) {
        logger.debug("### eliminarDonataria");
        logger.debug("# donatariaId: " + id);
        dataContext.donatariaDao().deleteDonee(id);
    }

    /**
     * The id goes to reactivateDonee. Its log lines read the same as those of closeDonataria, so
     * only the DAO call tells the two apart.
     */
    @Transactional
    @Override
    public void cancelDonataria(final int id) {
        logger.debug("### eliminarDonataria");
        logger.debug("# donatariaId: " + id);
        dataContext.donatariaDao().reactivateDonee(id);
    }

    /* OBJETO SOCIAL DONATARIA */

    @Transactional
    @Override
    public int saveDonatariaObjetoSocial(final DonatariaObjetoSocialDto dto) {
        // Social objects share donatariaDao with donees, and the int from saveSocialObject is
        // returned.
        logger.debug("### crearDonatariaObjetoSocial");
        logger.debug("# dto: " + dto);
        return dataContext.donatariaDao().saveSocialObject(dto);
    }

    /**
     * The DTO goes to updateSocialObject under editarDonatariaObjetoSocial.
     */
    @Transactional
    @Override
    public void deleteDonatariaObjetoSocial(final DonatariaObjetoSocialDto dto) {
        logger.debug("### editarDonatariaObjetoSocial");
        logger.debug("# dto: " + dto);
        dataContext.donatariaDao().updateSocialObject(dto);
    }

    /**
     * The id goes to deleteSocialObject under eliminarDonatariaObjetoSocial.
     */
    @Transactional
    @Override
    public void cancelDonatariaObjeto(final int id) {
        logger.debug("### eliminarDonatariaObjetoSocial");
        logger.debug("# donatariaObjetoSocialId: " + id);
        dataContext.donatariaDao().deleteSocialObject(id);
    }

    /* RVOE */

    @Transactional
    @Override
    public int saveRvoe(final RvoeDto dto) {
        // Returns the int from saveRvoe, after logging the DTO.
        logger.debug("### crearRvoe");
        logger.debug("# dto: " + dto);
        return dataContext.rvoeDao().saveRvoe(dto);
    }

    /**
     * The DTO goes to updateRvoe under editarRvoe.
     */
    @Transactional
    @Override
    public void deleteRvoe(final RvoeDto dto) {
        logger.debug("### editarRvoe");
        logger.debug("# dto: " + dto);
        dataContext.rvoeDao().updateRvoe(dto);
    }

    /**
     * The id goes to deleteRvoe under eliminarRvoe.
     */
    @Transactional
    @Override
    public void cancelRvoe(final int id) {
        logger.debug("### eliminarRvoe");
        logger.debug("# rvoeId: " + id);
        dataContext.rvoeDao().deleteRvoe(id);
    }

    /* TRANSPORTE */

    @Transactional
    @Override
    public int saveTransporte(final TransporteDto dto) {
        // Returns the int from saveTransport, after logging the DTO.
        logger.debug("### crearTransporte");
        logger.debug("# dto: " + dto);
        return dataContext.transporteDao().saveTransport(dto);
    }

    /**
     * The DTO goes to updateTransport under modificarTransporte.
     */
    @Transactional
    @Override
    public void deleteTransporte(final TransporteDto dto) {
        logger.debug("### modificarTransporte");
        logger.debug("# dto: " + dto);
        dataContext.transporteDao().updateTransport(dto);
    }

    /**
     * The id goes to deleteTransport under eliminarTransporte.
     */
    @Transactional
    @Override
    public void cancelTransporte(final int id) {
        logger.debug("### eliminarTransporte");
        logger.debug("# transporteId: " + id);
        dataContext.transporteDao().deleteTransport(id);
    }

    /* PERIODO NOMINA */

    @Transactional
    @Override
    public void savePeriodosNomina(final List<PeriodoNominaDto> dtos) {
        // The period list is logged in full and goes to addPeriodos in one call.
        logger.debug("### guardarPeriodoNomina");
        logger.debug("# dtos: " + dtos);
        dataContext.periodoNominaDao().addPeriodos(dtos);
    }

    /**
     * The String and the two ints go to deletePeriodos by position, logged as periodicidad, anio
     * and periodo.
     */
    @Transactional
    @Override
    public void setPeriodoRango(final String descripcion, final int rol, final int sdo) {
        logger.debug("### eliminarPeriodoNomina");
        logger.debug("# periodicidad: " + descripcion);
        logger.debug("# anio: " + rol);
        logger.debug("# periodo: " + sdo);
        dataContext.periodoNominaDao().deletePeriodos(descripcion, rol, sdo);
    }

    /* CALCULOS NOMINA */

    @Transactional
    @Override
    public ResultadoCalculoNominaDto calculateNomina(final int tipoPeriodo, final int nombreArchivo, final String anioFin, final LocalDate horasExtra, final boolean prestamos, final boolean obras, final List<Integer> empleados, final boolean lunes) {
        // Returns the ResultadoCalculoNominaDto from calculatePayroll. The String is logged as
        // periodicidad, the LocalDate as fechaPago and the id list through its toString.
        logger.debug("### calcularNomina");
        logger.debug("# anio: " + tipoPeriodo);
        logger.debug("# periodo: " + nombreArchivo);
        logger.debug("# periodicidad: " + anioFin);
        logger.debug("# fechaPago: " + horasExtra);
        logger.debug("# ajusteSubsidio: " + prestamos);
        logger.debug("# ajusteIsr: " + obras);
        logger.debug("# noEmpleados: " + empleados);
        logger.debug("# persistente: " + lunes);
        // Besides the ints and the list, four booleans are forwarded by position. A swap among
        // them compiles silently.
        return dataContext.calculoNominaDao().calculatePayroll(tipoPeriodo, nombreArchivo, anioFin, horasExtra, prestamos, obras, empleados, lunes);
    }

    /**
     * Goes to calculoAguinaldoDao rather than calculoNominaDao, and its result is returned as is.
     */
    @Transactional
    @Override
    public ResultadoCalculoNominaDto calculateNominaPorEmpleados(final int ejercicio, final String modoPagoAguinaldo, final LocalDate fecha, final List<Integer> empleados, final boolean periodo, final boolean plazo) {
        logger.debug("### calcularAguinaldo");
        logger.debug("# anio: " + ejercicio);
        logger.debug("# periodicidad: " + modoPagoAguinaldo);
        logger.debug("# fechaPago: " + fecha);
        logger.debug("# noEmpleados: " + empleados);
        logger.debug("# incluirEmpresa: " + periodo);
        logger.debug("# persistente: " + plazo);
        // periodo and plazo are consecutive booleans forwarded by position.
        return dataContext.calculoAguinaldoDao().calculatePayrollResult(ejercicio, modoPagoAguinaldo, fecha, empleados, periodo, plazo);
    }

    /**
     * ptuDiasHabBanco is a boxed Boolean, so null is accepted here. It is logged as "null" and
     * passed through unchanged, and the DAO decides what null means. exceder is a primitive and
     * cannot be null.
     */
    @Transactional
    @Override
    public ResultadoCalculoNominaDto calculateNominaMonto(final int ejercicio, final LocalDate fecha, final BigDecimal proporcionADias, final BigDecimal proporcionASalarios, final Boolean ptuDiasHabBanco, final boolean exceder) {
        // The two BigDecimal factors are adjacent and reach calculateProfitSharing by position,
        // logged as factorDias and factorSalarios.
        logger.debug("### calcularPtu");
        logger.debug("# anio: " + ejercicio);
        logger.debug("# fechaPago: " + fecha);
        logger.debug("# factorDias: " + proporcionADias);
        logger.debug("# factorSalarios: " + proporcionASalarios);
        logger.debug("# isrArt96: " + ptuDiasHabBanco);
        logger.debug("# persistente: " + exceder);
        return dataContext.calculoPtuDao().calculateProfitSharing(ejercicio, fecha, proporcionADias, proporcionASalarios, ptuDiasHabBanco, exceder);
    }

    /**
     * Goes to calculoAhorroDao.calculatePayrollForDate. recalculateNominaGeneral reaches the same
     * DAO's previewPayrollForDate with the same argument shape.
     */
    @Transactional
    @Override
    public ResultadoCalculoNominaDto calculateNominaGeneral(final LocalDate desde, final List<Integer> positivo, final boolean negativo, final boolean ejercicio, final boolean repositorioId, final boolean fecha) {
        logger.debug("### calcularFondoAhorro");
        logger.debug("# anio: " + desde);
        logger.debug("# fechaPago: " + desde);
        logger.debug("# noEmpleados: " + positivo);
        logger.debug("# incluirEmpresa: " + negativo);
        logger.debug("# incluirFondo: " + ejercicio);
        logger.debug("# incluirCaja: " + repositorioId);
        logger.debug("# persistente: " + fecha);
        // Four consecutive booleans are forwarded by position, so a swap compiles silently.
        return dataContext.calculoAhorroDao().calculatePayrollForDate(desde, positivo, negativo, ejercicio, repositorioId, fecha);
    }

    /**
     * Logged as calcularCajaAhorro. The result from previewPayrollForDate is returned as is.
     */
    @Transactional
    @Override
    public ResultadoCalculoNominaDto recalculateNominaGeneral(final LocalDate anio, final List<Integer> ids, final boolean ppdConNotaCredito, final boolean facConNotaCredito, final boolean provisionedSat, final boolean validateRegimenFiscal) {
        logger.debug("### calcularCajaAhorro");
        logger.debug("# anio: " + anio);
        logger.debug("# fechaPago: " + anio);
        logger.debug("# noEmpleados: " + ids);
        logger.debug("# incluirEmpresa: " + ppdConNotaCredito);
        logger.debug("# incluirFondo: " + facConNotaCredito);
        logger.debug("# incluirCaja: " + provisionedSat);
        logger.debug("# persistente: " + validateRegimenFiscal);
        // Four consecutive booleans are forwarded by position, so a swap compiles silently.
        return dataContext.calculoAhorroDao().previewPayrollForDate(anio, ids, ppdConNotaCredito, facConNotaCredito, provisionedSat, validateRegimenFiscal);
    }

    /**
     * The id goes to calculoNominaDao.deletePayroll under cancelarNomina.
     */
    @Transactional
    @Override
    public void cancelNominaCalculo(final int id) {
        logger.debug("### cancelarNomina");
        logger.debug("# calculoId: " + id);
        dataContext.calculoNominaDao().deletePayroll(id);
    }

    /**
     * Shares the cancelarNomina label with cancelNominaCalculo, but sends the id list and five
     * Strings to notifyPayrollRecipients.
     */
    @Transactional
    @Override
    public void saveNominaMetadatos(final List<Integer> ingresoIds, final String id, final String importe, final String personasId, final String ejercicio, final String entidad) {
        logger.debug("### cancelarNomina");
        logger.debug("# cfdisNominaId: " + ingresoIds);
        logger.debug("# serie: " + id);
        logger.debug("# forma: " + importe);
        logger.debug("# condiciones: " + personasId);
        logger.debug("# metodo: " + ejercicio);
        logger.debug("# cuenta: " + entidad);
        // Five consecutive Strings are forwarded by position after the id list.
        dataContext.calculoNominaDao().notifyPayrollRecipients(ingresoIds, id, importe, personasId, ejercicio, entidad);
    }

    /* NOMINA CFDI */

    @Transactional
    @Override
    public CfdiCanceladoNominaDto findCfdiCanceladoNomina(final int ingresoIds, final String ingresoId) {
        // The int and the String go to cancelPayrollCfdi, logged as cfdiNominaId and motivo, and
        // the CfdiCanceladoNominaDto it returns is passed back.
        logger.debug("### cancelarNominaCfdi");
        logger.debug("# cfdiNominaId: " + ingresoIds);
        logger.debug("# motivo: " + ingresoId);
        return dataContext.calculoNominaDao().cancelPayrollCfdi(ingresoIds, ingresoId);
    }

    @Transactional
    @Override
    public int countNominaCfdis(final int ingresoIds, final int ingresoId) {
        // Both ints go to nominaDao.createPayrollIncome by position, the second logged as
        // ingresoSustituidoId, and its int result is returned.
        logger.debug("### crearIngresoNominaDesdeCfdiNomina");
        logger.debug("# cfdiNominaId: " + ingresoIds);
        logger.debug("# ingresoSustituidoId: " + ingresoId);
        return dataContext.nominaDao().createPayrollIncome(ingresoIds, ingresoId);
    }

    /* IDENTIFICACION PTU */

    @Transactional
    @Override
    public List<IdentificacionPtuDto> listIdentificacionPtu(final int anio) {
        // The year goes to identifyProfitSharing, and the resulting list is returned as is.
        logger.debug("### realizarIdentificacionPtu");
        logger.debug("# anio: " + anio);
        return dataContext.calculoPtuDao().identifyProfitSharing(anio);
    }

    @Transactional
    @Override
    public void cancelIdentificacionPtu(final int anio) {
        // The year goes to clearProfitSharing under cancelarIdentificacionPtu.
        logger.debug("### cancelarIdentificacionPtu");
        logger.debug("# anio: " + anio);
        dataContext.calculoPtuDao().clearProfitSharing(anio);
    }

    @Transactional
    @Override
    public int saveIdentificacionPtu(final IdentificacionPtuDto dto) {
        // Returns the int from saveProfitSharing, after logging the DTO.
        logger.debug("### crearIdentificacionPtu");
        logger.debug("# dto: " + dto);
        return dataContext.calculoPtuDao().saveProfitSharing(dto);
    }

    /**
     * The DTO goes to updateProfitSharing under editarIdentificacionPtu.
     */
    @Transactional
    @Override
    public void deleteIdentificacionPtu(final IdentificacionPtuDto dto) {
        logger.debug("### editarIdentificacionPtu");
        logger.debug("# dto: " + dto);
        dataContext.calculoPtuDao().updateProfitSharing(dto);
    }

    /**
     * The id goes to deleteProfitSharing under eliminarIdentificacionPtu.
     */
    @Transactional
    @Override
    public void closeIdentificacionPtu(final int id) {
        logger.debug("### eliminarIdentificacionPtu");
        logger.debug("# id: " + id);
        dataContext.calculoPtuDao().deleteProfitSharing(id);
    }

    /* FINIQUITO NOMINA */

    @Transactional
    @Override
    public int saveCalculoFiniquito(final CalculoFiniquitoDto dto) {
        // Logged as simpleFiniquito. The DTO goes to saveSeverance, and its int result is
        // returned.
        logger.debug("### simpleFiniquito");
        logger.debug("# dto: " + dto);
        return dataContext.calculoFiniquitoDao().saveSeverance(dto);
    }

    /**
     * The boolean is logged as persistente and passed to calculateSeverance after the DTO, and the
     * result DTO is returned.
     */
    @Transactional
    @Override
    public ResultadoCalculoFiniquitoDto calculateFiniquito(final CalculoFiniquitoDto empleadoId, final boolean ptu) {
        logger.debug("### calcularFiniquito");
        logger.debug("# dto: " + empleadoId);
        logger.debug("# persistente: " + ptu);
        return dataContext.calculoFiniquitoDao().calculateSeverance(empleadoId, ptu);
    }

    /**
     * The two BigDecimals are adjacent, logged as bono and alimentos, and reach
     * calculateSeveranceWithAmounts by position together with two booleans.
     */
    @Transactional
    @Override
    public ResultadoCalculoFiniquitoDto calculateFiniquitoMontos(final CalculoFiniquitoDto empleadoId, final BigDecimal saldoBonificacion, final BigDecimal saldoManodeobra, final boolean limpiarVacaciones, final boolean ptu) {
        logger.debug("### calcularFiniquitoAsimilados");
        logger.debug("# dto: " + empleadoId);
        logger.debug("# bono: " + saldoBonificacion);
        logger.debug("# alimentos: " + saldoManodeobra);
        logger.debug("# descontarPrestamos: " + limpiarVacaciones);
        logger.debug("# persistente: " + ptu);
        return dataContext.calculoFiniquitoDao().calculateSeveranceWithAmounts(empleadoId, saldoBonificacion, saldoManodeobra, limpiarVacaciones, ptu);
    }

    /**
     * Logged as calcularIndemnizacion. The DTO and the boolean go to previewSeverance, and its
     * result comes back unchanged.
     */
    @Transactional
    @Override
    public ResultadoCalculoFiniquitoDto recalculateFiniquito(final CalculoFiniquitoDto dto, final boolean liquidacion) {
        logger.debug("### calcularIndemnizacion");
        logger.debug("# dto: " + dto);
        logger.debug("# persistente: " + liquidacion);
        return dataContext.calculoFiniquitoDao().previewSeverance(dto, liquidacion);
    }

    /**
     * The int is logged as calculoId and the text as motivo before both reach cancelSeverance.
     */
    @Transactional
    @Override
    public void setFiniquitoNota(final int dto, final String nota) {
        logger.debug("### cancelarFiniquito");
        logger.debug("# calculoId: " + dto);
        logger.debug("# motivo: " + nota);
        dataContext.calculoFiniquitoDao().cancelSeverance(dto, nota);
    }

    /* FINIQUITO INGRESO */

    @Transactional
    @Override
    public int setFiniquitoEstatus(final int dto, final int ventaCajaId) {
        // Both ints go to createSeveranceIncome by position, and its int result is returned.
        logger.debug("### crearIngresoNominaDesdeFiniquito");
        logger.debug("# calculoId: " + dto);
        logger.debug("# ingresoSustituidoId: " + ventaCajaId);
        return dataContext.calculoFiniquitoDao().createSeveranceIncome(dto, ventaCajaId);
    }

    /* CALCULO ANUAL NOMINA */

    @Transactional
    @Override
    public void setFiniquitoFecha(final int ejercicio, final LocalDate fecha) {
        // The year and the LocalDate go to calculateYearEnd under realizarCalculoAnualNomina.
        logger.debug("### realizarCalculoAnualNomina");
        logger.debug("# anio: " + ejercicio);
        logger.debug("# fechaLimite: " + fecha);
        dataContext.calculoAnualNominaDao().calculateYearEnd(ejercicio, fecha);
    }

    /**
     * The id goes to recalculateAnnual under agregarEmpleadoCalculoAnualNomina.
     */
    @Transactional
    @Override
    public void cancelFiniquito(final int id) {
        logger.debug("### agregarEmpleadoCalculoAnualNomina");
        logger.debug("# calculoId: " + id);
        dataContext.calculoAnualNominaDao().recalculateAnnual(id);
    }

    /**
     * The id goes to closeAnnual under quitarEmpleadoCalculoAnualNomina.
     */
    @Transactional
    @Override
    public void closeFiniquito(final int id) {
        logger.debug("### quitarEmpleadoCalculoAnualNomina");
        logger.debug("# calculoId: " + id);
        dataContext.calculoAnualNominaDao().closeAnnual(id);
    }

    /**
     * Logged under manualCalculoAnualNomina, with each amount under its own short label. Nothing
     * is returned from setAnnualTotals.
     */
    @Transactional
    @Override
    public void saveNominaImportes(final int id, final BigDecimal percepciones, final BigDecimal exceso, final BigDecimal deducciones, final BigDecimal ret, final BigDecimal subsidio, final BigDecimal isrCausado, final BigDecimal isrRetenido) {
        logger.debug("### manualCalculoAnualNomina");
        logger.debug("# calculoId: " + id);
        logger.debug("# totPer: " + percepciones);
        logger.debug("# perExe: " + exceso);
        logger.debug("# deds: " + deducciones);
        logger.debug("# impLocal: " + ret);
        logger.debug("# subCor: " + subsidio);
        logger.debug("# subEnt: " + isrCausado);
        logger.debug("# isrRet: " + isrRetenido);
        // Seven consecutive BigDecimal amounts are forwarded by position. Swapping any two
        // compiles silently and stores the amounts under the wrong figures.
        dataContext.calculoAnualNominaDao().setAnnualTotals(id, percepciones, exceso, deducciones, ret, subsidio, isrCausado, isrRetenido);
    }

    /**
     * The year goes to reopenAnnual under cancelarCalculoAnualNomina. cancelNominaRevision uses
     * the same label for unlockAnnual.
     */
    @Transactional
    @Override
    public void cancelNominaImportes(final int ejercicio) {
        logger.debug("### cancelarCalculoAnualNomina");
        logger.debug("# anio: " + ejercicio);
        dataContext.calculoAnualNominaDao().reopenAnnual(ejercicio);
    }

    /**
     * The boolean is logged as mismoEjercicio and passed to applyAnnualAdjustments after the map.
     */
    @Transactional
    @Override
    public void saveNominaMontos(final int id, final Map<Integer, BigDecimal> empleado, final boolean perWithCargo) {
        logger.debug("### descontarACargoCalculoAnualNomina");
        logger.debug("# calculoId: " + id);
        logger.debug("# periodosMap: " + empleado);
        logger.debug("# mismoEjercicio: " + perWithCargo);
        // The map pairs an int key with a BigDecimal amount and is logged in full through its
        // toString.
        dataContext.calculoAnualNominaDao().applyAnnualAdjustments(id, empleado, perWithCargo);
    }

    /**
     * Same argument shape as saveNominaMontos, but sent to storeAnnualAdjustments under
     * reintegrarAFavorCalculoAnualNomina.
     */
    @Transactional
    @Override
    public void updateNominaMontos(final int id, final Map<Integer, BigDecimal> positivo, final boolean negativo) {
        logger.debug("### reintegrarAFavorCalculoAnualNomina");
        logger.debug("# calculoId: " + id);
        logger.debug("# periodosMap: " + positivo);
        logger.debug("# mismoEjercicio: " + negativo);
        // The map pairs an int key with a BigDecimal amount and is logged in full through its
        // toString.
        dataContext.calculoAnualNominaDao().storeAnnualAdjustments(id, positivo, negativo);
    }

    /**
     * The id goes to lockAnnual under compensarAFavorCalculoAnualNomina.
     */
    @Transactional
    @Override
    public void cancelNominaMontos(final int id) {
        logger.debug("### compensarAFavorCalculoAnualNomina");
        logger.debug("# calculoId: " + id);
        dataContext.calculoAnualNominaDao().lockAnnual(id);
    }

    /**
     * The id goes to unlockAnnual. The log label matches cancelNominaImportes, so the # line tells
     * them apart: calculoId here, anio there.
     */
    @Transactional
    @Override
    public void cancelNominaRevision(final int id) {
        logger.debug("### cancelarCalculoAnualNomina");
        logger.debug("# calculoId: " + id);
        dataContext.calculoAnualNominaDao().unlockAnnual(id);
    }

    /* COTIZACION */

    @Transactional
    @Override
    public int saveCotizacion(final CotizacionDto dto, final List<PartidaCotizacionDto> partidas) {
        // The quotation DTO and its lines reach saveQuotation in one call, and its int is
        // returned.
        logger.debug("### crearCotizacion");
        logger.debug("# dto: " + dto);
        // partidas must not be null; its size() is read for this log line.
        logger.debug("# partidas: " + partidas.size());
        return dataContext.cotizacionDao().saveQuotation(dto, partidas);
    }

    /**
     * Mirrors saveCotizacion but goes to updateQuotation and returns nothing.
     */
    @Transactional
    @Override
    public void updateCotizacion(final CotizacionDto dto, final List<PartidaCotizacionDto> partidas) {
        logger.debug("### editarCotizacion");
        logger.debug("# dto: " + dto);
        // partidas must not be null; its size() is read for this log line.
        logger.debug("# partidas: " + partidas.size());
        dataContext.cotizacionDao().updateQuotation(dto, partidas);
    }

    /**
     * The id goes to deleteQuotation under eliminarCotizacion.
     */
    @Transactional
    @Override
    public void cancelCotizacion(final int id) {
        logger.debug("### eliminarCotizacion");
        logger.debug("# cotizacionId: " + id);
        dataContext.cotizacionDao().deleteQuotation(id);
    }

    /**
     * Logged under notificarCotizacion, with the three Strings shown as correo, titulo and cuerpo.
     * Both ints also reach updateStatus by position.
     */
    @Transactional
    @Override
    public void saveCotizacionNotas(final int ingresoId, final int id, final String ingresos, final String pagos, final String cfdis) {
        logger.debug("### notificarCotizacion");
        logger.debug("# cuentaId: " + ingresoId);
        logger.debug("# cotizacionId: " + id);
        logger.debug("# correo: " + ingresos);
        logger.debug("# titulo: " + pagos);
        logger.debug("# cuerpo: " + cfdis);
        // The last three arguments are consecutive Strings forwarded by position.
        dataContext.cotizacionDao().updateStatus(ingresoId, id, ingresos, pagos, cfdis);
    }

    /**
     * Both ints go to addCfdi, logged as cotizacionId and ingresoId, and its String result is
     * returned.
     */
    @Transactional
    @Override
    public String findCotizacionEstado(final int id, final int ventaCajaId) {
        logger.debug("### agregarCfdiCotizacion");
        logger.debug("# cotizacionId: " + id);
        logger.debug("# ingresoId: " + ventaCajaId);
        return dataContext.cotizacionDao().addCfdi(id, ventaCajaId);
    }

    /**
     * The text is logged as status and stored through setQuotationNote.
     */
    @Transactional
    @Override
    public void setCotizacionNota(final int cotizacionId, final String estado) {
        logger.debug("### setCotizacionStatus");
        logger.debug("# cotizacionId: " + cotizacionId);
        logger.debug("# status: " + estado);
        dataContext.cotizacionDao().setQuotationNote(cotizacionId, estado);
    }

    /**
     * Only the quotation id is logged. The VentaDto and the lines go to convertToSale, and its int
     * is returned.
     */
    @Transactional
    @Override
    public int saveCotizacionVenta(final int ventaId, final VentaDto dto, final List<ProductoVentaDto> partidas) {
        logger.debug("### crearCotizacionVenta");
        logger.debug("# cotizacionId: " + ventaId);
        return dataContext.cotizacionDao().convertToSale(ventaId, dto, partidas);
    }

    /* INGRESO */

    @Transactional
    @Override
    public int saveIngreso(final IngresoDto ingresoDto, final List<PartidaIngresoDto> partidas, final List<CfdiRelacionadoDto> relacionados) {
        // Logged under crearIngreso. The three inputs go to saveWithDetails, and its int is
        // returned.
        logger.debug("### crearIngreso");
        logger.debug("# dto: " + ingresoDto);
        // partidas must not be null; its size() is read for this log line. relacionados may be
        // null.
        logger.debug("# partidas: " + partidas.size());
        logger.debug("# relaciones: " + relacionados);
        return dataContext.ingresoDao().saveWithDetails(ingresoDto, partidas, relacionados);
    }

    /**
     * The billing DTO goes to createFromBilling, logged as crearIngresoDesdeFactura, and its int
     * result is returned.
     */
    @Transactional
    @Override
    public int timbrarIngreso(final FacturacionIngresoDto cfdiFacturacionIngresoDto) {
        logger.debug("### crearIngresoDesdeFactura");
        logger.debug("# dto: " + cfdiFacturacionIngresoDto);
        return dataContext.ingresoDao().createFromBilling(cfdiFacturacionIngresoDto);
    }

    /**
     * Mirrors saveIngreso but goes to updateWithDetails and returns nothing.
     */
    @Transactional
    @Override
    public void updateIngreso(final IngresoDto ingresoDto, final List<PartidaIngresoDto> partidas, final List<CfdiRelacionadoDto> cfdiRelacionados) {
        logger.debug("### editarIngreso");
        logger.debug("# dto: " + ingresoDto);
        // partidas must not be null; its size() is read for this log line. cfdiRelacionados may be
        // null.
        logger.debug("# partidas: " + partidas.size());
        logger.debug("# relaciones: " + cfdiRelacionados);
        dataContext.ingresoDao().updateWithDetails(ingresoDto, partidas, cfdiRelacionados);
    }

    /**
     * The String is logged as folio and goes to setUuid after the id.
     */
    @Transactional
    @Override
    public void setIngresoNota(final int ingresoId, final String nota) {
        logger.debug("### editarIngresoFolio");
        logger.debug("# ingresoId: " + ingresoId);
        logger.debug("# folio: " + nota);
        dataContext.ingresoDao().setUuid(ingresoId, nota);
    }

    /**
     * The id goes to deleteIncome under eliminarIngreso.
     */
    @Transactional
    @Override
    public void cancelIngreso(final int ingresoId) {
        logger.debug("### eliminarIngreso");
        logger.debug("# ingresoId: " + ingresoId);
        dataContext.ingresoDao().deleteIncome(ingresoId);
    }

    /* INGRESO XML */

    @Transactional
    @Override
    public CrearXmlCfdi generarXmlCfdi(final int ingreso) {
        // Returns the CrearXmlCfdi from loadXmlDto for the given id. The annotation is not
        // readOnly, so the lookup runs in a read-write transaction.
        logger.debug("### crearIngresoXml");
        logger.debug("# ingresoId: " + ingreso);
        return dataContext.ingresoDao().loadXmlDto(ingreso);
    }

    /**
     * The XML bytes are not logged. The id and the bytes go to saveXml, whose CrearXmlCfdi is
     * returned.
     */
    @Transactional
    @Override
    public CrearXmlCfdi buildCfdiXml(final int ventaCajaId, final byte[] datoXmlEmision) {
        logger.debug("### asignarIngresoXml");
        logger.debug("# ingresoId: " + ventaCajaId);
        return dataContext.ingresoDao().saveXml(ventaCajaId, datoXmlEmision);
    }

    /* INGRESO NOTIFICACION Y ESTADO */

    @Override
    @Transactional
    public void updateIngresoSeries(final int ingresoId, final int ingresoAlternativoId, final String correo, final String titulo, final String cuerpo) {
        // Logged under notificarIngreso. The two ints go first to setStamp by position.
        logger.debug("### notificarIngreso");
        logger.debug("# cuentaId: " + ingresoId);
        logger.debug("# ingresoId: " + ingresoAlternativoId);
        logger.debug("# correo: " + correo);
        logger.debug("# titulo: " + titulo);
        // correo, titulo and cuerpo are consecutive Strings forwarded by position. cuerpo is
        // passed on but not logged.
        dataContext.ingresoDao().setStamp(ingresoId, ingresoAlternativoId, correo, titulo, cuerpo);
    }

    /**
     * The String is logged as correo and goes to setCancelReason.
     */
    @Transactional
    @Override
    public void setIngresoReferencia(final int ingresoId, final String correoEnviado) {
        logger.debug("### setIngresoEnviado");
        logger.debug("# ingresoId: " + ingresoId);
        logger.debug("# correo: " + correoEnviado);
        dataContext.ingresoDao().setCancelReason(ingresoId, correoEnviado);
    }

    /**
     * The BigDecimal is logged as tipoCambio and goes to setTotal unchanged, with no rounding
     * here.
     */
    @Transactional
    @Override
    public void setIngresoDescuento(final int ingresoId, final BigDecimal tipoCambioLocal) {
        logger.debug("### convertirIngreso");
        logger.debug("# ingresoId: " + ingresoId);
        logger.debug("# tipoCambio: " + tipoCambioLocal);
        dataContext.ingresoDao().setTotal(ingresoId, tipoCambioLocal);
    }

    /**
     * The first String is logged as motivo, the second as uuidSustitucion and the boolean as
     * eliminarInventario.
     */
    @Transactional
    @Override
    public void cancelIngresoMotivo(final int ingresoId, final String emisorRfc, final String emisorNombre, final boolean receptorRfc) {
        logger.debug("### cancelarIngreso");
        logger.debug("# ingresoId: " + ingresoId);
        logger.debug("# motivo: " + emisorRfc);
        logger.debug("# uuidSustitucion: " + emisorNombre);
        logger.debug("# eliminarInventario: " + receptorRfc);
        // The two Strings and the boolean are forwarded by position to the DAO.
        dataContext.ingresoDao().setFlags(ingresoId, emisorRfc, emisorNombre, receptorRfc);
    }

    /**
     * The id goes to downloadAcuse, and its int result is returned.
     */
    @Transactional
    @Override
    public int cancelTimbre(final int ingresoId) {
        logger.debug("### descargarIngresoCancelacion");
        logger.debug("# ingresoId: " + ingresoId);
        return dataContext.ingresoDao().downloadAcuse(ingresoId);
    }

    /**
     * Logged with the same descargarIngresoCancelacion label as cancelTimbre. The bytes go
     * unlogged to saveAcuse, whose int is returned.
     */
    @Transactional
    @Override
    public int updateCfdiXml(final int ventaId, final byte[] datoXmlCancelacionArr) {
        logger.debug("### descargarIngresoCancelacion");
        logger.debug("# ingresoId: " + ventaId);
        return dataContext.ingresoDao().saveAcuse(ventaId, datoXmlCancelacionArr);
    }

    /**
     * Same argument shape as updateIngresoSeries, but formatStamp returns a String that is passed
     * back.
     */
    @Transactional
    @Override
    public String buildCfdiCadena(final int ingresoId, final int ingresoAlternativoId, final String correo, final String titulo, final String cuerpo) {
        logger.debug("### notificarIngresoCancelacion");
        logger.debug("# cuentaId: " + ingresoId);
        logger.debug("# ingresoId: " + ingresoAlternativoId);
        logger.debug("# correo: " + correo);
        logger.debug("# titulo: " + titulo);
        // correo, titulo and cuerpo are consecutive Strings forwarded by position. cuerpo is
        // passed on but not logged.
        return dataContext.ingresoDao().formatStamp(ingresoId, ingresoAlternativoId, correo, titulo, cuerpo);
    }

    /**
     * The String is logged under status. The id, the String and the Date reach setDate in that
     * order.
     */
    @Transactional
    @Override
    public void setIngresoFecha(final int ingresoId, final String correoEnviado, final Date fghora) {
        logger.debug("### setIngresoStatus");
        logger.debug("# ingresoId: " + ingresoId);
        logger.debug("# status: " + correoEnviado);
        logger.debug("# status: " + correoEnviado);
        // The Date argument is forwarded but not logged.
        dataContext.ingresoDao().setDate(ingresoId, correoEnviado, fghora);
    }

    /**
     * The boolean is logged as ignorar and goes to setFlag after the id.
     */
    @Transactional
    @Override
    public void setIngresoPagado(final int ingresoId, final boolean pagado) {
        logger.debug("### setIngresoIgnorar");
        logger.debug("# ingresoId: " + ingresoId);
        logger.debug("# ignorar: " + pagado);
        dataContext.ingresoDao().setFlag(ingresoId, pagado);
    }

    /**
     * The JSONObject is logged in full as addenda, and the same object goes to setJson.
     */
    @Transactional
    @Override
    public void updateIngresoJson(final int ingresoId, final JSONObject formaPagoComercioExterior) {
        logger.debug("### setIngresoAddenda");
        logger.debug("# ingresoId: " + ingresoId);
        logger.debug("# addenda: " + formaPagoComercioExterior);
        dataContext.ingresoDao().setJson(ingresoId, formaPagoComercioExterior);
    }

    /* ALUMNO */

    @Transactional
    @Override
    public int saveAlumno(final AlumnoDto dto) {
        // Returns the int from saveStudent, after logging the DTO.
        logger.debug("### crearAlumno");
        logger.debug("# dto: " + dto);
        return dataContext.alumnoDao().saveStudent(dto);
    }

    /**
     * The DTO goes to updateStudent under editarAlumno.
     */
    @Transactional
    @Override
    public void deleteAlumno(final AlumnoDto dto) {
        logger.debug("### editarAlumno");
        logger.debug("# dto: " + dto);
        dataContext.alumnoDao().updateStudent(dto);
    }

    /**
     * The id goes to deleteStudent under eliminarAlumno.
     */
    @Transactional
    @Override
    public void cancelAlumno(final int id) {
        logger.debug("### eliminarAlumno");
        logger.debug("# alumnoId: " + id);
        dataContext.alumnoDao().deleteStudent(id);
    }

    /**
     * Returns the DAO's Object array unchanged. Its element layout is set by buildPayrollRow, so
     * callers read it by that DAO's convention.
     */
    @Override
    @Transactional
    public Object[] buildNominaCfdi(final int ventaId, final String concepto, final Date fghora, final String lugarExpedicion, final BigDecimal saltoLinea, final BigDecimal cotizacionId, final BigDecimal partidaCotizacionId, final NominaDto dto, final List<PercepcionDto> aplicaVacaciones, final List<DeduccionDto> faltaIdentificacion, final List<IncapacidadDto> incidencia, final List<HoraExtraDto> tiempoExtra, final Map<String, String> impuestoId, final CompensacionNominaDto cargoMoneda) {
        logger.debug("### crearIngresoNomina");
        logger.debug("# personaId: " + ventaId);
        logger.debug("# serie: " + concepto);
        logger.debug("# fechaExpedicion: " + fghora);
        logger.debug("# lugarExpedicion: " + lugarExpedicion);
        logger.debug("# subtotal: " + saltoLinea);
        logger.debug("# descuento: " + cotizacionId);
        logger.debug("# total: " + partidaCotizacionId);
        logger.debug("# dto: " + dto);
        // All four lists must be non-null, because size() is read on each for these log lines. A
        // null in any of them throws before the DAO is reached.
        logger.debug("# percepciones: " + aplicaVacaciones.size());
        logger.debug("# deducciones: " + faltaIdentificacion.size());
        logger.debug("# incapacidades: " + incidencia.size());
        logger.debug("# horasExtras: " + tiempoExtra.size());
        logger.debug("# metadatos: " + impuestoId);
        logger.debug("# compensacion: " + cargoMoneda);
        // The DAO method takes two more arguments than this entry point exposes. The first is
        // always true from here, and the one between the total and the NominaDto is always null.
        // The rest follow this method's parameters in order.
        return dataContext.nominaDao().buildPayrollRow(true, ventaId, concepto, fghora, lugarExpedicion, saltoLinea, cotizacionId, partidaCotizacionId, null, dto, aplicaVacaciones, faltaIdentificacion, incidencia, tiempoExtra, impuestoId, cargoMoneda);
    }

    /**
     * The ten inputs reach registerPayrollCfdi in signature order, and its int is returned.
     */
    @Transactional
    @Override
    public int saveIngresoNomina(final IngresoDto ingresoDto, final List<PartidaIngresoDto> partidas, final List<CfdiRelacionadoDto> cfdiRelacionados, final NominaDto dto, final List<PercepcionDto> percepciones, final List<DeduccionDto> deducciones, final List<IncapacidadDto> incapacidades, final List<HoraExtraDto> horasExtras, final Map<String, String> metadatos, final CompensacionNominaDto cfdiCompensacionNominaData) {
        logger.debug("### crearIngresoNomina");
        // None of the inputs are logged here, only the operation label.
        return dataContext.nominaDao().registerPayrollCfdi(ingresoDto, partidas, cfdiRelacionados, dto, percepciones, deducciones, incapacidades, horasExtras, metadatos, cfdiCompensacionNominaData);
    }

    /**
     * Same ten inputs as saveIngresoNomina, sent to savePayrollCfdi. None of them is logged, and
     * nothing is returned.
     */
    @Transactional
    @Override
    public void updateIngresoNomina(final IngresoDto ingresoDto, final List<PartidaIngresoDto> partidas, final List<CfdiRelacionadoDto> cfdiRelacionados, final NominaDto cfdiNominaData, final List<PercepcionDto> percepciones, final List<DeduccionDto> deducciones, final List<IncapacidadDto> incapacidades, final List<HoraExtraDto> horasExtras, final Map<String, String> metadatos, final CompensacionNominaDto cfdiCompensacionNominaData) {
        logger.debug("### editarIngresoNomina");
        dataContext.nominaDao().savePayrollCfdi(ingresoDto, partidas, cfdiRelacionados, cfdiNominaData, percepciones, deducciones, incapacidades, horasExtras, metadatos, cfdiCompensacionNominaData);
    }

    /**
     * The id list and the identifier go to setPayrollStatus in order, and nothing is returned.
     */
    @Transactional
    @Override
    public void timbrarIds(final List<Integer> ids, final String identificador) {
        logger.debug("### editarRpNomina");
        // Neither the ids nor the identifier are logged here.
        dataContext.nominaDao().setPayrollStatus(ids, identificador);
    }

    /* CARTA PORTE */

    @Transactional
    @Override
    public int saveIngresoCartaPorte(final IngresoDto ingresoDto, final List<PartidaIngresoDto> partidas, final List<CfdiRelacionadoDto> relaciones, final CartaPorteDto dto) {
        // The lists are logged in full through their toString, so null lists log as null and are
        // forwarded. The int from saveIngresoCartaPorte is returned.
        logger.debug("### crearIngresoCartaPorte");
        logger.debug("# ingresoDto: " + ingresoDto);
        logger.debug("# partidas: " + partidas);
        logger.debug("# relaciones: " + relaciones);
        logger.debug("# dto: " + dto);
        return dataContext.cartaPorteDao().saveIngresoCartaPorte(ingresoDto, partidas, relaciones, dto);
    }

    /**
     * Logs the same crearIngresoCartaPorte label as the save above, but calls
     * updateIngresoCartaPorte and returns nothing.
     */
    @Transactional
    @Override
    public void updateIngresoCartaPorte(final IngresoDto ingresoDto, final List<PartidaIngresoDto> partidas, final List<CfdiRelacionadoDto> relaciones, final CartaPorteDto dto) {
        logger.debug("### crearIngresoCartaPorte");
        logger.debug("# ingresoDto: " + ingresoDto);
        logger.debug("# partidas: " + partidas);
        logger.debug("# relaciones: " + relaciones);
        logger.debug("# dto: " + dto);
        dataContext.cartaPorteDao().updateIngresoCartaPorte(ingresoDto, partidas, relaciones, dto);
    }

    /* PAGO INGRESO */

    @Transactional
    @Override
    public int saveIngresoPagos(final IngresoDto ingresoDto, final List<PartidaIngresoDto> partidas, final List<CfdiRelacionadoDto> relaciones, final List<PagoIngresoDto> pagos) {
        // All four inputs are logged in full and reach registerPayment in one call, and its int is
        // returned.
        logger.debug("### crearIngresoPago");
        logger.debug("# ingresoDto: " + ingresoDto);
        logger.debug("# partidas: " + partidas);
        logger.debug("# relaciones: " + relaciones);
        logger.debug("# pagos: " + pagos);
        return dataContext.pagoIngresoDao().registerPayment(ingresoDto, partidas, relaciones, pagos);
    }

    /**
     * Mirrors saveIngresoPagos but goes to savePayment under editarIngresoPago and returns
     * nothing.
     */
    @Transactional
    @Override
    public void updateIngresoPagos(final IngresoDto ingresoDto, final List<PartidaIngresoDto> partidas, final List<CfdiRelacionadoDto> relaciones, final List<PagoIngresoDto> pagos) {
        logger.debug("### editarIngresoPago");
        logger.debug("# ingresoDto: " + ingresoDto);
        logger.debug("# partidas: " + partidas);
        logger.debug("# relaciones: " + relaciones);
        logger.debug("# pagos: " + pagos);
        dataContext.pagoIngresoDao().savePayment(ingresoDto, partidas, relaciones, pagos);
    }

    /* EGRESO */

    @Transactional
    @Override
    public EgresoDto timbrarEgreso(final FacturacionEgresoDto cfdiFacturacionEgresoDto) {
        // Returns the EgresoDto from createFromBilling rather than an int, unlike timbrarIngreso.
        logger.debug("### crearEgresoDesdeFactura");
        logger.debug("# dto: " + cfdiFacturacionEgresoDto);
        return dataContext.egresoDao().createFromBilling(cfdiFacturacionEgresoDto);
    }

    /**
     * The id goes to deleteEgreso under eliminarEgreso.
     */
    @Override
    @Transactional
    public void cancelEgreso(final int egresoId) {
        logger.debug("### eliminarEgreso");
        logger.debug("# id: " + egresoId);
        dataContext.egresoDao().deleteEgreso(egresoId);
    }

    /**
     * The BigDecimal is logged as tipoCambio and goes to setTotal unchanged.
     */
    @Transactional
    @Override
    public void setEgresoMonto(final int egresoId, final BigDecimal monto) {
        logger.debug("### convertirEgreso");
        logger.debug("# egresoId: " + egresoId);
        logger.debug("# tipoCambio: " + monto);
        dataContext.egresoDao().setTotal(egresoId, monto);
    }

    /**
     * Both ints go to setStatus by position, logged as egresoId and archivoId.
     */
    @Transactional
    @Override
    public void setEgresoEstatus(final int idReferencia, final int archivoAcuseId) {
        logger.debug("### asignarEgresoCancelacion");
        logger.debug("# egresoId: " + idReferencia);
        logger.debug("# archivoId: " + archivoAcuseId);
        dataContext.egresoDao().setStatus(idReferencia, archivoAcuseId);
    }

    /**
     * The int is logged as egresoId, the String as status and the Date as fechaCancelacion before
     * all three reach setDate.
     */
    @Transactional
    @Override
    public void updateEgresoFecha(final int tipoCambioId, final String idReferencia, final Date egresoIds) {
        logger.debug("### setEgresoStatus");
        logger.debug("# egresoId: " + tipoCambioId);
        logger.debug("# status: " + idReferencia);
        logger.debug("# fechaCancelacion: " + egresoIds);
        dataContext.egresoDao().setDate(tipoCambioId, idReferencia, egresoIds);
    }

    /**
     * The String list is logged as uuids and the text as respuesta, and both go to updateByIds.
     */
    @Transactional
    @Override
    public void deleteEgresos(final List<String> folioFiscales, final String observaciones) {
        logger.debug("### responderEgresoSolicitudesCancelacion");
        logger.debug("# uuids: " + folioFiscales);
        logger.debug("# respuesta: " + observaciones);
        dataContext.egresoDao().updateByIds(folioFiscales, observaciones);
    }

    /**
     * The boolean is logged as ignorar and goes to setFlag after the id.
     */
    @Transactional
    @Override
    public void setEgresoPagado(final int calculoId, final boolean pagado) {
        logger.debug("### setEgresoIgnorar");
        logger.debug("# egresoId: " + calculoId);
        logger.debug("# ignorar: " + pagado);
        dataContext.egresoDao().setFlag(calculoId, pagado);
    }

    /* PAGO EGRESO */

    @Transactional
    @Override
    public int saveEgreso(final EgresoDto egreso, final List<PartidaEgresoDto> partidas, final List<PagoEgresoDto> pagos) {
        logger.debug("### crearEgresoPago");
        logger.debug("# egresoDto: " + egreso);
        logger.debug("# partidas: " + partidas);
        logger.debug("# pagos: " + pagos);
        return 0;
    }

    @Transactional
    @Override
    public void updateEgreso(final EgresoDto egreso, final List<PartidaEgresoDto> partidas, final List<PagoEgresoDto> nuevos) {
        logger.debug("### editarEgresoPago");
        logger.debug("# egresoDto: " + egreso);
        logger.debug("# partidas: " + partidas);
        logger.debug("# pagos: " + nuevos);
    }

    /* RETENCION PAGO EMITIDO */

    @Transactional
    @Override
    public int timbrarRetencionEmitida(final FacturacionRetencionPagoEmitidoDto facturacionRetencionPagoEmitidoDto) {
        // Returns the int from saveIssuedRetention, after logging the DTO.
        logger.debug("### crearRetencionPagoEmitidoDesdeFactura");
        logger.debug("# dto: " + facturacionRetencionPagoEmitidoDto);
        return dataContext.retencionPagoEmitidoDao().saveIssuedRetention(facturacionRetencionPagoEmitidoDto);
    }

    /**
     * The id goes to cancelIssuedRetention under eliminarRetencionPagoEmitido.
     */
    @Override
    @Transactional
    public void cancelRetencionEmitida(final int ventaId) {
        logger.debug("### eliminarRetencionPagoEmitido");
        logger.debug("# id: " + ventaId);
        dataContext.retencionPagoEmitidoDao().cancelIssuedRetention(ventaId);
    }

    /* RETENCION PAGO RECIBIDO */

    @Transactional
    @Override
    public int timbrarRetencionRecibida(final FacturacionRetencionPagoRecibidoDto dto) {
        // Returns the int from saveReceivedRetention, after logging the DTO.
        logger.debug("### crearRetencionPagoRecibidoDesdeFactura");
        logger.debug("# dto: " + dto);
        return dataContext.retencionPagoRecibidoDao().saveReceivedRetention(dto);
    }

    /**
     * The id goes to cancelReceivedRetention under eliminarRetencionPagoRecibido.
     */
    @Transactional
    @Override
    public void cancelRetencionRecibida(final int ventaId) {
        logger.debug("### eliminarRetencionPagoRecibido");
        logger.debug("# id: " + ventaId);
        dataContext.retencionPagoRecibidoDao().cancelReceivedRetention(ventaId);
    }

    /* CUENTA POR COBRAR */

    @Transactional
    @Override
    public int saveMovimientoFecha(final int ingresoId, final Date folio, final String nombre, final String referencia) {
        // The id, the Date and two Strings go to insertCharge by position. The Strings are
        // adjacent, logged as concepto and comentarios, and the int result is returned.
        logger.debug("### crearCuentaPorCobrarParaCfdi");
        logger.debug("# ingresoId: " + ingresoId);
        logger.debug("# fecha: " + folio);
        logger.debug("# concepto: " + nombre);
        logger.debug("# comentarios: " + referencia);
        return dataContext.cuentaPorCobrarDao().insertCharge(ingresoId, folio, nombre, referencia);
    }

    /**
     * Same argument shape as saveMovimientoFecha, logged as crearCuentaPorCobrarParaVenta and sent
     * to registerCharge.
     */
    @Override
    @Transactional
    public int updateMovimientoFecha(final int ingresoId, final Date folio, final String nombre, final String referencia) {
        logger.debug("### crearCuentaPorCobrarParaVenta");
        logger.debug("# ingresoId: " + ingresoId);
        logger.debug("# fecha: " + folio);
        logger.debug("# concepto: " + nombre);
        logger.debug("# comentarios: " + referencia);
        return dataContext.cuentaPorCobrarDao().registerCharge(ingresoId, folio, nombre, referencia);
    }

    /**
     * The id is logged as cxcId. All four values go to updateCharge, and nothing is returned.
     */
    @Transactional
    @Override
    public void updateCuentaPorCobrar(final int calculoId, final Date sldoAsimilables, final String nombre, final String referencia) {
        logger.debug("### modificarCuentaPorCobrar");
        logger.debug("# cxcId: " + calculoId);
        logger.debug("# fecha: " + sldoAsimilables);
        logger.debug("# concepto: " + nombre);
        logger.debug("# comentarios: " + referencia);
        dataContext.cuentaPorCobrarDao().updateCharge(calculoId, sldoAsimilables, nombre, referencia);
    }

    /**
     * The id goes to cancelCharge under eliminarCuentaPorCobrar.
     */
    @Transactional
    @Override
    public void cancelMovimiento(final int id) {
        logger.debug("### eliminarCuentaPorCobrar");
        logger.debug("# cxcId: " + id);
        dataContext.cuentaPorCobrarDao().cancelCharge(id);
    }

    /**
     * The map from int keys to BigDecimal amounts is logged in full and goes to applyAmounts after
     * the id.
     */
    @Transactional
    @Override
    public void updateMontosPorId(final int idRelacionado, final Map<Integer, BigDecimal> cargado) {
        logger.debug("### descontarCuentaPorCobrar");
        logger.debug("# cxcDescuentoId: " + idRelacionado);
        logger.debug("# descuentosMap: " + cargado);
        dataContext.cuentaPorCobrarDao().applyAmounts(idRelacionado, cargado);
    }

    /**
     * The id, logged as cxcCreditoId, goes to removeCharge. No ledger DAO is called here.
     */
    @Transactional
    @Override
    public void cancelPoliza(final int idRelacionado) {
        logger.debug("### cancelarDescuentoCuentaPorCobrar");
        logger.debug("# cxcCreditoId: " + idRelacionado);
        dataContext.cuentaPorCobrarDao().removeCharge(idRelacionado);
    }

    /* CUENTA POR COBRAR POLIZA */

    @Transactional
    @Override
    public int savePolizas(final List<Integer> cxcsId, final PolizaDto dto, final List<PolizaMovimientoDto> movs) {
        // The id list, the entry DTO and the movements go to postLedgerEntries, and its int is
        // returned.
        logger.debug("### crearCuentaPorCobrarPasivo");
        logger.debug("# cxcsId: " + cxcsId);
        logger.debug("# poliza: " + dto);
        logger.debug("# movs: " + movs);
        return dataContext.cuentaPorCobrarDao().postLedgerEntries(cxcsId, dto, movs);
    }

    /**
     * Same shape as savePolizas, sent to postLedgerBatch under
     * crearCuentaPorCobrarCancelacionPasivo.
     */
    @Transactional
    @Override
    public int updatePolizas(final List<Integer> cxcsId, final PolizaDto dto, final List<PolizaMovimientoDto> movs) {
        logger.debug("### crearCuentaPorCobrarCancelacionPasivo");
        logger.debug("# cxcsId: " + cxcsId);
        logger.debug("# poliza: " + dto);
        logger.debug("# movs: " + movs);
        return dataContext.cuentaPorCobrarDao().postLedgerBatch(cxcsId, dto, movs);
    }

    /* COBRO REALIZADO */

    @Transactional
    @Override
    public int saveCobro(final CobroRealizadoDto dto, final List<CuentaPorCobrarMovimientoDto> movs) {
        // The collection DTO and its movements go to applyCollectionMovements, and its int is
        // returned.
        logger.debug("### crearCobroRealizadoParaCxc");
        logger.debug("# dto: " + dto);
        logger.debug("# movs: " + movs);
        return dataContext.cobroRealizadoDao().applyCollectionMovements(dto, movs);
    }

    /**
     * The int is logged as cuentaId and the DTO list in full before both reach saveCollections.
     */
    @Transactional
    @Override
    public void updateCobros(final int cuentaPorCobrarMovimiento2Id, final List<CobroRealizadoDto> cobrosRealizados) {
        logger.debug("### crearCobrosRealizadosParaCxc");
        logger.debug("# cuentaId: " + cuentaPorCobrarMovimiento2Id);
        logger.debug("# dtos: " + cobrosRealizados);
        dataContext.cobroRealizadoDao().saveCollections(cuentaPorCobrarMovimiento2Id, cobrosRealizados);
    }

    /**
     * Mirrors saveCobro, sending both inputs to linkCollectionMovements and returning nothing.
     */
    @Transactional
    @Override
    public void updateCobro(final CobroRealizadoDto cobroRealizadoDto, final List<CuentaPorCobrarMovimientoDto> cuentaPorCobrarMovimientoDtos) {
        logger.debug("### modificarCobroRealizadoParaCxc");
        logger.debug("# dto: " + cobroRealizadoDto);
        logger.debug("# movs: " + cuentaPorCobrarMovimientoDtos);
        dataContext.cobroRealizadoDao().linkCollectionMovements(cobroRealizadoDto, cuentaPorCobrarMovimientoDtos);
    }

    /* COBRO REALIZADO PAGO REALIZADO */

    @Transactional
    @Override
    public int saveCobroConPago(final CobroRealizadoDto cobro, final List<CuentaPorCobrarMovimientoDto> movs, final PagoRealizadoDto pago) {
        // The collection, its movements and a payment go to applyCollectionWithPayment together,
        // and its int is returned.
        logger.debug("### crearCobroRealizadoParaFactoraje");
        logger.debug("# cobro: " + cobro);
        logger.debug("# movs: " + movs);
        logger.debug("# pago: " + pago);
        return dataContext.cobroRealizadoDao().applyCollectionWithPayment(cobro, movs, pago);
    }

    /**
     * Same three inputs as saveCobroConPago, sent to linkCollectionWithPayment with no result.
     */
    @Transactional
    @Override
    public void updateCobroConPago(final CobroRealizadoDto cobroRealizadoDto, final List<CuentaPorCobrarMovimientoDto> cuentaPorCobrarMovimientoDtos, final PagoRealizadoDto pagoRealizadoDto) {
        logger.debug("### modificarCobroRealizadoParaFactoraje");
        logger.debug("# cobro: " + cobroRealizadoDto);
        logger.debug("# movs: " + cuentaPorCobrarMovimientoDtos);
        logger.debug("# pago: " + pagoRealizadoDto);
        dataContext.cobroRealizadoDao().linkCollectionWithPayment(cobroRealizadoDto, cuentaPorCobrarMovimientoDtos, pagoRealizadoDto);
    }

    /**
     * The list of collections goes to saveCollectionBatch, and the Integer list it returns is
     * passed back as is.
     */
    @Override
    @Transactional
    public List<Integer> listCobroIds(final List<CobroRealizadoDto> dtos) {
        logger.debug("### crearCobrosRealizadosPorIngreso");
        logger.debug("# dtos: " + dtos);
        return dataContext.cobroRealizadoDao().saveCollectionBatch(dtos);
    }

    /**
     * The Integer list is logged as ingresoIds and goes to insertIncomeCollection after the DTO.
     */
    @Transactional
    @Override
    public int applyCobroIds(final CobroRealizadoDto dto, final List<Integer> ventaCajaImportes) {
        logger.debug("### crearCobroRealizadoPorIngresos");
        logger.debug("# dto: " + dto);
        logger.debug("# ingresoIds: " + ventaCajaImportes);
        return dataContext.cobroRealizadoDao().insertIncomeCollection(dto, ventaCajaImportes);
    }

    /**
     * Returns the int from insertCollection, logged as crearCobroRealizadoPorDevolucion.
     */
    @Transactional
    @Override
    public int saveCobroSimple(final CobroRealizadoDto dto) {
        logger.debug("### crearCobroRealizadoPorDevolucion");
        logger.debug("# dto: " + dto);
        return dataContext.cobroRealizadoDao().insertCollection(dto);
    }

    /**
     * Same single DTO as saveCobroSimple, sent to registerCollection under
     * crearCobroRealizadoParaNinguno.
     */
    @Transactional
    @Override
    public int insertCobro(final CobroRealizadoDto dto) {
        logger.debug("### crearCobroRealizadoParaNinguno");
        logger.debug("# dto: " + dto);
        return dataContext.cobroRealizadoDao().registerCollection(dto);
    }

    /**
     * The DTO goes to updateCollection under modificarCobroRealizado, and nothing is returned.
     */
    @Transactional
    @Override
    public void cancelCobroRealizado(final CobroRealizadoDto dto) {
        logger.debug("### modificarCobroRealizado");
        logger.debug("# dto: " + dto);
        dataContext.cobroRealizadoDao().updateCollection(dto);
    }

    /**
     * The id, logged as cobroId, goes to cancelCollectionById. No ledger entry DAO is involved.
     */
    @Override
    @Transactional
    public void closePoliza(final int id) {
        logger.debug("### eliminarCobroRealizado");
        logger.debug("# cobroId: " + id);
        dataContext.cobroRealizadoDao().cancelCollectionById(id);
    }

    /**
     * Both ints go to linkIssuedCollection by position, logged as cobroId and pagoIngresoId.
     */
    @Override
    @Transactional
    public void setCobroEstatus(final int cobroId, final int pagoId) {
        logger.debug("### asociarCobroRealizadoEmitido");
        logger.debug("# cobroId: " + cobroId);
        logger.debug("# pagoIngresoId: " + pagoId);
        dataContext.cobroRealizadoDao().linkIssuedCollection(cobroId, pagoId);
    }

    /**
     * The id goes to unlinkIssuedCollection under desasociarCobroRealizadoEmitido, the counterpart
     * label of setCobroEstatus.
     */
    @Override
    @Transactional
    public void reopenPagoRealizado(final int id) {
        logger.debug("### desasociarCobroRealizadoEmitido");
        logger.debug("# cobroId: " + id);
        dataContext.cobroRealizadoDao().unlinkIssuedCollection(id);
    }

    /**
     * The id list is logged as cobrosId and goes with the entry DTO and the movements to
     * postCollectionEntries.
     */
    @Override
    @Transactional
    public int applyPolizas(final List<Integer> ingresoIds, final PolizaDto dto, final List<PolizaMovimientoDto> movs) {
        logger.debug("### crearCobroRealizadoPoliza");
        logger.debug("# cobrosId: " + ingresoIds);
        logger.debug("# poliza: " + dto);
        logger.debug("# movs: " + movs);
        return dataContext.cobroRealizadoDao().postCollectionEntries(ingresoIds, dto, movs);
    }

    /* CUENTA POR PAGAR */

    @Transactional
    @Override
    public int listMovimientosPorFecha(final int idEgreso, final Date concepto, final String concepto2, final String referencia) {
        // The int is logged as egresoId. The id, the Date and two adjacent Strings go to
        // insertPayableCharge, and its int is returned.
        logger.debug("### crearCuentaPorPagarParaCfdiRecibido");
        logger.debug("# egresoId: " + idEgreso);
        logger.debug("# fecha: " + concepto);
        logger.debug("# concepto: " + concepto2);
        logger.debug("# comentarios: " + referencia);
        return dataContext.cuentaPorPagarDao().insertPayableCharge(idEgreso, concepto, concepto2, referencia);
    }

    /**
     * The id list is logged as ingresoIds and passed with the Date and two Strings to
     * insertPayableBatch.
     */
    @Override
    @Transactional
    public int listIdsPorFecha(final List<Integer> movsIds, final Date origen, final String porcentajeDivision, final String referencia) {
        logger.debug("### crearCuentaPorPagarParaNomina");
        logger.debug("# ingresoIds: " + movsIds);
        logger.debug("# fecha: " + origen);
        logger.debug("# concepto: " + porcentajeDivision);
        logger.debug("# comentarios: " + referencia);
        return dataContext.cuentaPorPagarDao().insertPayableBatch(movsIds, origen, porcentajeDivision, referencia);
    }

    /**
     * Logged as modificarCuentaPorPagar with the id as cxpId. The values go to
     * registerPayableCharge.
     */
    @Override
    @Transactional
    public void setMovimientoFecha(final int bancoCuentaId, final Date referencia, final String notas, final String manodeobra) {
        logger.debug("### modificarCuentaPorPagar");
        logger.debug("# cxpId: " + bancoCuentaId);
        logger.debug("# fecha: " + referencia);
        logger.debug("# concepto: " + notas);
        logger.debug("# comentarios: " + manodeobra);
        dataContext.cuentaPorPagarDao().registerPayableCharge(bancoCuentaId, referencia, notas, manodeobra);
    }

    /**
     * The id goes to cancelPayable under eliminarCuentaPorPagar.
     */
    @Override
    @Transactional
    public void cancelPolizaMovimiento(final int id) {
        logger.debug("### eliminarCuentaPorPagar");
        logger.debug("# cxpId: " + id);
        dataContext.cuentaPorPagarDao().cancelPayable(id);
    }

    /**
     * The map is logged in full as descuentosMap and goes to applyPayableAmounts after the id.
     */
    @Override
    @Transactional
    public void applyMontosPorId(final int idRelacionado, final Map<Integer, BigDecimal> cargadoValor) {
        logger.debug("### descontarCuentaPorPagar");
        logger.debug("# cxpDescuentoId: " + idRelacionado);
        logger.debug("# descuentosMap: " + cargadoValor);
        dataContext.cuentaPorPagarDao().applyPayableAmounts(idRelacionado, cargadoValor);
    }

    /**
     * The id goes to removePayable under cancelarDescuentoCuentaPorPagar.
     */
    @Transactional
    @Override
    public void cancelPagoAsociado(final int idRelacionado) {
        logger.debug("### cancelarDescuentoCuentaPorPagar");
        logger.debug("# cxpCreditoId: " + idRelacionado);
        dataContext.cuentaPorPagarDao().removePayable(idRelacionado);
    }

    /* CUENTA POR PAGAR POLIZA */

    @Transactional
    @Override
    public int listPolizaMovimientos(final List<Integer> cxpsId, final PolizaDto dto, final List<PolizaMovimientoDto> movs) {
        // The id list, the entry DTO and the movements go to postPayableEntries, and its int is
        // returned.
        logger.debug("### crearCuentaPorPagarPasivo");
        logger.debug("# cxpsId: " + cxpsId);
        logger.debug("# poliza: " + dto);
        logger.debug("# movs: " + movs);
        return dataContext.cuentaPorPagarDao().postPayableEntries(cxpsId, dto, movs);
    }

    /**
     * Logs the same crearCuentaPorPagarPasivo label as listPolizaMovimientos, but calls
     * postPayableBatch.
     */
    @Override
    @Transactional
    public int validatePolizas(final List<Integer> ingresoIds, final PolizaDto dto, final List<PolizaMovimientoDto> polizaId) {
        logger.debug("### crearCuentaPorPagarPasivo");
        logger.debug("# cxpsId: " + ingresoIds);
        logger.debug("# poliza: " + dto);
        logger.debug("# movs: " + polizaId);
        return dataContext.cuentaPorPagarDao().postPayableBatch(ingresoIds, dto, polizaId);
    }

    /* PAGO REALIZADO */

    @Transactional
    @Override
    public int savePago(final PagoRealizadoDto dto, final List<CuentaPorPagarMovimientoDto> movs, final List<Integer> idPago) {
        // The DTO, the movements and the Integer list go to applyPaymentMovements, and its int is
        // returned.
        logger.debug("### pagarCxpPagoRealizado");
        logger.debug("# dto: " + dto);
        logger.debug("# movs: " + movs);
        logger.debug("# ingresoIds: " + idPago);
        return dataContext.pagoRealizadoDao().applyPaymentMovements(dto, movs, idPago);
    }

    /**
     * The DTO and the movements go to linkPaymentMovements under modificarPagoRealizadoParaCxp.
     */
    @Transactional
    @Override
    public void savePagoMovimientos(final PagoRealizadoDto dto, final List<CuentaPorPagarMovimientoDto> movsDto) {
        logger.debug("### modificarPagoRealizadoParaCxp");
        logger.debug("# dto: " + dto);
        logger.debug("# movs: " + movsDto);
        dataContext.pagoRealizadoDao().linkPaymentMovements(dto, movsDto);
    }

    /**
     * The list goes to savePayments, and the Integer list it returns is passed back.
     */
    @Transactional
    @Override
    public List<Integer> listPagoIds(final List<PagoRealizadoDto> dtos) {
        logger.debug("### crearPagosRealizadosPorEgreso");
        logger.debug("# dtos: " + dtos);
        return dataContext.pagoRealizadoDao().savePayments(dtos);
    }

    /**
     * Only the DTO is logged. The Integer list goes unlogged to applyPaymentToIds, whose int is
     * returned.
     */
    @Transactional
    @Override
    public int updatePagoIds(final PagoRealizadoDto dto, final List<Integer> cuentaPorPagarMovimiento2Ids) {
        logger.debug("### crearPagoRealizadoPorEgresos");
        logger.debug("# dto: " + dto);
        return dataContext.pagoRealizadoDao().applyPaymentToIds(dto, cuentaPorPagarMovimiento2Ids);
    }

    /**
     * Returns the int from insertPayment, after logging the DTO.
     */
    @Transactional
    @Override
    public int savePagoSimple(final PagoRealizadoDto dto) {
        logger.debug("### crearPagoRealizadoPorDevolucion");
        logger.debug("# dto: " + dto);
        return dataContext.pagoRealizadoDao().insertPayment(dto);
    }

    /**
     * Same shape as updatePagoIds, but the id list is logged and the call goes to
     * insertPayrollPayment.
     */
    @Override
    @Transactional
    public int applyPagoIds(final PagoRealizadoDto dto, final List<Integer> cuentaPorPagarMovimiento2Ids) {
        logger.debug("### crearPagoRealizadoParaNomina");
        logger.debug("# dto: " + dto);
        logger.debug("# ingresoIds: " + cuentaPorPagarMovimiento2Ids);
        return dataContext.pagoRealizadoDao().insertPayrollPayment(dto, cuentaPorPagarMovimiento2Ids);
    }

    /**
     * The DTO goes to insertPaymentWithoutDocument, logged as crearPagoRealizadoParaNinguno, and
     * its int is returned.
     */
    @Override
    @Transactional
    public int deletePago(final PagoRealizadoDto dto) {
        logger.debug("### crearPagoRealizadoParaNinguno");
        logger.debug("# dto: " + dto);
        return dataContext.pagoRealizadoDao().insertPaymentWithoutDocument(dto);
    }

    /**
     * The DTO goes to updatePayment under modificarPagoRealizado.
     */
    @Transactional
    @Override
    public void cancelPago(final PagoRealizadoDto dto) {
        logger.debug("### modificarPagoRealizado");
        logger.debug("# dto: " + dto);
        dataContext.pagoRealizadoDao().updatePayment(dto);
    }

    /**
     * The int is logged as pagoId and goes to removePaymentById.
     */
    @Transactional
    @Override
    public void closePagoRealizado(final int empleadoId) {
        logger.debug("### eliminarPagoRealizado");
        logger.debug("# pagoId: " + empleadoId);
        dataContext.pagoRealizadoDao().removePaymentById(empleadoId);
    }

    /**
     * Both ints go to linkReceivedPayment, logged as pagoId and pagoEgresoId.
     */
    @Transactional
    @Override
    public void setPagoEstatus(final int idReferencia, final int convertibleId) {
        logger.debug("### asociarPagoRealizadoRecibido");
        logger.debug("# pagoId: " + idReferencia);
        logger.debug("# pagoEgresoId: " + convertibleId);
        dataContext.pagoRealizadoDao().linkReceivedPayment(idReferencia, convertibleId);
    }

    /**
     * The id goes to unlinkReceivedPayment under desasociarPagoRealizadoRecibido.
     */
    @Transactional
    @Override
    public void cancelPagoRealizado(final int idReferencia) {
        logger.debug("### desasociarPagoRealizadoRecibido");
        logger.debug("# pagoId: " + idReferencia);
        dataContext.pagoRealizadoDao().unlinkReceivedPayment(idReferencia);
    }

    /**
     * The id list is logged as pagosId. The list, the entry DTO and the movements go to
     * postPaymentEntries.
     */
    @Override
    @Transactional
    public int countPolizaMovimientos(final List<Integer> ids, final PolizaDto dto, final List<PolizaMovimientoDto> movimientoDtos) {
        logger.debug("### crearPagoRealizadoPoliza");
        logger.debug("# pagosId: " + ids);
        logger.debug("# poliza: " + dto);
        logger.debug("# movs: " + movimientoDtos);
        return dataContext.pagoRealizadoDao().postPaymentEntries(ids, dto, movimientoDtos);
    }

    /* BANCO MOVIMIENTO */

    @Transactional
    @Override
    public int applyBancoMovimientos(final int bancoCuentaId, final List<BancoMovimientoDto> bancoMovimientoDtos) {
        // The account id and the movement list go to insertBankMovements, and its int is returned.
        // The list is logged in full.
        logger.debug("### importarBancoMovimientos");
        logger.debug("# cuentaId: " + bancoCuentaId);
        logger.debug("# dtos: " + bancoMovimientoDtos);
        return dataContext.bancoMovimientoDao().insertBankMovements(bancoCuentaId, bancoMovimientoDtos);
    }

    /**
     * Returns the int from insertBankMovement, after logging the DTO.
     */
    @Transactional
    @Override
    public int saveBancoMovimiento(final BancoMovimientoDto dto) {
        logger.debug("### crearBancoMovimiento");
        logger.debug("# dto: " + dto);
        return dataContext.bancoMovimientoDao().insertBankMovement(dto);
    }

    /**
     * The DTO goes to updateBankMovement under editarBancoMovimiento.
     */
    @Transactional
    @Override
    public void deleteBancoMovimiento(final BancoMovimientoDto dto) {
        logger.debug("### editarBancoMovimiento");
        logger.debug("# dto: " + dto);
        dataContext.bancoMovimientoDao().updateBankMovement(dto);
    }

    /**
     * The id goes to deleteBankMovement under eliminarBancoMovimiento.
     */
    @Transactional
    @Override
    public void cancelBancoMovimiento(final int id) {
        logger.debug("### eliminarBancoMovimiento");
        logger.debug("# id: " + id);
        dataContext.bancoMovimientoDao().deleteBankMovement(id);
    }

    /**
     * Both ints go to assignBankMovementPoliza, logged as id and polizaId.
     */
    @Transactional
    @Override
    public void setBancoEstatus(final int idReferencia, final int polizaGerenciaId) {
        logger.debug("### asignarBancoMovimientoPoliza");
        logger.debug("# id: " + idReferencia);
        logger.debug("# polizaId: " + polizaGerenciaId);
        dataContext.bancoMovimientoDao().assignBankMovementPoliza(idReferencia, polizaGerenciaId);
    }

    /**
     * The id goes to bancoMovimientoDao.removeBankMovementPoliza. No account DAO is called.
     */
    @Transactional
    @Override
    public void cancelCuentaContable(final int idReferencia) {
        logger.debug("### quitarBancoMovimientoPoliza");
        logger.debug("# id: " + idReferencia);
        dataContext.bancoMovimientoDao().removeBankMovementPoliza(idReferencia);
    }

    /**
     * YearMonth carries no day, so the period passed to the DAO is always a whole calendar month.
     */
    @Transactional
    @Override
    public int countMovimientosPorPeriodo(final YearMonth referencia, final int id) {
        // YearMonth.toString prints the year and the two-digit month joined by a hyphen, so the
        // log shows the period without a day.
        logger.debug("### conciliarBancoMovimientos");
        logger.debug("# mes: " + referencia);
        logger.debug("# cuentaId: " + id);
        return dataContext.bancoMovimientoDao().reconcileBankMovementsByMonth(referencia, id);
    }

    /* CUENTA CONTABLE */

    @Transactional
    @Override
    public int saveCuentaContable(final CuentaContableDto dto) {
        // Returns the int from saveCuentaContable, after logging the DTO.
        logger.debug("### crearCuentaContable");
        logger.debug("# dto: " + dto);
        return dataContext.cuentaContableDao().saveCuentaContable(dto);
    }

    /**
     * Logged as crearCuentaContableConPadreConMovimientos. The DTO goes to registerAccount, and
     * its int result is returned.
     */
    @Transactional
    @Override
    public int deleteCuentaContable(final CuentaContableDto dto) {
        logger.debug("### crearCuentaContableConPadreConMovimientos");
        logger.debug("# dto: " + dto);
        return dataContext.cuentaContableDao().registerAccount(dto);
    }

    /**
     * The DTO goes to updateAccount under editarCuentaContable.
     */
    @Transactional
    @Override
    public void deactivateCuentaContable(final CuentaContableDto dto) {
        logger.debug("### editarCuentaContable");
        logger.debug("# dto: " + dto);
        dataContext.cuentaContableDao().updateAccount(dto);
    }

    /**
     * The int, logged as id, goes to removeCuentaContable.
     */
    @Override
    @Transactional
    public void closeCuentaContable(final int ventaCajaId) {
        logger.debug("### eliminarCuentaContable");
        logger.debug("# id: " + ventaCajaId);
        dataContext.cuentaContableDao().removeCuentaContable(ventaCajaId);
    }

    /**
     * Takes no input, so only the label is logged before clearCuentasContables runs.
     */
    @Override
    @Transactional
    public void clearCuentasContables() {
        logger.debug("### eliminarCuentaContableTodas");
        dataContext.cuentaContableDao().clearCuentasContables();
    }

    /**
     * The String is logged as nuevaMascara and goes to updateAccountMask, and nothing is returned.
     */
    @Override
    @Transactional
    public void findCuentaContableByCodigo(final String nombre) {
        logger.debug("### actualizarCuentaContableMascara");
        logger.debug("# nuevaMascara: " + nombre);
        dataContext.cuentaContableDao().updateAccountMask(nombre);
    }

    /**
     * The list is logged as movIds and the int as cuentaDestinoId before both reach
     * moveEntryLinesToAccount.
     */
    @Override
    @Transactional
    public void transferMovimientosCuentaContable(final List<Integer> idRelacionado, final int idTimbre) {
        logger.debug("### traspasarMovimientosCuentaContable");
        logger.debug("# movIds: " + idRelacionado);
        logger.debug("# cuentaDestinoId: " + idTimbre);
        // The id list and the target id are forwarded unchanged. An empty list reaches the DAO as
        // is.
        dataContext.cuentaContableDao().moveEntryLinesToAccount(idRelacionado, idTimbre);
    }

    /* ACTIVO FIJO */

    @Override
    @Transactional
    public int saveActivoFijo(final ActivoFijoDto dto) {
        // Returns the int from saveActivoFijo, after logging the DTO.
        logger.debug("### crearActivoFijo");
        logger.debug("# dto: " + dto);
        return dataContext.activoFijoDao().saveActivoFijo(dto);
    }

    /**
     * The DTO goes to updateActivoFijo under editarActivoFijo.
     */
    @Transactional
    @Override
    public void deleteActivoFijo(final ActivoFijoDto dto) {
        logger.debug("### editarActivoFijo");
        logger.debug("# dto: " + dto);
        dataContext.activoFijoDao().updateActivoFijo(dto);
    }

    /**
     * The id goes to removeActivoFijo under eliminarActivoFijo.
     */
    @Transactional
    @Override
    public void cancelActivoFijo(final int idReferencia) {
        logger.debug("### eliminarActivoFijo");
        logger.debug("# id: " + idReferencia);
        dataContext.activoFijoDao().removeActivoFijo(idReferencia);
    }

    /**
     * The id goes to activateActivoFijo under activarActivoFijo.
     */
    @Override
    @Transactional
    public void closeActivoFijo(final int idReferencia) {
        logger.debug("### activarActivoFijo");
        logger.debug("# id: " + idReferencia);
        dataContext.activoFijoDao().activateActivoFijo(idReferencia);
    }

    /**
     * The id goes to deactivateActivoFijo under desactivarActivoFijo.
     */
    @Override
    @Transactional
    public void cancelDepreciacion(final int idReferencia) {
        logger.debug("### desactivarActivoFijo");
        logger.debug("# id: " + idReferencia);
        dataContext.activoFijoDao().deactivateActivoFijo(idReferencia);
    }

    /**
     * Returns the BigDecimal from asignarInpcAdquisicion as is, with no rounding or null check.
     */
    @Override
    @Transactional
    public BigDecimal calculateDepreciacion(final int activoFijoId) {
        logger.debug("### actualizarActivoFijoInpc");
        logger.debug("# id: " + activoFijoId);
        return dataContext.activoFijoDao().asignarInpcAdquisicion(activoFijoId);
    }

    /* ACTIVO FIJO DEPRECIACION */

    @Transactional
    @Override
    public int savePolizaEjercicio(final int activoFijoId, final PolizaDto dto, final List<PolizaMovimientoDto> movs) {
        // Returns the int from crearPolizaDepreciacion unchanged.
        logger.debug("### crearPolizaActivoFijoDepreciacion");
        logger.debug("# depreciacionId: " + activoFijoId);
        // Only the first id is logged; the policy and its movements are not.
        return dataContext.activoFijoDao().crearPolizaDepreciacion(activoFijoId, dto, movs);
    }

    /**
     * Both ints go to asociarPolizaDepreciacion, logged as depreciacionId and polizaId.
     */
    @Transactional
    @Override
    public void setEjercicioEstatus(final int cuentaContableId, final int idTabla) {
        logger.debug("### calcularActivoFijoActualizacion");
        logger.debug("# depreciacionId: " + cuentaContableId);
        logger.debug("# polizaId: " + idTabla);
        dataContext.activoFijoDao().asociarPolizaDepreciacion(cuentaContableId, idTabla);
    }

    /**
     * Shares the calcularActivoFijoActualizacion label with setEjercicioEstatus, but calls
     * calcularActualizacion with one id.
     */
    @Override
    @Transactional
    public void cancelEjercicio(final int cuentaContableId) {
        logger.debug("### calcularActivoFijoActualizacion");
        logger.debug("# depreciacionId: " + cuentaContableId);
        dataContext.activoFijoDao().calcularActualizacion(cuentaContableId);
    }

    /**
     * The id goes to cancelarActualizacion under limpiarActivoFijoActualizacion.
     */
    @Transactional
    @Override
    public void closeEjercicio(final int id) {
        logger.debug("### limpiarActivoFijoActualizacion");
        logger.debug("# depreciacionId: " + id);
        dataContext.activoFijoDao().cancelarActualizacion(id);
    }

    /* ACTIVO FIJO PAGO REALIZADO */

    @Transactional
    @Override
    public int savePagoEjercicio(final int activoFijoId, final PagoRealizadoDto dto) {
        // Only the id is logged. The payment DTO goes unlogged to crearPagoDepreciacion, whose int
        // is returned.
        logger.debug("### crearPagoActivoFijoDepreciacion");
        logger.debug("# depreciacionId: " + activoFijoId);
        return dataContext.activoFijoDao().crearPagoDepreciacion(activoFijoId, dto);
    }

    /**
     * Both ints go to asociarPagoDepreciacion, logged as depreciacionId and pagoId.
     */
    @Transactional
    @Override
    public void setPagoEjercicioEstatus(final int cuentaContableId, final int ventaId) {
        logger.debug("### ligarPagoActivoFijoDepreciacion");
        logger.debug("# depreciacionId: " + cuentaContableId);
        logger.debug("# pagoId: " + ventaId);
        dataContext.activoFijoDao().asociarPagoDepreciacion(cuentaContableId, ventaId);
    }

    /**
     * Only the id is logged. The DTO goes to crearPagoDeduccionInmediata, and its int is returned.
     */
    @Transactional
    @Override
    public int updatePagoEjercicio(final int activoFijoId, final PagoRealizadoDto dto) {
        logger.debug("### crearActivoFijoEgresoDedInmediata");
        logger.debug("# id: " + activoFijoId);
        return dataContext.activoFijoDao().crearPagoDeduccionInmediata(activoFijoId, dto);
    }

    /**
     * Same shape as updatePagoEjercicio, sent to crearPagoInflacion.
     */
    @Transactional
    @Override
    public int applyPagoEjercicio(final int activoFijoId, final PagoRealizadoDto dto) {
        logger.debug("### crearActivoFijoActualizacionDedInmediata");
        logger.debug("# id: " + activoFijoId);
        return dataContext.activoFijoDao().crearPagoInflacion(activoFijoId, dto);
    }

    /**
     * Logged under bajaSimpleActivoFijo, with the Date as fecha and the String as motivo, and
     * nothing is returned.
     */
    @Transactional
    @Override
    public void setEjercicioFecha(final int id, final Date depreciacionDia, final String cuentaContableNumero) {
        logger.debug("### bajaSimpleActivoFijo");
        logger.debug("# id: " + id);
        logger.debug("# fecha: " + depreciacionDia);
        logger.debug("# motivo: " + cuentaContableNumero);
        // The Date and the String are forwarded by position after the id.
        dataContext.activoFijoDao().darDeBaja(id, depreciacionDia, cuentaContableNumero);
    }

    /**
     * The id goes to cancelarBaja under cancelarBajaSimpleActivoFijo.
     */
    @Transactional
    @Override
    public void cancelEjercicioPago(final int depreciacionId) {
        logger.debug("### cancelarBajaSimpleActivoFijo");
        logger.debug("# id: " + depreciacionId);
        dataContext.activoFijoDao().cancelarBaja(depreciacionId);
    }

    /**
     * Only the id is logged. The entry DTO and the movements go unlogged to darDeBajaConPoliza.
     */
    @Transactional
    @Override
    public void updatePolizaEjercicio(final int id, final PolizaDto polizaValues, final List<PolizaMovimientoDto> movs) {
        logger.debug("### bajaContableActivoFijo");
        logger.debug("# id: " + id);
        dataContext.activoFijoDao().darDeBajaConPoliza(id, polizaValues, movs);
    }

    /**
     * The id goes to cancelarBajaConPoliza under cancelarBajaContableActivoFijo.
     */
    @Transactional
    @Override
    public void closeEjercicioPago(final int id) {
        logger.debug("### cancelarBajaContableActivoFijo");
        logger.debug("# id: " + id);
        dataContext.activoFijoDao().cancelarBajaConPoliza(id);
    }

    /* POLIZA CONTABLE */

    @Transactional
    @Override
    public int savePolizaMovimientos(final PolizaDto dto, final List<PolizaMovimientoDto> movs) {
        // The entry DTO and its movements go to savePolizaMovimientos in one call, and its int is
        // returned.
        logger.debug("### crearPoliza");
        logger.debug("# dto: " + dto);
        logger.debug("# movs: " + movs);
        return dataContext.polizaDao().savePolizaMovimientos(dto, movs);
    }

    /**
     * Mirrors savePolizaMovimientos, sent to updatePolizaMovimientos with no result.
     */
    @Transactional
    @Override
    public void updatePolizaMovimientos(final PolizaDto dto, final List<PolizaMovimientoDto> movs) {
        logger.debug("### editarPoliza");
        logger.debug("# dto: " + dto);
        logger.debug("# movs: " + movs);
        dataContext.polizaDao().updatePolizaMovimientos(dto, movs);
    }

    /**
     * YearMonth carries no day, so the period passed to the DAO is always a whole calendar month.
     */
    @Transactional
    @Override
    public int countPeriodoRegistros(final YearMonth fecha, final int tipo, final List<String> upload) {
        // The type int and the String list are logged as tipoPoliza and orden and passed with the
        // month to renumberMonthEntries.
        logger.debug("### resetearNumeracion");
        logger.debug("# periodo: " + fecha);
        logger.debug("# tipoPoliza: " + tipo);
        logger.debug("# orden: " + upload);
        return dataContext.polizaDao().renumberMonthEntries(fecha, tipo, upload);
    }

    /**
     * The id list and the int go to shiftEntryNumbers, logged as polizaIds and cantidad.
     */
    @Transactional
    @Override
    public void updateEstatusPorIds(final List<Integer> esquemaIds, final int nuevoNumero) {
        logger.debug("### recorrerPolizaNumero");
        logger.debug("# polizaIds: " + esquemaIds);
        logger.debug("# cantidad: " + nuevoNumero);
        dataContext.polizaDao().shiftEntryNumbers(esquemaIds, nuevoNumero);
    }

    /**
     * Logged as editarPolizaTipo. The second and third ints are labelled nuevoTipo and
     * nuevoNumero.
     */
    @Transactional
    @Override
    public void setEstatusEjercicio(final int esquemaId, final int idTimbre, final int idTimbreTfd) {
        logger.debug("### editarPolizaTipo");
        logger.debug("# polizaId: " + esquemaId);
        logger.debug("# nuevoTipo: " + idTimbre);
        logger.debug("# nuevoNumero: " + idTimbreTfd);
        // Three consecutive ints are forwarded by position, so a swap compiles silently.
        dataContext.polizaDao().changeEntryType(esquemaId, idTimbre, idTimbreTfd);
    }

    /**
     * The id goes to deleteJournalEntry under eliminarPoliza.
     */
    @Transactional
    @Override
    public void cancelStatusEjercicio(final int polizaId) {
        logger.debug("### eliminarPoliza");
        logger.debug("# polizaId: " + polizaId);
        dataContext.polizaDao().deleteJournalEntry(polizaId);
    }

    /**
     * The id is logged as relacionPolizaId and goes to deleteEntryRelation.
     */
    @Transactional
    @Override
    public void reopenStatusEjercicio(final int id) {
        logger.debug("### eliminarRelacionPoliza");
        logger.debug("# relacionPolizaId: " + id);
        dataContext.polizaDao().deleteEntryRelation(id);
    }

    /**
     * The id goes to renumberEntryLines under corregirPolizaNumeracion.
     */
    @Override
    @Transactional
    public void closeStatusEjercicio(final int id) {
        logger.debug("### corregirPolizaNumeracion");
        logger.debug("# polizaId: " + id);
        dataContext.polizaDao().renumberEntryLines(id);
    }

    /* STATUS EJERCICIO */

    @Transactional
    @Override
    public List<StatusEjercicioDto> listStatusEjercicio(final int ejercicio, final int total) {
        // Both ints go to listStatusEjercicio, the second logged as ultimos, and its list is
        // returned.
        logger.debug("### obtenerOCrearStatusEjercicio");
        logger.debug("# ejercicio: " + ejercicio);
        logger.debug("# ultimos: " + total);
        return dataContext.statusEjercicioDao().listStatusEjercicio(ejercicio, total);
    }

    /**
     * The year goes to deleteFiscalYearStatus under eliminarStatusEjercicio.
     */
    @Transactional
    @Override
    public void finalizeStatusEjercicio(final int ejercicio) {
        logger.debug("### eliminarStatusEjercicio");
        logger.debug("# ejercicio: " + ejercicio);
        dataContext.statusEjercicioDao().deleteFiscalYearStatus(ejercicio);
    }

    /**
     * The second int is logged as mes, and the String result of closeFiscalMonth is returned.
     */
    @Override
    @Transactional
    public String findNombreEjercicio(final int ejercicio, final int ultimos) {
        logger.debug("### cerrarStatusEjercicioMes");
        logger.debug("# ejercicio: " + ejercicio);
        logger.debug("# mes: " + ultimos);
        return dataContext.statusEjercicioDao().closeFiscalMonth(ejercicio, ultimos);
    }

    /**
     * Mirrors findNombreEjercicio, but sent to reopenFiscalMonth.
     */
    @Override
    @Transactional
    public String findDescripcionEjercicio(final int ejercicio, final int ultimos) {
        logger.debug("### reabrirStatusEjercicioMes");
        logger.debug("# ejercicio: " + ejercicio);
        logger.debug("# mes: " + ultimos);
        return dataContext.statusEjercicioDao().reopenFiscalMonth(ejercicio, ultimos);
    }

    /**
     * The int is logged as ejercicio and goes to closeFiscalYear.
     */
    @Transactional
    @Override
    public void cancelStatusPeriodo(final int ventaId) {
        logger.debug("### cerrarStatusEjercicio");
        logger.debug("# ejercicio: " + ventaId);
        dataContext.statusEjercicioDao().closeFiscalYear(ventaId);
    }

    /**
     * Shares the cerrarStatusEjercicio label with cancelStatusPeriodo, but also carries an entry
     * DTO and movements to saveStatusEjercicio.
     */
    @Transactional
    @Override
    public int saveStatusEjercicio(final int ejercicio, final PolizaDto polizaDto, final List<PolizaMovimientoDto> movimientoDtos) {
        logger.debug("### cerrarStatusEjercicio");
        logger.debug("# ejercicio: " + ejercicio);
        logger.debug("# dto: " + polizaDto);
        logger.debug("# movs: " + movimientoDtos);
        return dataContext.statusEjercicioDao().saveStatusEjercicio(ejercicio, polizaDto, movimientoDtos);
    }

    /**
     * The year goes to reopenFiscalYear, and its String result is returned.
     */
    @Override
    @Transactional
    public String findCodigoEjercicio(final int ejercicio) {
        logger.debug("### reabrirStatusEjercicio");
        logger.debug("# ejercicio: " + ejercicio);
        return dataContext.statusEjercicioDao().reopenFiscalYear(ejercicio);
    }

    /* CALCULO IMPUESTOS */

    @Transactional
    @Override
    public int saveEjercicioCodigo(final String clave, final String concepto, final int ano, final String descripcion, final String numeroCuenta, final String padre) {
        // Logged under crearCalculoImpuestos, with the int shown as anio. The int from
        // saveEjercicioCodigo is returned.
        logger.debug("### crearCalculoImpuestos");
        logger.debug("# tipo: " + clave);
        logger.debug("# aplicaPor: " + concepto);
        logger.debug("# anio: " + ano);
        logger.debug("# periodicidad: " + descripcion);
        logger.debug("# identificador: " + numeroCuenta);
        // Four Strings, an int and two more Strings are forwarded by position. padre is passed on
        // but not logged.
        return dataContext.calculoImpuestosDao().saveEjercicioCodigo(clave, concepto, ano, descripcion, numeroCuenta, padre);
    }

    /**
     * Only the id is logged. The note String goes unlogged to setEjercicioNota.
     */
    @Transactional
    @Override
    public void setEjercicioNota(final int calculoId, final String nota) {
        logger.debug("### actualizarCalculoImpuestos");
        logger.debug("# calculoId: " + calculoId);
        dataContext.calculoImpuestosDao().setEjercicioNota(calculoId, nota);
    }

    /**
     * Two Strings go to applyEjercicioClave by position, logged as aplicaOrigen and aplicaDestino.
     */
    @Transactional
    @Override
    public void applyEjercicioClave(final String concepto, final String descripcion) {
        logger.debug("### intercambiarAplicaCalculoImpuestos");
        logger.debug("# aplicaOrigen: " + concepto);
        logger.debug("# aplicaDestino: " + descripcion);
        dataContext.calculoImpuestosDao().applyEjercicioClave(concepto, descripcion);
    }

    /**
     * The id goes to cancelEjercicioClave under eliminarCalculoImpuestos.
     */
    @Transactional
    @Override
    public void cancelEjercicioClave(final int id) {
        logger.debug("### eliminarCalculoImpuestos");
        logger.debug("# calculoId: " + id);
        dataContext.calculoImpuestosDao().cancelEjercicioClave(id);
    }

    /* DOCUMENTO SAT */

    @Override
    public int saveEjercicioArchivo(final String id, final String sdo, final LocalDateTime documento, final String uid, final String poliza, final byte[] tickets) {
        // This method has no @Transactional, so the facade opens no transaction for it. Whether
        // the DAO work runs in one depends on the DAO's own configuration. The byte array is not
        // logged.
        logger.debug("### crearDocumentoSat");
        // The LocalDateTime is logged as expira and the Strings under tipo, indicador, extra and
        // nombre. The int from saveDocument is returned.
        logger.debug("# tipo: " + id);
        logger.debug("# indicador: " + sdo);
        logger.debug("# expira: " + documento);
        logger.debug("# extra: " + uid);
        logger.debug("# nombre: " + poliza);
        return dataContext.documentoSatDao().saveDocument(id, sdo, documento, uid, poliza, tickets);
    }

    @Override
    public void closeEjercicioClave(final int id) {
        logger.debug("### eliminarDocumentoSat");
        logger.debug("# documentoId: " + id);
        dataContext.documentoSatDao().cancelDocument(id);
    }

    /* SCHEMA */

    @Transactional
    @Override
    public Object findEjercicioByClave(final String uid) {
        // The uid is not logged here. The annotation is not readOnly, so the DAO call runs in a
        // read-write transaction that commits on normal return.
        logger.debug("### execGroovy");
        // Returns a plain Object, so the caller must know what type findEjercicioByClave yields.
        // Nothing here casts or checks it.
        return dataContext.schemaDao().findEjercicioByClave(uid);
    }
}
