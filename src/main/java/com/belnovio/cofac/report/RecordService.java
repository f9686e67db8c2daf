/*
 * Declares one Java interface, RecordService, whose abstract methods take DTOs, primitive int ids,
 * dates, decimals, org.json objects and raw byte arrays, and return int, int[], DTOs, lists,
 * strings, Object values or nothing. The interface holds only signatures, with no fields, default
 * or static methods, so every result and side effect comes from the class that implements it.
 * Callers and implementers meet only through these declarations. Changing any parameter list or
 * return type therefore forces matching changes in every implementing class and every call site.
 * No shared state and no required order of calls is expressed at this level.
 */
package com.belnovio.cofac.report;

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

import java.math.BigDecimal;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.YearMonth;
import java.util.Date;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang3.tuple.Triple;
import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Members declared without a body or modifier are implicitly public and abstract, so an
 * implementing class must declare each of these methods public. A concrete class must implement
 * all of them, or else be declared abstract itself.
 */
public interface RecordService {
    int saveAlmacenProducto(AlmacenProductoDto almacenProducto);
    void deleteAlmacenProducto(AlmacenProductoDto almacenProducto);
    void cancelAlmacenProducto(int id);
    int saveCategoriaProductoImage(CategoriaProductoDto categoriaProducto, byte[] imagen, String nombreArchivo);
    void saveCategoriaProducto(CategoriaProductoDto categoriaProducto);
    int updateProductoImage(int id, byte[] imagen, String nombreArchivo);
    void deleteCategoriaProducto(int id);
    int saveAtributoProducto(AtributoProductoDto atributoProducto);
    void deleteAtributoProducto(AtributoProductoDto atributoProducto);
    void deactivateAtributoProducto(int id);
    int saveGrupoAtributoProducto(GrupoAtributoProductoDto grupoAtributoProducto);
    void deleteGrupoAtributoProducto(GrupoAtributoProductoDto grupoAtributoProducto);
    void deactivateGrupoAtributoProducto(int id);
    /**
     * The attributes arrive as an org.json JSONObject rather than a typed DTO. The compiler cannot
     * check which keys or value types a caller puts in it, so the caller and the implementation
     * must agree on its shape by convention.
     */
    int saveProductoAttributes(int id, JSONObject attributes);
    /**
     * The price data is a two-level map: the outer map is keyed by String, and each inner map
     * pairs a String with a BigDecimal. Because the map is declared as a plain Map, its keys may
     * include null wherever the map class chosen by the caller allows them.
     */
    void importProductoPrices(List<ProductoDto> productos, Map<String, Map<String, BigDecimal>> precios);
    int saveProducto(ProductoDto producto);
    void deleteProducto(ProductoDto producto);
    void updateCategoriaProductoImage(int id, byte[] imagen, String nombreArchivo);
    void deactivateProducto(int id);
    int saveListaPrecio(ListaPrecioDto listaPrecio);
    void deleteListaPrecio(ListaPrecioDto listaPrecio);
    void deactivateListaPrecio(int id);
    void updateListaPrecioPrices(int id, Map<String, BigDecimal> precios);
    int saveListaPrecioProducto(ListaPrecioProductoDto listaPrecioProducto);
    void deleteListaPrecioProducto(ListaPrecioProductoDto listaPrecioProducto);
    void deactivateListaPrecioProducto(int id);
    void saveProductoMovimientos(List<ProductoMovimientoDto> movimientos);
    void replaceProductoMovimientos(int id, List<ProductoMovimientoDto> movimientos);
    void cancelProductoMovimiento(int id);
    /**
     * The same two parameters also appear on applyProductoMovimiento below. This method returns a
     * single int, while that one returns an int array, so the two cannot be swapped at a call site
     * without changing how the result is read.
     */
    int saveProductoMovimiento(ProductoMovimientoDto productoMovimiento, boolean aplicar);
    int[] applyProductoMovimiento(ProductoMovimientoDto productoMovimiento, boolean aplicar);
    /**
     * The date is a java.util.Date, a mutable instant, whereas other methods here use LocalDate or
     * LocalDateTime. A caller converting between the two must choose a time zone, because a Date
     * carries no local calendar date of its own.
     */
    void addProductoStock(int id, Date fecha, int almacenId, BigDecimal cantidad, BigDecimal costo);
    void setAlmacenStock(int id, int almacenId);
    BigDecimal calculateProductoCost(int id, BigDecimal cantidad);
    /**
     * The range is given as two LocalDateTime values, which carry no zone or offset. Both ends are
     * read in whatever local time the caller and the implementation share.
     */
    void purgeProductoMovimientos(LocalDateTime desde, LocalDateTime hasta);
    void confirmInventario(int id);
    void addInventarioAjuste(int id, Date fecha, int almacenId, int productoId, BigDecimal cantidad, BigDecimal costo);
    void addInventarioConteo(int id, Date fecha, int almacenId, int productoId);
    int saveCaja(CajaDto caja);
    void deleteCaja(CajaDto caja);
    void closeCaja(int id);
    int savePisoVentaImage(PisoVentaDto pisoVenta, byte[] imagen, String nombreArchivo);
    void updatePisoVentaImage(PisoVentaDto pisoVenta, byte[] imagen, String nombreArchivo);
    void openPisoVenta(int id);
    void closePisoVenta(int id);
    int saveMesaVenta(MesaVentaDto mesaVenta);
    void deleteMesaVenta(MesaVentaDto mesaVenta);
    void occupyMesaVenta(int id);
    int saveTipoOrdenServicio(TipoOrdenServicioDto tipoOrdenServicio);
    void deleteTipoOrdenServicio(TipoOrdenServicioDto tipoOrdenServicio);
    void releaseMesaVenta(int id);
    /**
     * The twelve arguments are told apart only by position: six int, four boolean and two String
     * parameters. The compiler cannot detect two arguments of the same type passed in swapped
     * order, so callers must follow this exact order.
     */
    int saveConfiguracionVenta(boolean a, String b, int c, int d, int e, int f, String g, int h, boolean i, int j, boolean k, boolean l);
    void addVentaDetalle(int id, JSONObject detalle, int cantidad, BigDecimal precio);
    void addVentaPago(int id, int formaPago, String referencia, int cuentaId);
    void setVentaNota(int id, String nota);
    void removeVentaDetalle(int id, int detalleId);
    void setVentaFacturada(int id, boolean facturada);
    void moveVentaMesa(int id, int mesaId);
    void setVentaEstado(int id, boolean activa, boolean cobrada);
    void cancelVenta(int id);
    /**
     * Returns an int array rather than a single value, so a caller must read its elements by
     * index.
     */
    int[] calculateVentaTotales(int id, BigDecimal subtotal, BigDecimal descuento, BigDecimal impuesto);
    int[] calculateVentaDetalle(int id, JSONObject detalle, int cantidad, JSONObject extra);
    void applyVentaDetalle(int id, JSONObject detalle, int cantidad, JSONObject extra);
    void setVentaObservacion(int id, String observacion);
    void setVentaReferencia(int id, String referencia);
    void setVentaFolio(int id, String folio);
    /**
     * Currency and type are passed as free Strings and status as an int, so no enum limits their
     * values at compile time. The detail lines come as a List of VentaMovimientoDetalleDto.
     */
    int saveVentaMovimientos(int id, String folio, BigDecimal total, String moneda, String tipo, int estatus, List<VentaMovimientoDetalleDto> detalles);
    void finalizeVenta(int id);
    int saveOrdenServicio(OrdenServicioDto ordenServicio, List<ProductoOrdenServicioDto> productos);
    void updateOrdenServicio(OrdenServicioDto ordenServicio, List<ProductoOrdenServicioDto> productos);
    void cancelOrdenServicio(int id);
    void addOrdenServicioLinea(int id, int productoId, BigDecimal cantidad, Date fecha, String unidad, String nota);
    void setOrdenServicioNota(int id, String nota);
    /**
     * Takes an int id, a VentaDto and its product list together, the same shape as
     * saveCotizacionVenta further down.
     */
    int saveVentaProductos(int id, VentaDto venta, List<ProductoVentaDto> productos);
    int saveIngresoPartidas(int id, IngresoDto ingreso, List<PartidaIngresoDto> partidas);
    /**
     * The ids come as List<Integer>, so each element is boxed and may be null. Unboxing a null
     * element to an int would throw NullPointerException.
     */
    int registerVentaFactura(VentaDto venta, List<ProductoVentaDto> productos, List<Integer> ids, int tipo);
    void reopenOrdenServicio(int id);
    /**
     * Eleven parameters: two int, three BigDecimal and six String. The Strings are distinguished
     * only by position, so their order must match exactly at every call site.
     */
    void saveVentaCargos(int id, int tipo, BigDecimal monto, BigDecimal impuesto, String a, BigDecimal b, String c, String d, String e, String f, String g);
    void setVentaCliente(int id, String cliente);
    void setVentaVendedor(int id, int vendedorId);
    int cancelVentaDevolucion(int id);
    /**
     * The items being returned are passed as a List of DevolverSupport, followed by a String and
     * three positional int values.
     */
    int saveDevolucion(int id, List<DevolverSupport> devoluciones, String motivo, int a, int b, int c);
    void closeDevolucion(int id);
    int registerIngresoCfdi(List<Integer> ids, IngresoDto ingreso, List<PartidaIngresoDto> partidas, List<CfdiRelacionadoDto> relacionados);
    void cancelIngreso2(int id);
    int saveAgenteVentas(AgenteVentasDto agenteVentas);
    void deleteAgenteVentas(AgenteVentasDto agenteVentas);
    void deactivateAgenteVentas(int id);
    int setFechaVenta(int id, Date fecha);
    /**
     * Returns a VentaDto reference that a caller may dereference. Whether it can be null is not
     * fixed by this declaration.
     */
    VentaDto findVentaByFolio(int id, String folio, int tipo);
    void cancelCobro(int id);
    /**
     * This method and the setConfiguracion methods that follow are keyed by a String. Each value
     * type has its own method name instead of an overload, so the value's type is chosen by which
     * name is called, not by the argument.
     */
    void setStringInt(String clave, int valor);
    void setConfiguracionBoolean(String clave, boolean valor);
    void setConfiguracionTexto(String clave, String valor);
    void setConfiguracionFecha(String clave, Date valor);
    /**
     * LocalDate here and LocalDateTime on the next line hold a calendar date or date-time with no
     * zone. The java.util.Date variant above holds an instant instead.
     */
    void setConfiguracionFechaLocal(String clave, LocalDate valor);
    void setConfiguracionFechaHora(String clave, LocalDateTime valor);
    void setConfiguracionDecimal(String clave, BigDecimal valor);
    /**
     * The JSONObject and JSONArray variants accept structured values from the org.json library
     * whose contents the compiler does not check.
     */
    void setConfiguracionObjeto(String clave, JSONObject valor);
    void setConfiguracionLista(String clave, JSONArray valor);
    /**
     * The map values are boxed Boolean, so an entry may hold null as well as true or false.
     * Unboxing such an entry to a primitive boolean throws NullPointerException.
     */
    void setConfiguracionMapa(String clave, Map<String, Boolean> valor);
    /**
     * The file arrives as a raw byte array with a separate name String. The array is a mutable
     * reference shared with the caller for the duration of the call.
     */
    int saveArchivoConfiguracion(String nombre, byte[] contenido);
    void cancelCotizacionLegacy(int id);
    void printVenta(int id);
    int saveCotizador(CotizadorDto cotizador, String nombreArchivo, byte[] contenido);
    void updateCotizador(CotizadorDto cotizador, String nombreArchivo, byte[] contenido);
    void printCotizacion(int id);
    void printOrdenServicio(int id);
    int saveSucursal(SucursalDto sucursal);
    void deleteSucursal(SucursalDto sucursal);
    void printFactura(int id);
    /**
     * Unlike most save methods here, this returns the DTO type rather than an int. It takes two
     * separate ArchivoDto arguments, and their order is fixed by position only.
     */
    CertificadoEmisorDto saveCertificadoEmisor(CertificadoEmisorDto certificado, ArchivoDto cer, ArchivoDto key);
    void setEmpresaRfc(String rfc);
    CertificadoPersonaDto saveCertificadoPersona(CertificadoPersonaDto certificado, ArchivoDto archivo);
    void deleteEmpresaRfc(String rfc);
    int saveFoliosCfdi(FoliosCfdiDto foliosCfdi);
    void deleteFoliosCfdi(FoliosCfdiDto foliosCfdi);
    void printReciboPago(int id);
    void setFolioSiguiente(int id, int folio);
    /**
     * A person and its list of DomicilioFiscalDto addresses are passed together. updatePersona
     * takes the same pair.
     */
    int savePersona(PersonaDto persona, List<DomicilioFiscalDto> domicilios);
    void updatePersona(PersonaDto persona, List<DomicilioFiscalDto> domicilios);
    void printEtiquetaPersona(int id);
    void setPersonaContacto(int id, String nombre, String telefono);
    PersonaDto findPersonaByRfc(String rfc);
    PersonaDto findPersonaByNombre(String nombre);
    void setPersonaPrincipal(int id, int personaId);
    int saveDomicilioFiscal(DomicilioFiscalDto domicilio);
    void deleteDomicilioFiscal(DomicilioFiscalDto domicilio);
    int saveDomicilioCartaPorte(DomicilioCartaPorteDto domicilio);
    void deleteDomicilioCartaPorte(DomicilioCartaPorteDto domicilio);
    void printDomicilio(int id);
    int saveCuentaBancaria(CuentaBancariaDto cuentaBancaria);
    void deleteCuentaBancaria(CuentaBancariaDto cuentaBancaria);
    void printCuentaBancaria(int id);
    /**
     * An employee, its PersonaDto and its address list are passed in one call, so all three
     * objects reach the implementation together.
     */
    int saveEmpleadoNomina(EmpleadoNominaDto empleado, PersonaDto persona, List<DomicilioFiscalDto> domicilios);
    void updateEmpleadoNomina(EmpleadoNominaDto empleado, PersonaDto persona, List<DomicilioFiscalDto> domicilios);
    void deleteEmpleadoNomina(EmpleadoNominaDto empleado);
    void setEmpleadoActivo(int id, boolean activo);
    void setEmpleadoJornada(int id, int jornada);
    /**
     * Fifteen parameters: an int id, two LocalDate bounds, then a run of int, String and six
     * BigDecimal values told apart only by position. Two same-typed values in swapped order would
     * still compile.
     */
    void saveContratoNomina(int id, LocalDate inicio, LocalDate fin, int a, String b, BigDecimal c, BigDecimal d, BigDecimal e, BigDecimal f, String g, String h, BigDecimal i, int j, BigDecimal k);
    void addSalarioNomina(int id, LocalDate fecha, BigDecimal salario);
    void cancelNomina(int id);
    /**
     * Returns the EventoSalarioDto instead of an id. The next method applies one date, type and
     * amount to a List<Integer> of ids and returns a List of the same DTO type.
     */
    EventoSalarioDto saveEventoSalario(int id, LocalDate fecha, String tipo, BigDecimal a, BigDecimal b, BigDecimal c, BigDecimal d, BigDecimal e, String f, String g);
    List<EventoSalarioDto> saveEventosSalario(List<Integer> ids, LocalDate fecha, String tipo, BigDecimal monto);
    EventoSalarioDto updateEventoSalario(int id, LocalDate fecha, BigDecimal monto);
    void closeNomina(int id);
    /**
     * Takes no arguments and returns nothing, so any scope of work is decided inside the
     * implementation.
     */
    void recalcularNominas();
    int saveNominaPeriodo(int id, int periodo, String nota);
    void setNominaNota(int id, String nota);
    void reopenNomina(int id);
    /**
     * Returns a List of PagoVacacionesDto for an int id, a LocalDate and an int period.
     */
    List<PagoVacacionesDto> listPagosVacaciones(int id, LocalDate fecha, int periodo);
    PagoVacacionesDto savePagoVacaciones(int id, LocalDate fecha, BigDecimal monto);
    void cancelPagoVacacion(int id);
    PagoPrimaVacacionalDto savePagoPrimaVacacional(int id, LocalDate fecha, String tipo, BigDecimal monto);
    void cancelPagoVacaciones(int id);
    int saveConceptoNomina(ConceptoNominaDto concepto);
    void deleteConceptoNomina(ConceptoNominaDto concepto);
    void deactivateConceptoNomina(int id);
    int saveIncidenciaNomina(IncidenciaNominaDto incidencia);
    void deleteIncidenciaNomina(IncidenciaNominaDto incidencia);
    void cancelIncidenciaNomina(int id);
    /**
     * The incidence list is paired with an id, a period and a String type. The fixed-incidence
     * variant two methods below takes its type as an int and adds a note String.
     */
    void saveIncidenciasNomina(int id, int periodo, String tipo, List<IncidenciaNominaDto> incidencias);
    int saveIncidenciaFijaNomina(IncidenciaFijaNominaDto incidencia);
    void deleteIncidenciaFijaNomina(IncidenciaFijaNominaDto incidencia);
    void cancelIncidenciaFija(int id);
    void saveIncidenciasFijasNomina(int id, int periodo, int tipo, String nota, List<IncidenciaFijaNominaDto> incidencias);
    void deleteNominas(List<Integer> ids);
    void timbrarNominas(List<Integer> ids);
    int saveRolAsistencia(RolAsistenciaDto rolAsistencia, boolean recalcular);
    void cancelRolAsistencia(int id);
    int saveAsistencia(AsistenciaDto asistencia, boolean recalcular);
    void closeRolAsistencia(int id);
    int saveTiempoExtra(TiempoExtraDto tiempoExtra);
    void cancelTiempoExtra(int id);
    int savePrestamoNomina(PrestamoNominaDto prestamo);
    void deletePrestamoNomina(PrestamoNominaDto prestamo);
    void cancelPrestamoNomina(int id);
    /**
     * Applies one boolean to a whole List<Integer> of ids in a single call.
     */
    void setNominasPagadas(List<Integer> ids, boolean pagadas);
    int calculateHoraExtra(int id, LocalDate fecha, BigDecimal a, BigDecimal b, boolean c, String d);
    void cancelHoraExtra(int id);
    int calculateIncapacidad(int id, String tipo, BigDecimal a, BigDecimal b, String c);
    /**
     * Each Integer key maps to a commons-lang3 Triple of three BigDecimal values, read through
     * getLeft, getMiddle and getRight. The exercise is identified by a String rather than an int.
     */
    void calculatePtuReparto(String ejercicio, LocalDate fecha, String tipo, Map<Integer, Triple<BigDecimal, BigDecimal, BigDecimal>> montos);
    void cancelPtu(int id);
    void cancelSubcontratacion(int id);
    int saveSubcontratacionNomina(SubcontratacionNominaDto subcontratacion);
    void deleteSubcontratacionNomina(SubcontratacionNominaDto subcontratacion);
    void closeSubcontratacion(int id);
    /**
     * Returns an ImpuestoDto rather than an int id.
     */
    ImpuestoDto saveImpuesto(ImpuestoDto impuesto);
    void setImpuestoConfig(String clave, ImpuestoDto impuesto);
    void deleteConfiguracionTexto(String clave, String valor);
    int saveInmueble(InmuebleDto inmueble);
    void deleteInmueble(InmuebleDto inmueble);
    void cancelArrendamiento(int id);
    int saveDonataria(DonatariaDto donataria);
    void deleteDonataria(DonatariaDto donataria);
    void closeDonataria(int id);
    void cancelDonataria(int id);
    int saveDonatariaObjetoSocial(DonatariaObjetoSocialDto objetoSocial);
    void deleteDonatariaObjetoSocial(DonatariaObjetoSocialDto objetoSocial);
    void cancelDonatariaObjeto(int id);
    int saveRvoe(RvoeDto rvoe);
    void deleteRvoe(RvoeDto rvoe);
    void cancelRvoe(int id);
    int saveTransporte(TransporteDto transporte);
    void deleteTransporte(TransporteDto transporte);
    void cancelTransporte(int id);
    void savePeriodosNomina(List<PeriodoNominaDto> periodos);
    void setPeriodoRango(String clave, int desde, int hasta);
    /**
     * Both this method and the next return ResultadoCalculoNominaDto. Their single-letter boolean
     * flags are positional, so each must be passed in declared order.
     */
    ResultadoCalculoNominaDto calculateNomina(int id, int periodo, String tipo, LocalDate fecha, boolean a, boolean b, List<Integer> ids, boolean c);
    ResultadoCalculoNominaDto calculateNominaPorEmpleados(int id, String tipo, LocalDate fecha, List<Integer> ids, boolean a, boolean b);
    /**
     * Parameter c is a boxed Boolean, unlike the primitive booleans elsewhere in this interface,
     * so it can be passed as null. Unboxing it without a check throws NullPointerException.
     */
    ResultadoCalculoNominaDto calculateNominaMonto(int id, LocalDate fecha, BigDecimal a, BigDecimal b, Boolean c, boolean d);
    /**
     * This method and recalculateNominaGeneral have identical parameter lists and return types, so
     * a call site can switch between them without any other change.
     */
    ResultadoCalculoNominaDto calculateNominaGeneral(LocalDate fecha, List<Integer> ids, boolean a, boolean b, boolean c, boolean d);
    ResultadoCalculoNominaDto recalculateNominaGeneral(LocalDate fecha, List<Integer> ids, boolean a, boolean b, boolean c, boolean d);
    void cancelNominaCalculo(int id);
    void saveNominaMetadatos(List<Integer> ids, String a, String b, String c, String d, String e);
    /**
     * Looks up by an int id together with a String uuid, and returns a CfdiCanceladoNominaDto.
     */
    CfdiCanceladoNominaDto findCfdiCanceladoNomina(int id, String uuid);
    int countNominaCfdis(int id, int periodo);
    List<IdentificacionPtuDto> listIdentificacionPtu(int id);
    void cancelIdentificacionPtu(int id);
    int saveIdentificacionPtu(IdentificacionPtuDto identificacion);
    void deleteIdentificacionPtu(IdentificacionPtuDto identificacion);
    void closeIdentificacionPtu(int id);
    int saveCalculoFiniquito(CalculoFiniquitoDto finiquito);
    /**
     * calculateFiniquito and recalculateFiniquito share this exact signature. The Montos variant
     * adds two BigDecimal values and two booleans.
     */
    ResultadoCalculoFiniquitoDto calculateFiniquito(CalculoFiniquitoDto finiquito, boolean recalcular);
    ResultadoCalculoFiniquitoDto calculateFiniquitoMontos(CalculoFiniquitoDto finiquito, BigDecimal a, BigDecimal b, boolean c, boolean d);
    ResultadoCalculoFiniquitoDto recalculateFiniquito(CalculoFiniquitoDto finiquito, boolean recalcular);
    void setFiniquitoNota(int id, String nota);
    int setFiniquitoEstatus(int id, int estatus);
    void setFiniquitoFecha(int id, LocalDate fecha);
    void cancelFiniquito(int id);
    void closeFiniquito(int id);
    void saveNominaImportes(int id, BigDecimal a, BigDecimal b, BigDecimal c, BigDecimal d, BigDecimal e, BigDecimal f, BigDecimal g);
    void cancelNominaImportes(int id);
    /**
     * saveNominaMontos and updateNominaMontos share this signature. Each Integer key maps to a
     * BigDecimal, and a boolean flag follows.
     */
    void saveNominaMontos(int id, Map<Integer, BigDecimal> montos, boolean recalcular);
    void updateNominaMontos(int id, Map<Integer, BigDecimal> montos, boolean recalcular);
    void cancelNominaMontos(int id);
    void cancelNominaRevision(int id);
    /**
     * A quotation and its partidas list are passed together; updateCotizacion takes the same pair.
     */
    int saveCotizacion(CotizacionDto cotizacion, List<PartidaCotizacionDto> partidas);
    void updateCotizacion(CotizacionDto cotizacion, List<PartidaCotizacionDto> partidas);
    void cancelCotizacion(int id);
    void saveCotizacionNotas(int id, int a, String b, String c, String d);
    String findCotizacionEstado(int id, int estado);
    void setCotizacionNota(int id, String nota);
    int saveCotizacionVenta(int id, VentaDto venta, List<ProductoVentaDto> productos);
    /**
     * An IngresoDto with its partidas and related-CFDI list. The Nomina, CartaPorte and Pagos
     * variants below keep these three leading arguments and add their own trailing ones.
     */
    int saveIngreso(IngresoDto ingreso, List<PartidaIngresoDto> partidas, List<CfdiRelacionadoDto> relacionados);
    /**
     * Returns an int, whereas timbrarEgreso further down returns an EgresoDto.
     */
    int timbrarIngreso(FacturacionIngresoDto ingreso);
    void updateIngreso(IngresoDto ingreso, List<PartidaIngresoDto> partidas, List<CfdiRelacionadoDto> relacionados);
    void setIngresoNota(int id, String nota);
    void cancelIngreso(int id);
    /**
     * Both this method and the next return CrearXmlCfdi. The second also takes the XML as a raw
     * byte array.
     */
    CrearXmlCfdi generarXmlCfdi(int id);
    CrearXmlCfdi buildCfdiXml(int id, byte[] xml);
    void updateIngresoSeries(int id, int a, String b, String c, String d);
    void setIngresoReferencia(int id, String referencia);
    void setIngresoDescuento(int id, BigDecimal descuento);
    void cancelIngresoMotivo(int id, String a, String b, boolean c);
    int cancelTimbre(int id);
    int updateCfdiXml(int id, byte[] xml);
    /**
     * Returns a String built from an int id, an int and three positional Strings.
     */
    String buildCfdiCadena(int id, int a, String b, String c, String d);
    void setIngresoFecha(int id, String a, Date fecha);
    void setIngresoPagado(int id, boolean pagado);
    /**
     * The whole ingreso is passed as an org.json JSONObject, so its fields are not checked by the
     * compiler.
     */
    void updateIngresoJson(int id, JSONObject ingreso);
    int saveAlumno(AlumnoDto alumno);
    void deleteAlumno(AlumnoDto alumno);
    void cancelAlumno(int id);
    /**
     * Returns Object[], so a caller must cast each element to the type it expects. A wrong cast
     * fails only at run time, with ClassCastException. The payroll parts come as separate lists
     * plus a String-to-String map of extras.
     */
    Object[] buildNominaCfdi(int id, String tipo, Date fecha, String a, BigDecimal b, BigDecimal c, BigDecimal d, NominaDto nomina, List<PercepcionDto> percepciones, List<DeduccionDto> deducciones, List<IncapacidadDto> incapacidades, List<HoraExtraDto> horasExtra, Map<String, String> extras, CompensacionNominaDto compensacion);
    /**
     * Ten parameters: the three ingreso arguments followed by the same payroll arguments that
     * buildNominaCfdi takes after its BigDecimal values. updateIngresoNomina repeats the list.
     */
    int saveIngresoNomina(IngresoDto ingreso, List<PartidaIngresoDto> partidas, List<CfdiRelacionadoDto> relacionados, NominaDto nomina, List<PercepcionDto> percepciones, List<DeduccionDto> deducciones, List<IncapacidadDto> incapacidades, List<HoraExtraDto> horasExtra, Map<String, String> extras, CompensacionNominaDto compensacion);
    void updateIngresoNomina(IngresoDto ingreso, List<PartidaIngresoDto> partidas, List<CfdiRelacionadoDto> relacionados, NominaDto nomina, List<PercepcionDto> percepciones, List<DeduccionDto> deducciones, List<IncapacidadDto> incapacidades, List<HoraExtraDto> horasExtra, Map<String, String> extras, CompensacionNominaDto compensacion);
    /**
     * Takes a List<Integer> of ids and a String type and returns nothing.
     */
    void timbrarIds(List<Integer> ids, String tipo);
    int saveIngresoCartaPorte(IngresoDto ingreso, List<PartidaIngresoDto> partidas, List<CfdiRelacionadoDto> relacionados, CartaPorteDto cartaPorte);
    void updateIngresoCartaPorte(IngresoDto ingreso, List<PartidaIngresoDto> partidas, List<CfdiRelacionadoDto> relacionados, CartaPorteDto cartaPorte);
    /**
     * Adds a List of PagoIngresoDto after the three ingreso arguments; updateIngresoPagos mirrors
     * it.
     */
    int saveIngresoPagos(IngresoDto ingreso, List<PartidaIngresoDto> partidas, List<CfdiRelacionadoDto> relacionados, List<PagoIngresoDto> pagos);
    void updateIngresoPagos(IngresoDto ingreso, List<PartidaIngresoDto> partidas, List<CfdiRelacionadoDto> relacionados, List<PagoIngresoDto> pagos);
    EgresoDto timbrarEgreso(FacturacionEgresoDto egreso);
    void cancelEgreso(int id);
    void setEgresoMonto(int id, BigDecimal monto);
    void setEgresoEstatus(int id, int estatus);
    void updateEgresoFecha(int id, String a, Date fecha);
    /**
     * The ids are Strings here, unlike the List<Integer> ids used elsewhere in this interface, so
     * callers cannot pass an integer id list to it.
     */
    void deleteEgresos(List<String> ids, String tipo);
    void setEgresoPagado(int id, boolean pagado);
    /**
     * An EgresoDto is paired with PartidaEgresoDto and PagoEgresoDto lists; updateEgreso takes the
     * same three.
     */
    int saveEgreso(EgresoDto egreso, List<PartidaEgresoDto> partidas, List<PagoEgresoDto> pagos);
    void updateEgreso(EgresoDto egreso, List<PartidaEgresoDto> partidas, List<PagoEgresoDto> pagos);
    int timbrarRetencionEmitida(FacturacionRetencionPagoEmitidoDto retencion);
    void cancelRetencionEmitida(int id);
    int timbrarRetencionRecibida(FacturacionRetencionPagoRecibidoDto retencion);
    void cancelRetencionRecibida(int id);
    int saveMovimientoFecha(int id, Date fecha, String a, String b);
    int updateMovimientoFecha(int id, Date fecha, String a, String b);
    void updateCuentaPorCobrar(int id, Date fecha, String a, String b);
    void cancelMovimiento(int id);
    void updateMontosPorId(int id, Map<Integer, BigDecimal> montos);
    void cancelPoliza(int id);
    /**
     * Six methods share exactly this parameter list and an int result: savePolizas, updatePolizas,
     * applyPolizas, listPolizaMovimientos, validatePolizas and countPolizaMovimientos. Identical
     * parameter types rule out overloading, so only the method name selects which one runs.
     */
    int savePolizas(List<Integer> ids, PolizaDto poliza, List<PolizaMovimientoDto> movimientos);
    int updatePolizas(List<Integer> ids, PolizaDto poliza, List<PolizaMovimientoDto> movimientos);
    /**
     * A cobro with its CuentaPorCobrarMovimientoDto list. The ConPago variants below add a
     * PagoRealizadoDto as a third argument.
     */
    int saveCobro(CobroRealizadoDto cobro, List<CuentaPorCobrarMovimientoDto> movimientos);
    void updateCobros(int id, List<CobroRealizadoDto> cobros);
    void updateCobro(CobroRealizadoDto cobro, List<CuentaPorCobrarMovimientoDto> movimientos);
    int saveCobroConPago(CobroRealizadoDto cobro, List<CuentaPorCobrarMovimientoDto> movimientos, PagoRealizadoDto pago);
    void updateCobroConPago(CobroRealizadoDto cobro, List<CuentaPorCobrarMovimientoDto> movimientos, PagoRealizadoDto pago);
    /**
     * Maps a List of CobroRealizadoDto to a List<Integer>. listPagoIds does the same for
     * PagoRealizadoDto.
     */
    List<Integer> listCobroIds(List<CobroRealizadoDto> cobros);
    int applyCobroIds(CobroRealizadoDto cobro, List<Integer> ids);
    int saveCobroSimple(CobroRealizadoDto cobro);
    int insertCobro(CobroRealizadoDto cobro);
    void cancelCobroRealizado(CobroRealizadoDto cobro);
    void closePoliza(int id);
    void setCobroEstatus(int id, int estatus);
    void reopenPagoRealizado(int id);
    int applyPolizas(List<Integer> ids, PolizaDto poliza, List<PolizaMovimientoDto> movimientos);
    int listMovimientosPorFecha(int id, Date fecha, String a, String b);
    int listIdsPorFecha(List<Integer> ids, Date fecha, String a, String b);
    void setMovimientoFecha(int id, Date fecha, String a, String b);
    void cancelPolizaMovimiento(int id);
    void applyMontosPorId(int id, Map<Integer, BigDecimal> montos);
    void cancelPagoAsociado(int id);
    int listPolizaMovimientos(List<Integer> ids, PolizaDto poliza, List<PolizaMovimientoDto> movimientos);
    int validatePolizas(List<Integer> ids, PolizaDto poliza, List<PolizaMovimientoDto> movimientos);
    /**
     * Takes a payment, its CuentaPorPagarMovimientoDto list and a List<Integer> of ids, and
     * returns an int.
     */
    int savePago(PagoRealizadoDto pago, List<CuentaPorPagarMovimientoDto> movimientos, List<Integer> ids);
    void savePagoMovimientos(PagoRealizadoDto pago, List<CuentaPorPagarMovimientoDto> movimientos);
    List<Integer> listPagoIds(List<PagoRealizadoDto> pagos);
    int updatePagoIds(PagoRealizadoDto pago, List<Integer> ids);
    int savePagoSimple(PagoRealizadoDto pago);
    int applyPagoIds(PagoRealizadoDto pago, List<Integer> ids);
    int deletePago(PagoRealizadoDto pago);
    void cancelPago(PagoRealizadoDto pago);
    void closePagoRealizado(int id);
    void setPagoEstatus(int id, int estatus);
    void cancelPagoRealizado(int id);
    int countPolizaMovimientos(List<Integer> ids, PolizaDto poliza, List<PolizaMovimientoDto> movimientos);
    /**
     * Takes an int id with a List of BancoMovimientoDto and returns an int.
     */
    int applyBancoMovimientos(int id, List<BancoMovimientoDto> movimientos);
    int saveBancoMovimiento(BancoMovimientoDto movimiento);
    void deleteBancoMovimiento(BancoMovimientoDto movimiento);
    void cancelBancoMovimiento(int id);
    void setBancoEstatus(int id, int estatus);
    void cancelCuentaContable(int id);
    /**
     * The period is a YearMonth, which holds a year and month with no day or zone.
     */
    int countMovimientosPorPeriodo(YearMonth periodo, int tipo);
    int saveCuentaContable(CuentaContableDto cuentaContable);
    /**
     * Returns an int, unlike the other delete methods here, which return void.
     */
    int deleteCuentaContable(CuentaContableDto cuentaContable);
    void deactivateCuentaContable(CuentaContableDto cuentaContable);
    void closeCuentaContable(int id);
    void clearCuentasContables();
    void findCuentaContableByCodigo(String codigo);
    /**
     * Applies one int state to a List<Integer> of ids.
     */
    void transferMovimientosCuentaContable(List<Integer> ids, int estado);
    int saveActivoFijo(ActivoFijoDto activoFijo);
    void deleteActivoFijo(ActivoFijoDto activoFijo);
    void cancelActivoFijo(int id);
    void closeActivoFijo(int id);
    void cancelDepreciacion(int id);
    /**
     * Returns a BigDecimal for an int id.
     */
    BigDecimal calculateDepreciacion(int id);
    int savePolizaEjercicio(int id, PolizaDto poliza, List<PolizaMovimientoDto> movimientos);
    void setEjercicioEstatus(int id, int estatus);
    void cancelEjercicio(int id);
    void closeEjercicio(int id);
    int savePagoEjercicio(int id, PagoRealizadoDto pago);
    void setPagoEjercicioEstatus(int id, int estatus);
    int updatePagoEjercicio(int id, PagoRealizadoDto pago);
    int applyPagoEjercicio(int id, PagoRealizadoDto pago);
    void setEjercicioFecha(int id, Date fecha, String tipo);
    void cancelEjercicioPago(int id);
    void updatePolizaEjercicio(int id, PolizaDto poliza, List<PolizaMovimientoDto> movimientos);
    void closeEjercicioPago(int id);
    int savePolizaMovimientos(PolizaDto poliza, List<PolizaMovimientoDto> movimientos);
    void updatePolizaMovimientos(PolizaDto poliza, List<PolizaMovimientoDto> movimientos);
    /**
     * Adds a List<String> of names to the YearMonth and int arguments used by
     * countMovimientosPorPeriodo.
     */
    int countPeriodoRegistros(YearMonth periodo, int tipo, List<String> nombres);
    void updateEstatusPorIds(List<Integer> ids, int estatus);
    void setEstatusEjercicio(int id, int a, int b);
    void cancelStatusEjercicio(int id);
    void reopenStatusEjercicio(int id);
    void closeStatusEjercicio(int id);
    void finalizeStatusEjercicio(int id);
    /**
     * Returns a List of StatusEjercicioDto for an id and a status; the two methods that follow
     * return a single String for the same arguments.
     */
    List<StatusEjercicioDto> listStatusEjercicio(int id, int estatus);
    String findNombreEjercicio(int id, int estatus);
    String findDescripcionEjercicio(int id, int estatus);
    void cancelStatusPeriodo(int id);
    int saveStatusEjercicio(int id, PolizaDto poliza, List<PolizaMovimientoDto> movimientos);
    String findCodigoEjercicio(int id);
    /**
     * Six positional parameters, five Strings and one int, are told apart only by position.
     */
    int saveEjercicioCodigo(String a, String b, int c, String d, String e, String f);
    void setEjercicioNota(int id, String nota);
    void applyEjercicioClave(String a, String b);
    void cancelEjercicioClave(int id);
    /**
     * The file arrives as a raw byte array alongside a LocalDateTime and four positional Strings.
     */
    int saveEjercicioArchivo(String a, String b, LocalDateTime fecha, String c, String d, byte[] archivo);
    void closeEjercicioClave(int id);
    /**
     * Returns Object, so a caller must cast the result to the type it expects. A wrong cast fails
     * at run time with ClassCastException.
     */
    Object findEjercicioByClave(String clave);
}
