/*
 * Keeps a register of fixed assets and a month-by-month depreciation schedule for each one, in the
 * activofijo and activofijodepreciacion tables, and links both to journal entries (pólizas) and
 * payment records handled by other company DAOs. An asset moves through status strings. It is
 * created as Pendiente; activarActivoFijo makes it Activo and writes one schedule row per month;
 * desactivarActivoFijo reverses that; darDeBaja and cancelarBaja switch it to and from Baja. Apart
 * from insert, each mutating method first reloads the asset or schedule row through
 * findOneActivoFijo or findOneDepreciacion. It then checks status and existing links with Spring
 * Assert, which throws IllegalArgumentException, before it issues updates. Several operations also
 * refuse dates that fall in a month the exercise-status DAO reports as closed.
 */
package com.belnovio.cofac.accounting.catalog;

import com.belnovio.cofac.accounting.FixedAssetDao;
import com.belnovio.cofac.dao.BaseQueryDao;
import com.belnovio.cofac.payroll.ledger.taxes.TaxAmounts;
import com.belnovio.cofac.rowmapper.ActivoFijoDepreciacionRowMapper;
import com.belnovio.cofac.rowmapper.ActivoFijoRowMapper;
import com.belnovio.cofac.dto.empresa.bancos.PagoRealizadoDto;
import com.belnovio.cofac.dto.empresa.contabilidad.ActivoFijoDepreciacionDto;
import com.belnovio.cofac.dto.empresa.contabilidad.ActivoFijoDto;
import com.belnovio.cofac.dto.empresa.contabilidad.PolizaDto;
import com.belnovio.cofac.dto.empresa.contabilidad.PolizaMovimientoDto;
import com.belnovio.cofac.dto.global.fiscal.InpcDto;
import com.belnovio.cofac.spring.main.EmpresaDataContext;
import com.belnovio.cofac.spring.main.GlobalDataContext;
import com.belnovio.cofac.util2.CfdiReportUtils;
import com.belnovio.cofac.util2.CatalogConstants;
import com.belnovio.cofac.util2.FilterBuilders;
import com.belnovio.cofac.util2.TaxUtils;
import com.belnovio.common.querier.Filter;
import com.belnovio.common.querier.Order;
import com.belnovio.common.util.DateUtils;
import com.belnovio.common.util.FormatUtils;
import com.belnovio.common.util.LocalDateUtils;
import com.belnovio.common.util.NumericUtils;
import com.belnovio.querier.Helper;
import com.belnovio.querier.Query;
import com.belnovio.querier.projection.Projections;
import com.belnovio.querier.restriction.Restrictions;

import java.math.BigDecimal;
import java.time.LocalDate;
import java.time.Month;
import java.time.YearMonth;
import java.time.temporal.ChronoUnit;
import java.util.Date;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang3.StringUtils;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.util.Assert;

public class ActivoFijoServiceImpl extends BaseQueryDao implements FixedAssetDao {

    /**
     * Source of the INPC price-index lookups and of the global configuration entry that supplies
     * tax names.
     */
    @Autowired
    private GlobalDataContext globalDataContext;
    /**
     * Per-company DAOs used here: closed-month status, pólizas and payment records (pagos
     * realizados).
     */
    @Autowired
    private EmpresaDataContext empresaDataContext;

    /**
     * Shared by insert and update. The checks run in order, so the first failing field decides the
     * message. Percentage and MOI must be strictly positive. Example: MOI 10000 with tope fiscal
     * 12000 is rejected, tope fiscal 10000 passes, and a null tope skips the comparison.
     */
    private void validateActivoFijo(ActivoFijoDto dto) {
        Assert.notNull(dto, "El dto es nulo");
        Assert.hasText(dto.getFolio(), "El folio es requerido");
        Assert.hasText(dto.getDescripcion(), "La descripción es requerida");
        Assert.notNull(dto.getFechaAdquisicion(), "La fecha de adquisición es requerida");
        Assert.hasText(dto.getTipoBien(), "El tipo de bien es requerido");
        // The start of depreciation is optional when saving. When it is given it may equal the
        // acquisition date but not precede it. activarActivoFijo later requires it to be present.
        if (dto.getInicioDepreciacion() != null) {
            Assert.isTrue(DateUtils.lte(dto.getFechaAdquisicion(), dto.getInicioDepreciacion()), "La fecha de inicio de depreciación debe ser mayor o igual a la fecha de adquisición");
        }
        Assert.isTrue(NumericUtils.gtZero(NumericUtils.safeBg(dto.getPorcentajeDepreciacion())), "El porcentaje de depreciación es requerido");
        Assert.isTrue(NumericUtils.gtZero(NumericUtils.safeBg(dto.getMoi())), "El MOI (monto original de la inversión) es requerido");
        if (dto.getTopeFiscal() != null) {
            Assert.isTrue(NumericUtils.lte(dto.getTopeFiscal(), dto.getMoi()), "El tope fiscal no puede ser mayor al MOI");
        }
    }

    /**
     * Creates a Pendiente asset and returns its new id. The DTO id must be 0 and the folio must be
     * unused. Uniqueness is checked with a count query before the insert.
     */
    @Override
    public int insertActivoFijo(ActivoFijoDto dto) {
        this.validateActivoFijo(dto);
        // Validation runs before this id check, so an invalid DTO reports its field error first.
        Assert.isTrue(dto.getId() == 0, "El id debe ser 0");
        Assert.isTrue(countActivoFijo(FilterBuilders.eq("e.folio", dto.getFolio())) == 0, "El activo fijo con el folio indicado ya existe");
        // The id comes from cofac_sequence, the same sequence that numbers the schedule rows
        // written in activarActivoFijo.
        int id = queryInt(Query.fromSequence(getConnectionProvider().getDialect(), "cofac_sequence"));
        // Optional text fields are trimmed to empty strings rather than stored as null. Status
        // starts as Pendiente, and the baja data and every link column (alta and baja póliza,
        // payment, inflation payment) start null; later lifecycle calls fill them. The yearly and
        // monthly depreciation amounts are stored as supplied, and nothing here computes them.
        executeUpdate(Query.insert(getConnectionProvider().getDialect(), "activofijo")
                .addValue("id", id)
                .addValue("alias", StringUtils.trimToEmpty(dto.getAlias()))
                .addValue("folio", dto.getFolio())
                .addValue("descripcion", dto.getDescripcion())
                .addValue("marca", StringUtils.trimToEmpty(dto.getMarca()))
                .addValue("modelo", StringUtils.trimToEmpty(dto.getModelo()))
                .addValue("serie", StringUtils.trimToEmpty(dto.getSerie()))
                .addValue("observaciones", StringUtils.trimToEmpty(dto.getObservaciones()))
                .addValue("status", "Pendiente")
                .addValue("fechaadquisicion", dto.getFechaAdquisicion())
                .addValue("inpcadquisicion", dto.getInpcAdquisicion())
                .addValue("iniciodepreciacion", dto.getInicioDepreciacion())
                .addValue("findepreciacion", dto.getFinDepreciacion())
                .addValue("tipobien", dto.getTipoBien())
                .addValue("aplicapara", dto.getAplicaPara())
                .addValue("deducible", dto.getDeducible())
                .addValue("deduccioninmediata", dto.getDeduccionInmediata())
                .addValue("porcentajedepreciacion", dto.getPorcentajeDepreciacion())
                .addValue("moi", dto.getMoi())
                .addValue("topefiscal", dto.getTopeFiscal())
                .addValue("depreciacionanualcontable", dto.getDepreciacionAnualContable())
                .addValue("depreciacionanualfiscal", dto.getDepreciacionAnualFiscal())
                .addValue("depreciacionmensualcontable", dto.getDepreciacionMensualContable())
                .addValue("depreciacionmensualfiscal", dto.getDepreciacionMensualFiscal())
                .addValue("fechabaja", null)
                .addValue("motivobaja", null)
                .addValue("polizaalta_id", null)
                .addValue("polizabaja_id", null)
                .addValue("pago_id", null)
                .addValue("inflacion_id", null)
        );
        return id;
    }

    /**
     * Writes only the columns whose value differs from the stored row, as judged by Helper.isDiff,
     * so an unchanged DTO issues no statement at all. The asset must exist, and a changed folio
     * must not belong to another asset. Descriptive columns may change in any status, and text
     * values are written as supplied, without the trimming that insert applies.
     */
    @Override
    public void updateActivoFijo(ActivoFijoDto dto) {
        this.validateActivoFijo(dto);
        Assert.isTrue(dto.getId() > 0, "El id debe ser mayor que 0");
        ActivoFijoDto current = findOneActivoFijo(FilterBuilders.byId(dto.getId()));
        Assert.notNull(current, "El activo fijo no existe con el id proporcionado");
        // The uniqueness count runs only when the folio changes. Otherwise the asset's own row
        // would be counted and the update rejected.
        if (Helper.isDiff(current.getFolio(), dto.getFolio())) {
            Assert.isTrue(countActivoFijo(FilterBuilders.eq("e.folio", dto.getFolio())) == 0, "El activo fijo con el folio indicado ya existe");
        }
        Query query = Query.update(getConnectionProvider().getDialect(), "activofijo");
        if (Helper.isDiff(current.getFolio(), dto.getFolio())) {
            query.addValue("folio", dto.getFolio());
        }
        if (Helper.isDiff(current.getAlias(), dto.getAlias())) {
            query.addValue("alias", dto.getAlias());
        }
        if (Helper.isDiff(current.getDescripcion(), dto.getDescripcion())) {
            query.addValue("descripcion", dto.getDescripcion());
        }
        if (Helper.isDiff(current.getMarca(), dto.getMarca())) {
            query.addValue("marca", dto.getMarca());
        }
        if (Helper.isDiff(current.getModelo(), dto.getModelo())) {
            query.addValue("modelo", dto.getModelo());
        }
        if (Helper.isDiff(current.getSerie(), dto.getSerie())) {
            query.addValue("serie", dto.getSerie());
        }
        if (Helper.isDiff(current.getObservaciones(), dto.getObservaciones())) {
            query.addValue("observaciones", dto.getObservaciones());
        }
        if (Helper.isDiff(current.getTipoBien(), dto.getTipoBien())) {
            query.addValue("tipobien", dto.getTipoBien());
        }
        if (Helper.isDiff(current.getAplicaPara(), dto.getAplicaPara())) {
            query.addValue("aplicapara", dto.getAplicaPara());
        }
        if (Helper.isDiff(current.getDeducible(), dto.getDeducible())) {
            query.addValue("deducible", dto.getDeducible());
        }
        // amounts and dates can only change while the asset is still pending
        if ("Pendiente".equals(current.getStatus())) {
            // When the status is Activo or Baja, differences in these columns are ignored without
            // an error. To change them, the asset must first go back to Pendiente through
            // desactivarActivoFijo, which also drops its schedule.
            if (Helper.isDiff(current.getFechaAdquisicion(), dto.getFechaAdquisicion())) {
                query.addValue("fechaadquisicion", dto.getFechaAdquisicion());
            }
            if (Helper.isDiff(current.getInpcAdquisicion(), dto.getInpcAdquisicion())) {
                query.addValue("inpcadquisicion", dto.getInpcAdquisicion());
            }
            if (Helper.isDiff(current.getInicioDepreciacion(), dto.getInicioDepreciacion())) {
                query.addValue("iniciodepreciacion", dto.getInicioDepreciacion());
            }
            if (Helper.isDiff(current.getFinDepreciacion(), dto.getFinDepreciacion())) {
                query.addValue("findepreciacion", dto.getFinDepreciacion());
            }
            if (Helper.isDiff(current.getDeduccionInmediata(), dto.getDeduccionInmediata())) {
                query.addValue("deduccioninmediata", dto.getDeduccionInmediata());
            }
            if (Helper.isDiff(current.getPorcentajeDepreciacion(), dto.getPorcentajeDepreciacion())) {
                query.addValue("porcentajedepreciacion", dto.getPorcentajeDepreciacion());
            }
            if (Helper.isDiff(current.getMoi(), dto.getMoi())) {
                query.addValue("moi", dto.getMoi());
            }
            if (Helper.isDiff(current.getTopeFiscal(), dto.getTopeFiscal())) {
                query.addValue("topefiscal", dto.getTopeFiscal());
            }
            if (Helper.isDiff(current.getDepreciacionAnualContable(), dto.getDepreciacionAnualContable())) {
                query.addValue("depreciacionanualcontable", dto.getDepreciacionAnualContable());
            }
            if (Helper.isDiff(current.getDepreciacionAnualFiscal(), dto.getDepreciacionAnualFiscal())) {
                query.addValue("depreciacionanualfiscal", dto.getDepreciacionAnualFiscal());
            }
            if (Helper.isDiff(current.getDepreciacionMensualContable(), dto.getDepreciacionMensualContable())) {
                query.addValue("depreciacionmensualcontable", dto.getDepreciacionMensualContable());
            }
            if (Helper.isDiff(current.getDepreciacionMensualFiscal(), dto.getDepreciacionMensualFiscal())) {
                query.addValue("depreciacionmensualfiscal", dto.getDepreciacionMensualFiscal());
            }
        }
        // The id restriction is added only when at least one column differs. With nothing to set,
        // the method returns without touching the database.
        if (query.getValues().size() > 0) {
            query.add(Restrictions.eq("id", dto.getId()));
            executeUpdate(query);
        }
    }

    /**
     * Only Pendiente assets can be deleted. In this class, schedule rows are written only by
     * activarActivoFijo and removed by desactivarActivoFijo, so a Pendiente asset has no
     * depreciation rows from this code left behind.
     */
    @Override
    public void deleteActivoFijo(int id) {
        Assert.isTrue(id > 0, "El id debe ser mayor que 0");
        ActivoFijoDto dto = findOneActivoFijo(FilterBuilders.byId(id));
        Assert.notNull(dto, "El activo fijo no existe con el id proporcionado");
        Assert.isTrue("Pendiente".equals(dto.getStatus()), "El activo fijo debe estar Pendiente para poderse eliminar");
        executeUpdate(Query.delete(getConnectionProvider().getDialect(), "activofijo")
                .add(Restrictions.eq("id", id))
        );
    }

    /**
     * Moves a Pendiente asset to Activo and generates its whole depreciation schedule. It writes
     * one activofijodepreciacion row per calendar month, from the month of inicioDepreciacion to
     * the month of finDepreciacion inclusive, each dated the first of its month. Both dates are
     * required here even though validation allows them to be null on save. The status update is
     * issued before the rows are inserted.
     */
    @Override
    public void activarActivoFijo(int id) {
        ActivoFijoDto dto = findOneActivoFijo(FilterBuilders.byId(id));
        Assert.notNull(dto, "El activo no existe con el id proporcionado");
        Assert.isTrue("Pendiente".equals(dto.getStatus()), "El activo fijo no se encuentra en status Pendiente");
        Assert.notNull(dto.getInicioDepreciacion(), "El activo no tiene fecha de inicio de depreciación");
        Assert.notNull(dto.getFinDepreciacion(), "El activo no tiene fecha de fin de depreciación");
        Assert.isTrue(DateUtils.lte(dto.getFechaAdquisicion(), dto.getInicioDepreciacion()), "La fecha de inicio de depreciación debe ser igual o mayor a la fecha de adquisición");
        executeUpdate(Query.update(getConnectionProvider().getDialect(), "activofijo")
                .addValue("status", "Activo")
                .add(Restrictions.eq("id", dto.getId()))
        );
        // Only the year and month of the two dates matter; the day is discarded. A start of 20
        // March and an end of 5 June therefore give the four months March through June.
        LocalDate inicioDep = LocalDateUtils.toLocalDate(dto.getInicioDepreciacion());
        LocalDate finDep = LocalDateUtils.toLocalDate(dto.getFinDepreciacion());
        YearMonth mes = YearMonth.of(inicioDep.getYear(), inicioDep.getMonth());
        YearMonth mesFin = YearMonth.of(finDep.getYear(), finDep.getMonth());
        // moiRestante and topeRestante hold what is left to depreciate before the current month.
        // Each is reduced by the monthly amount after each row, so the final month receives
        // whatever remains. Example: MOI 10000 and monthly 900 over 12 months give eleven rows of
        // 900, and the twelfth row gets 10000 − 9900 = 100.
        BigDecimal moiRestante = dto.getMoi();
        // Fiscal depreciation is capped at the tope fiscal when one exists; otherwise it runs
        // against the full MOI.
        BigDecimal topeRestante = dto.getTopeFiscal() != null ? dto.getTopeFiscal() : dto.getMoi();
        // Any non-null immediate-deduction value switches the fiscal columns off.
        // depreciacionfiscal and its yearly accumulation are then written as null on every row,
        // because acumAnioFiscal is only assigned in the non-immediate branch.
        boolean esDeduccionInmediata = dto.getDeduccionInmediata() != null;

        // Running totals: accounting depreciation accumulated within the current calendar year,
        // and the accounting book value left after each month.
        BigDecimal acumAnioContable = NumericUtils.ZERO;
        BigDecimal saldoContable = dto.getMoi();

        BigDecimal acumAnioFiscal = null;
        // Year of the last row accumulated. Starting at 0 makes the first month always open a
        // fresh yearly total.
        int anioContable = 0, anioFiscal = 0;

        // one depreciation row per month; the last month takes the remaining amount
        while (!mes.isAfter(mesFin)) {
            BigDecimal depContable = mes.equals(mesFin) ? moiRestante : dto.getDepreciacionMensualContable();
            // When the year changes, the yearly accumulation restarts at this month's amount
            // instead of adding to it. Example with monthly 1000 starting November 2024: November
            // accumulates 1000, December 2000, and January 2025 goes back to 1000.
            if (anioContable != mes.getYear()) {
                anioContable = mes.getYear();
                acumAnioContable = depContable;
            } else {
                acumAnioContable = CfdiReportUtils.sumAmounts(acumAnioContable, depContable);
            }
            // Book value after this month. With MOI 3000 and monthly 1000 over three months, the
            // rows carry 2000, 1000 and 0.
            saldoContable = CfdiReportUtils.subtractAmounts(saldoContable, depContable);

            BigDecimal depFiscal = null;
            if (esDeduccionInmediata) {
                depFiscal = null;
            } else {
                // Same scheme as the accounting side, using the monthly fiscal amount and, in the
                // last month, topeRestante. It keeps its own year counter.
                depFiscal = mes.equals(mesFin) ? topeRestante : dto.getDepreciacionMensualFiscal();
                if (anioFiscal != mes.getYear()) {
                    anioFiscal = mes.getYear();
                    acumAnioFiscal = depFiscal;
                } else {
                    acumAnioFiscal = CfdiReportUtils.sumAmounts(acumAnioFiscal, depFiscal);
                }
            }
            // Each schedule row takes its own id from the shared sequence before its insert.
            int depreciacionId = queryInt(Query.fromSequence(getConnectionProvider().getDialect(), "cofac_sequence"));
            // Rows start with no adjustment data (ultimomesprimeramitad 0; INPC, factor and amount
            // null), no póliza, no payment and baja false. calcularActualizacion, the póliza and
            // payment methods, and darDeBaja fill these in later.
            executeUpdate(Query.insert(getConnectionProvider().getDialect(), "activofijodepreciacion")
                    .addValue("id", depreciacionId)
                    .addValue("activofijo_id", id)
                    .addValue("fecha", mes.atDay(1))
                    .addValue("ultimomesprimeramitad", 0)
                    .addValue("inpcultimomesprimeramitad", null)
                    .addValue("depreciacioncontable", depContable)
                    .addValue("depreciacioncontableacumanio", acumAnioContable)
                    .addValue("depreciacioncontablesaldototal", saldoContable)
                    .addValue("depreciacionfiscal", depFiscal)
                    .addValue("depreciacionfiscalacumanio", acumAnioFiscal)
                    .addValue("factoractualizacion", null)
                    .addValue("montoactualizacion", null)
                    .addValue("poliza_id", null)
                    .addValue("pago_id", null)
                    .addValue("baja", Boolean.FALSE)
            );
            // The remainders drop by the full monthly amount even on the last pass, but the loop
            // ends right after, so that final value is not read.
            moiRestante = CfdiReportUtils.subtractAmounts(moiRestante, dto.getDepreciacionMensualContable());
            topeRestante = CfdiReportUtils.subtractAmounts(topeRestante, dto.getDepreciacionMensualFiscal());
            mes = mes.plusMonths(1);
        }
    }

    /**
     * Reverses activation: sets the status from Activo back to Pendiente and deletes every
     * schedule row of the asset. It is refused when the asset has an immediate-deduction or
     * inflation payment, or when any schedule row already carries a póliza or a payment, because
     * deleting those rows would drop their links.
     */
    @Override
    public void desactivarActivoFijo(int id) {
        ActivoFijoDto dto = findOneActivoFijo(FilterBuilders.byId(id));
        Assert.notNull(dto, "El activo no existe con el id proporcionado");
        Assert.isTrue("Activo".equals(dto.getStatus()), "El activo fijo no se encuentra en status Activo");
        // In these checks a link id of 0 means no link.
        Assert.isTrue(dto.getPagoId() == 0, "El activo fijo cuenta con el egreso realizado de manera inmediata");
        Assert.isTrue(dto.getInflacionId() == 0, "El activo fijo cuenta con el egreso realizado por inflación anual por deducción inmediata");
        Assert.isTrue(queryInt(Query.select(getConnectionProvider().getDialect(), "activofijodepreciacion as e")
                .setProjection(Projections.count("e.*"))
                .add(Restrictions.eq("e.activofijo_id", dto.getId()))
                .add(Restrictions.or(
                        Restrictions.isNotNull("e.poliza_id"),
                        Restrictions.isNotNull("e.pago_id")
                ))) == 0, "No se puede desactivar por que el activo fijo ya cuenta con pólizas o con egresos realizados");
        // The status is reset first, then all schedule rows of the asset are deleted.
        executeUpdate(Query.update(getConnectionProvider().getDialect(), "activofijo")
                .addValue("status", "Pendiente")
                .add(Restrictions.eq("id", dto.getId()))
        );
        executeUpdate(Query.delete(getConnectionProvider().getDialect(), "activofijodepreciacion")
                .add(Restrictions.eq("activofijo_id", dto.getId()))
        );
    }

    /**
     * Copies into the asset the INPC recorded for its acquisition date and returns that value. The
     * index must already be captured globally.
     */
    @Override
    public BigDecimal asignarInpcAdquisicion(int id) {
        ActivoFijoDto dto = findOneActivoFijo(FilterBuilders.byId(id));
        Assert.notNull(dto, "El activo fijo no existe con el id proporcionado");
        // The lookup uses the acquisition date converted to LocalDate.
        InpcDto inpcDto = globalDataContext.globalInpcDao().findByFecha(LocalDateUtils.toLocalDate(dto.getFechaAdquisicion()));
        Assert.notNull(inpcDto, "El INPC de la fecha de aquisicion no ha sido capturado");
        // Fails when the asset already holds that exact value, so two calls in a row throw on the
        // second.
        Assert.isTrue(Helper.isDiff(dto.getInpcAdquisicion(), inpcDto.getInpc()), "El INPC del activo fijo ya está asignado");
        executeUpdate(Query.update(getConnectionProvider().getDialect(), "activofijo")
                .addValue("inpcadquisicion", inpcDto.getInpc())
                .add(Restrictions.eq("id", dto.getId()))
        );
        return inpcDto.getInpc();
    }

    /**
     * Creates a póliza for one schedule row through the company póliza DAO, stores its id on the
     * row and returns it. A row holds at most one póliza, and rows dated in a closed month are
     * refused before anything is inserted.
     */
    @Override
    public int crearPolizaDepreciacion(int depreciacionId, PolizaDto dto, List<PolizaMovimientoDto> movimientos) {
        ActivoFijoDepreciacionDto depreciacion = findOneDepreciacion(FilterBuilders.byId(depreciacionId));
        Assert.notNull(depreciacion, "La depreciación no existe con el id proporcionado");
        Assert.isTrue(depreciacion.getPolizaId() == 0, "Ya existe la póliza de depreciación");
        // Assert.isTrue(false, ...) throws the same IllegalArgumentException as the other checks,
        // with the month and year of the closed period in its message; the other methods use the
        // same pattern.
        if (empresaDataContext.statusEjercicioDao().isMesCerrado(depreciacion.getFecha())) {
            Assert.isTrue(false, "El mes ha sido cerrado: " + FormatUtils.StringMonthYearFormat.format(depreciacion.getFecha()));
        }
        // The póliza is inserted first because the row update needs its id.
        int polizaId = empresaDataContext.polizaDao().insertPoliza(dto, movimientos);
        executeUpdate(Query.update(getConnectionProvider().getDialect(), "activofijodepreciacion")
                .addValue("poliza_id", polizaId)
                .add(Restrictions.eq("id", depreciacion.getId()))
        );
        return polizaId;
    }

    /**
     * Links an existing póliza instead of creating one. The one-póliza-per-row rule still applies,
     * the póliza must exist, and only tipo 3 is accepted.
     */
    @Override
    public void asociarPolizaDepreciacion(int depreciacionId, int polizaId) {
        ActivoFijoDepreciacionDto depreciacion = findOneDepreciacion(FilterBuilders.byId(depreciacionId));
        Assert.notNull(depreciacion, "La depreciación no existe con el id proporcionado");
        Assert.isTrue(depreciacion.getPolizaId() == 0, "Ya existe la póliza por depreciación contable");
        PolizaDto poliza = empresaDataContext.polizaDao().findPoliza(FilterBuilders.byId(polizaId));
        Assert.notNull(poliza, "La póliza no existe con el id proporcionado");
        Assert.isTrue(3 == poliza.getTipo(), "El tipo de la póliza no es Diario");
        executeUpdate(Query.update(getConnectionProvider().getDialect(), "activofijodepreciacion")
                .addValue("poliza_id", polizaId)
                .add(Restrictions.eq("id", depreciacionId))
        );
    }

    /**
     * Computes the inflation adjustment for one schedule row and stores the month used, its INPC,
     * the factor and the amount. It runs only once per row (inpcUltimoMesPrimeraMitad must still
     * be null), not in a closed month, and not for immediate-deduction assets. It needs a positive
     * acquisition INPC, which asignarInpcAdquisicion can supply.
     */
    @Override
    public void calcularActualizacion(int id) {
        ActivoFijoDepreciacionDto depreciacion = findOneDepreciacion(FilterBuilders.byId(id));
        Assert.notNull(depreciacion, "La depreciación no existe con el id proporcionado");
        Assert.isNull(depreciacion.getInpcUltimoMesPrimeraMitad(), "La actualización ya fué calculada");
        if (empresaDataContext.statusEjercicioDao().isMesCerrado(depreciacion.getFecha())) {
            Assert.isTrue(false, "El mes ha sido cerrado: " + FormatUtils.StringMonthYearFormat.format(depreciacion.getFecha()));
        }
        ActivoFijoDto activo = findOneActivoFijo(FilterBuilders.byId(depreciacion.getActivoFijoId()));
        Assert.isTrue(activo.getDeduccionInmediata() == null, "No se puede calcular la actualización por que el actvo fijo tiene deducción inmediata");
        Assert.isTrue(NumericUtils.gtZero(NumericUtils.safeBg(activo.getInpcAdquisicion())), "El INPC de la fecha de adquisición no ha sido capturado");
        LocalDate inicio = LocalDateUtils.toLocalDate(activo.getInicioDepreciacion());
        LocalDate fechaDep = LocalDateUtils.toLocalDate(depreciacion.getFecha());
        // Months are counted from the start of depreciation when it began in the row's year,
        // otherwise from January of that year. Example: depreciation from March 2023 with a row
        // dated June 2024 starts counting at January 2024.
        YearMonth mes = inicio.getYear() == fechaDep.getYear() ? YearMonth.of(inicio.getYear(), inicio.getMonth()) : YearMonth.of(fechaDep.getYear(), Month.JANUARY);
        // move to the last month of the first half of the months elapsed in the year
        long meses = ChronoUnit.MONTHS.between(mes, fechaDep) + 1L;
        // Up to three elapsed months, the first month itself is used; beyond that the cursor moves
        // forward by meses / 2 − 1. Counting from January, a December row gives meses = 12 and 5
        // months forward, which is June. A July row gives meses = 7, so 7 / 2 − 1 = 2, which is
        // March.
        if (meses > 3) {
            mes = mes.plusMonths(meses / 2L - 1L);
        }
        // The INPC lookup is by year and month; the assert message names only the month.
        InpcDto inpcDto = globalDataContext.globalInpcDao().findByMes(mes);
        Assert.notNull(inpcDto, "El INPC del ultimo mes de la primera mitad (" + CatalogConstants.monthNameByMonth(mes.getMonth()) + ") no ha sido capturado");
        // The factor is the INPC of that month divided by the acquisition INPC, rounded to six
        // decimals. Example: 110.5 / 100.0 gives 1.105000.
        BigDecimal factor = NumericUtils.bgRound(NumericUtils.bgDivide(inpcDto.getInpc(), activo.getInpcAdquisicion()), 6);
        // The adjustment is the year-to-date fiscal depreciation times the factor, minus that same
        // year-to-date amount, rounded to two decimals. Example: accumulated 12000 with factor
        // 1.105000 gives 13260 − 12000 = 1260.00.
        BigDecimal montoActualizacion = NumericUtils.bgRound(CfdiReportUtils.subtractAmounts(NumericUtils.bgMuliply(depreciacion.getDepreciacionFiscalAcumAnio(), factor), depreciacion.getDepreciacionFiscalAcumAnio()), 2);
        executeUpdate(Query.update(getConnectionProvider().getDialect(), "activofijodepreciacion")
                .addValue("ultimomesprimeramitad", mes.getMonthValue())
                .addValue("inpcultimomesprimeramitad", inpcDto.getInpc())
                .addValue("factoractualizacion", factor)
                .addValue("montoactualizacion", montoActualizacion)
                .add(Restrictions.eq("id", depreciacion.getId()))
        );
    }

    /**
     * Undoes calcularActualizacion by writing back the values activation stores (month 0, nulls).
     * This clears the marker that calcularActualizacion checks, so the adjustment can be computed
     * again. It is refused in a closed month.
     */
    @Override
    public void cancelarActualizacion(int id) {
        ActivoFijoDepreciacionDto depreciacion = findOneDepreciacion(FilterBuilders.byId(id));
        Assert.notNull(depreciacion, "La depreciación no existe con el id proporcionado");
        Assert.notNull(depreciacion.getInpcUltimoMesPrimeraMitad(), "La actualización no ha sido calculada");
        if (empresaDataContext.statusEjercicioDao().isMesCerrado(depreciacion.getFecha())) {
            Assert.isTrue(false, "El mes ha sido cerrado: " + FormatUtils.StringMonthYearFormat.format(depreciacion.getFecha()));
        }
        executeUpdate(Query.update(getConnectionProvider().getDialect(), "activofijodepreciacion")
                .addValue("ultimomesprimeramitad", 0)
                .addValue("inpcultimomesprimeramitad", null)
                .addValue("factoractualizacion", null)
                .addValue("montoactualizacion", null)
                .add(Restrictions.eq("id", depreciacion.getId()))
        );
    }

    /**
     * Payment counterpart of crearPolizaDepreciacion. It inserts a depreciation payment through
     * the company payment DAO, stores its id on the row and returns it. Each row gets at most one
     * payment, and closed months are refused.
     */
    @Override
    public int crearPagoDepreciacion(int id, PagoRealizadoDto dto) {
        ActivoFijoDepreciacionDto depreciacion = findOneDepreciacion(FilterBuilders.byId(id));
        Assert.notNull(depreciacion, "La depreciación no existe con el id proporcionado");
        Assert.isTrue(depreciacion.getPagoId() == 0, "Ya existe el egreso por depreciación fiscal");
        if (empresaDataContext.statusEjercicioDao().isMesCerrado(depreciacion.getFecha())) {
            Assert.isTrue(false, "El mes ha sido cerrado: " + FormatUtils.StringMonthYearFormat.format(depreciacion.getFecha()));
        }
        // The payment is inserted before the row update, which needs its id.
        int pagoId = empresaDataContext.pagoRealizadoDao().insertPagoDepreciacion(dto);
        executeUpdate(Query.update(getConnectionProvider().getDialect(), "activofijodepreciacion")
                .addValue("pago_id", pagoId)
                .add(Restrictions.eq("id", depreciacion.getId()))
        );
        return pagoId;
    }

    /**
     * Links an existing payment to a schedule row and then rewrites that payment. The payment must
     * look unassigned: document type Ninguno, no operation number, no issuing account, and zero in
     * both IVA buckets checked below.
     */
    @Override
    public void asociarPagoDepreciacion(int depreciacionId, int pagoId) {
        ActivoFijoDepreciacionDto depreciacion = findOneDepreciacion(FilterBuilders.byId(depreciacionId));
        Assert.notNull(depreciacion, "La depreciación no existe con el id proporcionado");
        Assert.isTrue(depreciacion.getPagoId() == 0, "Ya existe el egreso por depreciación fiscal");
        PagoRealizadoDto pago = empresaDataContext.pagoRealizadoDao().findPagoRealizado(FilterBuilders.byId(pagoId));
        Assert.notNull(pago, "El egreso fiscal no existe con el id proporcionado");
        Assert.isTrue("Ninguno".equals(pago.getTipoDocumento()), "El tipo de documento del egreso fiscal debe ser: Ninguno");
        Assert.isTrue(StringUtils.isBlank(pago.getNumeroOperacion()), "El egreso al que se intenta asociar tiene indicado un número de operación");
        Assert.isTrue(pago.getCuentaEmisorId() == 0, "El egreso al que se intenta asociar tiene indicada una cuenta emisora");
        // TaxAmounts splits the payment's MXN tax data into buckets. It uses a code-to-name map
        // built from a global JSON configuration entry.
        Map taxNames = TaxUtils.mapTaxNamesByCode(globalDataContext.globalConfiguracionDao().getJsonObject("__229__"));
        TaxAmounts impuestos = new TaxAmounts(pago.getImpuestosMxn(), taxNames);
        Assert.isTrue(NumericUtils.eqZero(impuestos.ivaOther), "El egreso al que se intenta asociar tiene IVA 16 desglosado");
        Assert.isTrue(NumericUtils.eqZero(impuestos.iva8), "El egreso al que se intenta asociar tiene IVA 8 desglosado");
        ActivoFijoDto activo = findOneActivoFijo(FilterBuilders.byId(depreciacion.getActivoFijoId()));
        // The payment is retagged as Depreciacion, takes the asset's deducible flag and loses its
        // tax data. Only after that is the schedule row linked to it.
        executeUpdate(Query.update(getConnectionProvider().getDialect(), "pagorealizado")
                .addValue("tipodocumento", "Depreciacion")
                .addValue("deducible", activo.getDeducible())
                .addValue("impuestosmxn", null)
                .add(Restrictions.eq("id", pagoId))
        );
        executeUpdate(Query.update(getConnectionProvider().getDialect(), "activofijodepreciacion")
                .addValue("pago_id", pagoId)
                .add(Restrictions.eq("id", depreciacionId))
        );
    }

    /**
     * Records the immediate-deduction payment at asset level (activofijo.pago_id), only for an
     * Activo asset and at most once, and returns its id. Once set, it blocks desactivarActivoFijo.
     */
    @Override
    public int crearPagoDeduccionInmediata(int id, PagoRealizadoDto dto) {
        ActivoFijoDto activo = findOneActivoFijo(FilterBuilders.byId(id));
        Assert.notNull(activo, "El activo fijo no existe con el id proporcionado");
        Assert.isTrue("Activo".equals(activo.getStatus()), "El status no es 'Activo'");
        Assert.isTrue(activo.getPagoId() == 0, "El egreso por deducción inmediata ya fue asignado");
        // The payment is created through the company payment DAO before its id is written onto the
        // asset.
        int pagoId = empresaDataContext.pagoRealizadoDao().insertPagoDeduccionInmediata(dto);
        executeUpdate(Query.update(getConnectionProvider().getDialect(), "activofijo")
                .addValue("pago_id", pagoId)
                .add(Restrictions.eq("id", activo.getId()))
        );
        return pagoId;
    }

    /**
     * Same as the immediate-deduction payment but for the inflation adjustment on that deduction,
     * stored in inflacion_id. Once set, it also blocks deactivation.
     */
    @Override
    public int crearPagoInflacion(int id, PagoRealizadoDto dto) {
        ActivoFijoDto activo = findOneActivoFijo(FilterBuilders.byId(id));
        Assert.notNull(activo, "El activo fijo no existe con el id proporcionado");
        Assert.isTrue("Activo".equals(activo.getStatus()), "El status no es 'Activo'");
        Assert.isTrue(activo.getInflacionId() == 0, "El egreso por actualización sobre deducción inmediata ya fue asignado");
        int pagoId = empresaDataContext.pagoRealizadoDao().insertPagoInflacion(dto);
        executeUpdate(Query.update(getConnectionProvider().getDialect(), "activofijo")
                .addValue("inflacion_id", pagoId)
                .add(Restrictions.eq("id", activo.getId()))
        );
        return pagoId;
    }

    /**
     * Marks an Activo asset as Baja on the given date with a reason. The date must be strictly
     * after acquisition and must fall in an open month, and no schedule row dated on or after it
     * may carry a póliza or payment.
     */
    @Override
    public void darDeBaja(int id, Date fecha, String motivo) {
        ActivoFijoDto dto = findOneActivoFijo(FilterBuilders.byId(id));
        Assert.notNull(dto, "El activo fijo no existe con el id proporcionado");
        Assert.isTrue("Activo".equals(dto.getStatus()), "El status no es 'Activo'");
        Assert.notNull(fecha, "La fecha de baja es inválida");
        Assert.isTrue(DateUtils.gt(fecha, dto.getFechaAdquisicion()), "La fecha de baja debe ser mayor a la fecha de adquisición");
        Assert.hasText(motivo, "El motivo es requerido");
        if (empresaDataContext.statusEjercicioDao().isMesCerrado(fecha)) {
            Assert.isTrue(false, "El mes ha sido cerrado: " + FormatUtils.StringMonthYearFormat.format(fecha));
        }
        // The count only looks at rows dated from the baja date onward. Earlier rows with pólizas
        // or payments do not block the baja.
        Assert.isTrue(queryInt(Query.select(getConnectionProvider().getDialect(), "activofijodepreciacion as e")
                .setProjection(Projections.count("e.*"))
                .add(Restrictions.eq("e.activofijo_id", dto.getId()))
                .add(Restrictions.ge("e.fecha", fecha))
                .add(Restrictions.or(
                        Restrictions.isNotNull("e.poliza_id"),
                        Restrictions.isNotNull("e.pago_id")
                ))) == 0, "No se puede dar de baja por que el activo fijo ya cuenta con pólizas o con egresos realizados posteriores a la fecha de baja");
        // The asset row is updated first, then its schedule rows.
        executeUpdate(Query.update(getConnectionProvider().getDialect(), "activofijo")
                .addValue("status", "Baja")
                .addValue("fechabaja", fecha)
                .addValue("motivobaja", motivo)
                .add(Restrictions.eq("id", dto.getId()))
        );
        // Rows dated from the baja date onward get baja = true but stay in the table. Rows are
        // dated the first of their month, so a baja on 15 June 2024 flags July onward, while a
        // baja on 1 June 2024 flags June as well.
        executeUpdate(Query.update(getConnectionProvider().getDialect(), "activofijodepreciacion")
                .addValue("baja", Boolean.TRUE)
                .add(Restrictions.eq("activofijo_id", dto.getId()))
                .add(Restrictions.ge("fecha", fecha))
        );
    }

    /**
     * Returns a Baja asset to Activo and clears its date and reason. The closed-month check uses
     * the stored baja date, not today's date.
     */
    @Override
    public void cancelarBaja(int id) {
        ActivoFijoDto dto = findOneActivoFijo(FilterBuilders.byId(id));
        Assert.notNull(dto, "El activo fijo no existe con el id proporcionado");
        Assert.isTrue("Baja".equals(dto.getStatus()), "El status no es 'Baja'");
        if (empresaDataContext.statusEjercicioDao().isMesCerrado(dto.getFechaBaja())) {
            Assert.isTrue(false, "El mes ha sido cerrado: " + FormatUtils.StringMonthYearFormat.format(dto.getFechaBaja()));
        }
        executeUpdate(Query.update(getConnectionProvider().getDialect(), "activofijo")
                .addValue("status", "Activo")
                .addValue("fechabaja", null)
                .addValue("motivobaja", null)
                .add(Restrictions.eq("id", dto.getId()))
        );
        // Every row of the asset flagged baja is unflagged, which restores the rows that darDeBaja
        // set.
        executeUpdate(Query.update(getConnectionProvider().getDialect(), "activofijodepreciacion")
                .addValue("baja", Boolean.FALSE)
                .add(Restrictions.eq("activofijo_id", dto.getId()))
                .add(Restrictions.eq("baja", Boolean.TRUE))
        );
    }

    /**
     * Performs a baja whose date and reason come from the póliza's fecha and concepto, then links
     * the asset to that póliza through polizabaja_id.
     */
    @Override
    public void darDeBajaConPoliza(int id, PolizaDto dto, List<PolizaMovimientoDto> movimientos) {
        ActivoFijoDto activo = findOneActivoFijo(FilterBuilders.byId(id));
        Assert.notNull(activo, "El activo no existe con el id proporcionado");
        // Refused when a baja póliza is already linked. polizaBajaId is read through the join on
        // poliza, and 0 is treated as no link.
        Assert.isTrue(activo.getPolizaBajaId() == 0, "El activo ya cuenta con la póliza de baja");
        // darDeBaja runs before the póliza is inserted, so a failed status, date or closed-month
        // check leaves no póliza behind.
        darDeBaja(id, dto.getFecha(), dto.getConcepto());
        int polizaId = empresaDataContext.polizaDao().insertPoliza(dto, movimientos);
        executeUpdate(Query.update(getConnectionProvider().getDialect(), "activofijo")
                .addValue("polizabaja_id", polizaId)
                .add(Restrictions.eq("id", id))
        );
    }

    /**
     * Reverse of darDeBajaConPoliza. cancelarBaja runs first with its closed-month check, then the
     * link is cleared, and finally the póliza is deleted through the póliza DAO.
     */
    @Override
    public void cancelarBajaConPoliza(int id) {
        ActivoFijoDto dto = findOneActivoFijo(FilterBuilders.byId(id));
        Assert.notNull(dto, "El activo no existe con el id proporcionado");
        Assert.isTrue(dto.getPolizaBajaId() > 0, "El activo no tiene póliza de baja");
        cancelarBaja(id);
        executeUpdate(Query.update(getConnectionProvider().getDialect(), "activofijo")
                .addValue("polizabaja_id", null)
                .add(Restrictions.eq("id", id))
        );
        // Uses the póliza id read before the link was cleared, so the póliza that was linked is
        // the one deleted.
        empresaDataContext.polizaDao().deletePoliza(dto.getPolizaBajaId());
    }

    /**
     * Counts assets matching the filters. Filter fields use the e alias, as in e.folio.
     */
    @Override
    public int countActivoFijo(List<Filter> filters) {
        Query query = Query.select(getConnectionProvider().getDialect(), "activofijo as e").setProjection(Projections.count("e.id"));
        applyFilters(query, filters);
        return queryInt(query);
    }

    /**
     * Returns assets with their baja póliza and their two payments resolved through left joins, so
     * assets without links still appear, with null joined columns.
     */
    @Override
    public List<ActivoFijoDto> findActivoFijo(List<Filter> filters, List<Order> orders, int pageSize, int pageNumber) {
        // pagorealizado is joined twice: pe for the immediate-deduction payment and pi for the
        // inflation payment. The baja póliza label is built in SQL with PostgreSQL casts and
        // to_char as ejercicio-periodo:numero, with the period padded to two digits; ejercicio
        // 2024, periodo 3, numero 15 gives 2024-03:15.
        Query query = Query.select(getConnectionProvider().getDialect(), "activofijo as e")
                .setProjection(Projections.createList()
                        .add(Projections.property("e.id"))
                        .add(Projections.property("e.alias"))
                        .add(Projections.property("e.folio"))
                        .add(Projections.property("e.descripcion"))
                        .add(Projections.property("e.marca"))
                        .add(Projections.property("e.modelo"))
                        .add(Projections.property("e.serie"))
                        .add(Projections.property("e.observaciones"))
                        .add(Projections.property("e.status"))
                        .add(Projections.property("e.fechaadquisicion"))
                        .add(Projections.property("e.inpcadquisicion"))
                        .add(Projections.property("e.iniciodepreciacion"))
                        .add(Projections.property("e.findepreciacion"))
                        .add(Projections.property("e.tipobien"))
                        .add(Projections.property("e.aplicapara"))
                        .add(Projections.property("e.deducible"))
                        .add(Projections.property("e.deduccioninmediata"))
                        .add(Projections.property("e.porcentajedepreciacion"))
                        .add(Projections.property("e.moi"))
                        .add(Projections.property("e.topefiscal"))
                        .add(Projections.property("e.depreciacionanualcontable"))
                        .add(Projections.property("e.depreciacionanualfiscal"))
                        .add(Projections.property("e.depreciacionmensualcontable"))
                        .add(Projections.property("e.depreciacionmensualfiscal"))
                        .add(Projections.property("e.fechabaja"))
                        .add(Projections.property("e.motivobaja"))
                        .add(Projections.property("pb.id", "polizaBajaId"))
                        .add(Projections.sql("case when pb.id is not null then pb.ejercicio::text || '-' || to_char(pb.periodo, 'FM00') || ':' || pb.numero::text else null end", "polizaBaja"))
                        .add(Projections.property("pe.id", "pagoId"))
                        .add(Projections.property("pe.monto", "pagoMonto"))
                        .add(Projections.property("pi.id", "inflacionId"))
                        .add(Projections.property("pi.monto", "inflacionMonto"))
                )
                .leftJoin("poliza as pb", "pb.id", "e.polizabaja_id")
                .leftJoin("pagorealizado as pe", "pe.id", "e.pago_id")
                .leftJoin("pagorealizado as pi", "pi.id", "e.inflacion_id")
                .setPageSize(pageSize)
                .setPageNumber(pageNumber);
        // Filters and orders are applied to the joined query, so they can name the pb, pe and pi
        // aliases as well as e.
        applyFilters(query, filters);
        applyOrders(query, orders);
        return queryList(query, new ActivoFijoRowMapper());
    }

    /**
     * Returns the first match with no ordering, or null. Each id lookup of an asset in this class
     * goes through here, so the link ids its checks read (polizaBajaId, pagoId, inflacionId) come
     * from the joins in findActivoFijo.
     */
    public ActivoFijoDto findOneActivoFijo(List<Filter> filters) {
        return firstOrNull(findActivoFijo(filters, null, -1, -1));
    }

    /**
     * Counts schedule rows matching the filters, using the e alias.
     */
    @Override
    public int countDepreciaciones(List<Filter> filters) {
        Query query = Query.select(getConnectionProvider().getDialect(), "activofijodepreciacion as e").setProjection(Projections.count("e.id"));
        applyFilters(query, filters);
        return queryInt(query);
    }

    /**
     * Returns schedule rows with the linked póliza split into id, ejercicio, periodo and numero,
     * plus the linked payment's id and amount, both through left joins.
     */
    @Override
    public List<ActivoFijoDepreciacionDto> findDepreciaciones(List<Filter> filters, List<Order> orders, int pageSize, int pageNumber) {
        Query query = Query.select(getConnectionProvider().getDialect(), "activofijodepreciacion as e")
                .setProjection(
                        Projections.createList()
                                .add(Projections.property("e.id"))
                                .add(Projections.property("e.activofijo_id", "activoFijoId"))
                                .add(Projections.property("e.fecha"))
                                .add(Projections.property("e.ultimomesprimeramitad"))
                                .add(Projections.property("e.inpcultimomesprimeramitad"))
                                .add(Projections.property("e.depreciacioncontable"))
                                .add(Projections.property("e.depreciacioncontableacumanio"))
                                .add(Projections.property("e.depreciacioncontablesaldototal"))
                                .add(Projections.property("e.depreciacionfiscal"))
                                .add(Projections.property("e.depreciacionfiscalacumanio"))
                                .add(Projections.property("e.factoractualizacion"))
                                .add(Projections.property("e.montoactualizacion"))
                                .add(Projections.property("pol.id", "polizaId"))
                                .add(Projections.property("pol.ejercicio", "polizaEjercicio"))
                                .add(Projections.property("pol.periodo", "polizaPeriodo"))
                                .add(Projections.property("pol.numero", "polizaNumero"))
                                .add(Projections.property("pa.id", "pagoId"))
                                .add(Projections.property("pa.monto", "pagoMonto"))
                                .add(Projections.property("e.baja", "baja"))

                )
                .leftJoin("poliza as pol", "pol.id", "e.poliza_id")
                .leftJoin("pagorealizado as pa", "pa.id", "e.pago_id")
                .setPageSize(pageSize)
                .setPageNumber(pageNumber);
        applyFilters(query, filters);
        applyOrders(query, orders);
        return queryList(query, new ActivoFijoDepreciacionRowMapper());
    }

    /**
     * Returns the first matching schedule row or null. Each per-row method in this class loads its
     * row through here.
     */
    @Override
    public ActivoFijoDepreciacionDto findOneDepreciacion(List<Filter> filters) {
        return firstOrNull(findDepreciaciones(filters, null, -1, -1));
    }

    /**
     * Untyped entry point that delegates to findOneActivoFijo.
     */
    @Override
    public ActivoFijoDto findOne(List filters) {
        return findOneActivoFijo(filters);
    }

}
