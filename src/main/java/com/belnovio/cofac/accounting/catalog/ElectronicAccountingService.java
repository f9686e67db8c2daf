/*
 * Builds five SAT electronic accounting 1.3 XML reports for a company and returns each one as a
 * named zip: the account catalog, the trial balance, the journal entries, the account auxiliary
 * and the folio auxiliary. Each public builder takes the same path. It validates or maps its
 * arguments, turns a zero-based month into a date window, and reads accounts, balances or journal
 * rows through the company DAOs. It then fills a report object, optionally seals it with the
 * current CSD, and passes it to toZip. The zip and its single XML entry share a base name made of
 * RFC, year, two-digit month and a report suffix; the only state kept between calls is the two
 * injected data contexts.
 */
package com.belnovio.cofac.accounting.catalog;

import com.belnovio.aux.Aux.base.FiscalReportBase;
import com.belnovio.cofac.accounting.ElectronicAccountingBuilder;
import com.belnovio.cofac.dao.BaseQueryDao;
import com.belnovio.cofac.dto.empresa.CertificadoEmisorDto;
import com.belnovio.cofac.dto.empresa.contabilidad.CuentaContableDto;
import com.belnovio.cofac.dto.empresa.contabilidad.PolizaComprobanteDto;
import com.belnovio.cofac.dto.empresa.contabilidad.PolizaDto;
import com.belnovio.cofac.dto.empresa.contabilidad.PolizaMovimientoConsultaDto;
import com.belnovio.cofac.dto.empresa.contabilidad.support.ContabilidadElectronicaDto;
import com.belnovio.cofac.dto.empresa.contabilidad.support.CuentaContableTreeDto;
import com.belnovio.cofac.dto.global.EmpresaDto;
import com.belnovio.cofac.jasper.CuentaBalanzaComprobacion;
import com.belnovio.cofac.jasper.MovimientoAuxiliar;
import com.belnovio.cofac.spring.main.EmpresaDataContext;
import com.belnovio.cofac.spring.main.GlobalDataContext;
import com.belnovio.cofac.util.sort.CuentaContableComparator;
import com.belnovio.aux.Aux.accounting.AccountCatalog;
import com.belnovio.aux.Aux.accounting.AccountEntry;
import com.belnovio.aux.Aux.aux.balance.Balanza;
import com.belnovio.aux.Aux.aux.balance.BalanzaCuenta;
import com.belnovio.aux.Aux.aux.polizas.PolizasPeriodo;
import com.belnovio.aux.Aux.aux.polizas.Poliza;
import com.belnovio.aux.Aux.aux.polizas.Transaccion;
import com.belnovio.aux.Aux.aux.auxiliar.AuxiliarCuentas;
import com.belnovio.aux.Aux.aux.auxiliar.AuxiliarCuenta;
import com.belnovio.aux.Aux.aux.auxiliar.AuxiliarCuentaDetalle;
import com.belnovio.aux.Aux.folios.FolioReport;
import com.belnovio.aux.Aux.folios.FolioDetail;
import com.belnovio.aux.Aux.folios.NationalVoucherFolio;
import com.belnovio.aux.Aux.folios.NationalOtherVoucherFolio;
import com.belnovio.certs.AccountingReports;
import com.belnovio.certs.CertificateUtils;
import com.belnovio.certs.CfdiXml;
import com.belnovio.certs.ConstantsHolder;
import com.belnovio.common.querier.FilterFactory;
import com.belnovio.common.querier.Order;
import com.belnovio.common.util.CollectionUtils;
import com.belnovio.common.util.DateUtils;
import com.belnovio.common.util.FormatUtils;
import com.belnovio.querier.Query;
import com.belnovio.querier.projection.Projections;
import com.belnovio.querier.restriction.Restrictions;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.math.BigDecimal;
import java.nio.charset.StandardCharsets;
import java.security.PrivateKey;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.Function;
import java.util.stream.Collectors;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.apache.commons.io.IOUtils;
import org.apache.commons.lang3.StringUtils;
import org.jsoup.nodes.Document;
import org.jsoup.nodes.Document.OutputSettings.Syntax;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.util.Assert;

/**
 * Extends BaseQueryDao for the connection provider, JDBC template and queryList helper that the
 * complementary balance query and the voucher queries use. The five overridden public methods
 * implement ElectronicAccountingBuilder.
 */
public class ElectronicAccountingService extends BaseQueryDao implements ElectronicAccountingBuilder {

  /**
   * Global data context; only the journal-entries report uses it, to find the company record for
   * the current schema name and take its RFC.
   */
  @Autowired
  private GlobalDataContext globalContext;

  /**
   * Per-company data context that supplies every DAO read here: accounts, configuration,
   * certificates, stored files, journal entries and accounting report data.
   */
  @Autowired
  private EmpresaDataContext empresaContext;

  /**
   * Builds the account catalog, or returns null when no account qualifies, so callers must handle
   * a missing package. When normal is false, only accounts whose registration date falls inside
   * the month are reported; otherwise every account that collectCuentas selects is reported.
   */
  @Override
  public ContabilidadElectronicaDto buildElectronicAccounting(int year, int month, boolean normal,
      boolean sign) {
    // Year must be 2010 or later and month a Calendar index from 0 to 11; Spring's Assert throws
    // IllegalArgumentException before any database access.
    Assert.isTrue(year >= 2010, "El año debe ser mayor o igual a 2010");
    Assert.isTrue(month >= 0 && month <= 11, "El mes debe ser calendar-based (cero based)");

    //Generar fechas inicial y final
    Calendar calendar = DateUtils.getCalendar();
    // The period starts on day 1 of the month at midnight, on the calendar that DateUtils
    // supplies; for month 0 this is the first instant of January.
    calendar.set(Calendar.YEAR, year);
    calendar.set(Calendar.MONTH, month);
    calendar.set(Calendar.DAY_OF_MONTH, 1);
    calendar.set(Calendar.HOUR_OF_DAY, 0);
    calendar.set(Calendar.MINUTE, 0);
    calendar.set(Calendar.SECOND, 0);
    calendar.set(Calendar.MILLISECOND, 0);
    Date inicial = calendar.getTime();

    // Adding one month and then stepping back one millisecond gives the last instant of the month,
    // so the window covers the whole last day; for month 1 in a leap year it ends on the 29th at
    // 23:59:59.999.
    calendar.add(Calendar.MONTH, 1);
    calendar.add(Calendar.MILLISECOND, -1);
    Date fin = calendar.getTime();

    //Obtener todas las cuentas
    List<CuentaContableDto> catalogo = empresaContext.cuentaContableDao().find(null, null, -1, -1);
    // Sorting fixes the order in which roots and children are met in the second loop, and that
    // order carries through to the XML.
    Collections.sort(catalogo, new CuentaContableComparator());

    //Estructura de arbol para verificar las cuentas a reportar
    Map<Integer, CuentaContableTreeDto> mapaCatalogo = new HashMap<>();
    // The first pass wraps every account, so every parent is already in the map before any child
    // is attached in the second pass, whatever order the sort produced.
    for (CuentaContableDto cuenta : catalogo) {
      CuentaContableTreeDto ctreeDto = CuentaContableTreeDto.toNormal(cuenta);
      mapaCatalogo.put(cuenta.getId(), ctreeDto);
    }
    List<CuentaContableTreeDto> raices = new ArrayList<>();
    for (CuentaContableDto cuenta : catalogo) {
      CuentaContableTreeDto ctreeDto = mapaCatalogo.get(cuenta.getId());
      // A positive subcuentaDeId points to a parent that must be in the fetched catalog; otherwise
      // get returns null and agregarHijo fails. Zero or a negative value marks a root.
      if (cuenta.getSubcuentaDeId() > 0) {
        mapaCatalogo.get(cuenta.getSubcuentaDeId()).agregarHijo(ctreeDto);
      } else {
        raices.add(ctreeDto);
      }
    }
    // Walks each root depth-first to collect the accounts that go into the report.
    List<CuentaContableTreeDto> lista = new ArrayList<>();
    for (CuentaContableTreeDto ctreeDto : raices) {
      collectCuentas(lista, ctreeDto, inicial, fin, normal);
    }

    // An empty selection yields null instead of an empty zip, for example a complementary catalog
    // for a month with no newly registered accounts.
    if (lista.size() == 0) {
      return null;
    }

    //Verificar el código agrupador de las cuentas
    for (CuentaContableTreeDto ctreeDto : lista) {
      // Every selected account needs a non-blank SAT grouping code; one blank or whitespace-only
      // code aborts the whole report, and the message names that account number.
      Assert
          .notNull(StringUtils.trimToNull(ctreeDto.getCodigoAgrupador()),
              "La cuenta '" + ctreeDto.getCuenta()
                  + "' no posee el código agrupador del SAT");
    }

    //La creación del reporte
    AccountCatalog reporte = new AccountCatalog();
    reporte
        .addNamespace("xsi", "http://www.w3.org/2001/XMLSchema-instance", null);

    reporte
        .addNamespace("catalogocuentas",
            "http://www.sat.gob.mx/esquemas/ContabilidadE/1_3/CatalogoCuentas",
            "http://www.sat.gob.mx/esquemas/ContabilidadE/1_3/CatalogoCuentas/CatalogoCuentas_1_3.xsd");

    // The RFC comes from the company configuration value stored under this key.
    reporte
        .setRfc(empresaContext.configuracionDao().getValue("__004__"));
    // The report month is one-based and zero-padded, so month index 4 becomes "05".
    reporte.setMonth(FormatUtils.TwoDigitsFormat.format(month+1));
    reporte.setYear(Integer.toString(year));
    // Seal, certificate number and certificate start null. An unsigned report keeps them null, and
    // the signing block fills them only after the seal is computed.
    reporte.setSeal(null);
    reporte.setNoCertificate(null);
    reporte.setCertificate(null);
    reporte.setAccounts(new ArrayList<>());
    for (CuentaContableTreeDto ctreeDto : lista) {
      AccountEntry account = new AccountEntry();
      account.setGroupCode(ctreeDto.getCodigoAgrupador());
      account.setAccountNumber(ctreeDto.getCuenta());
      account.setDescription(ctreeDto.getNombre());
      // Major accounts get level 1 and no parent. Every other selected account gets level 2 and
      // names its parent account number.
      account.setParentAccount(ctreeDto.isMayor() ? null : ctreeDto.getSubcuentaDeCuenta());
      account.setLevel(Integer.toString(ctreeDto.isMayor() ? 1 : 2));
      // Only the exact string "Deudora" maps to D; any other nature, including null, becomes A.
      account.setNature("Deudora".equals(ctreeDto.getNaturaleza()) ? "D" : "A");
      reporte.getAccounts().add(account);
    }

    //Firma
    if (sign) {
      // Requires a currently valid issuer certificate; without one the assertion fails and no zip
      // is produced.
      CertificadoEmisorDto certificadoEmisor = empresaContext.certificadoEmisorDao().findVigente();
      Assert.notNull(certificadoEmisor, "No existen CSD Vigentes");
      // Certificate and key bytes are read from the file store using the ids on the certificate
      // record. The key is then decrypted with the password kept on that same record.
      byte[] certificateContent = empresaContext.archivoDao()
          .getArchivoData(certificadoEmisor.getArchivoCerId());
      byte[] privateKeyContent = empresaContext.archivoDao()
          .getArchivoData(certificadoEmisor.getArchivoKeyId());
      String strCertificate = CertificateUtils
          .encodeCertificate(CertificateUtils.readCertificate(certificateContent));
      PrivateKey privateKey = CertificateUtils
          .decryptPrivateKey(privateKeyContent, certificadoEmisor.getClave());
      // The signed catalog text is built while seal, certificate number and certificate are still
      // null; the number and the encoded certificate are set only after signing.
      reporte.setSeal(
          CertificateUtils.signSha1(AccountingReports.buildAccountCatalog(reporte), privateKey));
      reporte.setNoCertificate(certificadoEmisor.getSerie());
      reporte.setCertificate(strCertificate);
    }

    //Empaquetado
    StringBuilder builder = new StringBuilder();
    // The base name is RFC, year, two-digit month and "CT", for example RFC followed by 2023, 05
    // and CT; it names both the zip and the XML entry inside it.
    builder.append(reporte.getRfc());
    builder.append(reporte.getYear());
    builder.append(reporte.getMonth());
    builder.append("CT");
    return new ContabilidadElectronicaDto(builder.toString() + ".zip",
        toZip(builder.toString(), reporte));
  }

  /**
   * Adds a major account, and each of its direct children, when normal is true or when that
   * account's registration date is inside the period. It then recurses into every child, so major
   * accounts deeper in the tree are handled too. Non-major accounts reach the list only as direct
   * children of a major account. The list is built depth-first, parent before children.
   */
  private void collectCuentas(List<CuentaContableTreeDto> lista, CuentaContableTreeDto cuenta,
      Date inicial, Date fin, boolean normal) {
    if (cuenta.isMayor()) {
      if (normal || DateUtils.bw(cuenta.getRegistro(), inicial, fin)) {
        lista.add(cuenta);
      }
      if (cuenta.getHijos() != null) {
        // getHijos is retyped through a raw List so its elements can be read as tree DTOs.
        for (CuentaContableTreeDto hijo : (List<CuentaContableTreeDto>) (List) cuenta.getHijos()) {
          if (normal || DateUtils.bw(hijo.getRegistro(), inicial, fin)) {
            lista.add(hijo);
          }
        }
      }
    }
    // The recursion runs for every node, major or not, so a non-major root still has its subtree
    // searched.
    if (cuenta.getHijos() != null) {
      for (CuentaContableTreeDto hijo : (List<CuentaContableTreeDto>) (List) cuenta.getHijos()) {
        collectCuentas(lista, hijo, inicial, fin, normal);
      }
    }
  }

  /**
   * Builds the trial balance for one month, or for the whole year when month is -1. normal selects
   * a normal or a complementary submission. The include flags keep or drop accounts of type Orden
   * and Complementaria.
   */
  @Override
  public ContabilidadElectronicaDto buildElectronicAccountingFull(int year, int month,
      boolean normal, boolean includeOrden, boolean includeComplementaria, boolean sign) {
    Assert.isTrue(year >= 2010, "El año debe ser mayor o igual a 2010");
    // Unlike the other builders, this one accepts -1 to mean the full year.
    Assert.isTrue(month >= -1 && month <= 11, "El mes debe ser calendar-based (cero based)");

    // Month -1 expands to months 0 through 11 with exercise type 3 and report month "13". A single
    // month, such as 4, gives the range 4 to 4, type 1 and report month "05".
    int fromMonth = month == -1 ? 0 : month;
    int toMonth = month == -1 ? 11 : month;
    int tipoEjercicio = month == -1 ? 3 : 1;

    // The balance rows come back in the returned map under the "movs" key.
    Map<String, Object> result = empresaContext
        .reporteContabilidadDao().buildTrialBalanceData(year, fromMonth, toMonth, tipoEjercicio, 3, 5);
    List<CuentaBalanzaComprobacion> movimientos = (List<CuentaBalanzaComprobacion>) result
        .get("movs");

    List<CuentaBalanzaComprobacion> filterReport = movimientos;

    // Each excluded type adds a value to an IN filter on account type. Rows whose account number
    // belongs to a matching account are then dropped, and the surviving rows keep their original
    // order.
    List<String> tiposCuenta = new ArrayList<>();
    if (!includeOrden) {
      tiposCuenta.add("Orden");
    }
    if (!includeComplementaria) {
      tiposCuenta.add("Complementaria");
    }
    // With both include flags true, no filter is built and the rows are used unchanged.
    if (tiposCuenta.size() > 0) {
      List<CuentaContableDto> cuentas = empresaContext.cuentaContableDao().find(CollectionUtils
              .toList(FilterFactory.in("e.tipo", tiposCuenta)),
          null, -1, -1);
      Set<String> cuentasExcluir = new HashSet<>();
      for (CuentaContableDto item : cuentas) {
        cuentasExcluir.add(item.getCuenta());
      }

      filterReport = new ArrayList<>();
      for (CuentaBalanzaComprobacion cuenta : movimientos) {
        if (!cuentasExcluir.contains(cuenta.getCuenta())) {
          filterReport.add(cuenta);
        }
      }
    }

    //Verificar que existe cuentas de Mayor
    boolean hasMayor = false;
    // At least one major account must remain after filtering; otherwise an
    // IllegalArgumentException stops the report.
    for (CuentaBalanzaComprobacion cuenta : filterReport) {
      if (cuenta.isMayor()) {
        hasMayor = true;
        break;
      }
    }
    Assert.isTrue(hasMayor, "No existe ninguna cuenta de mayor con información");

    //Verificar las polizas
    Date lastModification = null;
    // Only a complementary balance carries a modification date: the latest fechaModificacion among
    // the year's journal entries. When a single month is requested, it is narrowed to periodo
    // month+1, because periodo is one-based.
    if (!normal) {
      Query query = Query.select(getConnectionProvider().getDatabaseName(), "poliza as e")
          .setProjection(Projections.max("e.fechaModificacion"))
          .add(Restrictions.eq("e.ejercicio", year));
      if (month >= 0) {
        query.add(Restrictions.eq("e.periodo", month + 1));
      }
      // The max aggregate returns null when no entry matches, and FechaModBal then stays null.
      lastModification = getJdbcTemplate()
          .queryForObject(query.getSql(), query.getArgs(), query.getTypes(), Date.class);
    }

    //La creación del reporte
    Balanza reporte = new Balanza();
    reporte
        .addNamespace("xsi", "http://www.w3.org/2001/XMLSchema-instance", null);

    reporte
        .addNamespace("BCE",
            "http://www.sat.gob.mx/esquemas/ContabilidadE/1_3/BalanzaComprobacion",
            "http://www.sat.gob.mx/esquemas/ContabilidadE/1_3/BalanzaComprobacion/BalanzaComprobacion_1_3.xsd");

    reporte
        .setRfc(empresaContext.configuracionDao().getValue("__004__"));
    // Month "13" marks the annual balance; any other month is one-based and zero-padded.
    reporte.setMonth(month == -1 ? "13" : FormatUtils.TwoDigitsFormat.format(month+1));
    reporte.setYear(Integer.toString(year));
    // N for a normal submission and C for a complementary one; the same flag picks the BN or BC
    // file suffix below.
    reporte.setTipoEnvio(normal ? "N" : "C");
    reporte.setFechaModBal(
        lastModification != null ? FormatUtils.SimpleDateFormatGuion.format(lastModification)
            : null);
    reporte.setSeal(null);
    reporte.setNoCertificate(null);
    reporte.setCertificate(null);
    reporte.setCuentas(new ArrayList<>());
    // Each remaining row becomes one account line, with its initial balance, charges, credits and
    // current balance formatted to two decimals.
    for (CuentaBalanzaComprobacion cuenta : filterReport) {
      BalanzaCuenta balanza = new BalanzaCuenta();
      balanza.setNumCta(cuenta.getCuenta());
      balanza.setSaldoIni(ConstantsHolder.TWO_DECIMAL_FORMAT.format(cuenta.getSaldoInicial()));
      balanza.setDebe(ConstantsHolder.TWO_DECIMAL_FORMAT.format(cuenta.getCargos()));
      balanza.setHaber(ConstantsHolder.TWO_DECIMAL_FORMAT.format(cuenta.getAbonos()));
      balanza.setSaldoFin(ConstantsHolder.TWO_DECIMAL_FORMAT.format(cuenta.getSaldoActual()));
      reporte.getCuentas().add(balanza);
    }

    //Firma
    if (sign) {
      CertificadoEmisorDto certificadoEmisor = empresaContext.certificadoEmisorDao().findVigente();
      Assert.notNull(certificadoEmisor, "No existen CSD Vigentes");
      byte[] certificateContent = empresaContext.archivoDao()
          .getArchivoData(certificadoEmisor.getArchivoCerId());
      byte[] privateKeyContent = empresaContext.archivoDao()
          .getArchivoData(certificadoEmisor.getArchivoKeyId());
      String strCertificate = CertificateUtils
          .encodeCertificate(CertificateUtils.readCertificate(certificateContent));
      PrivateKey privateKey = CertificateUtils
          .decryptPrivateKey(privateKeyContent, certificadoEmisor.getClave());
      // Same sealing order as the catalog: the balance text is signed while the certificate fields
      // are still unset.
      reporte.setSeal(
          CertificateUtils.signSha1(AccountingReports.buildBalanza(reporte), privateKey));
      reporte.setNoCertificate(certificadoEmisor.getSerie());
      reporte.setCertificate(strCertificate);
    }

    //Empaquetado
    StringBuilder builder = new StringBuilder();
    builder.append(reporte.getRfc());
    builder.append(reporte.getYear());
    builder.append(reporte.getMonth());
    builder.append(normal ? "BN" : "BC");
    return new ContabilidadElectronicaDto(builder.toString() + ".zip",
        toZip(builder.toString(), reporte));
  }


  /**
   * Builds the journal-entries report for one month. tipoSolicitud 1 or 2 (AF, FC) puts
   * opcionalValue into numOrden, and 3 or 4 (DE, CO) puts it into numTramite. Any other value
   * throws a RuntimeException before any query runs.
   */
  @Override
  public ContabilidadElectronicaDto buildElectronicAccountingByPeriod(int year, int month,
      int tipoSolicitud, String opcionalValue, boolean sign) {
    String valor = opcionalValue;
    String numTramite = null;
    String numOrden = null;
    String tipo;
    if (tipoSolicitud == 1) {
      tipo = "AF";
      numOrden = valor;
    } else if (tipoSolicitud == 2) {
      tipo = "FC";
      numOrden = valor;
    } else if (tipoSolicitud == 3) {
      tipo = "DE";
      numTramite = valor;
    } else if (tipoSolicitud == 4) {
      tipo = "CO";
      numTramite = valor;
    } else {
      throw new RuntimeException("No se reconoce el tipo de solicitud: " + tipoSolicitud);
    }

    //Generar fechas inicial y final
    Calendar calendar = DateUtils.getCalendar();
    // Same month window as the catalog, from the first instant to the last millisecond of the
    // month.
    calendar.set(Calendar.YEAR, year);
    calendar.set(Calendar.MONTH, month);
    calendar.set(Calendar.DAY_OF_MONTH, 1);
    calendar.set(Calendar.HOUR_OF_DAY, 0);
    calendar.set(Calendar.MINUTE, 0);
    calendar.set(Calendar.SECOND, 0);
    calendar.set(Calendar.MILLISECOND, 0);
    Date inicial = calendar.getTime();

    calendar.add(Calendar.MONTH, 1);
    calendar.add(Calendar.MILLISECOND, -1);
    Date fin = calendar.getTime();
    // Rows are movement lines joined to their journal entry. Ordering by type descending, then
    // date, then entry id keeps all rows of one entry together, and line number orders them inside
    // it; the grouping loop below depends on that.
    List<PolizaMovimientoConsultaDto> movimientos = empresaContext.polizaDao()
        .findMovimientos(CollectionUtils.toList(FilterFactory.bw("p.fecha", inicial, fin)),
            CollectionUtils
                .toList(Order.desc("p.tipo"), Order.asc("p.fecha"), Order.asc("p.id"),
                    Order.asc("e.numero")), -1, -1);

    //La creación del reporte
    EmpresaDto empresaDto = globalContext.globalEmpresaDao()
        .findBySchema(getConnectionProvider().getDatabaseName());
    PolizasPeriodo reporte = new PolizasPeriodo();
    reporte
        .addNamespace("xsi", "http://www.w3.org/2001/XMLSchema-instance", null);

    reporte
        .addNamespace("PLZ", "http://www.sat.gob.mx/esquemas/ContabilidadE/1_3/PolizasPeriodo",
            "http://www.sat.gob.mx/esquemas/ContabilidadE/1_3/PolizasPeriodo/PolizasPeriodo_1_3.xsd");

    // Here the RFC comes from the global company record for this schema, not from the
    // configuration value the other reports read.
    reporte.setRfc(empresaDto.getRfc());
    reporte.setMonth(FormatUtils.TwoDigitsFormat.format(month+1));
    reporte.setYear(Integer.toString(year));
    reporte.setTipoSolicitud(tipo);
    reporte.setNumOrden(numOrden);
    reporte.setNumTramite(numTramite);
    reporte.setSeal(null);
    reporte.setNoCertificate(null);
    reporte.setCertificate(null);
    reporte.setPolizas(new ArrayList<>());
    // lastId starts at 0, so the first row with a positive entry id opens the first Poliza. Each
    // later change of id opens another one, and every row becomes a Transaccion of the current
    // entry. For example, ids 7, 7, 9 give two entries holding two transactions and one
    // transaction.
    int lastId = 0;
    Poliza poliza = null;
    for (PolizaMovimientoConsultaDto movimiento : movimientos) {
      if (movimiento.getPolizaId() != lastId) {
        lastId = movimiento.getPolizaId();
        poliza = new Poliza();
        // The entry identifier is the entry type text, a colon and the entry number.
        poliza.setNumUnIdenPol(movimiento.getPolizaTipoString() + ":" + movimiento.getPolizaNumero());
        poliza.setFecha(FormatUtils.SimpleDateFormatGuion.format(movimiento.getPolizaFecha()));
        poliza.setConcepto(movimiento.getPolizaConcepto());
        poliza.setTransacciones(new ArrayList<>());
        reporte.getPolizas().add(poliza);
      }
      Transaccion transaccion = new Transaccion();
      transaccion.setNumCta(movimiento.getCuentaContable());
      transaccion.setDesCta(movimiento.getCuentaContableNombre());
      transaccion.setConcepto(movimiento.getConcepto());
      transaccion.setDebe(ConstantsHolder.TWO_DECIMAL_FORMAT.format(movimiento.getCargo()));
      transaccion.setHaber(ConstantsHolder.TWO_DECIMAL_FORMAT.format(movimiento.getAbono()));
      // Voucher, cheque, transfer and other-method lists are set empty; this report fills no
      // payment or voucher detail for a transaction.
      transaccion.setCompNal(new ArrayList<>());
      transaccion.setCompNalOtr(new ArrayList<>());
      transaccion.setCompExt(new ArrayList<>());
      transaccion.setCheques(new ArrayList<>());
      transaccion.setTransferencias(new ArrayList<>());
      transaccion.setOtrosMetodos(new ArrayList<>());
      poliza.getTransacciones().add(transaccion);
    }

    //Firma
    if (sign) {
      CertificadoEmisorDto certificadoEmisor = empresaContext.certificadoEmisorDao().findVigente();
      Assert.notNull(certificadoEmisor, "No existen CSD Vigentes");
      byte[] certificateContent = empresaContext.archivoDao()
          .getArchivoData(certificadoEmisor.getArchivoCerId());
      byte[] privateKeyContent = empresaContext.archivoDao()
          .getArchivoData(certificadoEmisor.getArchivoKeyId());
      String strCertificate = CertificateUtils
          .encodeCertificate(CertificateUtils.readCertificate(certificateContent));
      PrivateKey privateKey = CertificateUtils
          .decryptPrivateKey(privateKeyContent, certificadoEmisor.getClave());
      // Signs the journal text built before the certificate number and certificate are set.
      reporte.setSeal(
          CertificateUtils.signSha1(AccountingReports.buildPolizas(reporte), privateKey));
      reporte.setNoCertificate(certificadoEmisor.getSerie());
      reporte.setCertificate(strCertificate);
    }

    //Empaquetado
    StringBuilder builderName = new StringBuilder();
    builderName.append(reporte.getRfc());
    builderName.append(reporte.getYear());
    builderName.append(reporte.getMonth());
    // PL is the journal-entries suffix on the shared RFC, year and month base.
    builderName.append("PL");
    return new ContabilidadElectronicaDto(builderName.toString() + ".zip",
        toZip(builderName.toString(), reporte));
  }

  /**
   * Builds the account auxiliary for one month, from the movement rows that the accounting report
   * DAO derives for the tree of active accounts.
   */
  @Override
  public ContabilidadElectronicaDto buildElectronicAccountingByMonth(int year, int month,
      int tipoSolicitud, String opcionalValue, boolean sign) {
    // Same year and zero-based month checks as the catalog; the request-type mapping below matches
    // the journal report.
    Assert.isTrue(year >= 2010, "El año debe ser mayor o igual a 2010");
    Assert.isTrue(month >= 0 && month <= 11, "El mes debe ser calendar-based (cero based)");

    String valor = opcionalValue;
    String numTramite = null;
    String numOrden = null;
    String tipo;
    if (tipoSolicitud == 1) {
      tipo = "AF";
      numOrden = valor;
    } else if (tipoSolicitud == 2) {
      tipo = "FC";
      numOrden = valor;
    } else if (tipoSolicitud == 3) {
      tipo = "DE";
      numTramite = valor;
    } else if (tipoSolicitud == 4) {
      tipo = "CO";
      numTramite = valor;
    } else {
      throw new RuntimeException("No se reconoce el tipo de solicitud: " + tipoSolicitud);
    }

    //Generar fechas inicial y final
    Calendar calendar = DateUtils.getCalendar();
    calendar.set(Calendar.YEAR, year);
    calendar.set(Calendar.MONTH, month);
    calendar.set(Calendar.DAY_OF_MONTH, 1);
    calendar.set(Calendar.HOUR_OF_DAY, 0);
    calendar.set(Calendar.MINUTE, 0);
    calendar.set(Calendar.SECOND, 0);
    calendar.set(Calendar.MILLISECOND, 0);
    Date inicial = calendar.getTime();

    calendar.add(Calendar.MONTH, 1);
    calendar.add(Calendar.MILLISECOND, -1);
    Date fin = calendar.getTime();

    //Obtener cuentas contables, crear un árbol
    Map<Integer, CuentaContableTreeDto> treeDtos = empresaContext.cuentaContableDao()
        .find(CollectionUtils.toList(FilterFactory.eq("e.inactiva", false)),
            CollectionUtils.toList(Order.asc("e.cuenta")), -1, -1)
        .stream()
        .map(c -> CuentaContableTreeDto.toNormal(c))
        .collect(Collectors.toMap(CuentaContableTreeDto::getId, Function.identity()));
    // Accounts with subcuentaDeId 0 are roots, and the others attach to a parent that must also be
    // active, since inactive accounts were filtered out and get would return null.
    // Collectors.toMap above throws on a duplicate id. Children are attached in HashMap iteration
    // order, not in the ascending account order of the query.
    List<CuentaContableTreeDto> raizDtos = new ArrayList<>();
    treeDtos.values().forEach(c -> {
      if (c.getSubcuentaDeId() == 0) {
        raizDtos.add(c);
      } else {
        treeDtos.get(c.getSubcuentaDeId()).agregarHijo(c);
      }
    });

    // The movement rows are read from the "movs" entry of the returned map.
    Map<String, Object> result = empresaContext
        .reporteContabilidadDao()
        .buildAuxiliarMovements(inicial, fin, 2, raizDtos);
    List<MovimientoAuxiliar> movimientos = (List<MovimientoAuxiliar>) result
        .get("movs");

    //La creación del reporte
    AuxiliarCuentas reporte = new AuxiliarCuentas();
    reporte
        .addNamespace("xsi", "http://www.w3.org/2001/XMLSchema-instance", null);

    reporte
        .addNamespace("AuxiliarCtas",
            "http://www.sat.gob.mx/esquemas/ContabilidadE/1_3/AuxiliarCtas",
            "http://www.sat.gob.mx/esquemas/ContabilidadE/1_3/AuxiliarCtas/AuxiliarCtas_1_3.xsd");

    reporte
        .setRfc(empresaContext.configuracionDao().getValue("__004__"));
    reporte.setMonth(FormatUtils.TwoDigitsFormat.format(month+1));
    reporte.setYear(Integer.toString(year));
    reporte.setTipoSolicitud(tipo);
    reporte.setNumOrden(numOrden);
    reporte.setNumTramite(numTramite);
    reporte.setSeal(null);
    reporte.setNoCertificate(null);
    reporte.setCertificate(null);
    reporte.setCuentas(new ArrayList<>());
    //Clase 1: cuenta; le siguen sus movimientos (clase 2) y el registro con el saldo final
    for (int index = 0; index < movimientos.size(); index++) {
      MovimientoAuxiliar movimiento = movimientos.get(index);
      // A type 1 row opens an account only when the next row is type 2 or 3. A header that is the
      // last row, or that is followed by another header, is skipped.
      if (movimiento.getTipo() == 1 && index + 1 < movimientos
          .size()) {
        MovimientoAuxiliar nextMov = movimientos.get(index + 1);
        if (nextMov.getTipo() == 2 || nextMov.getTipo() == 3) {
          AuxiliarCuenta cuenta = new AuxiliarCuenta();
          cuenta.setNumCta(movimiento.getCuenta());
          cuenta.setDesCta(movimiento.getDescripcion1());
          // The initial balance is the header row's saldoActual.
          cuenta.setSaldoIni(ConstantsHolder.TWO_DECIMAL_FORMAT.format(movimiento.getSaldoActual()));
          cuenta.setDetalles(new ArrayList<>());
          // Moves the index onto the row after the header, and the while loop consumes each
          // consecutive type 2 row as one detail. The first non-2 row closes the account, and the
          // outer increment then steps past it. A run of type 2 rows must be followed by another
          // row, because get(++index) past the end throws. For example, types 1,2,2,3,1,3 give one
          // account with two details closed by position 3, then one account with no details closed
          // by position 5.
          nextMov = movimientos.get(++index);
          while (nextMov.getTipo() == 2) {
            AuxiliarCuentaDetalle detalle = new AuxiliarCuentaDetalle();
            detalle.setFecha(FormatUtils.SimpleDateFormatGuion.format(nextMov.getFecha()));
            // The entry identifier is the movement type, a colon and the entry number, the same
            // shape as in the journal report.
            detalle.setNumUnIdenPol(nextMov.getTipoMovimiento() + ":" + Integer.toString(nextMov.getNumero()));
            detalle.setConcepto(nextMov.getDescripcion1());
            detalle.setDebe(ConstantsHolder.TWO_DECIMAL_FORMAT.format(nextMov.getCargo()));
            detalle.setHaber(ConstantsHolder.TWO_DECIMAL_FORMAT.format(nextMov.getAbono()));
            cuenta.getDetalles().add(detalle);
            nextMov = movimientos.get(++index);
          }
          // The final balance is taken from whichever row ended the run of details, not
          // necessarily a type 3 row.
          cuenta.setSaldoFin(ConstantsHolder.TWO_DECIMAL_FORMAT.format(nextMov.getSaldoActual()));
          reporte.getCuentas().add(cuenta);
        }
      }
    }

    //Firma
    if (sign) {
      CertificadoEmisorDto certificadoEmisor = empresaContext.certificadoEmisorDao().findVigente();
      Assert.notNull(certificadoEmisor, "No existen CSD Vigentes");
      byte[] certificateContent = empresaContext.archivoDao()
          .getArchivoData(certificadoEmisor.getArchivoCerId());
      byte[] privateKeyContent = empresaContext.archivoDao()
          .getArchivoData(certificadoEmisor.getArchivoKeyId());
      String strCertificate = CertificateUtils
          .encodeCertificate(CertificateUtils.readCertificate(certificateContent));
      PrivateKey privateKey = CertificateUtils
          .decryptPrivateKey(privateKeyContent, certificadoEmisor.getClave());
      reporte.setSeal(
          CertificateUtils.signSha1(AccountingReports.buildAuxiliaryAccounts(reporte), privateKey));
      reporte.setNoCertificate(certificadoEmisor.getSerie());
      reporte.setCertificate(strCertificate);
    }

    //Empaquetado
    StringBuilder builder = new StringBuilder();
    builder.append(reporte.getRfc());
    builder.append(reporte.getYear());
    builder.append(reporte.getMonth());
    // XC is the account auxiliary suffix.
    builder.append("XC");
    return new ContabilidadElectronicaDto(builder.toString() + ".zip",
        toZip(builder.toString(), reporte));
  }

  /**
   * Builds the folio auxiliary for the month window. It emits one detail per journal entry dated
   * in the month, listing the income and expense documents linked to that entry. The request-type
   * mapping matches the journal report.
   */
  @Override
  public ContabilidadElectronicaDto buildElectronicAccountingByYear(int year, int month,
      int tipoSolicitud, String opcionalValue, boolean sign) {
    String valor = opcionalValue;
    String numTramite = null;
    String numOrden = null;
    String tipo;
    if (tipoSolicitud == 1) {
      tipo = "AF";
      numOrden = valor;
    } else if (tipoSolicitud == 2) {
      tipo = "FC";
      numOrden = valor;
    } else if (tipoSolicitud == 3) {
      tipo = "DE";
      numTramite = valor;
    } else if (tipoSolicitud == 4) {
      tipo = "CO";
      numTramite = valor;
    } else {
      throw new RuntimeException("No se reconoce el tipo de solicitud: " + tipoSolicitud);
    }

    //Generar fechas inicial y final
    Calendar calendar = DateUtils.getCalendar();
    calendar.set(Calendar.YEAR, year);
    calendar.set(Calendar.MONTH, month);
    calendar.set(Calendar.DAY_OF_MONTH, 1);
    calendar.set(Calendar.HOUR_OF_DAY, 0);
    calendar.set(Calendar.MINUTE, 0);
    calendar.set(Calendar.SECOND, 0);
    calendar.set(Calendar.MILLISECOND, 0);
    Date inicial = calendar.getTime();

    calendar.add(Calendar.MONTH, 1);
    calendar.add(Calendar.MILLISECOND, -1);
    Date fin = calendar.getTime();

    //Pólizas del periodo
    List<PolizaDto> polizas = empresaContext.polizaDao()
        .find(CollectionUtils.toList(FilterFactory.bw("e.fecha", inicial, fin)),
            CollectionUtils
                .toList(Order.asc("e.tipo"), Order.asc("e.fecha"), Order.asc("e.numero")), -1, -1);

    // One mapper instance turns rows from both voucher queries into PolizaComprobanteDto.
    PolizaComprobanteMapper mapper = new PolizaComprobanteMapper(this);

    // Income documents linked through the polizaingreso table to entries dated in the month. The
    // entry id is projected as "id", so the grouping below keys on the entry, not on the document.
    // Left joins keep a link row even when its document or person is missing.
    List<PolizaComprobanteDto> comprobantesIngreso = queryList(
        Query.select(getConnectionProvider().getDatabaseName(), "polizaingreso as e")
            .setProjection(Projections.createList()
                .add(Projections.property("e.poliza_id", "id"))
                .add(Projections.property("i.id", "compId"))
                .add(Projections.property("i.modalidad", "modalidad"))
                .add(Projections.property("i.serie"))
                .add(Projections.property("i.folio"))
                .add(Projections.property("i.uuid"))
                .add(Projections.property("i.total"))
                .add(Projections.property("p.rfc", "personaRfc")))
            .leftJoin("poliza as po", "po.id", "e.poliza_id")
            .leftJoin("ingreso as i", "i.id", "e.ingreso_id")
            .leftJoin("persona as p", "p.id", "i.persona_id")
            .add(Restrictions.bw("po.fecha", inicial, fin)), mapper);
    // The same projection for expense documents through polizaegreso and egreso, so both result
    // lists share one shape.
    List<PolizaComprobanteDto> comprobantesEgreso = queryList(
        Query.select(getConnectionProvider().getDatabaseName(), "polizaegreso as e")
            .setProjection(Projections.createList()
                .add(Projections.property("e.poliza_id", "id"))
                .add(Projections.property("i.id", "compId"))
                .add(Projections.property("i.modalidad", "modalidad"))
                .add(Projections.property("i.serie"))
                .add(Projections.property("i.folio"))
                .add(Projections.property("i.uuid"))
                .add(Projections.property("i.total"))
                .add(Projections.property("p.rfc", "personaRfc")))
            .leftJoin("poliza as po", "po.id", "e.poliza_id")
            .leftJoin("egreso as i", "i.id", "e.egreso_id")
            .leftJoin("persona as p", "p.id", "i.persona_id")
            .add(Restrictions.bw("po.fecha", inicial, fin)), mapper);
    // Groups each list by entry id; an entry with several linked documents gets one list, in query
    // order.
    Map<Integer, List<PolizaComprobanteDto>> comprobantesIngresoMap = new HashMap<>();
    for (PolizaComprobanteDto poliza : comprobantesIngreso) {
      List<PolizaComprobanteDto> list = comprobantesIngresoMap.get(poliza.getId());
      if (list == null) {
        comprobantesIngresoMap.put(poliza.getId(), list = new ArrayList<>());
      }
      list.add(poliza);
    }
    Map<Integer, List<PolizaComprobanteDto>> comprobantesEgresoMap = new HashMap<>();
    for (PolizaComprobanteDto poliza : comprobantesEgreso) {
      List<PolizaComprobanteDto> list = comprobantesEgresoMap.get(poliza.getId());
      if (list == null) {
        comprobantesEgresoMap.put(poliza.getId(), list = new ArrayList<>());
      }
      list.add(poliza);
    }

    //La creación del reporte
    FolioReport reporte = new FolioReport();
    reporte
        .addNamespace("xsi", "http://www.w3.org/2001/XMLSchema-instance", null);

    reporte
        .addNamespace("RepAux",
            "http://www.sat.gob.mx/esquemas/ContabilidadE/1_3/AuxiliarFolios",
            "http://www.sat.gob.mx/esquemas/ContabilidadE/1_3/AuxiliarFolios/AuxiliarFolios_1_3.xsd");

    reporte
        .setRfc(empresaContext.configuracionDao().getValue("__004__"));
    reporte.setMonth(FormatUtils.TwoDigitsFormat.format(month+1));
    reporte.setYear(Integer.toString(year));
    reporte.setRequestType(tipo);
    reporte.setOrderNumber(numOrden);
    reporte.setProcedureNumber(numTramite);
    reporte.setSeal(null);
    reporte.setNoCertificate(null);
    reporte.setCertificate(null);
    reporte.setDetails(new ArrayList<>());
    // Entries follow the query order of type, date and number. Each entry gets a detail even when
    // it has no linked documents.
    for (PolizaDto poliza : polizas) {
      FolioDetail detalle = new FolioDetail();
      detalle.setPolicyId(poliza.getTipoString() + ":" + poliza.getNumero());
      detalle.setDate(FormatUtils.SimpleDateFormatGuion.format(poliza.getFecha()));
      detalle.setNationalVouchers(new ArrayList<>());
      detalle.setOtherNationalVouchers(new ArrayList<>());
      // The foreign voucher list is left empty in this report.
      detalle.setForeignVouchers(new ArrayList<>());
      reporte.getDetails().add(detalle);
      // Payment method, currency and exchange rate come from the entry and are copied onto every
      // voucher of that entry. Blank strings become null, and the rate is written with five
      // decimals, or null when absent.
      String metodoPago = StringUtils.trimToNull(poliza.getClaveMetodo());
      String moneda = StringUtils.trimToNull(poliza.getCodigoMoneda());
      String tipoCambio = poliza.getTipoCambio() != null
          ? ConstantsHolder.FIVE_DECIMAL_FORMAT.format(poliza.getTipoCambio()) : null;
      List<PolizaComprobanteDto> ingresos = comprobantesIngresoMap.get(poliza.getId());
      List<PolizaComprobanteDto> egresos = comprobantesEgresoMap.get(poliza.getId());
      // Income documents are listed before expense documents.
      List<PolizaComprobanteDto> comprobantes = new ArrayList<>();
      if (ingresos != null) {
        comprobantes.addAll(ingresos);
      }
      if (egresos != null) {
        comprobantes.addAll(egresos);
      }
      for (PolizaComprobanteDto comprobante : comprobantes) {
        String modalidad = comprobante.getModalidad();
        String serieFolio = comprobante.getSerieFolio();
        String status = comprobante.getStatus();
        String uuid = comprobante.getUuid();
        BigDecimal total = comprobante.getTotal();
        String personaRfc = comprobante.getPersonaRfc();
        // Only the exact modality "CFDI" goes to the national list with its UUID. Any other value,
        // including null, becomes an other-national voucher carrying series and folio text
        // instead.
        if ("CFDI".equals(modalidad)) {
          NationalVoucherFolio folio = new NationalVoucherFolio();
          folio.setUuid(uuid);
          folio.setRfc(personaRfc);
          folio.setTotalAmount(ConstantsHolder.TWO_DECIMAL_FORMAT.format(total));
          folio.setPaymentMethod(metodoPago);
          folio.setCurrency(moneda);
          folio.setExchangeRate(tipoCambio);
          detalle.getNationalVouchers().add(folio);
        } else {
          NationalOtherVoucherFolio otroFolio = new NationalOtherVoucherFolio();
          otroFolio.setSerie(serieFolio);
          otroFolio.setFolioNumber(status);
          otroFolio.setRfc(personaRfc);
          otroFolio.setTotalAmount(ConstantsHolder.TWO_DECIMAL_FORMAT.format(total));
          otroFolio.setPaymentMethod(metodoPago);
          otroFolio.setCurrency(moneda);
          otroFolio.setExchangeRate(tipoCambio);
          detalle.getOtherNationalVouchers().add(otroFolio);
        }
      }
    }

    //Firma
    if (sign) {
      CertificadoEmisorDto certificadoEmisor = empresaContext.certificadoEmisorDao().findVigente();
      Assert.notNull(certificadoEmisor, "No existen CSD Vigentes");
      byte[] certificateContent = empresaContext.archivoDao()
          .getArchivoData(certificadoEmisor.getArchivoCerId());
      byte[] privateKeyContent = empresaContext.archivoDao()
          .getArchivoData(certificadoEmisor.getArchivoKeyId());
      String strCertificate = CertificateUtils
          .encodeCertificate(CertificateUtils.readCertificate(certificateContent));
      PrivateKey privateKey = CertificateUtils
          .decryptPrivateKey(privateKeyContent, certificadoEmisor.getClave());
      // Signs the folio text built before the certificate number and certificate are set.
      reporte.setSeal(
          CertificateUtils.signSha1(AccountingReports.buildAuxiliaryFolios(reporte), privateKey));
      reporte.setNoCertificate(certificadoEmisor.getSerie());
      reporte.setCertificate(strCertificate);
    }

    //Empaquetado
    StringBuilder builder = new StringBuilder();
    builder.append(reporte.getRfc());
    builder.append(reporte.getYear());
    builder.append(reporte.getMonth());
    // XF is the folio auxiliary suffix.
    builder.append("XF");
    return new ContabilidadElectronicaDto(builder.toString() + ".zip",
        toZip(builder.toString(), reporte));
  }

  /**
   * Serializes the report into pretty-printed XML through a jsoup document and packs it as one zip
   * entry named strName plus ".xml". It returns the bytes of the whole archive.
   */
  private byte[] toZip(String strName, FiscalReportBase report) {

    Document document = CfdiXml.newDocument();
    document.outputSettings().prettyPrint(true);
    document.outputSettings().syntax(Syntax.xml);
    report.writeTo(document);

    byte[] xmlContent;
    ByteArrayOutputStream out = new ByteArrayOutputStream();
    ZipOutputStream zipOut = new ZipOutputStream(out);
    try {
      // The XML text is encoded as UTF-8, and the entry size is the byte count, so multi-byte
      // characters such as ñ are counted in bytes.
      byte[] xmlContentByte = document.toString().getBytes(StandardCharsets.UTF_8);

      ZipEntry e = new ZipEntry(strName + ".xml");
      e.setSize(xmlContentByte.length);
      zipOut.putNextEntry(e);
      IOUtils.write(xmlContentByte, zipOut);
      zipOut.closeEntry();
    } catch (IOException e) {
      // An IOException during writing is only printed. The finally block still finishes the
      // archive, and the method returns whatever bytes were written.
      e.printStackTrace();
    } finally {
      try {
        // finish writes the zip's closing directory before the bytes are read. Each close step
        // catches its own IOException so that the later steps still run.
        zipOut.finish();
      } catch (IOException ignore) {
      }
      try {
        zipOut.close();
      } catch (IOException ignore) {
      }
      try {
        out.close();
      } catch (IOException ignore) {
      }
    }
    // ByteArrayOutputStream keeps its contents after close, so reading them here works.
    xmlContent = out.toByteArray();
    return xmlContent;
  }
}
