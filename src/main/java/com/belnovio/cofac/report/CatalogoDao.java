/*
 * Declares one stateless read-side contract for an implementing class: lookups, counts and
 * calculations over DTOs drawn from the inventarios, ventas, nominas, cfdi, bancos, contabilidad
 * and impuestos packages. Most entity groups share one shape. A count method takes a List<Filter>,
 * a list finder takes the same filters plus a List<Order> and two ints named inicio and limite,
 * and a single finder takes the filters alone. Other members look up by an int index, a String
 * clave, id lists or date ranges, and return DTOs, raw byte arrays, org.json values or BigDecimal
 * amounts. Because it extends FileService, an implementation must also supply that interface's
 * methods. The declarations impose no call order.
 */
package com.belnovio.cofac.report;

import com.belnovio.cofac.report.file.FileService;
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
import com.belnovio.common.querier.Filter;
import com.belnovio.common.querier.Order;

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
 * Interface methods are implicitly public and abstract, so an implementing class must provide each
 * of them along with those inherited from FileService. None declares a checked exception, so an
 * implementation can signal failure only through unchecked exceptions.
 */
public interface CatalogoDao extends FileService {
  /**
   * Counts the rows matching filtros. A caller paging through findAlmacenesProducto should pass
   * the same filter list to both, so the total agrees with the slices fetched. This count,
   * paged-list and single-finder triple repeats for most entities below.
   */
  int countAlmacenesProducto(List<Filter> filtros);

  /**
   * Ordering and slicing travel into the call as a List<Order> plus the ints inicio and limite, so
   * the caller never has to load and trim a full list. What exactly the two ints bound is left to
   * the implementation.
   */
  List<AlmacenProductoDto> findAlmacenesProducto(List<Filter> filtros, List<Order> ordenes,
      int inicio, int limite);

  /**
   * Single-result form over the same filter type. The signature does not say what comes back when
   * the filters match no row or several rows, so a caller cannot count on a non-null, unique
   * answer from the declaration alone.
   */
  AlmacenProductoDto findAlmacenProducto(List<Filter> filtros);

  int countCategoriasProducto(List<Filter> filtros);

  List<CategoriaProductoDto> findCategoriasProducto(List<Filter> filtros, List<Order> ordenes,
      int inicio, int limite);

  CategoriaProductoDto findCategoriaProducto(List<Filter> filtros);

  int countAtributosProducto(List<Filter> filtros);

  List<AtributoProductoDto> findAtributosProducto(List<Filter> filtros, List<Order> ordenes,
      int inicio, int limite);

  AtributoProductoDto findAtributoProducto(List<Filter> filtros);

  int countGruposAtributoProducto(List<Filter> filtros);

  List<GrupoAtributoProductoDto> findGruposAtributoProducto(List<Filter> filtros, List<Order> ordenes,
      int inicio, int limite);

  GrupoAtributoProductoDto findGrupoAtributoProducto(List<Filter> filtros);

  /**
   * Unlike the filter-based counts, this one takes an int and an org.json JSONObject, so the
   * criteria arrive as a JSON document instead of Filter objects. The JSONObject is passed by
   * reference, and nothing here promises it is left unchanged.
   */
  int countEntradasPorJson(int idJson, JSONObject datosJson);

  int countEntidadesAtributo(List<Filter> filtros);

  List<EntidadAtributoDto> findEntidadesAtributo(List<Filter> filtros, List<Order> ordenes,
      int inicio, int limite);

  EntidadAtributoDto findEntidadAtributo(List<Filter> filtros);

  int countProductos(List<Filter> filtros);

  List<ProductoDto> findProductos(List<Filter> filtros, List<Order> ordenes, int inicio, int limite);

  ProductoDto findProducto(List<Filter> filtros);

  /**
   * The three listNombresCampos variants take no arguments and return String lists. Nothing in the
   * declarations ties their order or contents to each other.
   */
  List<String> listNombresCampos();

  List<String> listNombresCamposAlternos();

  List<String> listNombresCamposExtra();

  /**
   * Returns BigDecimal, so amounts keep exact decimal scale rather than binary floating point.
   * This variant takes two ints, a String and a JSONObject. calcularDecimal swaps the JSON for a
   * fourth int, and calcularDecimalSimple keeps only the two ints.
   */
  BigDecimal calcularDecimalPorJson(int clave, int otraClave, String otroTexto, JSONObject jsonObject);

  BigDecimal calcularDecimal(int indice, int otroIndice, String texto, int limite);

  BigDecimal calcularDecimalSimple(int clave, int otraClave);

  int countExistencias(List<Filter> filtros);

  List<ExistenciaProductoDto> findExistencias(List<Filter> filtros, List<Order> ordenes, int inicio,
      int limite);

  ExistenciaProductoDto findExistencia(List<Filter> filtros);

  int countListasPrecio(List<Filter> filtros);

  List<ListaPrecioDto> findListasPrecio(List<Filter> filtros, List<Order> ordenes, int inicio,
      int limite);

  ListaPrecioDto findListaPrecio(List<Filter> filtros);

  int countListasPrecioProducto(List<Filter> filtros);

  List<ListaPrecioProductoDto> findListasPrecioProducto(List<Filter> filtros, List<Order> ordenes,
      int inicio, int limite);

  ListaPrecioProductoDto findListaPrecioProducto(List<Filter> filtros);

  int countMovimientosProducto(List<Filter> filtros);

  List<ProductoMovimientoDto> findMovimientosProducto(List<Filter> filtros, List<Order> ordenes,
      int inicio, int limite);

  ProductoMovimientoDto findMovimientoProducto(List<Filter> filtros);

  /**
   * Selects by a single java.util.Date with no filter list and no inicio/limite, unlike
   * findMovimientosProducto, so the caller has no way to cap the size of the returned list.
   */
  List<ProductoMovimientoDto> findMovimientosProductoPorFecha(Date inicio);

  /**
   * Virtual movements follow the same count/list/single pattern as the regular product movements
   * above, but return their own DTO type, ProductoMovimientoVirtualDto.
   */
  int countMovimientosVirtuales(List<Filter> filtros);

  List<ProductoMovimientoVirtualDto> findMovimientosVirtuales(List<Filter> filtros,
      List<Order> ordenes, int inicio, int limite);

  ProductoMovimientoVirtualDto findMovimientoVirtual(List<Filter> filtros);

  /**
   * Here the list finder is declared before its count. Declaration order has no effect in an
   * interface; the two still pair through the shared filter list.
   */
  List<ProductoMovimientoSalidaDto> findMovimientosSalida(List<Filter> filtros, List<Order> ordenes,
      int inicio, int limite);

  int countMovimientosSalida(List<Filter> filtros);

  List<PisoVentaDto> findPisosVenta(List<Filter> filtros, List<Order> ordenes, int inicio,
      int limite);

  PisoVentaDto findPisoVenta(List<Filter> filtros);

  int countMesasVenta(List<Filter> filtros);

  List<MesaVentaDto> findMesasVenta(List<Filter> filtros, List<Order> ordenes, int inicio,
      int limite);

  MesaVentaDto findMesaVenta(List<Filter> filtros);

  int countTiposOrdenServicio(List<Filter> filtros);

  List<TipoOrdenServicioDto> findTiposOrdenServicio(List<Filter> filtros, List<Order> ordenes,
      int inicio, int limite);

  TipoOrdenServicioDto findTipoOrdenServicio(List<Filter> filtros);

  int countTicketsTemporales(List<Filter> filtros);

  List<TicketTemporalDto> findTicketsTemporales(List<Filter> filtros, List<Order> ordenes,
      int inicio, int limite);

  TicketTemporalDto findTicketTemporal(List<Filter> filtros);

  int countCajas(List<Filter> filtros);

  List<CajaDto> findCajas(List<Filter> filtros, List<Order> ordenes, int inicio, int limite);

  CajaDto findCaja(List<Filter> filtros);

  int countVentasCaja(List<Filter> filtros);

  List<VentaCajaDto> findVentasCaja(List<Filter> filtros, List<Order> ordenes, int inicio,
      int limite);

  VentaCajaDto findVentaCaja(List<Filter> filtros);

  int countPreCortes(List<Filter> filtros);

  List<PreCorteDto> findPreCortes(List<Filter> filtros, List<Order> ordenes, int inicio, int limite);

  PreCorteDto findPreCorte(List<Filter> filtros);

  int countVentasMovimiento(List<Filter> filtros);

  List<VentaMovimientoDto> findVentasMovimiento(List<Filter> filtros, List<Order> ordenes,
      int inicio, int limite);

  VentaMovimientoDto findVentaMovimiento(List<Filter> filtros);

  /**
   * Keyed by a bare String rather than Filter objects. countPorClave, countPorClaveNomina and
   * countPorClaveAlterna have the same parameter shape, so the method name alone decides which
   * scope is counted.
   */
  int countPorNombre(String clave);

  int countOrdenesServicio(List<Filter> filtros);

  List<OrdenServicioDto> findOrdenesServicio(List<Filter> filtros, List<Order> ordenes, int inicio,
      int limite);

  OrdenServicioDto findOrdenServicio(List<Filter> filtros);

  int countProductosOrdenServicio(List<Filter> filtros);

  List<ProductoOrdenServicioDto> findProductosOrdenServicio(List<Filter> filtros,
      List<Order> ordenes, int inicio, int limite);

  ProductoOrdenServicioDto findProductoOrdenServicio(List<Filter> filtros);

  /**
   * listNombresSecundarios, listNombresTerciarios and listNombresCuaternarios take no arguments,
   * while listNombresPorIndice narrows by an int. All return plain String lists.
   */
  List<String> listNombresSecundarios();

  List<String> listNombresPorIndice(int idx);

  int countVentas(List<Filter> filtros);

  List<VentaDto> findVentas(List<Filter> filtros, List<Order> ordenes, int inicio, int limite);

  VentaDto findVenta(List<Filter> filtros);

  int countProductosVenta(List<Filter> filtros);

  List<ProductoVentaDto> findProductosVenta(List<Filter> filtros, List<Order> ordenes, int inicio, int limite);

  ProductoVentaDto findProductoVenta(List<Filter> filtros);

  /**
   * A separate consulta count/list pair returns ProductoVentaConsultaDto from the same filter
   * types, so a caller picks the pair by the DTO shape it needs, not by different criteria.
   */
  int countProductosVentaConsulta(List<Filter> filtros);

  List<ProductoVentaConsultaDto> findProductosVentaConsulta(List<Filter> filtros, List<Order> ordenes,
      int inicio, int limite);

  /**
   * completa is a primitive boolean and must be given. habilitado is a boxed Boolean that also
   * admits null, which gives callers a third value whose handling rests with the implementation.
   * The ids list narrows the selection in addition to the Date range.
   */
  List<VentaDto> findVentasPorPeriodo(Date inicio, Date fin, List<Integer> ids,
      boolean completa, Boolean habilitado);

  /**
   * Takes the same date range and flags as findVentasPorPeriodo but no id list, so its result
   * cannot be narrowed by ids.
   */
  List<ProductoVentaDto> findProductosVentaPorPeriodo(Date inicio, Date fin,
      boolean completa, Boolean habilitado);

  List<String> listNombresTerciarios();

  /**
   * Keyed by a single int and returning ProductoDto rather than ProductoVentaDto, so callers get
   * catalogue product records instead of sale lines.
   */
  List<ProductoDto> findProductosPorVenta(int indice);

  List<Integer> listIdsVenta();

  List<Integer> listIdsVentaAlternos();

  /**
   * Returns java.util.Date values, while listFechasVenta below returns java.time LocalDate. A
   * caller mixing the two must convert between the date APIs.
   */
  List<Date> listFechasPorIndice(int idx, Date fecha);

  /**
   * Returns support objects keyed by one int, outside the Filter/Order scheme, so the whole result
   * comes back in one list.
   */
  List<ProductoVentaPorDevolverSupport> findProductosVentaPorDevolver(int idx);

  List<LocalDate> listFechasVenta(int idx);

  int countAgentesVentas(List<Filter> filtros);

  List<AgenteVentasDto> findAgentesVentas(List<Filter> filtros, List<Order> ordenes, int inicio, int limite);

  AgenteVentasDto findAgenteVentas(List<Filter> filtros);

  /**
   * Builds one String from six positional arguments of mixed String and int types. Five of them
   * are Strings, so swapping two of them still compiles. Callers must keep the declared order.
   */
  String construirCadenaCompuesta(String p1, String p2, int p3, String p4,
      String p5, String p6);

  /**
   * This method and those that follow up to mapaBooleanosPorClave each take one String clave and
   * differ only in return type: int count, boolean, String, Date, LocalDate, LocalDateTime,
   * BigDecimal, JSONObject, JSONArray and Map. A caller chooses by the type it needs.
   */
  int countPorClave(String clave);

  boolean existePorClave(String clave);

  String nombrePorClave(String clave);

  Date fechaPorClave(String clave);

  /**
   * The return type is LocalDate, which carries no time of day. fechaHoraPorClave is the
   * LocalDateTime counterpart when the time matters.
   */
  LocalDate fechaHoraLocalPorClave(String clave);

  LocalDateTime fechaHoraPorClave(String clave);

  BigDecimal montoPorClave(String clave);

  JSONObject jsonObjetoPorClave(String clave);

  JSONArray jsonArregloPorClave(String clave);

  /**
   * Map values are boxed Boolean, so the value type admits null as well as true and false.
   */
  Map<String, Boolean> mapaBooleanosPorClave(String clave);

  List<String> listNombresCuaternarios();

  /**
   * The only method declared in this interface that returns nothing. It takes an int, a Date and
   * the byte content. Any failure can surface only as an unchecked exception, since none is
   * declared.
   */
  void guardarArchivoPorFecha(int idx, Date fecha, byte[] contenido);

  int countCotizadores(List<Filter> filtros);

  List<CotizadorDto> findCotizadores(List<Filter> filtros, List<Order> ordenes, int inicio,
      int limite);

  CotizadorDto findCotizador(List<Filter> filtros);

  int countSucursales(List<Filter> filtros);

  List<SucursalDto> findSucursales(List<Filter> filtros, List<Order> ordenes, int inicio,
      int limite);

  SucursalDto findSucursal(List<Filter> filtros);

  List<CertificadoEmisorDto> listCertificadosEmisor();

  CertificadoEmisorDto findCertificadoEmisor(String clave);

  /**
   * Person certificates are listed by an int and found one at a time by String, while emitter
   * certificates are listed with no argument. The two kinds are reached through different key
   * types.
   */
  List<CertificadoPersonaDto> listCertificadosPersona(int idx);

  CertificadoPersonaDto findCertificadoPersona(String clave);

  /**
   * Folio data is reachable three ways: by int index here, as a list by String clave, and through
   * a pair of String bounds in findFoliosCfdiPorRango. listClavesFoliosCfdi returns only the
   * String keys.
   */
  FoliosCfdiDto findFoliosCfdi(int idx);

  List<FoliosCfdiDto> listFoliosCfdiPorClave(String clave);

  List<String> listClavesFoliosCfdi(String clave);

  FoliosCfdiDto findFoliosCfdiPorRango(String inicio, String fin);

  int countPersonas(List<Filter> filtros);

  List<PersonaDto> findPersonas(List<Filter> filtros, List<Order> ordenes, int inicio, int limite);

  PersonaDto findPersona(List<Filter> filtros);

  /**
   * Returns an org.json JSONObject rather than a DTO, so the compiler checks neither field names
   * nor types, and callers read values by key.
   */
  JSONObject jsonObjetoPorIdPersona(int idx);

  DomicilioFiscalDto findDomicilioFiscal(List<Filter> filtros);

  /**
   * Takes filters and ordering but no inicio/limite, so the whole ordered result comes back as one
   * list. findDomicilioFiscal is its single-result form.
   */
  List<DomicilioFiscalDto> findDomiciliosFiscales(List<Filter> filtros, List<Order> ordenes);

  /**
   * Takes filters only, with no List<Order>, so the order of the returned list is whatever the
   * implementation yields.
   */
  List<ClienteConDomicilioDto> findClientesConDomicilio(List<Filter> filtros);

  /**
   * The only count declared here that takes no parameters, so its scope is fixed entirely by the
   * implementation.
   */
  int countSinParametros();

  DomicilioCartaPorteDto findDomicilioCartaPorte(List<Filter> filtros);

  int countDomiciliosCartaPorte(List<Filter> filtros);

  List<DomicilioCartaPorteDto> findDomiciliosCartaPorteLista(List<Filter> filtros,
      List<Order> ordenes, int inicio, int limite);

  int countCuentasBancarias(List<Filter> filtros);

  List<CuentaBancariaDto> findCuentasBancarias(List<Filter> filtros, List<Order> ordenes,
      int inicio, int limite);

  CuentaBancariaDto findCuentaBancaria(List<Filter> filtros);

  int countEmpleadosNomina(List<Filter> filtros);

  List<EmpleadoNominaDto> findEmpleadosNomina(List<Filter> filtros, List<Order> ordenes,
      int inicio, int limite);

  EmpleadoNominaDto findEmpleadoNomina(List<Filter> filtros);

  /**
   * Returns just the String keys, with no filters, so it covers whatever set the implementation
   * chooses.
   */
  List<String> listClavesEmpleados();

  int countEventosSalario(List<Filter> filtros);

  List<EventoSalarioDto> findEventosSalario(List<Filter> filtros, List<Order> ordenes, int inicio,
      int limite);

  EventoSalarioDto findEventoSalario(List<Filter> filtros);

  /**
   * Finds one salary event by an int plus a java.time LocalDate, whereas findNominaPorFecha takes
   * java.util.Date. The two date types are not interchangeable without conversion.
   */
  EventoSalarioDto findEventoSalarioPorFecha(int idx, LocalDate fecha);

  int countVacaciones(List<Filter> filtros);

  List<VacacionesDto> findVacaciones(List<Filter> filtros, List<Order> ordenes, int inicio,
      int limite);

  VacacionesDto findVacacion(List<Filter> filtros);

  int countPagosVacaciones(List<Filter> filtros);

  List<PagoVacacionesDto> findPagosVacaciones(List<Filter> filtros, List<Order> ordenes, int inicio,
      int limite);

  PagoVacacionesDto findPagoVacaciones(List<Filter> filtros);

  int countPagosPrimaVacacional(List<Filter> filtros);

  List<PagoPrimaVacacionalDto> findPagosPrimaVacacional(List<Filter> filtros, List<Order> ordenes,
      int inicio, int limite);

  PagoPrimaVacacionalDto findPagoPrimaVacacional(List<Filter> filtros);

  int countConceptosNomina(List<Filter> filtros);

  List<ConceptoNominaDto> findConceptosNomina(List<Filter> filtros, List<Order> ordenes,
      int inicio, int limite);

  ConceptoNominaDto findConceptoNomina(List<Filter> filtros);

  int countIncidenciasNomina(List<Filter> filtros);

  List<IncidenciaNominaDto> findIncidenciasNomina(List<Filter> filtros, List<Order> ordenes,
      int inicio, int limite);

  IncidenciaNominaDto findIncidenciaNomina(List<Filter> filtros);

  int countIncidenciasFijasNomina(List<Filter> filtros);

  List<IncidenciaFijaNominaDto> findIncidenciasFijasNomina(List<Filter> filtros, List<Order> ordenes,
      int inicio, int limite);

  IncidenciaFijaNominaDto findIncidenciaFijaNomina(List<Filter> filtros);

  int countRolesAsistencia(List<Filter> filtros);

  List<RolAsistenciaDto> findRolesAsistencia(List<Filter> filtros, List<Order> ordenes, int inicio,
      int limite);

  RolAsistenciaDto findRolAsistencia(List<Filter> filtros);

  int countAsistencias(List<Filter> filtros);

  List<AsistenciaDto> findAsistencias(List<Filter> filtros, List<Order> ordenes, int inicio,
      int limite);

  AsistenciaDto findAsistencia(List<Filter> filtros);

  int countTiemposExtra(List<Filter> filtros);

  List<TiempoExtraDto> findTiemposExtra(List<Filter> filtros, List<Order> ordenes, int inicio,
      int limite);

  TiempoExtraDto findTiempoExtra(List<Filter> filtros);

  int countSubcontratacionesNomina(List<Filter> filtros);

  List<SubcontratacionNominaDto> findSubcontratacionesNomina(List<Filter> filtros,
      List<Order> ordenes, int inicio, int limite);

  SubcontratacionNominaDto findSubcontratacionNomina(List<Filter> filtros);

  /**
   * Maps String keys to String lists. Nothing here fixes whether a key with no entries is absent
   * or maps to an empty list.
   */
  Map<String, List<String>> mapaListasClaves();

  List<ImpuestoDto> listImpuestosPorClave(String clave);

  /**
   * Two keyed lookups for the same DTO, one by int and one by String, next to the filter-based
   * count and paged finder.
   */
  InmuebleDto findInmueble(int idx);

  InmuebleDto findInmueblePorClave(String clave);

  int countInmuebles(List<Filter> filtros);

  List<InmuebleDto> findInmuebles(List<Filter> filtros, List<Order> ordenes, int inicio, int limite);

  /**
   * Takes no arguments and returns a single DonatariaDto, while listDonatarias returns many of the
   * same type. The signature does not fix which record the single lookup yields.
   */
  DonatariaDto findDonataria();

  List<DonatariaDto> listDonatarias();

  List<DonatariaObjetoSocialDto> listDonatariasObjetoSocial();

  RvoeDto findRvoe(int idx);

  int countRvoes(List<Filter> filtros);

  List<RvoeDto> findRvoes(List<Filter> filtros, List<Order> ordenes, int inicio, int limite);

  int countTransportes(List<Filter> filtros);

  List<TransporteDto> findTransportes(List<Filter> filtros, List<Order> ordenes, int inicio,
      int limite);

  TransporteDto findTransporte(List<Filter> filtros);

  int countPeriodosNomina(List<Filter> filtros);

  List<PeriodoNominaDto> findPeriodosNomina(List<Filter> filtros, List<Order> ordenes, int inicio,
      int limite);

  PeriodoNominaDto findPeriodoNomina(List<Filter> filtros);

  int countCalculosNomina(List<Filter> filtros);

  List<CalculoNominaDto> findCalculosNomina(List<Filter> filtros, List<Order> ordenes, int inicio,
      int limite);

  CalculoNominaDto findCalculoNomina(List<Filter> filtros);

  List<RegistroNominaDto> findRegistrosNomina(List<Filter> filtros, List<Order> ordenes, int inicio,
      int limite);

  /**
   * Narrows by an int plus two List<String> arguments of the same type, so passing the lists in
   * swapped order compiles. The same holds for the two List<Integer> arguments of
   * findMetadatosCalculoNomina.
   */
  List<RegistroNominaDto> findRegistrosNominaPorClaves(int idx, List<String> p1, List<String> p2);

  List<MetadatoCalculoNominaDto> findMetadatosCalculoNomina(List<Integer> p1, List<Integer> p2);

  List<CfdiNominaDto> findCfdisNomina(List<Filter> filtros, List<Order> ordenes, int inicio,
      int limite);

  /**
   * Reaches CfdiNominaDto by a single int, while findCfdisNomina above reaches the same type
   * through filters, ordering and paging.
   */
  List<CfdiNominaDto> listCfdisNominaPorIndice(int idx);

  int countCfdisCancelados(List<Filter> filtros);

  List<CfdiCanceladoNominaDto> findCfdisCancelados(List<Filter> filtros, List<Order> ordenes,
      int inicio, int limite);

  CfdiCanceladoNominaDto findCfdiCancelado(List<Filter> filtros);

  int countIdentificacionesPtu(List<Filter> filtros);

  List<IdentificacionPtuDto> findIdentificacionesPtu(List<Filter> filtros, List<Order> ordenes,
      int inicio, int limite);

  IdentificacionPtuDto findIdentificacionPtu(List<Filter> filtros);

  int countCalculosFiniquito(List<Filter> filtros);

  List<CalculoFiniquitoDto> findCalculosFiniquito(List<Filter> filtros, List<Order> ordenes,
      int inicio, int limite);

  CalculoFiniquitoDto findCalculoFiniquito(List<Filter> filtros);

  /**
   * Takes a list of integer ids. An empty list is a legal argument, and the result for it is left
   * to the implementation.
   */
  List<RegistroFiniquitoDto> findRegistrosFiniquito(List<Integer> ids);

  List<MetadatoCalculoNominaDto> findMetadatosCalculoNominaPorIds(List<Integer> ids);

  int countCalculosAnuales(List<Filter> filtros);

  List<CalculoAnualNominaDto> findCalculosAnuales(List<Filter> filtros, List<Order> ordenes,
      int inicio, int limite);

  CalculoAnualNominaDto findCalculoAnual(List<Filter> filtros);

  int countPorClaveNomina(String clave);

  int countCotizaciones(List<Filter> filtros);

  List<CotizacionDto> findCotizaciones(List<Filter> filtros, List<Order> ordenes, int inicio,
      int limite);

  CotizacionDto findCotizacion(List<Filter> filtros);

  /**
   * Returns the lines for one int key, outside the Filter/Order scheme, so every matching line
   * comes back at once.
   */
  List<PartidaCotizacionDto> findPartidasCotizacion(int idx);

  List<String> listNombresCotizacion();

  List<String> listNombresCotizacionAlternos();

  /**
   * Returns raw bytes. The content format is not expressed in the type, so interpreting the array
   * is up to the caller.
   */
  byte[] findBytesCotizacion(int idx);

  /**
   * All three parameters are Strings, so the compiler does not check their order.
   * validarPorTresClaves further down has the same shape.
   */
  boolean existePorTresClaves(String clave1, String clave2, String clave3);

  boolean existePorClaveAlterna(String clave);

  int countPorClaveAlterna(String clave);

  int countIngresos(List<Filter> filtros);

  List<IngresoDto> findIngresos(List<Filter> filtros, List<Order> ordenes, int inicio, int limite);

  IngresoDto findIngreso(List<Filter> filtros);

  /**
   * Income lines are reachable by int index here and through filters in two further finders.
   * findPartidasIngresoLista and findPartidasIngresoPaginadas have identical signatures, and
   * countPartidasIngreso takes the same filters.
   */
  List<PartidaIngresoDto> findPartidasIngreso(int idx);

  List<PartidaIngresoDto> findPartidasIngresoLista(List<Filter> filtros, List<Order> ordenes,
      int inicio, int limite);

  int countPartidasIngreso(List<Filter> filtros);

  List<PartidaIngresoDto> findPartidasIngresoPaginadas(List<Filter> filtros,
      List<Order> ordenes, int inicio, int limite);

  List<CfdiRelacionadoDto> findCfdisRelacionados(int idx);

  /**
   * Returns a List even though it takes only filters like a single finder, so several related
   * documents can come back. findCfdisRelacionados reaches the same DTO type by int index.
   */
  List<CfdiRelacionadoDto> findCfdiRelacionado(List<Filter> filtros);

  List<String> listClavesCfdiRelacionado(String clave);

  List<String> listNombresCfdiRelacionado(String clave);

  /**
   * Selects status records by a java.util.Date range. findEstatusCfdiPorClaves reaches the same
   * DTO type from an explicit key list, and the egreso, retention and received variants below
   * repeat this range/keys pairing.
   */
  List<CfdiStatusDto> findEstatusCfdi(Date inicio, Date fin);

  List<CfdiStatusDto> findEstatusCfdiPorClaves(List<String> claves);

  /**
   * findBytesPorIndice, findBytesAlternos and findBytesPorId each take one int and return a byte
   * array, differing only by name at this level. Which content each returns is settled by the
   * implementation.
   */
  byte[] findBytesPorIndice(int indice);

  byte[] findBytesAlternos(int indice);

  /**
   * Returns a String built from two int arguments. Both are int, so their order is not
   * compiler-checked.
   */
  String formatearCadenaPorIndices(int indice, int indice2);

  byte[] findBytesPorId(int id);

  /**
   * Checks a whole id list with one boolean answer. The signature does not say whether that answer
   * concerns any of the ids or all of them.
   */
  boolean existePorIds(List<Integer> ids);

  AlumnoDto findAlumno(int idx);

  int countAlumnos(List<Filter> filtros);

  List<AlumnoDto> findAlumnos(List<Filter> filtros, List<Order> ordenes, int inicio, int limite);

  IeduDto findIedu(int idx);

  IeduDto findIeduPorClave(int idx, String clave);

  NominaDto findNomina(int idx);

  NominaDto findNominaPorFecha(int idx, Date fecha);

  /**
   * Payroll detail lists share one int-keyed shape for perceptions, deductions, incapacities and
   * extra hours. listPercepcionesPorIds and listDeduccionesPorIds take a List<Integer> to fetch
   * across several records in one call.
   */
  List<PercepcionDto> listPercepciones(int idx);

  List<DeduccionDto> listDeducciones(int idx);

  List<IncapacidadDto> listIncapacidades(int idx);

  List<HoraExtraDto> listHorasExtra(int idx);

  /**
   * Returns loose String-to-String pairs for one int key, not a typed DTO like the surrounding
   * payroll lookups.
   */
  Map<String, String> mapaClaveValorNomina(int idx);

  CompensacionNominaDto findCompensacionNomina(int idx);

  List<PercepcionDto> listPercepcionesPorIds(List<Integer> ids);

  List<DeduccionDto> listDeduccionesPorIds(List<Integer> ids);

  int countPercepcionesConsulta(List<Filter> filtros);

  List<PercepcionConsultaDto> findPercepcionesConsulta(List<Filter> filtros,
      List<Order> ordenes, int inicio, int limite);

  int countDeduccionesConsulta(List<Filter> filtros);

  List<DeduccionConsultaDto> findDeduccionesConsulta(List<Filter> filtros,
      List<Order> ordenes, int inicio, int limite);

  CartaPorteDto findCartaPorte(int idx);

  /**
   * Takes no arguments, so the options returned do not depend on any caller input.
   */
  OpcionesParaCartaPorteDto findOpcionesCartaPorte();

  List<MovimientoPagoIngresoDto> listMovimientosPagoIngreso(int idx);

  int countPagosIngreso(List<Filter> filtros);

  List<PagoIngresoDto> findPagosIngreso(List<Filter> filtros,
      List<Order> ordenes, int inicio, int limite);

  PagoIngresoDto findPagoIngreso(List<Filter> filtros);

  int countMovimientosPagoIngreso(List<Filter> filtros);

  List<MovimientoPagoIngresoDto> findMovimientosPagoIngreso(List<Filter> filtros,
      List<Order> ordenes, int inicio, int limite);

  MovimientoPagoIngresoDto findMovimientoPagoIngreso(List<Filter> filtros);

  boolean validarPorTresClaves(String clave1, String clave2, String clave3);

  boolean validarPorClave(String clave);

  int countEgresos(List<Filter> filtros);

  List<EgresoDto> findEgresos(List<Filter> filtros, List<Order> ordenes, int inicio, int limite);

  EgresoDto findEgreso(List<Filter> filtros);

  /**
   * Mirrors the income-line layout: listPartidasEgreso is keyed by int, and
   * findPartidasEgresoLista and findPartidasEgresoPaginadas share one filtered, ordered, paged
   * signature.
   */
  List<PartidaEgresoDto> listPartidasEgreso(int idx);

  List<PartidaEgresoDto> findPartidasEgresoLista(List<Filter> filtros, List<Order> ordenes,
      int inicio, int limite);

  int countPartidasEgreso(List<Filter> filtros);

  List<PartidaEgresoDto> findPartidasEgresoPaginadas(List<Filter> filtros,
      List<Order> ordenes, int inicio, int limite);

  List<CfdiRelacionadoDto> findCfdisRelacionadosEgreso(int idx);

  List<CfdiRelacionadoDto> findCfdiRelacionadoEgreso(List<Filter> filtros);

  List<String> listClavesEgreso();

  /**
   * The six listNombresEgreso variants each take one int and return a String list, differing only
   * by name. listClavesEgreso and listClavesEgresoAlternas take nothing.
   */
  List<String> listNombresEgreso(int idx);

  List<String> listNombresEgresoAlternos(int idx);

  List<String> listNombresEgresoExtra(int idx);

  List<String> listNombresEgresoOtros(int idx);

  List<String> listNombresEgresoMas(int idx);

  List<String> listNombresEgresoFinal(int idx);

  List<String> listClavesEgresoAlternas();

  List<CfdiStatusDto> findEstatusCfdiEgreso(Date p1, Date p2);

  List<CfdiStatusDto> findEstatusCfdiEgresoPorClaves(List<String> claves);

  byte[] findBytesEgreso(int id);

  int countPagosEgreso(List<Filter> filtros);

  List<PagoEgresoDto> findPagosEgreso(List<Filter> filtros, List<Order> ordenes, int inicio,
      int limite);

  PagoEgresoDto findPagoEgreso(List<Filter> filtros);

  int countMovimientosPagoEgreso(List<Filter> filtros);

  List<MovimientoPagoEgresoDto> findMovimientosPagoEgreso(List<Filter> filtros,
      List<Order> ordenes, int inicio, int limite);

  MovimientoPagoEgresoDto findMovimientoPagoEgreso(List<Filter> filtros);

  /**
   * Has the paged-finder shape, but its two int parameters are named p3 and p4. Its DTOs come from
   * the separate dto.fetcher package, as do those of findImpuestosEgresoFetcher.
   */
  List<PartidaEgresoFetcherDto> findPartidasEgresoFetcher(List<Filter> filtros,
      List<Order> ordenes, int p3, int p4);

  List<ImpuestoEgresoFetcherDto> findImpuestosEgresoFetcher(List<Filter> filtros,
      List<Order> ordenes, int p3, int p4);

  boolean validarClaveEgreso(String clave);

  int countRetencionesEmitidas(List<Filter> filtros);

  List<RetencionPagoEmitidoDto> findRetencionesEmitidas(List<Filter> filtros, List<Order> ordenes, int inicio, int limite);

  RetencionPagoEmitidoDto findRetencionEmitida(List<Filter> filtros);

  byte[] findBytesRetencion(int idx);

  /**
   * Takes LocalDateTime bounds where the income and expense status lookups take java.util.Date, so
   * callers must supply the matching date type. findEstatusCfdiRecibidoPorFechaHora follows this
   * same shape.
   */
  List<CfdiStatusDto> findEstatusCfdiPorFechaHora(java.time.LocalDateTime p1,
      java.time.LocalDateTime p2);

  List<CfdiStatusDto> findEstatusCfdiRetencionPorClaves(List<String> claves);

  boolean validarClaveRetencion(String clave);

  int countRetencionesRecibidas(List<Filter> filtros);

  List<RetencionPagoRecibidoDto> findRetencionesRecibidas(List<Filter> filtros,
      List<Order> ordenes, int inicio, int limite);

  RetencionPagoRecibidoDto findRetencionRecibida(List<Filter> filtros);

  byte[] findBytesRetencionRecibida(int idx);

  List<CfdiStatusDto> findEstatusCfdiRecibidoPorFechaHora(java.time.LocalDateTime inicio,
      java.time.LocalDateTime fin);

  List<CfdiStatusDto> findEstatusCfdiRecibidoPorClaves(List<String> claves);

  int countRetencionesRecibidasAlternas(List<Filter> filtros);

  List<CuentaPorCobrarDto> findCuentasPorCobrar(List<Filter> filtros,
      List<Order> ordenes, int inicio, int limite);

  CuentaPorCobrarDto findCuentaPorCobrar(List<Filter> filtros);

  int countCuentasPorCobrarCredito(List<Filter> filtros);

  List<CuentaPorCobrarCreditoDto> findCuentasPorCobrarCredito(List<Filter> filtros,
      List<Order> ordenes, int inicio, int limite);

  CuentaPorCobrarCreditoDto findCuentaPorCobrarCredito(List<Filter> filtros);

  String findNombreCobro(int idx);

  int countCobrosRealizados(List<Filter> filtros);

  List<CobroRealizadoDto> findCobrosRealizados(List<Filter> filtros,
      List<Order> ordenes, int inicio, int limite);

  CobroRealizadoDto findCobroRealizado(List<Filter> filtros);

  /**
   * These int-keyed lookups return bare integer lists rather than DTOs, leaving any loading of
   * full records to the caller. The por-pagar and pago-realizado variants further down follow the
   * same shape.
   */
  List<Integer> listIdsCobro(int idx);

  List<Integer> listIdsCobroAlternos(int idx);

  int countCuentasPorCobrarMovimiento(List<Filter> filtros);

  List<CuentaPorCobrarMovimientoDto> findCuentasPorCobrarMovimiento(List<Filter> filtros,
      List<Order> ordenes, int inicio, int limite);

  CuentaPorCobrarMovimientoDto findCuentaPorCobrarMovimiento(List<Filter> filtros);

  int countCuentasPorCobrarMovimientoAlternas(List<Filter> filtros);

  List<CuentaPorPagarDto> findCuentasPorPagar(List<Filter> filtros,
      List<Order> ordenes, int inicio, int limite);

  CuentaPorPagarDto findCuentaPorPagar(List<Filter> filtros);

  List<Integer> listIdsPagoPorPagar(int idx);

  List<Integer> listIdsPagoPorPagarAlternos(int idx);

  int countCuentasPorPagarCredito(List<Filter> filtros);

  List<CuentaPorPagarCreditoDto> findCuentasPorPagarCredito(List<Filter> filtros,
      List<Order> ordenes, int inicio, int limite);

  CuentaPorPagarCreditoDto findCuentaPorPagarCredito(List<Filter> filtros);

  int countPagosRealizados(List<Filter> filtros);

  List<PagoRealizadoDto> findPagosRealizados(List<Filter> filtros, List<Order> ordenes, int inicio,
      int limite);

  PagoRealizadoDto findPagoRealizado(List<Filter> filtros);

  List<Integer> listIdsPagoRealizado(int idx);

  List<Integer> listIdsPagoRealizadoAlternos(int idx);

  List<Integer> listIdsPagoRealizadoExtra(int idx);

  int countCuentasPorPagarMovimiento(List<Filter> filtros);

  List<CuentaPorPagarMovimientoDto> findCuentasPorPagarMovimiento(List<Filter> filtros,
      List<Order> ordenes, int inicio, int limite);

  CuentaPorPagarMovimientoDto findCuentaPorPagarMovimiento(List<Filter> filtros);

  int countCuentasPorPagarMovimientoAlternas(List<Filter> filtros);

  List<BancoMovimientoDto> findMovimientosBancarios(List<Filter> filtros,
      List<Order> ordenes, int inicio, int limite);

  BancoMovimientoDto findMovimientoBancario(List<Filter> filtros);

  int countCuentasContables(List<Filter> filtros);

  List<CuentaContableDto> findCuentasContables(List<Filter> filtros, List<Order> ordenes,
      int inicio, int limite);

  CuentaContableDto findCuentaContable(List<Filter> filtros);

  /**
   * A primitive boolean check on one int. Unlike a boxed Boolean, it has no null third state.
   */
  boolean validarIdCuentaContable(int idx);

  int countActivosFijosAlternos(List<Filter> filtros);

  List<ActivoFijoDto> findActivosFijos(List<Filter> filtros, List<Order> ordenes, int inicio,
      int limite);

  ActivoFijoDto findActivoFijo(List<Filter> filtros);

  int countActivosFijosDepreciacion(List<Filter> filtros);

  List<ActivoFijoDepreciacionDto> findActivosFijosDepreciacion(List<Filter> filtros,
      List<Order> ordenes, int inicio, int limite);

  ActivoFijoDepreciacionDto findActivoFijoDepreciacion(List<Filter> filtros);

  /**
   * Accounting movements are reachable by one int, by a List<Integer> of ids, and by a pair of
   * ints in listMovimientosPolizaPorRango. All three return the same PolizaMovimientoDto type.
   */
  List<PolizaMovimientoDto> listMovimientosPoliza(int idx);

  List<PolizaMovimientoDto> listMovimientosPolizaPorIds(List<Integer> ids);

  int countPolizas(List<Filter> filtros);

  List<PolizaDto> findPolizas(List<Filter> filtros, List<Order> ordenes, int inicio, int limite);

  PolizaDto findPoliza(List<Filter> filtros);

  List<String> listClavesPoliza();

  List<RelacionPolizaSimpleDto> findRelacionesPolizaSimple(List<Filter> filtros,
      List<Order> ordenes, int inicio, int limite);

  List<RelacionPolizaCompletaDto> findRelacionesPolizaCompleta(int idx);

  /**
   * Its two ints have the same types as those of validarRangoPoliza, so the argument order is not
   * compiler-checked in either method.
   */
  List<PolizaMovimientoDto> listMovimientosPolizaPorRango(int p1, int p2);

  int countMovimientosPolizaConsulta(List<Filter> filtros);

  List<PolizaMovimientoConsultaDto> findMovimientosPolizaConsulta(List<Filter> filtros, List<Order> ordenes,
      int inicio, int limite);

  boolean validarRangoPoliza(int p1, int p2);

  boolean validarPoliza(int id);

  List<Integer> listIdsPoliza();

  /**
   * A filter-driven tax computation that returns a list, unlike the YearMonth-based calcular
   * methods below, which each return one DTO.
   */
  List<CalculoImpuestosDto> calcularImpuestos(List<Filter> filtros);

  /**
   * Each monthly calculation takes a java.time YearMonth, which holds a year and month with no
   * day, plus a boolean named flag. The several CalculoDirectoDto variants differ only by name at
   * this level.
   */
  CalculoDirectoDto calcularDirectoMes(YearMonth mes, boolean flag);

  CalculoDirectoDto calcularDirectoMesAlterno(YearMonth mes, boolean flag);

  CalculoDirectoDto calcularDirectoMesExtra(YearMonth mes, boolean flag);

  CalculoIncorporacionFiscalDirectoDto calcularIncorporacionFiscal(YearMonth mes, boolean flag);

  CalculoSimplificadoDeConfianzaDirectoDto calcularSimplificadoConfianza(YearMonth mes, boolean flag);

  CalculoDirectoDto calcularDirectoMesOtro(YearMonth mes, boolean flag);

  CalculoDirectoDto calcularDirectoMesMas(YearMonth mes, boolean flag);

  CalculoDirectoDto calcularDirectoMesFinal(YearMonth mes, boolean flag);

  /**
   * calcularIva, calcularIeps and calcularIsh return their own DTO types from the same
   * YearMonth-and-flag input, so callers read type-specific fields without casting.
   */
  CalculoDirectoIvaDto calcularIva(YearMonth mes, boolean flag);

  CalculoDirectoIepsDto calcularIeps(YearMonth mes, boolean flag);

  CalculoDirectoIshDto calcularIsh(YearMonth mes, boolean flag);

  /**
   * Takes a plain int year rather than YearMonth. calcularDirectoAnualRegimen takes an int named
   * idx and returns a different DTO type.
   */
  CalculoDirectoAnualDto calcularDirectoAnual(int anio);

  CalculoDirectoAnualRegimenDto calcularDirectoAnualRegimen(int idx);

  /**
   * Each element is an Apache Commons Lang Triple holding an Integer, a String and a BigDecimal,
   * read through getLeft, getMiddle and getRight. The String clave and the YearMonth select the
   * set, and listTripletasImpuestosAlternas has an identical signature.
   */
  List<Triple<Integer, String, BigDecimal>> listTripletasImpuestos(String clave, YearMonth mes);

  List<Triple<Integer, String, BigDecimal>> listTripletasImpuestosAlternas(String clave, YearMonth mes);
}
