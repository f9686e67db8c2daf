/*
 * Turns the company's chart of accounts, balances, journal entries and their linked income and
 * expense documents into five monthly electronic-accounting XML reports, each returned as a zip
 * holding one XML entry. The build methods share one shape. They resolve the period and, for the
 * three request-based reports, map requestType to a two-letter request code. They then query data
 * through the injected data contexts or through Query objects run on the inherited JDBC template,
 * fill a report bean, optionally seal it with the current issuer certificate and pass it to
 * zipXml. No state is kept between calls beyond the two injected contexts.
 */
package com.belnovio.cofac.service.impl.dao.fixedasset;

import com.belnovio.cofac.accounting2.DocumentFileCache;
import com.belnovio.cofac.accounting2.MonthNames;
import com.belnovio.cofac.cfdi.accounting.AccountingXml;
import com.belnovio.cofac.contabilidad.auxiliar.AuxiliarCuentas;
import com.belnovio.cofac.contabilidad.auxiliar.CuentaAuxiliar;
import com.belnovio.cofac.contabilidad.auxiliar.Movimiento;
import com.belnovio.cofac.cfdi.accounting.catalog.CatalogAccount;
import com.belnovio.cofac.cfdi.accounting.catalog.CatalogRoot;
import com.belnovio.cofac.cfdi.accounting.folios.AuxFolioReport;
import com.belnovio.cofac.cfdi.accounting.folios.CfdiCbbReceipt;
import com.belnovio.cofac.cfdi.accounting.folios.PolicyDetail;
import com.belnovio.cofac.cfdi.accounting.folios.UuidReceipt;
import com.belnovio.cofac.policy.AccountMovement;
import com.belnovio.cofac.policy.PolicyEntry;
import com.belnovio.cofac.policy.PolicyReport;
import com.belnovio.cofac.trialbalance.AccountBalance;
import com.belnovio.cofac.trialbalance.TrialBalance;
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
import com.belnovio.cofac.ingreso.QueryDaoSupport;
import com.belnovio.cofac.spring.main.EmpresaDataContext;
import com.belnovio.cofac.spring.main.GlobalDataContext;
import com.belnovio.cofac.util.CertificateUtils;
import com.belnovio.cofac.util.sort.CuentaContableComparator;
import com.belnovio.common.querier.FilterFactory;
import com.belnovio.common.querier.Order;
import com.belnovio.common.util.DateUtils;
import com.belnovio.common.util.FormatUtils;
import com.belnovio.querier.Query;
import com.belnovio.querier.projection.Projections;
import com.belnovio.querier.restriction.Restrictions;
import com.belnovio.cfdi.SatUtil;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.math.BigDecimal;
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

import org.apache.commons.io.FileUtils;
import org.apache.commons.lang3.StringUtils;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.util.Assert;

/**
 * The implemented interface has the same simple name as this class, so it is referenced by its
 * fully qualified name. The schema and JDBC template used by the raw queries are inherited from
 * QueryDaoSupport.
 */
public class ContabilidadElectronicaService extends QueryDaoSupport implements com.belnovio.cofac.service.api.accounting.electronic.ContabilidadElectronicaService {

    /**
     * Used only by buildPolizas, to look up the company record for the current schema and take its
     * RFC.
     */
    @Autowired
    private GlobalDataContext globalDataContext;
    /**
     * Supplies every per-company DAO used here: accounts, configuration, journal entries, report
     * queries, issuer certificates and stored files.
     */
    @Autowired
    private EmpresaDataContext empresaDataContext;

    /**
     * Builds the account catalog for one month. With bc set, every major account and its direct
     * children are included whatever their registration date; otherwise only those registered
     * within the month are included. usa adds the seal, and the method returns null when no
     * account qualifies.
     */
    @Override
    public ContabilidadElectronicaDto buildCatalogo(int year, int month, boolean bc, boolean usa) {
        Calendar calendar;
        List<CuentaContableDto> cuentas;
        List<CuentaContableTreeDto> arrayList;
        CertificadoEmisorDto certificadoEmisorDto;

        // Both checks throw IllegalArgumentException through Spring's Assert; month is zero-based,
        // so 0 is January and 11 is December.
        Assert.isTrue(year >= 2010, "El año debe ser mayor o igual a 2010");
        Assert.isTrue((month >= 0) && (month <= 11), "El mes debe ser calendar-based (cero based)");

        // Every field below the month is zeroed so inicio is exactly midnight on day 1 of the
        // requested month.
        calendar = DateUtils.getCalendar();
        calendar.set(Calendar.YEAR, year);
        calendar.set(Calendar.MONTH, month);
        calendar.set(Calendar.DAY_OF_MONTH, 1);
        calendar.set(Calendar.HOUR_OF_DAY, 0);
        calendar.set(Calendar.MINUTE, 0);
        calendar.set(Calendar.SECOND, 0);
        calendar.set(Calendar.MILLISECOND, 0);
        Date inicio = calendar.getTime();
        // Moving one month ahead and back one millisecond gives the last instant of the month
        // whatever its length; for month 1 the range runs from the start of February to the
        // millisecond before March begins.
        calendar.add(Calendar.MONTH, 1);
        calendar.add(Calendar.MILLISECOND, -1);
        Date fin = calendar.getTime();

        // Loads all accounts with no filter, order or paging limit, then sorts them with
        // CuentaContableComparator; roots and the children added to each node keep that order.
        cuentas = empresaDataContext.cuentaContableDao().find(null, null, -1, -1);
        Collections.sort(cuentas, new CuentaContableComparator());
        // The first pass creates one tree node per account id so the second pass can link a child
        // to its parent even when the child sorts before the parent.
        Map<Integer, CuentaContableTreeDto> map = new HashMap<>();
        for (CuentaContableDto cuenta : cuentas) {
            map.put(cuenta.getId(), CuentaContableTreeDto.toNormal(cuenta));
        }
        List<CuentaContableTreeDto> raices = new ArrayList<>();
        for (CuentaContableDto cuenta : cuentas) {
            CuentaContableTreeDto nodo = map.get(cuenta.getId());
            // An account with subcuentaDeId above 0 is attached to its parent node, which must be
            // among the loaded accounts for padre to be non-null; accounts with 0 or less become
            // roots.
            if (cuenta.getSubcuentaDeId() > 0) {
                CuentaContableTreeDto padre = map.get(cuenta.getSubcuentaDeId());
                padre.agregarHijo(nodo);
            } else {
                raices.add(nodo);
            }
        }
        // Collects depth-first from each root in comparator order, and the catalog lists accounts
        // in that same order.
        arrayList = new ArrayList<>();
        for (CuentaContableTreeDto nodo : raices) {
            collectCuentas(arrayList, nodo, inicio, fin, bc);
        }
        // An empty selection yields null instead of an empty zip, so callers must handle a null
        // result.
        if (arrayList.size() == 0) {
            return null;
        }
        // Every selected account must carry a non-blank grouping code; the first one without it
        // aborts the whole build, and the message names its account number.
        for (CuentaContableTreeDto nodo : arrayList) {
            Assert.notNull(StringUtils.trimToNull(nodo.getCodigoAgrupador()), "La cuenta '" + nodo.getCuenta() + "' no posee el código agrupador del SAT");
        }
        // Seal, certificate number and certificate start null and stay null unless usa is set.
        CatalogRoot catalogo = new CatalogRoot();
        catalogo.setVersion("1.3");
        catalogo.setRfc(empresaDataContext.configuracionDao().getValor("__004__"));
        // The month is written one-based with two digits, so month 0 becomes 01 and month 10
        // becomes 11.
        catalogo.setMonth(FormatUtils.TwoDigitsFormat.format(month + 1));
        catalogo.setYear(Integer.toString(year));
        catalogo.setSeal(null);
        catalogo.setCertificateNumber(null);
        catalogo.setCertificate(null);
        catalogo.setAccounts(new ArrayList());
        for (CuentaContableTreeDto nodo : arrayList) {
            CatalogAccount catalogAccount = new CatalogAccount();
            catalogAccount.setGroupingCode(nodo.getCodigoAgrupador());
            catalogAccount.setAccountNumber(nodo.getCuenta());
            catalogAccount.setDescription(nodo.getNombre());
            // Major accounts are written at level 1 with no parent. Any other account is level 2
            // and names its parent's account number, so deeper nesting is flattened to level 2.
            catalogAccount.setParentAccount(nodo.isMayor() ? null : nodo.getSubcuentaDeCuenta());
            catalogAccount.setLevel(Integer.toString(nodo.isMayor() ? 1 : 2));
            // Only the exact text Deudora maps to D; any other nature, including null, becomes A.
            catalogAccount.setNature("Deudora".equals(nodo.getNaturaleza()) ? "D" : "A");
            catalogo.getAccounts().add(catalogAccount);
        }
        // Signing runs after all accounts are added and while seal and certificate fields are
        // still null. The catalog is written to a temporary XML file, transformed by
        // AccountingXml.toCatalogHtml and signed with SHA-1 using the private key opened with the
        // stored password.
        if (usa) {
            // Requires a current issuer certificate; without one, the assertion aborts the build.
            certificadoEmisorDto = empresaDataContext.certificadoEmisorDao().findVigente();
            Assert.notNull(certificadoEmisorDto, "No existen CSD Vigentes");
            // The certificate and key files are resolved from their stored file ids through
            // DocumentFileCache.
            File cerFileForCompany = DocumentFileCache.getCerFileForCompany(getQueryContext(), certificadoEmisorDto.getArchivoCerId(), empresaDataContext.archivoDao());
            File keyFileForCompany = DocumentFileCache.getKeyFileForCompany(getQueryContext(), certificadoEmisorDto.getArchivoKeyId(), empresaDataContext.archivoDao());
            // The certificate is embedded as Base64 with its whitespace trimmed.
            String trimWhitespace = CertificateUtils.trimWhitespace(CertificateUtils.encodeCertificateBase64(CertificateUtils.loadCertificate(cerFileForCompany)));
            PrivateKey loadPrivateKey = CertificateUtils.loadPrivateKey(keyFileForCompany, certificadoEmisorDto.getClave());
            catalogo.setSeal(CertificateUtils.signSha1(AccountingXml.toCatalogHtml(AccountingXml.writeToTempFile(catalogo)), loadPrivateKey));
            catalogo.setCertificateNumber(certificadoEmisorDto.getSerie());
            catalogo.setCertificate(trimWhitespace);
        }
        // The base name is RFC, year, two-digit month and CT, for example RFC followed by the
        // year, 01 and CT for month 0. It names the zip and, inside zipXml, its single XML entry.
        StringBuilder sb = new StringBuilder();
        sb.append(catalogo.getRfc());
        sb.append(catalogo.getYear());
        sb.append(catalogo.getMonth());
        sb.append("CT");
        return new ContabilidadElectronicaDto(sb.toString() + ".zip", zipXml(sb.toString(), catalogo));
    }

    // Adds each account of major (and its direct children) that was registered in the period, or all of them when bc is set
    private void collectCuentas(List<CuentaContableTreeDto> list, CuentaContableTreeDto cuentaContableTreeDto, Date date, Date date2, boolean bc) {
        // Only a major node adds anything: itself when bc is set or when its registration date
        // passes DateUtils.bw against the period bounds, then each direct child under the same
        // test. A non-major node is only ever added through its parent.
        if (cuentaContableTreeDto.isMayor()) {
            if (bc || DateUtils.bw(cuentaContableTreeDto.getRegistro(), date, date2)) {
                list.add(cuentaContableTreeDto);
            }
            if (cuentaContableTreeDto.getHijos() != null) {
                // The double cast through the raw List turns the children list into a list of tree
                // nodes without a checked conversion.
                for (CuentaContableTreeDto cuentaContableTreeDto2 : (List<CuentaContableTreeDto>) (List) cuentaContableTreeDto.getHijos()) {
                    if (bc || DateUtils.bw(cuentaContableTreeDto2.getRegistro(), date, date2)) {
                        list.add(cuentaContableTreeDto2);
                    }
                }
            }
        }
        // Recursion visits every child whether or not the parent was added, so a major account
        // nested below other accounts is still examined.
        if (cuentaContableTreeDto.getHijos() != null) {
            for (CuentaContableTreeDto cuentaContableTreeDto2 : (List<CuentaContableTreeDto>) (List) cuentaContableTreeDto.getHijos()) {
                collectCuentas(list, cuentaContableTreeDto2, date, date2, bc);
            }
        }
    }

    /**
     * Builds the trial balance for one month, or for the whole year when month is -1. normal
     * chooses between an N and a C submission, incluirOrden and incluirComplementarias keep
     * accounts of those types, and usa seals the result.
     */
    @Override
    public ContabilidadElectronicaDto buildBalanza(int year, int month, boolean normal, boolean incluirOrden, boolean incluirComplementarias, boolean usa) {
        int month2;
        int month3;
        int periodoInicial;
        ArrayList arrayList;
        Set<String> arrayList2;
        Date fechaModificacion;
        TrialBalance trialBalance;
        AccountBalance accountBalance;
        CertificadoEmisorDto certificadoEmisorDto;
        Assert.isTrue(year >= 2010, "El año debe ser mayor o igual a 2010");
        Assert.isTrue((month >= -1) && (month <= 11), "El mes debe ser calendar-based (cero based)");
        // A month of -1 expands to months 0 through 11 with initial period 3, and a single month m
        // uses m through m with initial period 1. For month -1 the three values are 0, 11 and 3;
        // for month 4 they are 4, 4 and 1.
        if (month == -1) {
            month2 = 0;
        } else {
            month2 = month;
        }
        if (month == -1) {
            month3 = 11;
        } else {
            month3 = month;
        }
        if (month == -1) {
            periodoInicial = 3;
        } else {
            periodoInicial = 1;
        }
        // The report call returns a map and only its movs list is read; the trailing 3 and 5 are
        // passed as they are.
        List<CuentaBalanzaComprobacion> movs = (List) empresaDataContext.reporteContabilidadDao().balanzaComprobacion(year, month2, month3, periodoInicial, 3, 5).get("movs");
        // Without exclusions the query result is used directly; otherwise it is replaced below by
        // a filtered copy.
        List<CuentaBalanzaComprobacion> arrayList3 = movs;
        arrayList = new ArrayList();
        // Account types to drop are collected by name. If both flags are true the list stays empty
        // and no filtering query runs.
        if (!incluirOrden) {
            arrayList.add("Orden");
        }
        if (!incluirComplementarias) {
            arrayList.add("Complementaria");
        }
        if (arrayList.size() > 0) {
            // Excluded accounts are matched against balance rows by account number string, held in
            // a set for quick lookups.
            List<CuentaContableDto> cuentasExcluidas = empresaDataContext.cuentaContableDao().find(FilterFactory.toList(FilterFactory.in("e.tipo", arrayList)), null, -1, -1);
            arrayList2 = new HashSet<>();
            for (CuentaContableDto cuenta : cuentasExcluidas) {
                arrayList2.add(cuenta.getCuenta());
            }
            arrayList3 = new ArrayList();
            for (CuentaBalanzaComprobacion comprobacion : movs) {
                if (!arrayList2.contains(comprobacion.getCuenta())) {
                    arrayList3.add(comprobacion);
                }
            }
        }
        boolean booleanValue;
        booleanValue = false;
        // After filtering, at least one major account must remain, or the assertion aborts the
        // build.
        for (CuentaBalanzaComprobacion comprobacion : arrayList3) {
            if (comprobacion.isMayor()) {
                booleanValue = true;
                break;
            }
        }
        Assert.isTrue(booleanValue, "No existe ninguna cuenta de mayor con información");
        fechaModificacion = null;
        // For a complementary submission, the latest modification timestamp of the year's journal
        // entries becomes the modification date, narrowed to period month + 1 when a single month
        // is asked. A normal submission leaves it null.
        if (!normal) {
            Query query = Query.select(getQueryContext().getSchema(), "poliza as e").setProjection(Projections.max("e.fechaModificacion")).add(Restrictions.eq("e.ejercicio", Integer.valueOf(year)));
            if (month >= 0) {
                query.add(Restrictions.eq("e.periodo", Integer.valueOf(month + 1)));
            }
            // A MAX over no matching rows returns null, which leaves the modification date unset.
            fechaModificacion = getJdbcTemplate().queryForObject(query.getSql(), query.getArgs(), query.getTypes(), Date.class);
        }
        trialBalance = new TrialBalance();
        trialBalance.setVersion("1.3");
        trialBalance.setRfc(empresaDataContext.configuracionDao().getValor("__004__"));
        // The annual request is sent as month 13; otherwise the month is one-based with two
        // digits, so month 4 gives 05.
        trialBalance.setMonth(month == -1 ? "13" : FormatUtils.TwoDigitsFormat.format(month + 1));
        trialBalance.setYear(Integer.toString(year));
        trialBalance.setSubmissionType(normal ? "N" : "C");
        trialBalance.setModificationDate(fechaModificacion == null ? null : FormatUtils.SimpleDateFormatGuion.format((java.util.Date) fechaModificacion));
        trialBalance.setSeal(null);
        trialBalance.setCertificateNumber(null);
        trialBalance.setCertificate(null);
        trialBalance.setAccounts(new ArrayList());
        // Each remaining row, major or not, becomes one balance line with its four amounts
        // formatted through SatUtil.twoDecimalFormat.
        for (CuentaBalanzaComprobacion comprobacion : arrayList3) {
            accountBalance = new AccountBalance();
            accountBalance.setAccountNumber(comprobacion.getCuenta());
            accountBalance.setInitialBalance(SatUtil.twoDecimalFormat.format(comprobacion.getSaldoInicial()));
            accountBalance.setDebit(SatUtil.twoDecimalFormat.format(comprobacion.getCargos()));
            accountBalance.setCredit(SatUtil.twoDecimalFormat.format(comprobacion.getAbonos()));
            accountBalance.setFinalBalance(SatUtil.twoDecimalFormat.format(comprobacion.getSaldoActual()));
            trialBalance.getAccounts().add(accountBalance);
        }
        // Same sealing sequence as the catalog, run after all balance lines are added so they are
        // covered by the seal.
        if (usa) {
            certificadoEmisorDto = empresaDataContext.certificadoEmisorDao().findVigente();
            Assert.notNull(certificadoEmisorDto, "No existen CSD Vigentes");
            File cerFileForCompany = DocumentFileCache.getCerFileForCompany(getQueryContext(), certificadoEmisorDto.getArchivoCerId(), empresaDataContext.archivoDao());
            File keyFileForCompany = DocumentFileCache.getKeyFileForCompany(getQueryContext(), certificadoEmisorDto.getArchivoKeyId(), empresaDataContext.archivoDao());
            String trimWhitespace = CertificateUtils.trimWhitespace(CertificateUtils.encodeCertificateBase64(CertificateUtils.loadCertificate(cerFileForCompany)));
            PrivateKey loadPrivateKey = CertificateUtils.loadPrivateKey(keyFileForCompany, certificadoEmisorDto.getClave());
            trialBalance.setSeal(CertificateUtils.signSha1(AccountingXml.toCatalogHtml(AccountingXml.writeToTempFile(trialBalance)), loadPrivateKey));
            trialBalance.setCertificateNumber(certificadoEmisorDto.getSerie());
            trialBalance.setCertificate(trimWhitespace);
        }
        StringBuilder sb = new StringBuilder();
        sb.append(trialBalance.getRfc());
        sb.append(trialBalance.getYear());
        sb.append(trialBalance.getMonth());
        // Suffix BN marks a normal balance and BC a complementary one; month -1 with normal true
        // yields RFC, year, 13 and BN.
        sb.append(normal ? "BN" : "BC");
        return new ContabilidadElectronicaDto(sb.toString() + ".zip", zipXml(sb.toString(), trialBalance));
    }

    /**
     * Builds the journal-entry report for one month. requestType picks the request code, and value
     * is stored as the order number for types 1 and 2 or as the procedure number for types 3 and
     * 4.
     */
    @Override
    public ContabilidadElectronicaDto buildPolizas(int year, int month, int requestType, String value, boolean usa) {
        Calendar calendar;
        EmpresaDto empresaDto;
        PolicyReport policyReport;
        int poliza_id;
        PolicyEntry policyEntry;
        AccountMovement accountMovement;
        CertificadoEmisorDto certificadoEmisorDto;
        String tipoSolicitud;
        String numOrden = null;
        String numTramite = null;
        // The mapping is 1 to AF, 2 to FC, 3 to DE and 4 to CO. Any other number throws before
        // anything is queried, and whichever of numOrden and numTramite is not chosen stays null.
        if (requestType == 1) {
            tipoSolicitud = "AF";
            numOrden = value;
        } else if (requestType == 2) {
            tipoSolicitud = "FC";
            numOrden = value;
        } else if (requestType == 3) {
            tipoSolicitud = "DE";
            numTramite = value;
        } else if (requestType == 4) {
            tipoSolicitud = "CO";
            numTramite = value;
        } else {
            throw new RuntimeException("No se reconoce el tipo de solicitud: " + requestType);
        }
        // Period bounds are computed as in buildCatalogo: from the first instant of the month to
        // one millisecond before the next month starts.
        calendar = DateUtils.getCalendar();
        calendar.set(Calendar.YEAR, year);
        calendar.set(Calendar.MONTH, month);
        calendar.set(Calendar.DAY_OF_MONTH, 1);
        calendar.set(Calendar.HOUR_OF_DAY, 0);
        calendar.set(Calendar.MINUTE, 0);
        calendar.set(Calendar.SECOND, 0);
        calendar.set(Calendar.MILLISECOND, 0);
        Date inicio = calendar.getTime();
        calendar.add(Calendar.MONTH, 1);
        calendar.add(Calendar.MILLISECOND, -1);
        Date fin = calendar.getTime();
        // Rows are ordered by entry type descending, then by date, entry id and line number. All
        // lines of one entry share type and date, so they come out adjacent, and the grouping loop
        // below depends on that.
        List<PolizaMovimientoConsultaDto> movimientos = empresaDataContext.polizaDao().findMovimientos(FilterFactory.toList(FilterFactory.between("p.fecha", inicio, fin)), Order.toList(new Order[]{Order.desc("p.tipo"), Order.asc("p.fecha"), Order.asc("p.id"), Order.asc("e.numero")}), -1, -1);
        // Here the RFC comes from the global company record for this schema, not from the company
        // configuration used by the other reports.
        empresaDto = globalDataContext.globalEmpresaDao().findBySchema(getQueryContext().getSchema());
        policyReport = new PolicyReport();
        policyReport.setVersion("1.3");
        policyReport.setRfc(empresaDto.getRfc());
        policyReport.setMonth(FormatUtils.TwoDigitsFormat.format(month + 1));
        policyReport.setYear(Integer.toString(year));
        policyReport.setRequestType(tipoSolicitud);
        policyReport.setOrderNumber(numOrden);
        policyReport.setProcedureNumber(numTramite);
        policyReport.setSeal(null);
        policyReport.setCertificateNumber(null);
        policyReport.setCertificate(null);
        policyReport.setPolicies(new ArrayList());
        // With 0 as the starting marker, the first row with a non-zero entry id opens a new entry.
        poliza_id = 0;
        policyEntry = null;
        for (PolizaMovimientoConsultaDto polizaMovimientoConsultaDto : movimientos) {
            // A change in entry id starts a new PolicyEntry whose record number is the type text,
            // a colon and the entry number. For example, rows with entry ids 7, 7, 9 give two
            // entries with two movements and one movement.
            if (polizaMovimientoConsultaDto.getPolizaId() != poliza_id) {
                poliza_id = polizaMovimientoConsultaDto.getPolizaId();
                policyEntry = new PolicyEntry();
                policyEntry.setRecordNumber(polizaMovimientoConsultaDto.getPolizaTipoString() + ":" + polizaMovimientoConsultaDto.getPolizaNumero());
                policyEntry.setDate(FormatUtils.SimpleDateFormatGuion.format(polizaMovimientoConsultaDto.getPolizaFecha()));
                policyEntry.setConcept(polizaMovimientoConsultaDto.getPolizaConcepto());
                policyEntry.setTransactions(new ArrayList());
                policyReport.getPolicies().add(policyEntry);
            }
            // Each row becomes one movement in the current entry; its voucher, cheque, transfer
            // and other-payment lists are left empty.
            accountMovement = new AccountMovement();
            accountMovement.setAccountNumber(polizaMovimientoConsultaDto.getCuentaContable());
            accountMovement.setAccountDescription(polizaMovimientoConsultaDto.getCuentaContableNombre());
            accountMovement.setConcept(polizaMovimientoConsultaDto.getConcepto());
            accountMovement.setDebit(SatUtil.twoDecimalFormat.format(polizaMovimientoConsultaDto.getCargo()));
            accountMovement.setCredit(SatUtil.twoDecimalFormat.format(polizaMovimientoConsultaDto.getAbono()));
            accountMovement.setNationalVouchers(new ArrayList());
            accountMovement.setNationalOtherVouchers(new ArrayList());
            accountMovement.setForeignVouchers(new ArrayList());
            accountMovement.setChequeRecords(new ArrayList());
            accountMovement.setOtherPaymentRecords(new ArrayList());
            accountMovement.setTransferRecords(new ArrayList());
            policyEntry.getTransactions().add(accountMovement);
        }
        // Sealing follows the catalog sequence but transforms through AccountingXml.toPolicyHtml.
        if (usa) {
            certificadoEmisorDto = empresaDataContext.certificadoEmisorDao().findVigente();
            Assert.notNull(certificadoEmisorDto, "No existen CSD Vigentes");
            File cerFileForCompany = DocumentFileCache.getCerFileForCompany(getQueryContext(), certificadoEmisorDto.getArchivoCerId(), empresaDataContext.archivoDao());
            File keyFileForCompany = DocumentFileCache.getKeyFileForCompany(getQueryContext(), certificadoEmisorDto.getArchivoKeyId(), empresaDataContext.archivoDao());
            String trimWhitespace = CertificateUtils.trimWhitespace(CertificateUtils.encodeCertificateBase64(CertificateUtils.loadCertificate(cerFileForCompany)));
            PrivateKey loadPrivateKey = CertificateUtils.loadPrivateKey(keyFileForCompany, certificadoEmisorDto.getClave());
            policyReport.setSeal(CertificateUtils.signSha1(AccountingXml.toPolicyHtml(AccountingXml.writeToTempFile(policyReport)), loadPrivateKey));
            policyReport.setCertificateNumber(certificadoEmisorDto.getSerie());
            policyReport.setCertificate(trimWhitespace);
        }
        StringBuilder sb = new StringBuilder();
        sb.append(policyReport.getRfc());
        sb.append(policyReport.getYear());
        sb.append(policyReport.getMonth());
        // Suffix PL marks the journal-entry report in both the zip and entry names.
        sb.append("PL");
        return new ContabilidadElectronicaDto(sb.toString() + ".zip", zipXml(sb.toString(), policyReport));
    }

    /**
     * Builds the account auxiliary report for one month. Active accounts are arranged as a tree,
     * the report DAO expands the tree into a flat row list for the period, and that list is folded
     * into one CuentaAuxiliar per account with its movements.
     */
    @Override
    public ContabilidadElectronicaDto buildAuxiliarCuentas(int year, int month, int requestType, String value, boolean usa) {
        Map<Integer, CuentaContableTreeDto> map;
        List<CuentaContableTreeDto> raices;
        String tipoSolicitud;
        List<MovimientoAuxiliar> movs;
        AuxiliarCuentas auxiliarCuentas;
        CertificadoEmisorDto certificadoEmisorDto;
        // Range checks are the same as in buildCatalogo and run before the request type is
        // examined.
        Assert.isTrue(year >= 2010, "El año debe ser mayor o igual a 2010");
        Assert.isTrue((month >= 0) && (month <= 11), "El mes debe ser calendar-based (cero based)");
        String numOrden = null;
        String numTramite = null;
        if (requestType == 1) {
            tipoSolicitud = "AF";
            numOrden = value;
        } else if (requestType == 2) {
            tipoSolicitud = "FC";
            numOrden = value;
        } else if (requestType == 3) {
            tipoSolicitud = "DE";
            numTramite = value;
        } else if (requestType == 4) {
            tipoSolicitud = "CO";
            numTramite = value;
        } else {
            throw new RuntimeException("No se reconoce el tipo de solicitud: " + requestType);
        }
        Calendar calendar = DateUtils.getCalendar();
        calendar.set(Calendar.YEAR, year);
        calendar.set(Calendar.MONTH, month);
        calendar.set(Calendar.DAY_OF_MONTH, 1);
        calendar.set(Calendar.HOUR_OF_DAY, 0);
        calendar.set(Calendar.MINUTE, 0);
        calendar.set(Calendar.SECOND, 0);
        calendar.set(Calendar.MILLISECOND, 0);
        Date inicio = calendar.getTime();
        calendar.add(Calendar.MONTH, 1);
        calendar.add(Calendar.MILLISECOND, -1);
        Date fin = calendar.getTime();
        // Only accounts with inactiva false are loaded. Collectors.toMap throws
        // IllegalStateException if an id repeats.
        map = empresaDataContext.cuentaContableDao()
                .find(FilterFactory.toList(FilterFactory.eq("e.inactiva", Boolean.FALSE)), Order.toList(new Order[]{Order.asc("e.cuenta")}), -1, -1)
                .stream()
                .map((cuentaContableDto) -> {
                    return CuentaContableTreeDto.toNormal(cuentaContableDto);
                })
                .collect(Collectors.toMap((cuentaContableTreeDto) -> {
                    return cuentaContableTreeDto.getId();
                }, Function.identity()));
        raices = new ArrayList<>();
        // Accounts with subcuentaDeId 0 become roots; every other account is linked to its parent,
        // which must itself be active to be found in the map.
        map.values().forEach((cuentaContableTreeDto) -> {
            if (cuentaContableTreeDto.getSubcuentaDeId() == 0) {
                raices.add(cuentaContableTreeDto);
            } else {
                ((CuentaContableTreeDto) map.get(Integer.valueOf(cuentaContableTreeDto.getSubcuentaDeId()))).agregarHijo(cuentaContableTreeDto);
            }
        });
        // The 2 and the root list are passed to the report DAO, and only the movs entry of its
        // result map is read.
        movs = (List<MovimientoAuxiliar>) empresaDataContext.reporteContabilidadDao().auxiliarCuentas(inicio, fin, 2, raices).get("movs");
        auxiliarCuentas = new AuxiliarCuentas();
        auxiliarCuentas.setVersion("1.3");
        auxiliarCuentas.setRfc(empresaDataContext.configuracionDao().getValor("__004__"));
        auxiliarCuentas.setMes(FormatUtils.TwoDigitsFormat.format(month + 1));
        auxiliarCuentas.setAnio(Integer.toString(year));
        auxiliarCuentas.setTipoSolicitud(tipoSolicitud);
        auxiliarCuentas.setNumOrden(numOrden);
        auxiliarCuentas.setNumTramite(numTramite);
        auxiliarCuentas.setSello(null);
        auxiliarCuentas.setNoCertificado(null);
        auxiliarCuentas.setCertificado(null);
        auxiliarCuentas.setCuentas(new ArrayList());
        // An account row (clase 1) is followed by its movements (clase 2); the row after them holds the final balance
        int i5 = 0;
        while (true) {
            if (i5 >= movs.size()) {
                break;
            }
            MovimientoAuxiliar movimientoAuxiliar = movs.get(i5);
            // A row opens an account only when it has clase 1 and the next row exists with clase 2
            // or 3. A clase 1 row followed by another clase 1 row, or standing last, opens
            // nothing.
            if (movimientoAuxiliar.getClase() == 1 && i5 + 1 < movs.size()) {
                MovimientoAuxiliar siguiente = movs.get(i5 + 1);
                if (siguiente.getClase() == 2 || siguiente.getClase() == 3) {
                    CuentaAuxiliar cuentaAuxiliar = new CuentaAuxiliar();
                    cuentaAuxiliar.setNumCta(movimientoAuxiliar.getCuenta());
                    cuentaAuxiliar.setDesCta(movimientoAuxiliar.getConcepto());
                    // The initial balance comes from the clase 1 row's saldo and the account
                    // description from its concepto.
                    cuentaAuxiliar.setSaldoIni(SatUtil.twoDecimalFormat.format(movimientoAuxiliar.getSaldo()));
                    cuentaAuxiliar.setDetalles(new ArrayList());
                    // i5 now points at siguiente; each clase 2 row reached becomes one Movimiento
                    // and advances i5 by one.
                    i5++;
                    while (siguiente.getClase() == 2) {
                        Movimiento movimiento = new Movimiento();
                        movimiento.setFecha(FormatUtils.SimpleDateFormatGuion.format(siguiente.getFecha()));
                        // The entry reference is the entry type, a colon and the entry number.
                        movimiento.setNumUnIdenPol(siguiente.getPolizaTipo() + ":" + Integer.toString(siguiente.getPolizaNumero()));
                        movimiento.setConcepto(siguiente.getConcepto());
                        movimiento.setDebe(SatUtil.twoDecimalFormat.format(siguiente.getCargo()));
                        movimiento.setHaber(SatUtil.twoDecimalFormat.format(siguiente.getAbono()));
                        cuentaAuxiliar.getDetalles().add(movimiento);
                        i5++;
                        siguiente = movs.get(i5);
                    }
                    // siguiente is now the first row that is not clase 2, and its saldo is the
                    // final balance. For clases 1, 2, 2, 3, i5 goes 0, 1, 2, 3, the two middle
                    // rows become movements and the fourth gives the final balance. For 1, 3 the
                    // account has no movements and its two balances come from the two rows.
                    cuentaAuxiliar.setSaldoFin(SatUtil.twoDecimalFormat.format(siguiente.getSaldo()));
                    auxiliarCuentas.getCuentas().add(cuentaAuxiliar);
                }
            }
            // Steps past the closing row of an account, or past a row that opened nothing, so the
            // closing row is never read again as a new account.
            i5++;
        }
        if (usa) {
            certificadoEmisorDto = empresaDataContext.certificadoEmisorDao().findVigente();
            Assert.notNull(certificadoEmisorDto, "No existen CSD Vigentes");
            File cerFileForCompany = DocumentFileCache.getCerFileForCompany(getQueryContext(), certificadoEmisorDto.getArchivoCerId(), empresaDataContext.archivoDao());
            File keyFileForCompany = DocumentFileCache.getKeyFileForCompany(getQueryContext(), certificadoEmisorDto.getArchivoKeyId(), empresaDataContext.archivoDao());
            String trimWhitespace = CertificateUtils.trimWhitespace(CertificateUtils.encodeCertificateBase64(CertificateUtils.loadCertificate(cerFileForCompany)));
            PrivateKey loadPrivateKey = CertificateUtils.loadPrivateKey(keyFileForCompany, certificadoEmisorDto.getClave());
            // Sealed through AccountingXml.toAuxAccountHtml, after all accounts and movements are
            // added.
            auxiliarCuentas.setSello(CertificateUtils.signSha1(AccountingXml.toAuxAccountHtml(AccountingXml.writeToTempFile(auxiliarCuentas)), loadPrivateKey));
            auxiliarCuentas.setNoCertificado(certificadoEmisorDto.getSerie());
            auxiliarCuentas.setCertificado(trimWhitespace);
        }
        StringBuilder sb = new StringBuilder();
        sb.append(auxiliarCuentas.getRfc());
        sb.append(auxiliarCuentas.getAnio());
        sb.append(auxiliarCuentas.getMes());
        // Suffix XC marks the auxiliary report.
        sb.append("XC");
        return new ContabilidadElectronicaDto(sb.toString() + ".zip", zipXml(sb.toString(), auxiliarCuentas));
    }

    /**
     * Builds the per-entry voucher folio report for one month. Every journal entry dated in the
     * month gets a detail, filled with the income and expense documents linked to it.
     */
    @Override
    public ContabilidadElectronicaDto buildPolizasComprobantes(int year, int month, int requestType, String value, boolean usa) {
        List<PolizaDto> polizas;
        List<PolizaComprobanteDto> queryList;
        List<PolizaComprobanteDto> queryList2;
        String tipoSolicitud;
        String numOrden = null;
        String numTramite = null;
        if (requestType == 1) {
            tipoSolicitud = "AF";
            numOrden = value;
        } else if (requestType == 2) {
            tipoSolicitud = "FC";
            numOrden = value;
        } else if (requestType == 3) {
            tipoSolicitud = "DE";
            numTramite = value;
        } else if (requestType == 4) {
            tipoSolicitud = "CO";
            numTramite = value;
        } else {
            throw new RuntimeException("No se reconoce el tipo de solicitud: " + requestType);
        }
        Calendar calendar = DateUtils.getCalendar();
        calendar.set(Calendar.YEAR, year);
        calendar.set(Calendar.MONTH, month);
        calendar.set(Calendar.DAY_OF_MONTH, 1);
        calendar.set(Calendar.HOUR_OF_DAY, 0);
        calendar.set(Calendar.MINUTE, 0);
        calendar.set(Calendar.SECOND, 0);
        calendar.set(Calendar.MILLISECOND, 0);
        Date inicio = calendar.getTime();
        calendar.add(Calendar.MONTH, 1);
        calendar.add(Calendar.MILLISECOND, -1);
        Date fin = calendar.getTime();
        // Entries are listed by type, date and number ascending. Details appear in that order,
        // including entries with no linked documents.
        polizas = empresaDataContext.polizaDao().find(FilterFactory.toList(FilterFactory.between("e.fecha", inicio, fin)), Order.toList(new Order[]{Order.asc("e.tipo"), Order.asc("e.fecha"), Order.asc("e.numero")}), -1, -1);
        // One row mapper instance serves both queries below.
        PolizaComprobanteRowMapper rowMapper = new PolizaComprobanteRowMapper(this);
        // Reads links from entries to income documents, joined to the entry for its date and to
        // the document's person for the RFC. The left joins keep a link row even when the document
        // or person is absent, with those columns null.
        queryList = queryList(Query.select(getQueryContext().getSchema(), "polizaingreso as e")
                .setProjection(Projections.createList().add(Projections.property("e.poliza_id", "id"))
                        .add(Projections.property("i.id", "compId")).add(Projections.property("i.modalidad", "modalidad"))
                        .add(Projections.property("i.serie")).add(Projections.property("i.folio"))
                        .add(Projections.property("i.uuid")).add(Projections.property("i.total"))
                        .add(Projections.property("p.rfc", "personaRfc"))).leftJoin("poliza as po", "po.id", "e.poliza_id")
                .leftJoin("ingreso as i", "i.id", "e.ingreso_id").leftJoin("persona as p", "p.id", "i.persona_id")
                .add(Restrictions.bw("po.fecha", inicio, fin)), rowMapper);
        // Uses the same projection for expense documents through polizaegreso and egreso, so both
        // lists share one DTO shape.
        queryList2 = queryList(Query.select(getQueryContext().getSchema(), "polizaegreso as e")
                .setProjection(Projections.createList().add(Projections.property("e.poliza_id", "id"))
                        .add(Projections.property("i.id", "compId")).add(Projections.property("i.modalidad", "modalidad"))
                        .add(Projections.property("i.serie")).add(Projections.property("i.folio"))
                        .add(Projections.property("i.uuid")).add(Projections.property("i.total"))
                        .add(Projections.property("p.rfc", "personaRfc"))).leftJoin("poliza as po", "po.id", "e.poliza_id")
                .leftJoin("egreso as i", "i.id", "e.egreso_id").leftJoin("persona as p", "p.id", "i.persona_id")
                .add(Restrictions.bw("po.fecha", inicio, fin)), rowMapper);
        // Groups income links by entry id; an entry with several documents gets a list holding all
        // of them.
        Map<Integer, List<PolizaComprobanteDto>> hashMap2 = new HashMap<>();
        for (PolizaComprobanteDto polizaComprobanteDto : queryList) {
            List list = hashMap2.get(Integer.valueOf(polizaComprobanteDto.getId()));
            if (list == null) {
                list = new ArrayList();
                hashMap2.put(Integer.valueOf(polizaComprobanteDto.getId()), list);
            }
            list.add(polizaComprobanteDto);
        }
        // Groups expense links the same way in a separate map, so that income documents come first
        // when the two lists are merged.
        Map<Integer, List<PolizaComprobanteDto>> hashMap3 = new HashMap<>();
        for (PolizaComprobanteDto polizaComprobanteDto2 : queryList2) {
            List list2 = hashMap3.get(Integer.valueOf(polizaComprobanteDto2.getId()));
            if (list2 == null) {
                list2 = new ArrayList();
                hashMap3.put(Integer.valueOf(polizaComprobanteDto2.getId()), list2);
            }
            list2.add(polizaComprobanteDto2);
        }
        AuxFolioReport auxFolioReport = new AuxFolioReport();
        auxFolioReport.setVersion("1.3");
        auxFolioReport.setRfc(empresaDataContext.configuracionDao().getValor("__004__"));
        auxFolioReport.setMonth(FormatUtils.TwoDigitsFormat.format(month + 1));
        auxFolioReport.setYear(Integer.toString(year));
        auxFolioReport.setRequestType(tipoSolicitud);
        auxFolioReport.setOrderNumber(numOrden);
        auxFolioReport.setProcedureNumber(numTramite);
        auxFolioReport.setSeal(null);
        auxFolioReport.setCertificateNumber(null);
        auxFolioReport.setCertificate(null);
        auxFolioReport.setDetails(new ArrayList());
        for (PolizaDto polizaDto : polizas) {
            PolicyDetail policyDetail = new PolicyDetail();
            policyDetail.setPolicyNumber(polizaDto.getTipoString() + ":" + polizaDto.getNumero());
            policyDetail.setDate(FormatUtils.SimpleDateFormatGuion.format(polizaDto.getFecha()));
            policyDetail.setNationalVouchers(new ArrayList());
            policyDetail.setOtherNationalVouchers(new ArrayList());
            policyDetail.setForeignVouchers(new ArrayList());
            auxFolioReport.getDetails().add(policyDetail);
            // Payment method, currency and exchange rate are taken from the entry and copied onto
            // each of its vouchers. A blank method or currency becomes null, and a null exchange
            // rate stays null; otherwise the rate is formatted through
            // SatUtil.maxFourDecimalFormat.
            String trimToNull = StringUtils.trimToNull(polizaDto.getClaveMetodo());
            String trimToNull2 = StringUtils.trimToNull(polizaDto.getCodigoMoneda());
            String format = polizaDto.getTipoCambio() == null ? null : SatUtil.maxFourDecimalFormat.format(polizaDto.getTipoCambio());
            List list3 = hashMap2.get(Integer.valueOf(polizaDto.getId()));
            List list4 = hashMap3.get(Integer.valueOf(polizaDto.getId()));
            // Income and then expense documents are merged into one list; an entry with neither
            // keeps all voucher lists empty.
            List<PolizaComprobanteDto> arrayList = new ArrayList<>();
            if (list3 != null) {
                arrayList.addAll(list3);
            }
            if (list4 != null) {
                arrayList.addAll(list4);
            }
            for (PolizaComprobanteDto polizaComprobanteDto3 : arrayList) {
                String modalidad = polizaComprobanteDto3.getModalidad();
                String key = polizaComprobanteDto3.getSerieFolio();
                String status = polizaComprobanteDto3.getStatus();
                String rfc = polizaComprobanteDto3.getUuid();
                BigDecimal total = polizaComprobanteDto3.getTotal();
                String orden = polizaComprobanteDto3.getPersonaRfc();
                // A modalidad of CFDI becomes a UuidReceipt among the national vouchers. Any other
                // modalidad, null included, becomes a CfdiCbbReceipt among the other national
                // vouchers. Foreign vouchers are never filled.
                if ("CFDI".equals(modalidad)) {
                    UuidReceipt uuidReceipt = new UuidReceipt();
                    uuidReceipt.setCfdiUuid(rfc);
                    uuidReceipt.setRfc(orden);
                    uuidReceipt.setTotalAmount(SatUtil.twoDecimalFormat.format(total));
                    uuidReceipt.setPaymentMethod(trimToNull);
                    uuidReceipt.setCurrency(trimToNull2);
                    uuidReceipt.setExchangeRate(format);
                    policyDetail.getNationalVouchers().add(uuidReceipt);
                } else {
                    CfdiCbbReceipt cfdiCbbReceipt = new CfdiCbbReceipt();
                    cfdiCbbReceipt.setCbbSeries(key);
                    cfdiCbbReceipt.setCbbFolioNumber(status);
                    cfdiCbbReceipt.setRfc(orden);
                    cfdiCbbReceipt.setTotalAmount(SatUtil.twoDecimalFormat.format(total));
                    cfdiCbbReceipt.setPaymentMethod(trimToNull);
                    cfdiCbbReceipt.setCurrency(trimToNull2);
                    cfdiCbbReceipt.setExchangeRate(format);
                    policyDetail.getOtherNationalVouchers().add(cfdiCbbReceipt);
                }
            }
        }
        // Sealed through AccountingXml.toPolicyHtml, the same transform used for the journal-entry
        // report.
        if (usa) {
            CertificadoEmisorDto certificadoEmisorDto = empresaDataContext.certificadoEmisorDao().findVigente();
            Assert.notNull(certificadoEmisorDto, "No existen CSD Vigentes");
            File cerFileForCompany = DocumentFileCache.getCerFileForCompany(getQueryContext(), certificadoEmisorDto.getArchivoCerId(), empresaDataContext.archivoDao());
            File keyFileForCompany = DocumentFileCache.getKeyFileForCompany(getQueryContext(), certificadoEmisorDto.getArchivoKeyId(), empresaDataContext.archivoDao());
            String trimWhitespace = CertificateUtils.trimWhitespace(CertificateUtils.encodeCertificateBase64(CertificateUtils.loadCertificate(cerFileForCompany)));
            PrivateKey loadPrivateKey = CertificateUtils.loadPrivateKey(keyFileForCompany, certificadoEmisorDto.getClave());
            auxFolioReport.setSeal(CertificateUtils.signSha1(AccountingXml.toPolicyHtml(AccountingXml.writeToTempFile(auxFolioReport)), loadPrivateKey));
            auxFolioReport.setCertificateNumber(certificadoEmisorDto.getSerie());
            auxFolioReport.setCertificate(trimWhitespace);
        }
        StringBuilder sb = new StringBuilder();
        sb.append(auxFolioReport.getRfc());
        sb.append(auxFolioReport.getYear());
        sb.append(auxFolioReport.getMonth());
        // Suffix XF marks the voucher folio report.
        sb.append("XF");
        return new ContabilidadElectronicaDto(sb.toString() + ".zip", zipXml(sb.toString(), auxFolioReport));
    }

    /**
     * Serializes object to a temporary XML file, stores it as the single entry baseZipFileName.xml
     * in a temporary zip and returns the zip's bytes. Both temporary files are deleted once the
     * bytes are read, or once reading them fails.
     */
    private byte[] zipXml(String baseZipFileName, Object object) {
        File writeToTempFile = AccountingXml.writeToTempFile(object);
        File createTempFile;
        FileOutputStream fileOutputStream;
        try {
            // A failure creating the zip file or opening its stream is rethrown as
            // RuntimeException, with text from MonthNames.describeError.
            createTempFile = File.createTempFile("cofac", ".zip");
            fileOutputStream = new FileOutputStream(createTempFile);
        } catch (Exception e) {
            throw new RuntimeException("Falla al crear el zip de salida: " + MonthNames.describeError(e));
        }
        ZipOutputStream zipOutputStream = new ZipOutputStream(fileOutputStream);
        try {
            ZipEntry zipEntry = new ZipEntry(baseZipFileName + ".xml");
            // Records the entry's uncompressed size from the length of the XML file.
            zipEntry.setSize(writeToTempFile.length());
            zipOutputStream.putNextEntry(zipEntry);
            FileInputStream fileInputStream = new FileInputStream(writeToTempFile);
            int read;
            // Copies one byte per call from an unbuffered stream until read returns -1 at end of
            // file.
            while ((read = fileInputStream.read()) >= 0) {
                zipOutputStream.write(read);
            }
            fileInputStream.close();
            zipOutputStream.closeEntry();
        } catch (IOException e) {
            e.printStackTrace();
        } finally {
            // finish completes the zip structure. Each close is attempted separately so one
            // failure does not skip the others, and their exceptions are ignored.
            try {
                zipOutputStream.finish();
            } catch (IOException e) {
            }
            try {
                zipOutputStream.close();
            } catch (IOException e) {
            }
            try {
                fileOutputStream.close();
            } catch (IOException e) {
            }
        }
        try {
            // Reads the completed zip back into memory; a read failure is printed and rethrown as
            // RuntimeException.
            return FileUtils.readFileToByteArray(createTempFile);
        } catch (IOException e) {
            e.printStackTrace();
            throw new RuntimeException(e);
        } finally {
            // Deletion runs on success and failure alike, and deleteQuietly ignores files that are
            // already gone.
            FileUtils.deleteQuietly(writeToTempFile);
            FileUtils.deleteQuietly(createTempFile);
        }
    }
}
