/*
 * Declares one wide contract through which callers save, delete, cancel, activate, restore and
 * compute the records of a billing and accounting system: inventory, point of sale, payroll, tax
 * documents, collections, payments and ledger entries. Most record types get a group of methods
 * built around one DTO type: a save that returns an int, a delete that takes the same DTO, and
 * cancel, activate or restore variants that take a single int. Composite records travel as a
 * header DTO plus one or more lists, and the matching delete takes the same lists. An interface
 * holds no instance state and imposes no call order, so any sharing or ordering rules belong to
 * the class that implements it.
 */
package com.belnovio.cofac.report;

import com.belnovio.cofac.dto.common.PeriodoNominaDto;
import com.belnovio.cofac.dto.empresa.CfdiRelacionadoDto;
import com.belnovio.cofac.dto.empresa.DomicilioFiscalDto;
import com.belnovio.cofac.dto.empresa.EgresoDto;
import com.belnovio.cofac.dto.empresa.IngresoDto;
import com.belnovio.cofac.dto.empresa.PartidaEgresoDto;
import com.belnovio.cofac.dto.empresa.PartidaIngresoDto;
import com.belnovio.cofac.dto.empresa.bancos.CuentaPorCobrarMovimientoDto;
import com.belnovio.cofac.dto.empresa.bancos.CuentaPorPagarMovimientoDto;
import com.belnovio.cofac.dto.empresa.cfdi.cartaporte.CartaPorteDto;
import com.belnovio.cofac.dto.empresa.cfdi.pago.PagoEgresoDto;
import com.belnovio.cofac.dto.empresa.cfdi.pago.PagoIngresoDto;
import com.belnovio.cofac.dto.empresa.contabilidad.PolizaDto;
import com.belnovio.cofac.dto.empresa.contabilidad.PolizaMovimientoDto;
import com.belnovio.cofac.dto.empresa.contabilidad.StatusEjercicioDto;
import com.belnovio.cofac.dto.empresa.cotizacion.CotizadorDto;
import com.belnovio.cofac.dto.empresa.cotizacion.PartidaCotizacionDto;
import com.belnovio.cofac.dto.empresa.nominas.CfdiCanceladoNominaDto;
import com.belnovio.cofac.dto.empresa.nominas.CompensacionNominaDto;
import com.belnovio.cofac.dto.empresa.nominas.DeduccionDto;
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
import com.belnovio.cofac.dto.empresa.support.FacturacionEgresoDto;
import com.belnovio.cofac.dto.empresa.support.FacturacionIngresoDto;
import com.belnovio.cofac.dto.empresa.ventas.ProductoOrdenServicioDto;
import com.belnovio.cofac.dto.empresa.ventas.ProductoVentaDto;
import com.belnovio.cofac.dto.empresa.ventas.VentaMovimientoDetalleDto;

import java.math.BigDecimal;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.util.Date;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Interface central que define el contrato de operaciones CRUD y de negocio
 * para cada entidad del sistema de facturación.
 */
public interface CrudFacade {

    /**
     * Takes the whole inventory DTO and returns an int. The signature does not say what the int
     * holds. deleteAlmacenProducto below takes the same DTO type, so a caller can pass the object
     * it saved straight back for removal.
     */
    int saveAlmacenProducto(com.belnovio.cofac.dto.empresa.inventarios.AlmacenProductoDto almacenProductoDto);

    void deleteAlmacenProducto(com.belnovio.cofac.dto.empresa.inventarios.AlmacenProductoDto almacenProductoDto);

    /**
     * Takes only a primitive int, so unlike the DTO-based delete it can never receive null. Every
     * implementation has to decide for itself what happens when no record carries that value.
     */
    void cancelAlmacenProductoById(int idUsuario);

    /**
     * Image data arrives as a raw byte array plus a separate name String. Arrays are passed by
     * reference in Java, so if the caller changes the array after the call, an implementation that
     * kept the reference sees the change.
     */
    int saveCategoriaProductoWithImage(com.belnovio.cofac.dto.empresa.inventarios.CategoriaProductoDto categoriaProductoDto, byte[] imagenBytes, String nombreImagen);

    /**
     * Takes the same DTO type as saveCategoriaProductoWithImage but returns void. A caller that
     * needs an int result has to use the image variant.
     */
    void saveCategoriaProducto(com.belnovio.cofac.dto.empresa.inventarios.CategoriaProductoDto categoriaProductoDto);

    /**
     * Receives image bytes keyed by a bare int, with no DTO, so the int alone has to identify the
     * target record.
     */
    void saveProductoImage(int idUsuario, byte[] imagenBytes, String nombreImagen);

    void deleteCategoriaProductoById(int idUsuario);

    int saveAtributoProducto(com.belnovio.cofac.dto.empresa.inventarios.AtributoProductoDto atributoProductoDto);

    void deleteAtributoProducto(com.belnovio.cofac.dto.empresa.inventarios.AtributoProductoDto atributoProductoDto);

    void activateAtributoProductoById(int idUsuario);

    int saveGrupoAtributoProducto(com.belnovio.cofac.dto.empresa.inventarios.GrupoAtributoProductoDto grupoAtributoProductoDto);

    void deleteGrupoAtributoProducto(com.belnovio.cofac.dto.empresa.inventarios.GrupoAtributoProductoDto grupoAtributoProductoDto);

    void activateGrupoAtributoProductoById(int idUsuario);

    /**
     * Attribute data is passed as an org.json JSONObject rather than a typed DTO. The compiler
     * therefore checks none of the keys or value types, and any mismatch can only surface inside
     * the implementation.
     */
    int updateProductoAttributes(int idProducto, JSONObject jsonAtributos);

    /**
     * The price data is a two-level map. For example, map.get("A").get("B") yields the BigDecimal
     * stored under outer key "A" and inner key "B", and it yields null when either level has no
     * such key. The product list is passed alongside the map.
     */
    void importProductosPrices(List<com.belnovio.cofac.dto.empresa.inventarios.ProductoDto> productoDtos, Map<String, Map<String, BigDecimal>> map);

    int saveProducto(com.belnovio.cofac.dto.empresa.inventarios.ProductoDto productoDto);

    void deleteProducto(com.belnovio.cofac.dto.empresa.inventarios.ProductoDto productoDto);

    /**
     * Unlike most deletes in this interface, this one returns an int. It also takes the image
     * bytes and name, the same shape saveProductoImage takes.
     */
    int deleteProductoImage(int idUsuario, byte[] imagenValor, String nombreImagen);

    void activateProductoById(int idUsuario);

    int saveListaPrecio(com.belnovio.cofac.dto.empresa.ventas.ListaPrecioDto listaPrecioDto);

    void deleteListaPrecio(com.belnovio.cofac.dto.empresa.ventas.ListaPrecioDto listaPrecioDto);

    void activateListaPrecioById(int idUsuario);

    /**
     * Prices come as String keys mapped to BigDecimal values. Because a Map keeps one value per
     * key, a key that appears twice in the source data keeps only its last put.
     */
    void updateListaPrecioPrices(int idUsuario, Map<String, BigDecimal> map);

    int saveListaPrecioProducto(com.belnovio.cofac.dto.empresa.ventas.ListaPrecioProductoDto listaPrecioProductoDto);

    void deleteListaPrecioProducto(com.belnovio.cofac.dto.empresa.ventas.ListaPrecioProductoDto listaPrecioProductoDto);

    void restoreListaPrecioProductoById(int idUsuario);

    /**
     * Saves a whole list in one call. replaceProductoMovimientos below takes the same list type
     * plus an int.
     */
    void saveProductoMovimientos(List<com.belnovio.cofac.dto.empresa.inventarios.ProductoMovimientoDto> productoMovimientoDtos);

    void replaceProductoMovimientos(int idUsuario, List<com.belnovio.cofac.dto.empresa.inventarios.ProductoMovimientoDto> productoMovimientoDtos);

    void cancelProductoMovimientoById(int idUsuario);

    /**
     * The boolean generarPoliza switches behaviour on a single save. A call with true and a call
     * with false share this one method rather than being separate entry points.
     */
    int saveProductoMovimiento(com.belnovio.cofac.dto.empresa.inventarios.ProductoMovimientoDto productoMovimientoDto, boolean generarPoliza);

    /**
     * Returns an int[] whose length the signature does not fix. The boolean reversa selects
     * between two computations over the same DTO.
     */
    int[] calculateProductoMovimientoArray(com.belnovio.cofac.dto.empresa.inventarios.ProductoMovimientoDto productoMovimientoDto, boolean reversa);

    /**
     * Mixes java.util.Date with BigDecimal amounts. Other methods in this interface use java.time
     * types, so callers may have to convert between the two date APIs depending on which method
     * they call.
     */
    void registerInventoryEntry(int idUsuario, Date fecha, int totalMov, BigDecimal montoTotal, BigDecimal montoCosto);

    void linkInventoryRecord(int idUsuario, int costoInterno);

    /**
     * Returns a BigDecimal computed or looked up from a single int.
     */
    BigDecimal getConceptoAmountById(int idUsuario);

    /**
     * Takes two LocalDateTime values and no id, so the range is not tied to any record passed in
     * the call.
     */
    void updateDateRange(LocalDateTime fechaInicial, LocalDateTime fechaFinal);

    void getCajaTotalById(int idUsuario);

    void registerCajaMovement(int idUsuario, Date fecha, int totalMov, int descripcion, BigDecimal montoTotal, BigDecimal referencia);

    void registerCajaCount(int idUsuario, Date fecha, int totalMov, int descripcion);

    /**
     * The Caja group follows the common pattern: save returns an int, delete takes the same DTO,
     * and activate takes a single int.
     */
    int saveCaja(com.belnovio.cofac.dto.empresa.ventas.CajaDto cajaDto);

    void deleteCaja(com.belnovio.cofac.dto.empresa.ventas.CajaDto cajaDto);

    void activateCajaById(int idUsuario);

    /**
     * Takes the DTO, image bytes and name, and returns an int. updatePisoVentaImage takes the same
     * three parameters but returns void.
     */
    int savePisoVentaWithImage(com.belnovio.cofac.dto.empresa.ventas.PisoVentaDto pisoVentaDto, byte[] imagenBytes, String nombreImagen);

    /**
     * * Actualiza la imagen de un piso de venta.
     */
    void updatePisoVentaImage(com.belnovio.cofac.dto.empresa.ventas.PisoVentaDto pisoVentaDto, byte[] imagenBytes, String nombreImagen);

    /**
     * * Cancela un piso de venta por su ID.
     */
    void cancelPisoVentaById(int idUsuario);

    /**
     * * Activa un piso de venta por su ID.
     */
    void activatePisoVentaById(int idUsuario);

    /**
     * Saves a table record and returns an int. The delete and cancel that follow take the DTO and
     * an int respectively.
     */
    int saveMesaVenta(com.belnovio.cofac.dto.empresa.ventas.MesaVentaDto mesaVentaDto);

    /**
     * * Elimina una mesa de venta.
     *
     * @param mesaVentaDto Mesa de venta a eliminar
     */
    void deleteMesaVenta(com.belnovio.cofac.dto.empresa.ventas.MesaVentaDto mesaVentaDto);

    /**
     * * Cancela una mesa de venta por su ID.
     */
    void cancelMesaVentaById(int idUsuario);

    /**
     * Saves a service-order type and returns an int. The delete and activate that follow mirror
     * it.
     */
    int saveTipoOrdenServicio(com.belnovio.cofac.dto.empresa.ventas.TipoOrdenServicioDto tipoOrdenServicioDto);

    /**
     * * Elimina un tipo de orden de servicio.
     */
    void deleteTipoOrdenServicio(com.belnovio.cofac.dto.empresa.ventas.TipoOrdenServicioDto tipoOrdenServicioDto);

    /**
     * * Activa un tipo de orden de servicio por su ID.
     */
    void activateTipoOrdenServicioById(int idUsuario);

    /**
     * Has twelve positional parameters, and several of them share a type: five ints, five booleans
     * and two Strings. Swapping, for instance, diasNomina and numeroPeriodo, or vacaciones and
     * primaVacacional, still compiles, so callers must keep the exact declared order.
     */
    int registerPeriodoNomina(boolean vacaciones, String periodicidad, int diasNomina, int numeroPeriodo, int cantidadPeriodos, int i, String claveSat, int idEmpresa, boolean nominaEspecial, int anio, boolean primaVacacional, boolean asimilados);

    /**
     * Products travel as a JSONObject next to an int type and a BigDecimal total. The compiler
     * checks only that the total is a BigDecimal; it checks nothing inside the JSON.
     */
    void updateOrdenServicioTotals(int idUsuario, JSONObject jsonProductos, int idTipo, BigDecimal totalOrden);

    /**
     * Three ints surround one String. Transposing totalMov and numTicket would still compile.
     */
    void registerPagoOrden(int idUsuario, int totalMov, String claveBanco, int numTicket);

    void updateDescripcion(int idUsuario, String clave);

    void deleteLinkedRecord(int idUsuario, int descripcion);

    void setIngresoActivo(int idUsuario, boolean cantidad);

    void reassignRecord(int idUsuario, int descripcion);

    void setFlagsById(int idUsuario, boolean emitidaValue, boolean cantidad);

    void cancelRecordById(int idUsuario);

    /**
     * Returns an int[] from three BigDecimal inputs. The length and order of the array are part of
     * the contract that callers and implementations must agree on; the signature does not state
     * them.
     */
    int[] calculateImpuestosTotals(int idUsuario, BigDecimal costoTotal, BigDecimal totalBruto, BigDecimal costoPromedio);

    /**
     * calculateDetalleTotals and deleteDetalleTotals take identical parameter lists. The calculate
     * returns int[], while the delete returns nothing.
     */
    int[] calculateDetalleTotals(int idUsuario, JSONObject jsonDetalle, int idVenta, JSONObject jsonImpuestosImporte);

    void deleteDetalleTotals(int idUsuario, JSONObject jsonDetalle, int idVenta, JSONObject jsonImpuestosImporte);

    /**
     * deleteByCodigo, updateByCodigo and cancelByCodigo share the exact shape (int, String). Only
     * the method name distinguishes the three operations.
     */
    void deleteByCodigo(int idUsuario, String codigo);

    void updateByCodigo(int idUsuario, String codigo);

    void cancelByCodigo(int idUsuario, String codigo);

    /**
     * Lines travel as a List<VentaMovimientoDetalleDto> after six scalar arguments. Three of those
     * arguments are Strings, so cliente, codigoPostal and usoCfdi can be swapped without a compile
     * error.
     */
    int saveVentaWithDetalles(int idUsuario, String cliente, BigDecimal totalBruto, String codigoPostal, String usoCfdi, int idMesa, List<VentaMovimientoDetalleDto> listaDetalle);

    void nullifyRecordById(int idUsuario);

    /**
     * Saves the order header together with its product list. deleteOrdenServicio takes the same
     * pair, so both calls need the list, not just the header.
     */
    int saveOrdenServicio(com.belnovio.cofac.dto.empresa.ventas.OrdenServicioDto ordenServicioDto, List<ProductoOrdenServicioDto> listaProductosOrdenServicio);

    /**
     * * Elimina una orden de servicio con sus productos.
     */
    void deleteOrdenServicio(com.belnovio.cofac.dto.empresa.ventas.OrdenServicioDto ordenServicioDto, List<ProductoOrdenServicioDto> listaProductosOrdenServicio);

    /**
     * * Cancela una orden de servicio por su ID.
     */
    void cancelOrdenServicioById(int idUsuario);

    /**
     * A payment is recorded from two ints, an amount, a Date and two Strings. The ints and the
     * Strings can each be transposed without a compile error.
     */
    void registerOrdenPago(int idUsuario, int i, BigDecimal montoPago, Date fechaPago, String cuenta, String formaPago);

    void updateOrdenEstado(int idUsuario, String nombre);

    int saveVentaProductos(int idAlmacen, com.belnovio.cofac.dto.empresa.ventas.VentaDto ventaDto, List<ProductoVentaDto> listaProductos);

    int saveIngresoPartidas(int idCuentaBancaria, com.belnovio.cofac.dto.empresa.IngresoDto ingresoDto, List<PartidaIngresoDto> listaPartida);

    /**
     * Besides the product list, this method takes a List<Integer> of ids and a trailing int. It
     * differs from saveVentaProductos, which takes the int first and has no id list.
     */
    int saveVentaWithProductos(com.belnovio.cofac.dto.empresa.ventas.VentaDto ventaDto, List<ProductoVentaDto> listaProductosVenta, List<Integer> listaIdPagosCobrar, int idSucursal);

    void nullifyVentaById(int idUsuario);

    /**
     * Has eleven positional parameters, six of them Strings next to one another, along with two
     * BigDecimals. Swapping, for example, tipoFactor and tasa still compiles, so the declared
     * order is the only safeguard.
     */
    void saveFacturaDetalle(int idSucursal, int idUsuario, BigDecimal cantidad, BigDecimal costoUnitario, String claveProductoSat, BigDecimal i, String s, String declaracionPartida, String nombreProducto, String tipoFactor, String tasa);

    void cancelFacturaByUuid(int idSucursal, String uuid);

    void cancelFacturaLink(int idSucursal, int idSerie);

    /**
     * Unlike the other nullify methods in this interface, this one returns an int.
     */
    int nullifyFacturaById(int idSucursal);

    /**
     * Allocations come as Map<Integer, BigDecimal>. Each Integer key can carry only one
     * BigDecimal, so two allocations to the same key collapse into whichever was put last.
     */
    int saveCobroAllocations(int idUsuario, Map<Integer, BigDecimal> mapCuentas, String moneda, int idSucursalEmisor, int i);

    void nullifyCobroById(int idUsuario);

    /**
     * Takes a List<Integer> first, followed by the ingreso header, its partidas and its related
     * CFDI list.
     */
    int saveIngresoWithRelacionados(List<Integer> listaCuentas, com.belnovio.cofac.dto.empresa.IngresoDto ingresoDto, List<PartidaIngresoDto> listaPartidas, List<CfdiRelacionadoDto> listaCfdiRelacionados);

    void nullifyIngresoById(int idUsuario);

    int saveAgenteVentas(com.belnovio.cofac.dto.empresa.ventas.AgenteVentasDto agenteVentasDto);

    /**
     * * Elimina un agente de ventas.
     */
    void deleteAgenteVentas(com.belnovio.cofac.dto.empresa.ventas.AgenteVentasDto agenteVentasDto);

    /**
     * * Cancela un agente de ventas por su ID.
     */
    void cancelAgenteVentasById(int idUsuario);

    /**
     * Registers a Date against an int and returns an int. The signature does not say whether the
     * result is an id or a count.
     */
    int registerFechaById(int idUsuario, Date fecha);

    /**
     * Returns a VentaDto. The signature does not say what happens when nothing matches, so callers
     * must check whether an implementation returns null or throws.
     */
    com.belnovio.cofac.dto.empresa.ventas.VentaDto findVentaByFolio(int idSucursal, String cuenta, int idUsuario);

    void nullifyRegistroById(int idUsuario);

    /**
     * The update*ByKey methods form one family keyed by a String clave, with a separately named
     * method per value type instead of overloads. The caller picks the method that matches the
     * Java type of the value. Only updateBytesByKey returns a result.
     */
    void updateIntByKey(String clave, int valor);

    void updateBooleanByKey(String clave, boolean valor);

    void updateStringByKey(String clave, String valor);

    void updateDateByKey(String clave, Date valor);

    void updateLocalDateByKey(String clave, LocalDate valor);

    void updateLocalDateTimeByKey(String clave, LocalDateTime valor);

    void updateDecimalByKey(String clave, BigDecimal valor);

    /**
     * JSONObject and JSONArray come from org.json, so structured values stored through these two
     * methods are not type-checked by the compiler.
     */
    void updateJsonObjectByKey(String clave, JSONObject valor);

    void updateJsonArrayByKey(String clave, JSONArray valor);

    /**
     * Several named Boolean flags are sent in one call as a Map from String to Boolean.
     */
    void updateFlagsByKey(String clave, Map<String, Boolean> valor);

    /**
     * The only key-based update that returns an int; every sibling returns void.
     */
    int updateBytesByKey(String clave, byte[] valor);

    /**
     * printRecordById, reprintRecordById, previewRecordById and exportRecordById all take one int
     * and return void. Any output they produce cannot reach the caller through the return value.
     */
    void printRecordById(int idUsuario);

    void reprintRecordById(int idUsuario);

    /**
     * * Guarda un cotizador (CRUD principal).
     */
    int saveCotizador(CotizadorDto cotizadorDto, String nombre, byte[] plantillaBytes);

    /**
     * * Actualiza el archivo/plantilla de un cotizador.
     */
    void updateCotizadorFile(CotizadorDto cotizadorDto, String s, byte[] bs);

    void previewRecordById(int idUsuario);

    void exportRecordById(int idUsuario);

    /**
     * The Sucursal group follows the save, delete and cancel pattern.
     */
    int saveSucursal(com.belnovio.cofac.dto.empresa.SucursalDto sucursalDto);

    void deleteSucursal(com.belnovio.cofac.dto.empresa.SucursalDto sucursalDto);

    void cancelSucursalById(int idUsuario);

    /* ===================== Empresa - CERTIFICADO EMISOR ===================== */

    com.belnovio.cofac.dto.empresa.CertificadoEmisorDto saveCertificadoEmisor(com.belnovio.cofac.dto.empresa.CertificadoEmisorDto certificado, com.belnovio.cofac.dto.common.ArchivoDto cerDto, com.belnovio.cofac.dto.common.ArchivoDto keyDto);

    /**
     * Deletes by a String alone, with no id or DTO to narrow the match.
     */
    void deleteByNombre(String nombre);

    /* ===================== Empresa - CERTIFICADO PERSONA ===================== */

    com.belnovio.cofac.dto.empresa.CertificadoPersonaDto saveCertificadoPersona(com.belnovio.cofac.dto.empresa.CertificadoPersonaDto certificadoBd, com.belnovio.cofac.dto.common.ArchivoDto certServiceDto);

    /**
     * Takes a single String and returns void, like deleteByNombre.
     */
    void deleteByRfc(String nombre);

    /**
     * The FoliosCfdi group adds reassignFolioById, which takes a second int beside the id.
     */
    int saveFoliosCfdi(com.belnovio.cofac.dto.empresa.FoliosCfdiDto foliosCfdiDto);

    void deleteFoliosCfdi(com.belnovio.cofac.dto.empresa.FoliosCfdiDto foliosCfdiDto);

    void activateFoliosCfdiById(int idUsuario);

    void reassignFolioById(int idUsuario, int totalMov);

    /**
     * Saves a persona together with a list of DomicilioFiscalDto. deletePersonaWithDomicilios
     * takes the same pair, so the caller supplies the address list on removal too.
     */
    int savePersonaWithDomicilios(com.belnovio.cofac.dto.empresa.PersonaDto personaDto, List<DomicilioFiscalDto> lista);

    void deletePersonaWithDomicilios(com.belnovio.cofac.dto.empresa.PersonaDto personaDto, List<DomicilioFiscalDto> listaDomicilios);

    void cancelPersonaById(int idUsuario);

    /**
     * Two String parameters of the same type follow the id, so their order is not checked by the
     * compiler.
     */
    void updatePersonaContacto(int idUsuario, String identificadorFiscal, String identificadorFiscal2);

    /**
     * findPersonaByRfc and findPersonaByNombre share one signature shape, a single String in and a
     * PersonaDto out. Which lookup runs depends only on the method name.
     */
    com.belnovio.cofac.dto.empresa.PersonaDto findPersonaByRfc(String rfc);

    com.belnovio.cofac.dto.empresa.PersonaDto findPersonaByNombre(String rfc);

    /* ===================== Empresa - DOMICILIO FISCAL ===================== */

    void linkPersonaDomicilio(int idSucursal, int idUsuario);

    /**
     * Fiscal and carta porte addresses use separate DTO types and separate save, delete and
     * activate methods.
     */
    int saveDomicilioFiscal(com.belnovio.cofac.dto.empresa.DomicilioFiscalDto domicilioFiscalDto);

    void deleteDomicilioFiscal(com.belnovio.cofac.dto.empresa.DomicilioFiscalDto domicilioFiscalDto);

    int saveDomicilioCartaPorte(com.belnovio.cofac.dto.empresa.DomicilioCartaPorteDto domicilioCartaPorteDto);

    void deleteDomicilioCartaPorte(com.belnovio.cofac.dto.empresa.DomicilioCartaPorteDto domicilioCartaPorteDto);

    void activateDomicilioCartaPorteById(int idUsuario);

    /* ===================== Empresa - CUENTA BANCARIA ===================== */

    int saveCuentaBancaria(com.belnovio.cofac.dto.empresa.CuentaBancariaDto cuentaBancariaDto);

    void deleteCuentaBancaria(com.belnovio.cofac.dto.empresa.CuentaBancariaDto cuentaBancariaDto);

    void activateCuentaBancariaById(int idUsuario);

    /**
     * reloadAll, refreshAll, clearCache and unloadAll take no arguments, so whatever they act on
     * is held by the implementing class.
     */
    void reloadAll();

    /* ===================== EMPLEADO NOMINA ===================== */

    int saveEmpleadoNomina(com.belnovio.cofac.dto.empresa.nominas.EmpleadoNominaDto empleado, com.belnovio.cofac.dto.empresa.PersonaDto persona, List<DomicilioFiscalDto> domicilios);

    void deleteEmpleadoNomina(com.belnovio.cofac.dto.empresa.nominas.EmpleadoNominaDto empleado, com.belnovio.cofac.dto.empresa.PersonaDto persona, List<DomicilioFiscalDto> listaDomicilios);

    void activateEmpleadoNomina(com.belnovio.cofac.dto.empresa.nominas.EmpleadoNominaDto empleado);

    void reassignEmpleadoNomina(int idUsuario, int idReferencia);

    /**
     * Has ten positional parameters, including four BigDecimals named monto1 to monto4 and two
     * Strings. Swapping any two of the amounts compiles, so the declared order is the only guide.
     */
    void registerEventoSalario(int idUsuario, Date fecha, int tipo, String cuenta, BigDecimal monto1, BigDecimal monto2, BigDecimal monto3, BigDecimal monto4, String texto1, String texto2);

    void registerSalarioDiario(int idUsuario, Date fecha, BigDecimal sfi);

    void cancelEventoSalarioById(int idUsuario);

    /**
     * Builds and returns an EventoSalarioDto from five BigDecimals and two Strings. Mixing up
     * impuestoFederal and impuestoEstatal would compile.
     */
    EventoSalarioDto createEventoSalario(int idUsuario, Date fecha, String cuenta, BigDecimal impuestoFederal, BigDecimal impuestoEstatal, BigDecimal origen, BigDecimal total, BigDecimal importe, String texto1, String texto2);

    /**
     * Returns a List for a list of employee ids, a Date, a String and a BigDecimal.
     */
    List<EventoSalarioDto> listEventosSalario(List<Integer> listaIdEmpleado, Date fechaInicial, String cuenta, BigDecimal montoTotal);

    EventoSalarioDto createSalarioDiario(int idUsuario, Date fecha, BigDecimal total);

    void cancelSalarioById(int idUsuario);

    void clearCache();

    /**
     * countVacaciones and countPagoVacaciones share the shape (int, int) and return an int.
     */
    int countVacaciones(int idUsuario, int anio);

    void registerVacaciones(int idUsuario, int creadoPor);

    /**
     * Returns a List<PagoVacacionesDto> filtered by an id, a Date and an int.
     */
    List<PagoVacacionesDto> listPagoVacaciones(int idUsuario, Date actualizadoEn, int folioAntesProcesar);

    PagoVacacionesDto createPagoVacaciones(int idUsuario, Date fecha, BigDecimal total);

    void cancelPagoVacacionesById(int idUsuario);

    void refreshAll();

    int countPagoVacaciones(int idUsuario, int anio);

    void linkPagoVacaciones(int idSucursal, int idUsuario);

    /**
     * Returns a PagoPrimaVacacionalDto built from an id, a Date, a String and one BigDecimal.
     */
    PagoPrimaVacacionalDto createPrimaVacacional(int idUsuario, Date anio, String cuenta, BigDecimal impuestoFederal);

    void cancelPrimaVacacionalById(int idUsuario);

    int saveConceptoNomina(com.belnovio.cofac.dto.common.ConceptoNominaDto conceptoNominaDto);

    void deleteConceptoNomina(com.belnovio.cofac.dto.common.ConceptoNominaDto conceptoNominaDto);

    void cancelConceptoNominaById(int idUsuario);

    int saveIncidenciaNomina(com.belnovio.cofac.dto.empresa.nominas.IncidenciaNominaDto incidenciaNominaDto);

    void deleteIncidenciaNomina(com.belnovio.cofac.dto.empresa.nominas.IncidenciaNominaDto incidenciaNominaDto);

    void cancelIncidenciaNominaById(int idUsuario);

    /**
     * Batch counterpart of saveIncidenciaNomina: two ints and a String, then the whole incident
     * list. The method returns nothing to report per-item results.
     */
    void saveIncidenciasNomina(int idSerie, int idAlmacen, String factura, List<IncidenciaNominaDto> listaIncidencias);

    int saveIncidenciaFijaNomina(com.belnovio.cofac.dto.empresa.nominas.IncidenciaFijaNominaDto incidenciaFijaNominaDto);

    void deleteIncidenciaFijaNomina(com.belnovio.cofac.dto.empresa.nominas.IncidenciaFijaNominaDto incidenciaFijaNominaDto);

    void cancelIncidenciaFijaNominaById(int idUsuario);

    /**
     * Like saveIncidenciasNomina but with a third int, idSucursal, before the String.
     */
    void saveIncidenciasFijasNomina(int idSerie, int idAlmacen, int idSucursal, String factura, List<IncidenciaFijaNominaDto> listaIncidenciasFijas);

    /**
     * deleteByIds and activateByIds take a List<Integer> and act on every id in it.
     */
    void deleteByIds(List<Integer> collect);

    void activateByIds(List<Integer> collect);

    /**
     * saveRolAsistencia and saveAsistencia take an unnamed boolean b. Its meaning is set by the
     * implementation, not the signature.
     */
    int saveRolAsistencia(com.belnovio.cofac.dto.empresa.nominas.RolAsistenciaDto rolAsistenciaDto, boolean b);

    void cancelRolAsistenciaById(int idUsuario);

    int saveAsistencia(com.belnovio.cofac.dto.empresa.nominas.AsistenciaDto asistenciaDto, boolean b);

    void cancelAsistenciaById(int idUsuario);

    int saveTiempoExtra(com.belnovio.cofac.dto.empresa.nominas.TiempoExtraDto tiempoExtraDto);

    void cancelTiempoExtraById(int idUsuario);

    int saveSubcontratacionNomina(com.belnovio.cofac.dto.empresa.nominas.SubcontratacionNominaDto subcontratacionNominaDto);

    void deleteSubcontratacionNomina(com.belnovio.cofac.dto.empresa.nominas.SubcontratacionNominaDto subcontratacionNominaDto);

    void cancelSubcontratacionNominaById(int idUsuario);

    /**
     * Returns an ImpuestoDto rather than an int, so callers receive a DTO back from the save.
     */
    com.belnovio.cofac.dto.empresa.ImpuestoDto saveImpuesto(com.belnovio.cofac.dto.empresa.ImpuestoDto impuesto);

    /**
     * updateImpuestoByKey and deleteByKey address tax records by String keys instead of int ids.
     */
    void updateImpuestoByKey(String clave, com.belnovio.cofac.dto.empresa.ImpuestoDto valor);

    void deleteByKey(String clave, String valor);

    int saveInmueble(com.belnovio.cofac.dto.empresa.cfdi.arrendamiento.InmuebleDto inmuebleDto);

    void deleteInmueble(com.belnovio.cofac.dto.empresa.cfdi.arrendamiento.InmuebleDto inmuebleDto);

    void cancelInmuebleById(int idUsuario);

    int saveDonataria(com.belnovio.cofac.dto.empresa.cfdi.donataria.DonatariaDto donatariaDto);

    void deleteDonataria(com.belnovio.cofac.dto.empresa.cfdi.donataria.DonatariaDto donatariaDto);

    void cancelDonatariaById(int idUsuario);

    void restoreDonatariaById(int idUsuario);

    /**
     * The DonatariaObjetoSocial pair follows the same save-returns-int, delete-takes-DTO pattern
     * as the Donataria group above it.
     */
    int saveDonatariaObjetoSocial(
            com.belnovio.cofac.dto.empresa.cfdi.donataria.DonatariaObjetoSocialDto donatariaObjetoSocialDto);

    void deleteDonatariaObjetoSocial(
            com.belnovio.cofac.dto.empresa.cfdi.donataria.DonatariaObjetoSocialDto donatariaObjetoSocialDto);

    void cancelDonatariaObjetoSocialById(int idUsuario);

    int saveRvoe(com.belnovio.cofac.dto.empresa.cfdi.iedu.RvoeDto rvoeDto);

    void deleteRvoe(com.belnovio.cofac.dto.empresa.cfdi.iedu.RvoeDto rvoeDto);

    void cancelRvoeById(int idUsuario);

    int saveTransporte(com.belnovio.cofac.dto.empresa.cfdi.cartaporte.TransporteDto transporteDto);

    void deleteTransporte(com.belnovio.cofac.dto.empresa.cfdi.cartaporte.TransporteDto transporteDto);

    void cancelTransporteById(int idUsuario);

    /**
     * Saves a whole list of payroll periods in one call. registerPeriodoByRango builds a period
     * from a String range and two ints.
     */
    void savePeriodosNomina(List<PeriodoNominaDto> listaPeriodos);

    void registerPeriodoByRango(String rango, int cantidadDias, int numeroPeriodo);

    /**
     * Takes eight positional arguments, including three booleans b, b1 and b2 separated by a
     * List<Integer>. Their meaning is not visible here, and transposing two of them still
     * compiles.
     */
    com.belnovio.cofac.dto.empresa.nominas.support.ResultadoCalculoNominaDto calculateNomina(int serieDocumento, int idAlmacen, String s, Date fechaNomina, boolean b, boolean b1, List<Integer> registrarPatronalmente, boolean b2);

    com.belnovio.cofac.dto.empresa.nominas.support.ResultadoCalculoNominaDto calculateNominaByPeriodo(int idUsuario, String tipo, Date fechaReferencia, List<Integer> idsExcluir, boolean b);

    /**
     * permitirPorPeriodo is a boxed Boolean, while actualizarRegistro is a primitive. A caller can
     * therefore pass null for the first but not for the second.
     */
    com.belnovio.cofac.dto.empresa.nominas.support.ResultadoCalculoNominaDto calculateNominaByMonto(int idEmpleado, Date desde, BigDecimal monto, BigDecimal monto1, Boolean permitirPorPeriodo, boolean actualizarRegistro);

    void cancelNominaById(int idUsuario);

    void updateNominaContacto(int idUsuario, String versionDocumento, String regimenEmpleador);

    /**
     * Stamps every id in the list using five String arguments. Because all five are Strings, they
     * can be passed in the wrong order without a compile error.
     */
    void stampNominas(List<Integer> numerosNominaIds, String rfc, String curp, String certificado, String llave, String email);

    /**
     * Returns a CfdiCanceladoNominaDto rather than void, so the cancellation result comes back as
     * a DTO.
     */
    CfdiCanceladoNominaDto cancelCfdiNomina(int idMoneda, String comprobante, String rutaXml);

    /**
     * calculateIsrNomina and recalculateIsrNomina both take two ints and a boolean and return an
     * int.
     */
    int calculateIsrNomina(int idEmpresaFuente, int anio, boolean b);

    /**
     * Gestión de identificación para la participación de los trabajadores en las utilidades de la empresa.
     */

    List<IdentificacionPtuDto> listIdentificacionPtu(int i);

    /**
     * cancelIdentificacionPtuByIdAlt and cancelIdentificacionPtuByIdAlt2 share the signature (int)
     * → void. Only the name tells them apart.
     */
    void cancelIdentificacionPtuByIdAlt(int idUsuario);

    int saveIdentificacionPtu(com.belnovio.cofac.dto.empresa.nominas.IdentificacionPtuDto identificacionPtuDto);

    void deleteIdentificacionPtu(com.belnovio.cofac.dto.empresa.nominas.IdentificacionPtuDto identificacionPtuDto);

    void cancelIdentificacionPtuByIdAlt2(int idUsuario);

    int saveCalculoFiniquito(com.belnovio.cofac.dto.empresa.nominas.CalculoFiniquitoDto calculoFiniquitoDto);

    /**
     * calculateFiniquito and calculateFiniquitoWithAmounts both return
     * ResultadoCalculoFiniquitoDto. The second adds two BigDecimals before the boolean.
     */
    com.belnovio.cofac.dto.empresa.nominas.support.ResultadoCalculoFiniquitoDto calculateFiniquito(com.belnovio.cofac.dto.empresa.nominas.CalculoFiniquitoDto calculoFiniquitoDto, boolean alternativa);

    com.belnovio.cofac.dto.empresa.nominas.support.ResultadoCalculoFiniquitoDto calculateFiniquitoWithAmounts(com.belnovio.cofac.dto.empresa.nominas.CalculoFiniquitoDto calculoFiniquitoDto, BigDecimal fechaBaja, BigDecimal montoRetencionImss, boolean b);

    /**
     * Recalcula un cálculo de finiquito existente.
     */
    com.belnovio.cofac.dto.empresa.nominas.support.ResultadoCalculoFiniquitoDto recalculateFiniquito(
            com.belnovio.cofac.dto.empresa.nominas.CalculoFiniquitoDto calculoFiniquitoDto, boolean preservarManuales);

    int recalculateIsrNomina(int idEmpleado2, int idEmpleado1, boolean delegacionConsignada);

    /**
     * Uses LocalDate, whereas nearby payroll methods use java.util.Date, so callers may need to
     * convert between the two types.
     */
    void setFechaById(int idUsuario, LocalDate fechaEliminacion);

    /**
     * Cancela un cálculo de finiquito por su ID.
     */
    void cancelFiniquitoByIdAlt(int idUsuario);

    /**
     * Shares the signature (int) → void with cancelFiniquitoByIdAlt.
     */
    void cancelFiniquitoByIdB(int idUsuario);

    /**
     * Seven BigDecimals in a row follow the id. Every permutation of them compiles, so the
     * declared order is the contract.
     */
    void saveTotalesNomina(int idUsuario, BigDecimal impuestoFederal, BigDecimal impuestoEstatal, BigDecimal quincena, BigDecimal valor, BigDecimal promedioValorProducto, BigDecimal v3, BigDecimal valor2);

    /**
     * Cancela una cotización por su ID.
     */
    void cancelCotizacionById(int idUsuario);

    /**
     * Actualiza los precios de los productos de una cotización.
     */
    void updateCotizacionPrecios(int idUsuario, Map<Integer, BigDecimal> map, boolean b);

    /**
     * Recalcula los precios de una cotización.
     */
    void recalculateCotizacionPrecios(int idUsuario, Map<Integer, BigDecimal> map, boolean b);

    /**
     * Restaura una cotización por su ID.
     */
    void restoreCotizacionById(int idUsuario);

    /**
     * Activa una cotización por su ID.
     */
    void activateCotizacionById(int idUsuario);

    /**
     * Guarda una cotización con sus partidas.
     */
    int saveCotizacion(com.belnovio.cofac.dto.empresa.cotizacion.CotizacionDto cotizacionDto, List<PartidaCotizacionDto> listaPartidas);

    /**
     * Elimina una cotización con sus partidas.
     */
    void deleteCotizacion(com.belnovio.cofac.dto.empresa.cotizacion.CotizacionDto cotizacionDto, List<PartidaCotizacionDto> listaPartidas);

    /**
     * Cancela una cotización por su ID.
     */
    void cancelCotizacionByIdAltB(int idUsuario);

    /**
     * Actualiza datos adicionales de una cotización.
     */
    void saveCotizacionDatos(int idSucursal, int idFolio, String cuentaBancaria, String nombreCliente, String nombreProducto);

    /**
     * Busca una cotización por su folio.
     */
    String findCotizacionByFolio(int idSucursal, int folio);

    /**
     * Actualiza el estado de una cotización.
     */
    void updateCotizacionEstado(int idUsuario, String estado);

    /**
     * Updates a sale's product list and returns an int. It takes the same VentaDto and
     * List<ProductoVentaDto> types as saveVentaProductos.
     */
    int updateVentaProductos(int idUsuario, com.belnovio.cofac.dto.empresa.ventas.VentaDto ventaDto, List<ProductoVentaDto> listaProducto);

    /**
     * Guarda un ingreso con sus partidas y CFDI relacionados.
     */
    int saveIngreso(IngresoDto ingresoDto, List<PartidaIngresoDto> listaPartidas, List<CfdiRelacionadoDto> listaCfdiRelacionados);

    /**
     * Genera una factura de ingreso.
     */
    int facturarIngreso(FacturacionIngresoDto facturacionIngresoDto);

    /**
     * Elimina un ingreso con sus partidas y CFDI relacionados.
     */
    void deleteIngreso(IngresoDto ingresoDto, List<PartidaIngresoDto> listaPartidas, List<CfdiRelacionadoDto> listaCfdiRelacionados);

    /**
     * Cancela un ingreso por su UUID.
     */
    void cancelIngresoByUuid(int idUsuario, String nombre);

    /**
     * Cancela un ingreso por su ID.
     */
    void cancelIngresoById(int idUsuario);

    /**
     * Busca un ingreso por su folio.
     */
    Object[] findIngresoByFolio(int idUsuario, String folio);

    /**
     * Guarda el archivo de un ingreso.
     *
     * @param idUsuario ID del usuario
     * @param xmlBytes Bytes del archivo XML
     * @return Arreglo con el resultado
     */
    Object[] saveIngresoArchivo(int idUsuario, byte[] xmlBytes);

    /**
     * Takes exactly the parameter list of saveCotizacionDatos, so the two calls can be driven by
     * the same argument values.
     */
    void deleteCotizacionDatos(int idSucursal, int idFolio, String cuentaBancaria, String nombreCliente, String nombreProducto);

    /**
     * Obtiene un ingreso por su UUID.
     */
    void getIngresoByUuid(int idSerie, String folio);

    /**
     * Actualiza el importe de un ingreso.
     */
    void updateIngresoImporte(int idUsuario, BigDecimal cantidad);

    /**
     * Mixes three Strings, a boolean and a trailing String after the int. The String arguments can
     * be swapped without a compile error.
     */
    void updateIngresoFlags(int idSerie, String anotaciones, String referenciaCobro, boolean neto, String cuentaBanco);

    /**
     * Looks up by an int and a String and returns an int.
     */
    int findIngresoByUuid(int idSerie, String personaReceptora);

    /**
     * Returns a String built from two ints and three Strings. rfcEmisor and rfcReceptor share a
     * type, so swapping them still compiles.
     */
    String buildIngresoXml(int idUsuario, int idSerieFolioReciboPago, String rfcEmisor, String rfcReceptor, String nombreReceptor);

    /**
     * Sets a Date on the record found by an int and a String.
     */
    void updateIngresoFecha(int idSucursal, String nombreProducto, Date fechaInicio);

    void setIngresoActivoAlt(int idUsuario, boolean activo);

    /**
     * Sets attributes from a JSONObject keyed by an int id.
     */
    void updateAttributesById(int idUsuario, JSONObject jsonObject);

    /* -------------------- ALUMNO IEDU -------------------- */

    int saveAlumno(com.belnovio.cofac.dto.empresa.cfdi.iedu.AlumnoDto alumnoDto);

    /**
     * Alumno follows the save, delete and cancel pattern.
     */
    void deleteAlumno(com.belnovio.cofac.dto.empresa.cfdi.iedu.AlumnoDto alumnoDto);

    /**
     * Cancela un alumno por su ID.
     */
    void cancelAlumnoById(int idUsuario);

    /**
     * Genera el documento CFDI de nómina.
     *
     * @return arreglo de objetos con el resultado de la operación
     */
    Object[] buildNominaCfdi(boolean preliminar, int idMoneda, String subtotal, Date fecha, String numeroNomina,
                             BigDecimal total, BigDecimal descuento, BigDecimal importeIva, NominaDto nominaDto,
                             List<PercepcionDto> listaPercepciones, List<DeduccionDto> listaDeducciones,
                             List<IncapacidadDto> listaIncapacidad, List<HoraExtraDto> listaHorasExtra,
                             Map<String, String> datosAdicionales, CompensacionNominaDto compensacionesNominaDto);

    /**
     * Guarda un ingreso con nómina y complementos.
     */
    int saveIngresoNomina(IngresoDto ingresoDto, List<PartidaIngresoDto> listaPartidas, List<CfdiRelacionadoDto> listaCfdiRelacionados, NominaDto nominaDto, List<PercepcionDto> listaPercepciones, List<DeduccionDto> listaDeducciones, List<IncapacidadDto> listaIncapacidad, List<HoraExtraDto> listaHorasExtra, Map<String, String> extras, CompensacionNominaDto compensacionesNominaDto);

    /**
     * Elimina un ingreso con nómina y complementos.
     */
    void deleteIngresoNomina(IngresoDto ingresoDto, List<PartidaIngresoDto> listaPartidas, List<CfdiRelacionadoDto> listaCfdiRelacionados, NominaDto nominaDto, List<PercepcionDto> listaPercepciones, List<DeduccionDto> listaDeducciones, List<IncapacidadDto> listaIncapacidad, List<HoraExtraDto> listaHorasExtra, Map<String, String> extras, CompensacionNominaDto compensacionesNominaDto);

    /**
     * Stamps every id in the list using one extra String.
     */
    void stampByIds(List<Integer> idReferencia, String s);

    /**
     * The carta porte pair takes the ingreso header, partidas and related CFDIs plus a
     * CartaPorteDto. The delete takes the same four arguments.
     */
    int saveIngresoCartaPorte(IngresoDto ingresoDto, List<PartidaIngresoDto> listaPartidas, List<CfdiRelacionadoDto> listaCfdiRelacionados, CartaPorteDto cartaPorteDto);

    void deleteIngresoCartaPorte(IngresoDto ingresoDto, List<PartidaIngresoDto> listaPartidas, List<CfdiRelacionadoDto> listaCfdiRelacionados, CartaPorteDto cartaPorteDto);

    /**
     * The pagos pair mirrors the carta porte pair, with a List<PagoIngresoDto> as the fourth
     * argument.
     */
    int saveIngresoPagos(IngresoDto ingresoDto, List<PartidaIngresoDto> listaPartidas, List<CfdiRelacionadoDto> listaCfdiRelacionados, List<PagoIngresoDto> listaPagos);

    void deleteIngresoPagos(IngresoDto ingresoDto, List<PartidaIngresoDto> listaPartidas, List<CfdiRelacionadoDto> listaCfdiRelacionados, List<PagoIngresoDto> listaPagos);

    /**
     * Returns an EgresoDto, while facturarIngreso returns an int, so the two billing calls hand
     * back different result types.
     */
    EgresoDto facturarEgreso(FacturacionEgresoDto facturacionEgresoDto);

    void cancelEgresoById(int idUsuario);

    /**
     * Takes an id and a BigDecimal, the same shape as updateIngresoImporte.
     */
    void deleteIngresoImporte(int idUsuario, BigDecimal bigDecimal);

    /**
     * Links two records by two int ids.
     */
    void linkEgresoIngreso(int idEgreso, int idCfdiRelacionado);

    /**
     * Takes an int, a String and a Date.
     */
    void deleteEgresoByFecha(int idUsuario, String rvoe, Date fechaInicial);

    /**
     * Stores a list of Strings under a String key, together with one more String.
     */
    void saveListaStrings(String clave, List<String> valor, String total);

    void setEgresoActivo(int idUsuario, boolean activo);

    /**
     * Saves an egreso with its partidas and payment list. deleteEgreso takes the same three
     * arguments.
     */
    int saveEgreso(EgresoDto egresoDto, List<PartidaEgresoDto> listaPartidas, List<PagoEgresoDto> listaPagos);

    /**
     * Elimina un egreso con sus partidas y pagos.
     */
    void deleteEgreso(EgresoDto egresoDto, List<PartidaEgresoDto> listaPartidas, List<PagoEgresoDto> listaPagos);

    /**
     * Genera una retención de pago emitida.
     */
    int facturarRetencionEmitida(com.belnovio.cofac.dto.empresa.support.FacturacionRetencionPagoEmitidoDto facturacionRetencionPagoEmitidoDto);

    /**
     * Takes one int and returns void, like cancelRetencionRecibidaById.
     */
    void cancelRetencionEmitidaById(int idUsuario);

    /**
     * Genera una retención de pago recibida.
     */
    int facturarRetencionRecibida(com.belnovio.cofac.dto.empresa.support.FacturacionRetencionPagoRecibidoDto facturacionRetencionPagoRecibidoDto);

    /**
     * Cancela una retención de pago recibida.
     */
    void cancelRetencionRecibidaById(int idUsuario);

    /* ===================== Poliza - Movimiento ===================== */

    int registerMovimientoPoliza(int diarioId, Date fecha, String cuenta, String concepto);

    /**
     * registerMovimientoPoliza, deleteMovimientoPoliza and updateMovimientoPoliza all take (int,
     * Date, String, String). The register and delete calls return an int, while the update returns
     * nothing.
     */
    int deleteMovimientoPoliza(int diarioId, Date fecha, String cuenta, String concepto);

    void updateMovimientoPoliza(int diarioId, Date fecha, String cuenta, String concepto);

    void cancelMovimientoPolizaById(int idUsuario);

    /**
     * Elimina las asignaciones de un cobro.
     */
    void deleteCobroAllocations(int idCobro, Map<Integer, BigDecimal> mapAsignaciones);

    /**
     * Cancela un cobro por su ID.
     */
    void cancelCobroById(int idUsuario);

    /**
     * Guarda la póliza con sus movimientos.
     */
    int savePolizaMovimientos(List<Integer> idSubdiarioRg, PolizaDto polizaDto,
                              List<PolizaMovimientoDto> listaPolizaMovimiento);

    /**
     * Elimina la póliza con sus movimientos.
     */
    int deletePolizaMovimientos(List<Integer> idSubdiarioRg, PolizaDto polizaDto,
                                List<PolizaMovimientoDto> listaPolizaMovimiento);

    /**
     * Guarda un cobro con sus cuentas por cobrar.
     *
     * @param cobroRealizadoDto     el cobro a almacenar
     * @param listaCuentaPorCobrar  las cuentas por cobrar asociadas al cobro
     */
    int saveCobroRealizado(com.belnovio.cofac.dto.empresa.bancos.CobroRealizadoDto cobroRealizadoDto,
                           List<CuentaPorCobrarMovimientoDto> listaCuentaPorCobrar);

    /**
     * Elimina un cobro con sus cuentas por cobrar.
     *
     * @param cobroRealizadoDto     el cobro a eliminar
     * @param listaCuentaPorCobrar  las cuentas por cobrar asociadas al cobro
     */
    void deleteCobroRealizado(com.belnovio.cofac.dto.empresa.bancos.CobroRealizadoDto cobroRealizadoDto,
                              List<CuentaPorCobrarMovimientoDto> listaCuentaPorCobrar);

    /**
     * Guarda un cobro con sus cuentas por cobrar y el pago correspondiente.
     *
     * @param cobroRealizadoDto     el cobro a almacenar
     * @param listaCuentaPorCobrar  las cuentas por cobrar asociadas al cobro
     * @param pagoRealizadoDto      el pago correspondiente
     */
    int saveCobroConPago(com.belnovio.cofac.dto.empresa.bancos.CobroRealizadoDto cobroRealizadoDto,
                         List<CuentaPorCobrarMovimientoDto> listaCuentaPorCobrar,
                         com.belnovio.cofac.dto.empresa.bancos.PagoRealizadoDto pagoRealizadoDto);

    /**
     * Elimina un cobro con sus cuentas por cobrar y el pago correspondiente.
     *
     * @param cobroRealizadoDto     el cobro a eliminar
     * @param listaCuentaPorCobrar  las cuentas por cobrar asociadas al cobro
     * @param pagoRealizadoDto      el pago correspondiente
     */
    void deleteCobroConPago(com.belnovio.cofac.dto.empresa.bancos.CobroRealizadoDto cobroRealizadoDto,
                            List<CuentaPorCobrarMovimientoDto> listaCuentaPorCobrar,
                            com.belnovio.cofac.dto.empresa.bancos.PagoRealizadoDto pagoRealizadoDto);

    /**
     * Guarda un cobro.
     *
     * @param cobroRealizadoDto cobro a almacenar
     */
    int saveCobro(com.belnovio.cofac.dto.empresa.bancos.CobroRealizadoDto cobroRealizadoDto);

    /**
     * Asocia un cobro con los registros indicados.
     *
     * @param cobroRealizadoDto cobro a actualizar o insertar
     * @param listaCuentaPorCobrar identificadores asociados
     */
    int linkCobroByIds(com.belnovio.cofac.dto.empresa.bancos.CobroRealizadoDto cobroRealizadoDto,
                       List<Integer> listaCuentaPorCobrar);

    /**
     * Elimina un cobro.
     *
     * @param cobroRealizadoDto cobro a eliminar
     */
    int deleteCobro(com.belnovio.cofac.dto.empresa.bancos.CobroRealizadoDto cobroRealizadoDto);

    /**
     * Activa un cobro.
     *
     * @param cobroRealizadoDto cobro a activar
     */
    int activateCobro(com.belnovio.cofac.dto.empresa.bancos.CobroRealizadoDto cobroRealizadoDto);

    /**
     * Cancela un cobro.
     *
     * @param cobroRealizadoDto cobro a cancelar
     */
    void cancelCobro(com.belnovio.cofac.dto.empresa.bancos.CobroRealizadoDto cobroRealizadoDto);

    /**
     * Cancela un cobro por su ID.
     */
    void cancelCobroByIdAlt(int idUsuario);

    /**
     * Actualiza un cobro en las cuentas por cobrar.
     */
    void linkCobroDocumento(int idSucursal, int idCuentaPorCobrarMovimiento);

    /**
     * cancelCobroByIdC, cancelCobroByIdB, cancelCobroByIdAlt and cancelCobroById all share (int) →
     * void. Only the name distinguishes them.
     */
    void cancelCobroByIdC(int idUsuario);

    /**
     * Actualiza la póliza y sus movimientos.
     */
    int updatePolizaMovimientos(List<Integer> idSubdiarioRg, PolizaDto polizaDto,
                                List<PolizaMovimientoDto> listaPolizaMovimiento);

    /**
     * reassignMovimientoPoliza, listPolizaByFecha and restorePolizaMovimientos share the (int or
     * List, Date, String, String) shape of the movement methods above.
     */
    int reassignMovimientoPoliza(int diarioId, Date fecha, String cuenta, String concepto);

    int listPolizaByFecha(List<Integer> idSubdiario, Date fechaDesde, String cuenta, String concepto);

    void restorePolizaMovimientos(int diarioId, Date fecha, String cuenta, String concepto);

    /**
     * Takes one int and returns void.
     */
    void activatePolizaMovimientosById(int idUsuario);

    /**
     * Actualiza las asignaciones de un cobro.
     */
    void updateCobroAllocations(int idCobro, Map<Integer, BigDecimal> mapAsignaciones);

    /**
     * Shares its signature with the other cancelCobroBy methods.
     */
    void cancelCobroByIdB(int idUsuario);

    /**
     * Cancela la póliza y sus movimientos.
     */
    int cancelPolizaMovimientos(List<Integer> idSubdiario, PolizaDto polizaDto,
                                List<PolizaMovimientoDto> listaPolizaMovimiento);

    /**
     * Takes the same arguments as cancelPolizaMovimientos and also returns an int.
     */
    int revertPolizaMovimientos(List<Integer> idSubdiario, PolizaDto polizaDto,
                                List<PolizaMovimientoDto> listaPolizaMovimiento);

    /**
     * Guarda un pago con sus cuentas por pagar.
     *
     * @param pagoRealizadoDto      el pago a almacenar
     * @param listaCuentasPorPagar  las cuentas por pagar del pago
     * @param idConceptoIvaRetencion identificadores asociados al pago
     */
    int savePagoRealizado(com.belnovio.cofac.dto.empresa.bancos.PagoRealizadoDto pagoRealizadoDto,
                          List<CuentaPorPagarMovimientoDto> listaCuentasPorPagar,
                          List<Integer> idConceptoIvaRetencion);

    /**
     * Guarda un pago con sus cuentas por pagar.
     *
     * @param pagoRealizadoDto      el pago
     * @param listaCuentasPorPagar  las cuentas por pagar del pago
     */
    void savePagoConMovimientos(com.belnovio.cofac.dto.empresa.bancos.PagoRealizadoDto pagoRealizadoDto,
                                List<CuentaPorPagarMovimientoDto> listaCuentasPorPagar);

    /**
     * Guarda un pago.
     *
     * @param pagoRealizadoDto el pago a almacenar
     */
    int savePago(com.belnovio.cofac.dto.empresa.bancos.PagoRealizadoDto pagoRealizadoDto);

    /**
     * Removes a payment together with a List<Integer> and returns an int. linkPagoByIds takes the
     * same pair.
     */
    int deletePagoByIds(com.belnovio.cofac.dto.empresa.bancos.PagoRealizadoDto pagoRealizadoDto,
                        List<Integer> idConceptoIvaRetencion);

    /**
     * deletePago and activatePago take only the payment DTO and return an int, while cancelPago
     * returns void.
     */
    int deletePago(com.belnovio.cofac.dto.empresa.bancos.PagoRealizadoDto pagoRealizadoDto);

    int linkPagoByIds(com.belnovio.cofac.dto.empresa.bancos.PagoRealizadoDto pagoRealizadoDto,
                      List<Integer> idConceptoIvaRetencion);

    int activatePago(com.belnovio.cofac.dto.empresa.bancos.PagoRealizadoDto pagoRealizadoDto);

    void cancelPago(com.belnovio.cofac.dto.empresa.bancos.PagoRealizadoDto pagoRealizadoDto);

    /**
     * Cancela un pago por su ID.
     */
    void cancelPagoById(int idUsuario);

    /**
     * Actualiza un pago en las cuentas por pagar.
     */
    void linkPagoDocumento(int idSucursal, int idCuentaPorPagarMovimiento);

    /**
     * Cancels by a single int. cancelCuentaContableByIdAlt has the same signature.
     */
    void cancelCuentaContableById(int idUsuario);

    /**
     * Takes the same three arguments as the other List-based póliza methods and returns an int.
     */
    int restorePolizaByIds(List<Integer> idSubdiario, PolizaDto polizaDto,
                           List<PolizaMovimientoDto> listaPolizaMovimiento);

    /**
     * Guarda la cuenta contable.
     */
    int saveCuentaContable(com.belnovio.cofac.dto.empresa.contabilidad.CuentaContableDto cuentaContableDto);

    /**
     * Elimina la cuenta contable.
     */
    int deleteCuentaContable(com.belnovio.cofac.dto.empresa.contabilidad.CuentaContableDto cuentaContableDto);

    /**
     * Activa la cuenta contable.
     */
    void activateCuentaContable(com.belnovio.cofac.dto.empresa.contabilidad.CuentaContableDto cuentaContableDto);

    /**
     * Cancela la cuenta contable.
     */
    void cancelCuentaContableByIdAlt(int idUsuario);

    /**
     * Takes no arguments, like reloadAll and refreshAll.
     */
    void unloadAll();

    /**
     * Deletes by a single String.
     */
    void deleteByClave(String tipoc);

    /**
     * saveByIdsAndFlag and deleteByIdsAndFlag share (List<Integer>, int). The int applies to every
     * id in the list.
     */
    void saveByIdsAndFlag(List<Integer> c, int i);

    /**
     * Guarda el activo fijo.
     *
     * @param activoFijoDto objeto de activo fijo a guardar
     * @return resultado de la operación
     */
    int saveActivoFijo(com.belnovio.cofac.dto.empresa.contabilidad.ActivoFijoDto activoFijoDto);

    /**
     * Elimina el activo fijo.
     *
     * @param activoFijoDto objeto de activo fijo a eliminar
     */
    void deleteActivoFijo(com.belnovio.cofac.dto.empresa.contabilidad.ActivoFijoDto activoFijoDto);

    /**
     * Activa el activo fijo por su ID.
     *
     * @param idUsuario ID del registro a activar
     */
    void activateActivoFijoById(int idUsuario);

    /**
     * Cancela el activo fijo por su ID.
     *
     * @param idUsuario ID del registro a cancelar
     */
    void cancelActivoFijoByIdAlt(int idUsuario);

    /**
     * Restaura el activo fijo por su ID.
     *
     * @param idUsuario ID del registro a restaurar
     */
    void restoreActivoFijoById(int idUsuario);

    /**
     * Returns a BigDecimal computed from a single int.
     */
    BigDecimal calculateDepreciacion(int idUsuario);

    /**
     * Takes a leading int ahead of the póliza and its movements. deletePolizaConMovimientos uses
     * the same shape.
     */
    int savePolizaConMovimientos(int i, PolizaDto polizaDto, List<PolizaMovimientoDto> listaPolizaMovimiento);

    /**
     * Links two records by two int values.
     */
    void linkPolizaById(int idUsuario, int idSubdiarioRg);

    /**
     * Cancela la póliza por su ID.
     */
    void cancelPolizaByIdB(int idUsuario);

    /**
     * Cancela la póliza por su ID.
     */
    void cancelPolizaByIdC(int idUsuario);

    /**
     * savePagoByRef, deletePagoByRef and activatePagoByRef take a leading int with the payment DTO
     * and return an int.
     */
    int savePagoByRef(int c, com.belnovio.cofac.dto.empresa.bancos.PagoRealizadoDto pagoRealizadoDto);

    /**
     * Takes two ints, the same shape as linkPagoDocumento.
     */
    void nullifyPagoLink(int idSucursal, int idCuentaPorPagarMovimiento);

    int deletePagoByRef(int c, com.belnovio.cofac.dto.empresa.bancos.PagoRealizadoDto pagoRealizadoDto);

    int activatePagoByRef(int c, com.belnovio.cofac.dto.empresa.bancos.PagoRealizadoDto pagoRealizadoDto);

    /**
     * Registers a Date and a String against an int.
     */
    void registerFechaTexto(int idUsuario, Date fecha, String texto);

    /**
     * Takes one int and returns void.
     */
    void cancelStatusEjercicioById(int idUsuario);

    /**
     * Elimina la póliza y sus movimientos.
     */
    void deletePolizaConMovimientos(int c, PolizaDto polizaDto, List<PolizaMovimientoDto> listaPolizaMovimiento);

    /**
     * Cancela la póliza por su ID.
     */
    void cancelPolizaByIdD(int idUsuario);

    /**
     * Takes a póliza and its movements with no leading id or list. deletePolizaMovimientosList
     * mirrors it.
     */
    int savePolizaMovimientosList(PolizaDto polizaDto, List<PolizaMovimientoDto> listaPolizaMovimiento);

    /**
     * Elimina la póliza y sus movimientos.
     */
    void deletePolizaMovimientosList(PolizaDto polizaDto, List<PolizaMovimientoDto> listaPolizaMovimiento);

    /**
     * Takes the same (List<Integer>, int) shape as saveByIdsAndFlag.
     */
    void deleteByIdsAndFlag(List<Integer> c, int i);

    /**
     * Registra el ejercicio.
     */
    void registerEjercicio(int idUsuario, int idSubdiario, int i);

    /**
     * Cancela el ejercicio y período.
     */
    void cancelEjercicioById(int idUsuario);

    /**
     * Cancela el ejercicio y período.
     */
    void cancelEjercicioByIdAlt(int idUsuario);

    /**
     * Restaura el ejercicio y período.
     */
    void restoreEjercicioById(int idUsuario);

    /**
     * Lista el ejercicio y período.
     */
    List<StatusEjercicioDto> listStatusEjercicio(int c, int d);

    /**
     * Cancela el ejercicio y período.
     */
    void cancelEjercicioByIdB(int idUsuario);

    /**
     * Obtiene el nombre del ejercicio y período.
     */
    String getEjercicioNombre(int idUsuario, int idCuentaContable);

    /**
     * Obtiene la clave del ejercicio y período.
     */
    String getEjercicioClave(int idUsuario, int t);

    /**
     * Cancela el ejercicio y período.
     */
    void cancelEjercicioByIdC(int idUsuario);

    /**
     * Actualiza la póliza y sus movimientos.
     */
    int updatePolizaConMovimientos(int idUsuario, PolizaDto polizaDto, List<PolizaMovimientoDto> listaPolizaMovimiento);

    /**
     * Obtiene el estado del ejercicio y período.
     */
    String getEjercicioEstado(int idUsuario);

    /**
     * Has six parameters: five Strings and one int. Only registros is type-distinct, so any two of
     * the Strings can be swapped without a compile error.
     */
    int registerPortalRecord(String tipoHistorico, String rfc, int registros, String mensaje, String estatus, String errorCode);

    /**
     * Takes an int and a String and returns void.
     */
    void findByIdAndCodigo(int idUsuario, String tipoSat);

    /**
     * Takes two Strings.
     */
    void updatePortalRecord(String auxiliar, String rfc);

    /**
     * Takes one int and returns void.
     */
    void cancelPortalRecordById(int idUsuario);

    /**
     * Two booleans select what the returned PortalSatDtoSupport contains. Passing them in swapped
     * order still compiles.
     */
    com.belnovio.cofac.dto.global.support.PortalSatDtoSupport buildPortalSatSupport(
            boolean nominaVersionOpcional, boolean cotizacionVersionOpcional);

    /**
     * Returns raw bytes for an rfc and a second String. The caller is left to interpret the
     * content.
     */
    byte[] downloadPortalSatFile(String rfc, String centroCostoClave);

    /**
     * Cancels by a String rfc alone.
     */
    void cancelPortalSatByRfc(String rfc);

    /**
     * Returns a plain Object, so callers must cast the result to a concrete type. A wrong cast
     * fails only at run time, with a ClassCastException.
     */
    Object findPortalSatRecord(String rfc);

    }
