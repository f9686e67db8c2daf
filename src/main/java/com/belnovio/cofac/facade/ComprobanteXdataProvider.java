/*
 * Builds the data objects that comprobante emission, issued-partidas queries and bank and payroll
 * poliza creation start from, filling each new object from company configuration, global
 * configuration, access checks and company DAOs. Each build method creates a fresh xdata object,
 * sets its fields and returns it; nothing is kept between calls beyond the injected contexts. The
 * two payroll builders follow one path: collect related ids, map them to nomina ids, then load
 * relations, ingresos, perceptions and deductions. The one write is resolveTipoConsecutivo storing
 * its default value.
 */
package com.belnovio.cofac.facade;

import com.belnovio.cofac.report.XdataFactory;
import com.belnovio.cofac.config.PropertyStore;
import com.belnovio.cofac.dao2.RemotoDao;
import com.belnovio.cofac.dto.xdata.ConsultaPartidasEmitidasComprobanteXdata;
import com.belnovio.cofac.dto.xdata.CuentaPorPagarBancosCrearPolizaNominaXdata;
import com.belnovio.cofac.dto.xdata.CuentaPorPagarBancosCrearPolizaXdata;
import com.belnovio.cofac.dto.xdata.EmisionComprobanteXdata;
import com.belnovio.cofac.spring.context.AppContext;
import com.belnovio.cofac.spring.main.EmpresaDataContext;
import com.belnovio.cofac.spring.main.GlobalDataContext;
import com.belnovio.common.querier.Filters;
import com.belnovio.common.util.CollectionUtils;

import java.util.List;
import java.util.stream.Collectors;

import org.apache.commons.lang3.StringUtils;
import org.apache.log4j.Logger;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.transaction.annotation.Transactional;

/**
 * Being on the class, this read-only setting covers every public build method.
 */
@Transactional(readOnly = true)
public class ComprobanteXdataProvider implements XdataFactory {

  Logger logger = Logger.getLogger(ComprobanteXdataProvider.class);

  @Autowired
  private GlobalDataContext globalDataContext;

  @Autowired
  private EmpresaDataContext empresaDataContext;

  @Autowired
  private AppContext appContext;

  /**
   * Construye el conjunto de dato inicial para emisión de comprobantes
   */
  @Override
  public EmisionComprobanteXdata buildEmisionComprobante() {
    logger.debug("### getEmisionComprobante");
    // The company id is read once so that every hasAccess check below refers to the same company.
    int empresaId = appContext.getEmpresaId();
    RemotoDao remotoDao = globalDataContext.globalRemotoDao();
    PropertyStore config = empresaDataContext.configuracionDao();

    EmisionComprobanteXdata xdata = new EmisionComprobanteXdata();
    xdata.setHabilitarAgentes(config.getBoolean("__804__"));
    // Each genero flag is a separate hasAccess lookup by document-type name; the names must match
    // the stored ones exactly, and accented letters are written as unicode escapes.
    xdata.setGeneroFactura(remotoDao.hasAccess(empresaId, "Factura"));
    xdata.setGeneroHonorarios(remotoDao.hasAccess(empresaId, "Honorarios"));
    xdata.setGeneroArrendamiento(remotoDao.hasAccess(empresaId, "Arrendamiento"));
    xdata.setGeneroNotaCredito(remotoDao.hasAccess(empresaId, "Nota de Cr\u00e9dito"));
    xdata.setGenerogenDonativo(remotoDao.hasAccess(empresaId, "Donativo"));
    xdata.setGeneroIedu(remotoDao.hasAccess(empresaId, "Escuelas"));
    xdata.setGeneroTraslado(remotoDao.hasAccess(empresaId, "Traslado"));
    xdata.setGeneroCartaPorte(remotoDao.hasAccess(empresaId, "Carta Porte"));
    xdata.setGeneroNomimna(remotoDao.hasAccess(empresaId, "N\u00f3mina"));
    xdata.setHistorialImpuestos(empresaDataContext.impuestoDao().getHistorial("__5003__"));
    // The column flags come from the "IngresoFacturas" group, while buildConsultaPartidas reads
    // "EmitidosPartidas" for the same kind of map.
    xdata.setColumnasMap(config.getFlags("IngresoFacturas"));
    return xdata;
  }

  /**
   * Construye el conjunto de dato inicial para consulta de partidas emitidas de
   * comprobantes
   */
  @Override
  public ConsultaPartidasEmitidasComprobanteXdata buildConsultaPartidas() {
    logger.debug("### getConsultaPartidasEmitidasComprobante");
    ConsultaPartidasEmitidasComprobanteXdata xdata = new ConsultaPartidasEmitidasComprobanteXdata();
    xdata.setHistorialImpuestos(this.empresaDataContext.impuestoDao().getHistorial("__5003__"));
    xdata.setColumnasMap(this.empresaDataContext.configuracionDao().getFlags("EmitidosPartidas"));
    return xdata;
  }
  /**
   * Construye el conjunto de datos para crear pólizas de cuentas por pagar en bancos
   */
  @Override
  public CuentaPorPagarBancosCrearPolizaXdata buildPolizaBancos() {
    logger.debug("### getCuentaPorPagarBancosCrearPoliza");

    PropertyStore config = empresaDataContext.configuracionDao();
    // Both values are comma-separated lists that are split into trimmed entries below.
    String percepciones = config.getString("__143__");
    String deducciones = config.getString("__144__");

    CuentaPorPagarBancosCrearPolizaXdata xdata = new CuentaPorPagarBancosCrearPolizaXdata();
    xdata.setTipoConsecutivo(resolveTipoConsecutivo(config));
    xdata.setPasivarRetenciones(config.getBoolean("__038__"));
    xdata.setMonExtEnPesos(config.getBoolean("__140__"));
    // These rules come from the global configuration, not from the company configuration used for
    // the other fields.
    xdata.setReglasJson(globalDataContext.globalConfiguracionDao().getString("__157__"));
    // StringUtils.split drops empty tokens and the map trims each one, so "a, b,,c" yields ["a",
    // "b", "c"].
    xdata.setDesglosePercepciones(
        CollectionUtils.toList(StringUtils.split(percepciones, ",")).stream().map(s -> s.trim()).collect(Collectors.toList()));
    xdata.setDesgloseDeducciones(
        CollectionUtils.toList(StringUtils.split(deducciones, ",")).stream().map(s -> s.trim()).collect(Collectors.toList()));
    return xdata;
  }
  /**
   * Construye el conjunto de datos para emisión de polizas de nómina basado en cuentas a pagar
   */
  @Override
  public CuentaPorPagarBancosCrearPolizaNominaXdata buildPolizaNomina(int cuentaId) { 
    logger.debug("### getCuentaPorPagarBancosCrearPolizaNomina");
    // These ids are used twice: to load the ingresos and as input to findByIds, which yields the
    // nomina ids for the perception and deduction queries.
    List<Integer> cuentaIds = this.empresaDataContext.cuentaPorPagarDao().listPayableIds(cuentaId);
    List<Integer> nominaIds = this.empresaDataContext.ingresoDao().findByIds(cuentaIds);
    CuentaPorPagarBancosCrearPolizaNominaXdata xdata = new CuentaPorPagarBancosCrearPolizaNominaXdata();
    // The relations filter is fixed and does not depend on cuentaId; null and -1, -1 are passed
    // for the remaining arguments.
    xdata.setRelaciones(
        this.empresaDataContext.polizaDao().getRelaciones(Filters.on().eq("e.tipopoliza", 3).eq("e.agrupacion", "cxp").get(), null, -1, -1));
    xdata.setIngresos(this.empresaDataContext.ingresoDao().getList(Filters.on().in("id", cuentaIds).get()));
    xdata.setPercepciones(
        this.empresaDataContext.nominaDao().searchPerceptions(Filters.on().in("e.nomina_id", nominaIds).get(), null, -1, -1));
    // Deductions use the same nomina id filter as perceptions, so both lists cover the same
    // payrolls.
    xdata.setDeducciones(this.empresaDataContext.nominaDao().searchDeductions(Filters.on().in("e.nomina_id", nominaIds).get(), null, -1, -1));
    return xdata;
  }
  /**
   * Construye el conjunto de datos para emisión de polizas de nómina basado en pagos
   */
  @Override
  public CuentaPorPagarBancosCrearPolizaNominaXdata buildPolizaNominaById(int pagoId) {
    // Same steps as buildPolizaNomina, but it starts from payment ids and filters relations by
    // tipopoliza 2 and agrupacion "pago" instead of 3 and "cxp".
    logger.debug("### getPagoRealizadoBancosCrearPolizaNomina");
    List<Integer> pagoIds = this.empresaDataContext.pagoRealizadoDao().listPaymentIds(pagoId);
    List<Integer> nominaIds = this.empresaDataContext.ingresoDao().findByIds(pagoIds);
    CuentaPorPagarBancosCrearPolizaNominaXdata xdata = new CuentaPorPagarBancosCrearPolizaNominaXdata();
    xdata.setRelaciones(
        this.empresaDataContext.polizaDao().getRelaciones(Filters.on().eq("e.tipopoliza", 2).eq("e.agrupacion", "pago").get(), null, -1, -1));
    xdata.setIngresos(this.empresaDataContext.ingresoDao().getList(Filters.on().in("id", pagoIds).get()));
    xdata.setPercepciones(
        this.empresaDataContext.nominaDao().searchPerceptions(Filters.on().in("e.nomina_id", nominaIds).get(), null, -1, -1));
    xdata.setDeducciones(this.empresaDataContext.nominaDao().searchDeductions(Filters.on().in("e.nomina_id", nominaIds).get(), null, -1, -1));
    return xdata;
  }

  // Returns the configured consecutive type, storing "Periodo" as default when unset
  private String resolveTipoConsecutivo(PropertyStore config) {
    String tipo = config.getString("__031__");
    // isEmpty treats null and "" alike, so both get the default; once it is stored, later calls
    // return the stored value without writing again.
    if (StringUtils.isEmpty(tipo)) {
      tipo = "Periodo";
      // Writing the default back means later reads of this key see "Periodo" instead of an empty
      // value.
      config.setString("__031__", tipo);
    }
    return tipo;
  }
}
