/*
 * Keeps fixed assets in the activofijo table and their month-by-month depreciation schedule in
 * activofijodepreciacion. An asset is inserted as "Pendiente". activate turns it "Activo" and
 * writes one depreciation row per month. deactivate turns it back to "Pendiente" and deletes those
 * rows. writeOff turns it to "Baja" and flags the rows dated on or after the write-off date.
 * Depreciation rows and the asset itself are then tied to polizas and pagos created or looked up
 * through the company data context, and rows of assets without immediate deduction can get an
 * INPC-based inflation update. Each mutating method reloads the current record through findAsset
 * or findDepreciation, checks status and link ids with Spring Assert (which throws
 * IllegalArgumentException), and only then writes.
 */
package com.belnovio.cofac.Aux.AUx.aux.fixedasset;

import com.belnovio.cofac.ingreso.QueryDaoSupport;
import com.belnovio.cofac.accounting.FixedAssetService;
import com.belnovio.cofac.ticket.mapper.tax.TaxBreakdown;
import com.belnovio.cofac.dao.mapper.empresa.fixedasset.DepreciationRowMapper;
import com.belnovio.cofac.dao.mapper.empresa.fixedasset.FixedAssetRowMapper;
import com.belnovio.cofac.dto.empresa.bancos.PagoRealizadoDto;
import com.belnovio.cofac.dto.empresa.contabilidad.ActivoFijoDepreciacionDto;
import com.belnovio.cofac.dto.empresa.contabilidad.ActivoFijoDto;
import com.belnovio.cofac.dto.empresa.contabilidad.PolizaDto;
import com.belnovio.cofac.dto.empresa.contabilidad.PolizaMovimientoDto;
import com.belnovio.cofac.dto.global.fiscal.InpcDto;
import com.belnovio.cofac.spring.main.EmpresaDataContext;
import com.belnovio.cofac.spring.main.GlobalDataContext;
import com.belnovio.cofac.accounting2.CfdiTaxUtils;
import com.belnovio.cofac.accounting2.CurrencyUtils;
import com.belnovio.cofac.accounting2.FilterBuilder;
import com.belnovio.cofac.accounting2.MonthNames;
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

/**
 * Holds no state of its own beyond the two injected data contexts; every query runs on the
 * connection from the inherited getQueryContext() through the inherited queryInt, executeUpdate,
 * queryList, applyFilters, applyOrders and singleOrNull helpers.
 */
public class FixedAssetServiceImpl extends QueryDaoSupport implements FixedAssetService {

    /**
     * Global, non-company data: INPC values looked up by date or by year and month, and the
     * configuration entry read when linking a depreciation pago.
     */
    @Autowired
    private GlobalDataContext globalData;
    /**
     * Company-scoped DAOs: closed-month status of the fiscal year, poliza insert, lookup and
     * delete, and pago insert and lookup.
     */
    @Autowired
    private EmpresaDataContext empresaData;

    /**
     * Shared by insert and update, so both enforce the same required fields. The depreciation
     * start date is optional here; activate additionally requires an end date. Percentage and MOI
     * pass through NumericUtils.safeBg before the greater-than-zero test. Example: an MOI of
     * 100000 with a tope fiscal of 175000 is rejected.
     */
    private void validateAsset(ActivoFijoDto dto) {
        Assert.notNull(dto, "El dto es nulo");
        Assert.hasText(dto.getFolio(), "El folio es requerido");
        Assert.hasText(dto.getDescripcion(), "La descripción es requerida");
        Assert.notNull(dto.getFechaAdquisicion(), "La fecha de adquisición es requerida");
        Assert.hasText(dto.getTipoBien(), "El tipo de bien es requerido");
        if (dto.getInicioDepreciacion() != null) {
            // Equal dates pass, so depreciation may start on the acquisition day itself.
            Assert.isTrue(DateUtils.lte(dto.getFechaAdquisicion(), dto.getInicioDepreciacion()), "La fecha de inicio de depreciación debe ser mayor o igual a la fecha de adquisición");
        }
        Assert.isTrue(NumericUtils.gtZero(NumericUtils.safeBg(dto.getPorcentajeDepreciacion())), "El porcentaje de depreciación es requerido");
        Assert.isTrue(NumericUtils.gtZero(NumericUtils.safeBg(dto.getMoi())), "El MOI (monto original de la inversión) es requerido");
        // valida tope fiscal
        if (dto.getTopeFiscal() != null) {
            // The tope fiscal is nullable. When present it becomes the fiscal depreciation basis
            // in activate instead of the MOI.
            Assert.isTrue(NumericUtils.lte(dto.getTopeFiscal(), dto.getMoi()), "El tope fiscal no puede ser mayor al MOI");
        }
    }

    @Override
    public int insert(ActivoFijoDto dto) {
        validateAsset(dto);
        // A new asset must arrive with id 0; the real id is taken from cofac_sequence below and
        // returned to the caller.
        Assert.isTrue(dto.getId() == 0, "El id debe ser 0");
        // Folio must be unique across all assets; the count uses the same "e." alias that
        // countAssets gives the activofijo table.
        Assert.isTrue(countAssets(FilterBuilder.filterEq("e.folio", dto.getFolio())) == 0, "El activo fijo con el folio indicado ya existe");
        int id = queryInt(Query
            .fromSequence(getQueryContext().getConnection(), "cofac_sequence")
        );
        // Optional text fields are trimmed to empty strings. Status is forced to "Pendiente" and
        // every write-off and link column is written as null, whatever the dto carries. The annual
        // and monthly depreciation amounts are stored as supplied; they are not computed here, yet
        // activate relies on the monthly ones.
        executeUpdate(Query
            .insert(getQueryContext().getConnection(), "activofijo")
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

    @Override
    public void update(ActivoFijoDto dto) {
        validateAsset(dto);
        Assert.isTrue(dto.getId() > 0, "El id debe ser mayor que 0");
        // The stored record is the baseline: only columns whose value differs from it are written.
        ActivoFijoDto dto1 = findAsset(FilterBuilder.filterById(dto.getId()));
        Assert.notNull(dto1, "El activo fijo no existe con el id proporcionado");
        // valida folio
        if (Helper.isDiff(dto1.getFolio(), dto.getFolio())) {
            // Uniqueness is checked only when the folio changes, so keeping the asset's own folio
            // does not count against itself.
            Assert.isTrue(countAssets(FilterBuilder.filterEq("e.folio", dto.getFolio())) == 0, "El activo fijo con el folio indicado ya existe");
        }
        // Unlike insert, changed text values are written as given, without trimming.
        Query query = Query.update(getQueryContext().getConnection(), "activofijo");
        if (Helper.isDiff(dto1.getFolio(), dto.getFolio())) {
            query.addValue("folio", dto.getFolio());
        }
        if (Helper.isDiff(dto1.getAlias(), dto.getAlias())) {
            query.addValue("alias", dto.getAlias());
        }
        if (Helper.isDiff(dto1.getDescripcion(), dto.getDescripcion())) {
            query.addValue("descripcion", dto.getDescripcion());
        }
        if (Helper.isDiff(dto1.getMarca(), dto.getMarca())) {
            query.addValue("marca", dto.getMarca());
        }
        if (Helper.isDiff(dto1.getModelo(), dto.getModelo())) {
            query.addValue("modelo", dto.getModelo());
        }
        if (Helper.isDiff(dto1.getSerie(), dto.getSerie())) {
            query.addValue("serie", dto.getSerie());
        }
        if (Helper.isDiff(dto1.getObservaciones(), dto.getObservaciones())) {
            query.addValue("observaciones", dto.getObservaciones());
        }
        if (Helper.isDiff(dto1.getTipoBien(), dto.getTipoBien())) {
            query.addValue("tipobien", dto.getTipoBien());
        }
        if (Helper.isDiff(dto1.getAplicaPara(), dto.getAplicaPara())) {
            query.addValue("aplicapara", dto.getAplicaPara());
        }
        if (Helper.isDiff(dto1.getDeducible(), dto.getDeducible())) {
            query.addValue("deducible", dto.getDeducible());
        }
        // si el status es Pendiente
        if ("Pendiente".equals(dto1.getStatus())) {
            // For any status other than "Pendiente", changes to dates, INPC, percentages and
            // amounts are dropped without error, because a generated schedule already depends on
            // them. Only descriptive fields, tipo de bien, aplica para and deducible can still
            // change.
            if (Helper.isDiff(dto1.getFechaAdquisicion(), dto.getFechaAdquisicion())) {
                query.addValue("fechaadquisicion", dto.getFechaAdquisicion());
            }
            if (Helper.isDiff(dto1.getInpcAdquisicion(), dto.getInpcAdquisicion())) {
                query.addValue("inpcadquisicion", dto.getInpcAdquisicion());
            }
            if (Helper.isDiff(dto1.getInicioDepreciacion(), dto.getInicioDepreciacion())) {
                query.addValue("iniciodepreciacion", dto.getInicioDepreciacion());
            }
            if (Helper.isDiff(dto1.getFinDepreciacion(), dto.getFinDepreciacion())) {
                query.addValue("findepreciacion", dto.getFinDepreciacion());
            }
            if (Helper.isDiff(dto1.getDeduccionInmediata(), dto.getDeduccionInmediata())) {
                query.addValue("deduccioninmediata", dto.getDeduccionInmediata());
            }
            if (Helper.isDiff(dto1.getPorcentajeDepreciacion(), dto.getPorcentajeDepreciacion())) {
                query.addValue("porcentajedepreciacion", dto.getPorcentajeDepreciacion());
            }
            if (Helper.isDiff(dto1.getMoi(), dto.getMoi())) {
                query.addValue("moi", dto.getMoi());
            }
            if (Helper.isDiff(dto1.getTopeFiscal(), dto.getTopeFiscal())) {
                query.addValue("topefiscal", dto.getTopeFiscal());
            }
            if (Helper.isDiff(dto1.getDepreciacionAnualContable(), dto.getDepreciacionAnualContable())) {
                query.addValue("depreciacionanualcontable", dto.getDepreciacionAnualContable());
            }
            if (Helper.isDiff(dto1.getDepreciacionAnualFiscal(), dto.getDepreciacionAnualFiscal())) {
                query.addValue("depreciacionanualfiscal", dto.getDepreciacionAnualFiscal());
            }
            if (Helper.isDiff(dto1.getDepreciacionMensualContable(), dto.getDepreciacionMensualContable())) {
                query.addValue("depreciacionmensualcontable", dto.getDepreciacionMensualContable());
            }
            if (Helper.isDiff(dto1.getDepreciacionMensualFiscal(), dto.getDepreciacionMensualFiscal())) {
                query.addValue("depreciacionmensualfiscal", dto.getDepreciacionMensualFiscal());
            }
        }
        // When nothing differs, no statement is executed at all, which also avoids an UPDATE with
        // an empty SET list.
        if (query.getValues().size() > 0) {
            query.add(Restrictions.eq("id", dto.getId()));
            executeUpdate(query);
        }
    }

    @Override
    public void delete(int id) {
        Assert.isTrue(id > 0, "El id debe ser mayor que 0");
        ActivoFijoDto dto = findAsset(FilterBuilder.filterById(id));
        Assert.notNull(dto, "El activo fijo no existe con el id proporcionado");
        // Only pending assets can be removed. An active asset must go through deactivate first,
        // which also deletes its depreciation rows.
        Assert.isTrue("Pendiente".equals(dto.getStatus()), "El activo fijo debe estar Pendiente para poderse eliminar");
        executeUpdate(Query
            .delete(getQueryContext().getConnection(), "activofijo")
            .add(Restrictions.eq("id", id))
        );
    }

    @Override
    public void activate(int id) {
        // There is no id > 0 check here; an unknown or zero id makes findAsset return nothing, and
        // the notNull check below rejects it.
        ActivoFijoDto dto = findAsset(FilterBuilder.filterById(id));
        Assert.notNull(dto, "El activo no existe con el id proporcionado");
        Assert.isTrue("Pendiente".equals(dto.getStatus()), "El activo fijo no se encuentra en status Pendiente");
        // The end date is optional in validateAsset but required here, since it bounds the
        // schedule loop.
        Assert.notNull(dto.getFinDepreciacion(), "El activo no tiene fecha de fin de depreciación");
        Assert.isTrue(
            DateUtils.lte(dto.getFechaAdquisicion(), dto.getInicioDepreciacion()),
            "La fecha de inicio de depreciación debe ser igual o mayor a la fecha de adquisición"
        );
        // The status changes before the rows are generated; deactivate reverses both steps.
        executeUpdate(Query
            .update(getQueryContext().getConnection(), "activofijo")
            .addValue("status", "Activo")
            .add(Restrictions.eq("id", dto.getId()))
        );
        LocalDate inicio = LocalDateUtils.toLocalDate(dto.getInicioDepreciacion());
        LocalDate fin = LocalDateUtils.toLocalDate(dto.getFinDepreciacion());
        // Days are dropped and both ends are inclusive. Example: start 2023-03-15 and end
        // 2024-02-10 give 12 rows, March 2023 through February 2024, each dated the 1st of its
        // month.
        YearMonth mes = YearMonth.of(inicio.getYear(), inicio.getMonth());
        YearMonth mesFin = YearMonth.of(fin.getYear(), fin.getMonth());
        // The remaining book balance. It is reduced by the monthly amount after each row, so the
        // final month can take whatever is left.
        BigDecimal saldoContable = dto.getMoi();
        // The fiscal basis is the tope fiscal when set, otherwise the MOI.
        BigDecimal saldoFiscal = dto.getTopeFiscal() != null ? dto.getTopeFiscal() : dto.getMoi();
        // Any non-null deduccionInmediata disables the fiscal columns: depFiscal and the fiscal
        // yearly accumulation stay null on every row.
        final int deduccionInmediataFlag = dto.getDeduccionInmediata() != null ? 1 : 0;
        BigDecimal acumContableAnio = NumericUtils.ZERO;
        BigDecimal saldoContableTotal = dto.getMoi();
        BigDecimal acumFiscalAnio = null;
        // The year markers start at 0, so the first iteration always starts a new accumulation for
        // the year of the start month.
        int anioContable = 0;
        int anioFiscal = 0;
        while (!mes.isAfter(mesFin)) {
            // The last month takes the remaining balance instead of the monthly amount, so the
            // rows add up to exactly the MOI. Example: MOI 1000 with 83.33 per month over 12
            // months: after 11 rows the balance is 1000 - 916.63 = 83.37, which becomes the last
            // row's amount.
            BigDecimal depContable = mes.equals(mesFin) ? saldoContable : dto.getDepreciacionMensualContable();
            // On a change of calendar year the yearly accumulation restarts at this month's
            // amount; otherwise it adds to the running year total.
            if (anioContable != mes.getYear()) {
                anioContable = mes.getYear();
                acumContableAnio = depContable;
            } else {
                acumContableAnio = CurrencyUtils.accumulate(acumContableAnio, depContable);
            }
            // The balance after this month. Before the last month it equals saldoContable, so the
            // last row ends with a total balance of 0.
            saldoContableTotal = CurrencyUtils.subtract(saldoContableTotal, depContable);
            BigDecimal depFiscal = null;
            if (deduccionInmediataFlag == 0) {
                // The same rule as the book amount: the last month takes the remaining fiscal
                // basis, and the yearly total restarts each January.
                depFiscal = mes.equals(mesFin) ? saldoFiscal : dto.getDepreciacionMensualFiscal();
                if (anioFiscal != mes.getYear()) {
                    anioFiscal = mes.getYear();
                    acumFiscalAnio = depFiscal;
                } else {
                    acumFiscalAnio = CurrencyUtils.accumulate(acumFiscalAnio, depFiscal);
                }
            }
            // Each depreciation row draws its own id from the same sequence as the assets.
            int depId = queryInt(Query
                .fromSequence(getQueryContext().getConnection(), "cofac_sequence")
            );
            // Rows start with no inflation update (a month marker of 0 and null INPC, factor and
            // amount), no poliza or pago, and baja false. calculateInflationUpdate, the link
            // methods and writeOff fill these in later.
            executeUpdate(Query
                .insert(getQueryContext().getConnection(), "activofijodepreciacion")
                .addValue("id", depId)
                .addValue("activofijo_id", id)
                .addValue("fecha", mes.atDay(1))
                .addValue("ultimomesprimeramitad", 0)
                .addValue("inpcultimomesprimeramitad", null)
                .addValue("depreciacioncontable", depContable)
                .addValue("depreciacioncontableacumanio", acumContableAnio)
                .addValue("depreciacioncontablesaldototal", saldoContableTotal)
                .addValue("depreciacionfiscal", depFiscal)
                .addValue("depreciacionfiscalacumanio", acumFiscalAnio)
                .addValue("factoractualizacion", null)
                .addValue("montoactualizacion", null)
                .addValue("poliza_id", null)
                .addValue("pago_id", null)
                .addValue("baja", Boolean.FALSE)

            );
            saldoContable = CurrencyUtils.subtract(saldoContable, dto.getDepreciacionMensualContable());
            // The fiscal balance is also reduced when immediate deduction is set; in that case it
            // is simply never read.
            saldoFiscal = CurrencyUtils.subtract(saldoFiscal, dto.getDepreciacionMensualFiscal());
            mes = mes.plusMonths(1);
        }
    }

    @Override
    public void deactivate(int id) {
        ActivoFijoDto dto = findAsset(FilterBuilder.filterById(id));
        Assert.notNull(dto, "El activo no existe con el id proporcionado");
        Assert.isTrue("Activo".equals(dto.getStatus()), "El activo fijo no se encuentra en status Activo");
        // A pago or inflation id of 0 is what these checks treat as "no linked egreso". Once
        // either asset-level egreso exists, the asset cannot go back to pending.
        Assert.isTrue(dto.getPagoId() == 0, "El activo fijo cuenta con el egreso realizado de manera inmediata");
        Assert.isTrue(dto.getInflacionId() == 0, "El activo fijo cuenta con el egreso realizado por inflación anual por deducción inmediata");
        // Any depreciation row already carrying a poliza or a pago blocks the reversal, since
        // deleting the rows below would orphan those links.
        Assert.isTrue(
            queryInt(Query
                .select(getQueryContext().getConnection(), "activofijodepreciacion as e")
                .setProjection(Projections.count("e.*"))
                .add(Restrictions.eq("e.activofijo_id", dto.getId()))
                .add(Restrictions.or(
                    Restrictions.isNotNull("e.poliza_id"),
                    Restrictions.isNotNull("e.pago_id")
                ))
            ) == 0,
            "No se puede desactivar por que el activo fijo ya cuenta con pólizas o con egresos realizados"
        );
        // The asset returns to "Pendiente" and all its depreciation rows are deleted, so a later
        // activate regenerates the schedule from the current amounts.
        executeUpdate(Query
            .update(getQueryContext().getConnection(), "activofijo")
            .addValue("status", "Pendiente")
            .add(Restrictions.eq("id", dto.getId()))
        );
        executeUpdate(Query
            .delete(getQueryContext().getConnection(), "activofijodepreciacion")
            .add(Restrictions.eq("activofijo_id", dto.getId()))
        );
    }

    @Override
    public BigDecimal updateInpcAdquisicion(int id) {
        ActivoFijoDto dto = findAsset(FilterBuilder.filterById(id));
        Assert.notNull(dto, "El activo fijo no existe con el id proporcionado");
        // The INPC is looked up for the acquisition date in the global table and must already be
        // captured.
        InpcDto inpc = globalData.globalInpcDao().findByFecha(dto.getFechaAdquisicion());
        Assert.notNull(inpc, "El INPC de la fecha de aquisicion no ha sido capturado");
        // Fails when the stored value already matches, so repeating the call throws instead of
        // doing nothing.
        Assert.isTrue(Helper.isDiff(dto.getInpcAdquisicion(), inpc.getInpc()), "El INPC del activo fijo ya está asignado");
        executeUpdate(Query
            .update(getQueryContext().getConnection(), "activofijo")
            .addValue("inpcadquisicion", inpc.getInpc())
            .add(Restrictions.eq("id", dto.getId()))
        );
        return inpc.getInpc();
    }

    @Override
    public int createDepreciationPoliza(int depreciacionId, PolizaDto poliza, List<PolizaMovimientoDto> movimientos) {
        ActivoFijoDepreciacionDto depreciacion = findDepreciation(FilterBuilder.filterById(depreciacionId));
        Assert.notNull(depreciacion, "La depreciación no existe con el id proporcionado");
        // A poliza id of 0 means the row has no poliza yet; each row holds at most one.
        Assert.isTrue(depreciacion.getPolizaId() == 0, "Ya existe la póliza de depreciación");
        // si está cerrado
        if(empresaData.statusEjercicioDao().isMesCerrado(depreciacion.getFecha())) {
            // Assert.isTrue(false, ...) throws unconditionally, which turns a closed month into an
            // IllegalArgumentException naming the month and year.
            Assert.isTrue(false, "El mes ha sido cerrado: " + FormatUtils.StringMonthYearFormat.format(depreciacion.getFecha()));
        }
        // insert
        int polizaId = empresaData.polizaDao().insertPoliza(poliza, movimientos);
        executeUpdate(Query
            .update(getQueryContext().getConnection(), "activofijodepreciacion")
            .addValue("poliza_id", polizaId)
            .add(Restrictions.eq("id", depreciacion.getId()))
        );
        return polizaId;
    }

    @Override
    public void linkDepreciationPoliza(int depreciacionId, int polizaId) {
        ActivoFijoDepreciacionDto dto = findDepreciation(FilterBuilder.filterById(depreciacionId));
        Assert.notNull(dto, "La depreciación no existe con el id proporcionado");
        // Uses the same one-poliza-per-row rule as createDepreciationPoliza, but links an existing
        // poliza instead of creating one.
        Assert.isTrue(dto.getPolizaId() == 0, "Ya existe la póliza por depreciación contable");
        PolizaDto poliza = empresaData.polizaDao().findPoliza(FilterBuilder.filterById(polizaId));
        Assert.notNull(poliza, "La póliza no existe con el id proporcionado");
        // Only polizas of tipo 3 are accepted, which the message names as Diario.
        Assert.isTrue(3 == poliza.getTipo(), "El tipo de la póliza no es Diario");
        executeUpdate(Query
            .update(getQueryContext().getConnection(), "activofijodepreciacion")
            .addValue("poliza_id", polizaId)
            .add(Restrictions.eq("id", depreciacionId))
        );
    }

    @Override
    public void calculateInflationUpdate(int depreciacionId) {
        ActivoFijoDepreciacionDto dto = findDepreciation(FilterBuilder.filterById(depreciacionId));
        Assert.notNull(dto, "La depreciación no existe con el id proporcionado");
        // A null INPC for the first-half month marks the row as not yet updated;
        // revertInflationUpdate restores that null.
        Assert.isNull(dto.getInpcUltimoMesPrimeraMitad(), "La actualización ya fué calculada");
        // si está cerrado
        if(empresaData.statusEjercicioDao().isMesCerrado(dto.getFecha())) {
            Assert.isTrue(false, "El mes ha sido cerrado: " + FormatUtils.StringMonthYearFormat.format(dto.getFecha()));
        }
        ActivoFijoDto activo = findAsset(FilterBuilder.filterById(dto.getActivoFijoId()));
        // Assets with immediate deduction have no fiscal schedule, because activate leaves their
        // fiscal amounts null, so there is nothing to update.
        Assert.isTrue(activo.getDeduccionInmediata() == null, "No se puede calcular la actualización por que el actvo fijo tiene deducción inmediata");
        Assert.notNull(activo.getInpcAdquisicion(), "El INPC de la fecha de adquisición no ha sido capturado");
        LocalDate inicio = LocalDateUtils.toLocalDate(activo.getInicioDepreciacion());
        LocalDate fechaDepreciacion = LocalDateUtils.toLocalDate(dto.getFecha());
        // obtiene meses
        YearMonth mes = inicio.getYear() == fechaDepreciacion.getYear() ? YearMonth.of(inicio.getYear(), inicio.getMonth()) : YearMonth.of(fechaDepreciacion.getYear(), Month.JANUARY);
        // Inclusive count of months from the period start to the row's month. Example: a period
        // starting in January and a row dated December give 11 + 1 = 12.
        long meses = ChronoUnit.MONTHS.between(mes, fechaDepreciacion) + 1L;
        // With more than three months, the month moves to the last month of the first half of the
        // period. Example: 12 months from January gives January + 5 = June; 7 months gives January
        // + 2 = March. With three months or fewer, the period start month is used.
        if(meses > 3) {
            mes = mes.plusMonths((meses / 2) - 1L);
        }
        // obtiene el inpc
        InpcDto inpcMes = globalData.globalInpcDao().findByAnioMes(mes.getYear(), mes.getMonthValue() - 1);
        Assert.notNull(inpcMes, "El INPC del ultimo mes de la primera mitad (" + MonthNames.getMonthName(mes.getMonthValue() -1) + ") no ha sido capturado");
        // calcula el factor de actualización
        BigDecimal factor = NumericUtils.bgRound(NumericUtils.bgDivide(inpcMes.getInpc(), activo.getInpcAdquisicion()), 6);
        // The update amount is the row's fiscal yearly accumulation times the factor, minus that
        // accumulation, rounded to 2 decimals. Example: 1000 × 1.3 - 1000 = 300.00.
        BigDecimal montoActualizacion = NumericUtils.bgRound(CurrencyUtils.subtract(
            NumericUtils.bgMuliply(dto.getDepreciacionFiscalAcumAnio(), factor),
            dto.getDepreciacionFiscalAcumAnio()
            ), 2
        );
        // The stored month is the 1-based month value, unlike the 0-based value used for the
        // lookup above.
        executeUpdate(Query
            .update(getQueryContext().getConnection(), "activofijodepreciacion")
            .addValue("ultimomesprimeramitad", mes.getMonthValue())
            .addValue("inpcultimomesprimeramitad", inpcMes.getInpc())
            .addValue("factoractualizacion", factor)
            .addValue("montoactualizacion", montoActualizacion)
            .add(Restrictions.eq("id", dto.getId()))
        );
    }

    @Override
    public void revertInflationUpdate(int depreciacionId) {
        ActivoFijoDepreciacionDto dto = findDepreciation(FilterBuilder.filterById(depreciacionId));
        Assert.notNull(dto, "La depreciación no existe con el id proporcionado");
        Assert.notNull(dto.getInpcUltimoMesPrimeraMitad(), "La actualización no ha sido calculada");
        // si está cerrado
        if(empresaData.statusEjercicioDao().isMesCerrado(dto.getFecha())) {
            Assert.isTrue(false, "El mes ha sido cerrado: " + FormatUtils.StringMonthYearFormat.format(dto.getFecha()));
        }
        // Writes back exactly the values activate gives a new row, so calculateInflationUpdate can
        // run again.
        executeUpdate(Query
            .update(getQueryContext().getConnection(), "activofijodepreciacion")
            .addValue("ultimomesprimeramitad", 0)
            .addValue("inpcultimomesprimeramitad", null)
            .addValue("factoractualizacion", null)
            .addValue("montoactualizacion", null)
            .add(Restrictions.eq("id", dto.getId()))
        );
    }

    @Override
    public int createDepreciationPago(int depreciacionId, PagoRealizadoDto pago) {
        ActivoFijoDepreciacionDto dto = findDepreciation(FilterBuilder.filterById(depreciacionId));
        Assert.notNull(dto, "La depreciación no existe con el id proporcionado");
        // A pago id of 0 means no fiscal egreso is linked yet; each row holds at most one.
        Assert.isTrue(dto.getPagoId() == 0, "Ya existe el egreso por depreciación fiscal");
        // si está cerrado
        if(empresaData.statusEjercicioDao().isMesCerrado(dto.getFecha())) {
            Assert.isTrue(false, "El mes ha sido cerrado: " + FormatUtils.StringMonthYearFormat.format(dto.getFecha()));
        }
        // The pago is created by the pago DAO's depreciation-specific insert, and its id is then
        // linked to the row.
        int pagoId = empresaData.pagoRealizadoDao().insertPagoDepreciacion(pago);
        executeUpdate(Query
            .update(getQueryContext().getConnection(), "activofijodepreciacion")
            .addValue("pago_id", pagoId)
            .add(Restrictions.eq("id", dto.getId()))
        );
        return pagoId;
    }

    @Override
    public void linkDepreciationPago(int depreciacionId, int pagoId) {
        ActivoFijoDepreciacionDto dto = findDepreciation(FilterBuilder.filterById(depreciacionId));
        Assert.notNull(dto, "La depreciación no existe con el id proporcionado");
        Assert.isTrue(dto.getPagoId() == 0, "Ya existe el egreso por depreciación fiscal");
        PagoRealizadoDto pago = empresaData.pagoRealizadoDao().findPago(FilterBuilder.filterById(pagoId));
        Assert.notNull(pago , "El egreso fiscal no existe con el id proporcionado");
        // Only a bare egreso can be linked: document type "Ninguno", no operation number and no
        // issuing account id.
        Assert.isTrue("Ninguno".equals(pago.getTipoDocumento()), "El tipo de documento del egreso fiscal debe ser: Ninguno");
        Assert.isTrue(StringUtils.isBlank(pago.getNumeroOperacion()), "El egreso al que se intenta asociar tiene indicado un número de operación");
        Assert.isTrue(pago.getCuentaEmisorId() == 0, "El egreso al que se intenta asociar tiene indicada una cuenta emisora");
        // The tax map is parsed by CfdiTaxUtils from the global configuration entry under that key
        // and is used to split the pago's MXN tax data.
        Map map = CfdiTaxUtils.parseTaxesFromJson(globalData.globalConfiguracionDao().findByClave("__229__"));
        TaxBreakdown taxBreakdown = new TaxBreakdown(pago.getImpuestosMxn(), map);
        // Both IVA components of the breakdown must be zero before the pago can become a
        // depreciation egreso.
        Assert.isTrue(NumericUtils.eqZero(taxBreakdown.ivaTrasladado), "El egreso al que se intenta asociar tiene IVA 16 desglosado");
        Assert.isTrue(NumericUtils.eqZero(taxBreakdown.ivaOcho), "El egreso al que se intenta asociar tiene IVA 8 desglosado");
        // The asset is loaded only to copy its deducible flag onto the pago.
        ActivoFijoDto activo = findAsset(FilterBuilder.filterById(dto.getActivoFijoId()));
        // Before linking, the existing pago is retyped as "Depreciacion", takes the asset's
        // deducible value and has its MXN tax data cleared.
        executeUpdate(Query
            .update(getQueryContext().getConnection(), "pagorealizado")
            .addValue("tipodocumento", "Depreciacion")
            .addValue("deducible", activo.getDeducible())
            .addValue("impuestosmxn", null)
            .add(Restrictions.eq("id", pagoId))
        );
        executeUpdate(Query
            .update(getQueryContext().getConnection(), "activofijodepreciacion")
            .addValue("pago_id", pagoId)
            .add(Restrictions.eq("id", depreciacionId))
        );
    }

    @Override
    public int createAssetPago(int id, PagoRealizadoDto pago) {
        ActivoFijoDto dto = findAsset(FilterBuilder.filterById(id));
        Assert.notNull(dto, "El activo fijo no existe con el id proporcionado");
        Assert.isTrue("Activo".equals(dto.getStatus()), "El status no es 'Activo'");
        // The asset-level pago is independent of the per-row pagos; once set, it blocks
        // deactivate.
        Assert.isTrue(dto.getPagoId() == 0, "El egreso por deducción inmediata ya fue asignado");
        int pagoId = empresaData.pagoRealizadoDao().insertPagoActivo(pago);
        executeUpdate(Query
            .update(getQueryContext().getConnection(), "activofijo")
            .addValue("pago_id", pagoId)
            .add(Restrictions.eq("id", dto.getId()))
        );
        return pagoId;
    }

    @Override
    public int createAssetInflationPago(int id, PagoRealizadoDto pago) {
        ActivoFijoDto dto = findAsset(FilterBuilder.filterById(id));
        Assert.notNull(dto, "El activo fijo no existe con el id proporcionado");
        Assert.isTrue("Activo".equals(dto.getStatus()), "El status no es 'Activo'");
        // Uses the same one-time rule as createAssetPago, but stored in inflacion_id, which also
        // blocks deactivate.
        Assert.isTrue(dto.getInflacionId() == 0, "El egreso por actualización sobre deducción inmediata ya fue asignado");
        int pagoId = empresaData.pagoRealizadoDao().insertPagoInflacion(pago);
        executeUpdate(Query
            .update(getQueryContext().getConnection(), "activofijo")
            .addValue("inflacion_id", pagoId)
            .add(Restrictions.eq("id", dto.getId()))
        );
        return pagoId;
    }

    @Override
    public void writeOff(int id, Date fecha, String motivo) {
        ActivoFijoDto dto = findAsset(FilterBuilder.filterById(id));
        Assert.notNull(dto, "El activo fijo no existe con el id proporcionado");
        Assert.isTrue("Activo".equals(dto.getStatus()), "El status no es 'Activo'");
        Assert.notNull(fecha, "La fecha de baja es inválida");
        // The comparison is strict, so a write-off on the acquisition date itself is rejected.
        Assert.isTrue(DateUtils.gt(fecha, dto.getFechaAdquisicion()), "La fecha de baja debe ser mayor a la fecha de adquisición");
        Assert.hasText(motivo, "El motivo es requerido");
        // si está cerrado
        if(empresaData.statusEjercicioDao().isMesCerrado(fecha)) {
            Assert.isTrue(false, "El mes ha sido cerrado: " + FormatUtils.StringMonthYearFormat.format(fecha));
        }
        // Only rows dated on or after the write-off date may not carry a poliza or pago; earlier
        // rows may already be linked.
        Assert.isTrue(
            queryInt(Query
                .select(getQueryContext().getConnection(), "activofijodepreciacion as e")
                .setProjection(Projections.count("e.*"))
                .add(Restrictions.eq("e.activofijo_id", dto.getId()))
                .add(Restrictions.ge("e.fecha", fecha))
                .add(Restrictions.or(
                    Restrictions.isNotNull("e.poliza_id"),
                    Restrictions.isNotNull("e.pago_id")
                ))
            ) == 0,
            "No se puede dar de baja por que el activo fijo ya cuenta con pólizas o con egresos realizados posteriores a la fecha de baja"
        );
        executeUpdate(Query
            .update(getQueryContext().getConnection(), "activofijo")
            .addValue("status", "Baja")
            .addValue("fechabaja", fecha)
            .addValue("motivobaja", motivo)
            .add(Restrictions.eq("id", dto.getId()))
        );
        // Rows are dated the 1st of their month. Example: a write-off dated 15 May leaves the May
        // row unflagged and flags June onward.
        executeUpdate(Query
            .update(getQueryContext().getConnection(), "activofijodepreciacion")
            .addValue("baja", Boolean.TRUE)
            .add(Restrictions.eq("activofijo_id", dto.getId()))
            .add(Restrictions.ge("fecha", fecha))
        );
    }

    @Override
    public void cancelWriteOff(int id) {
        ActivoFijoDto dto = findAsset(FilterBuilder.filterById(id));
        Assert.notNull(dto, "El activo fijo no existe con el id proporcionado");
        Assert.isTrue("Baja".equals(dto.getStatus()), "El status no es 'Baja'");
        // si está cerrado
        if(empresaData.statusEjercicioDao().isMesCerrado(dto.getFechaBaja())) {
            Assert.isTrue(false, "El mes ha sido cerrado: " + FormatUtils.StringMonthYearFormat.format(dto.getFechaBaja()));
        }
        executeUpdate(Query
            .update(getQueryContext().getConnection(), "activofijo")
            .addValue("status", "Activo")
            .addValue("fechabaja", null)
            .addValue("motivobaja", null)
            .add(Restrictions.eq("id", dto.getId()))
        );
        // Only rows currently flagged are reset. Any write-off poliza link is left alone here;
        // cancelWriteOffPoliza clears it.
        executeUpdate(Query
            .update(getQueryContext().getConnection(), "activofijodepreciacion")
            .addValue("baja", Boolean.FALSE)
            .add(Restrictions.eq("activofijo_id", dto.getId()))
            .add(Restrictions.eq("baja", Boolean.TRUE))
        );
    }

    @Override
    public void createWriteOffPoliza(int activoId, PolizaDto poliza, List<PolizaMovimientoDto> movimientos) {
        ActivoFijoDto dto = findAsset(FilterBuilder.filterById(activoId));
        Assert.notNull(dto, "El activo no existe con el id proporcionado");
        // A poliza id of 0 means the asset has no write-off poliza yet.
        Assert.isTrue(dto.getPolizaBajaId() == 0, "El activo ya cuenta con la póliza de baja");
        // writeOff runs first, with the poliza's date and concept as the write-off date and
        // reason, so every one of its checks applies. If it throws, no poliza is inserted.
        writeOff(activoId, poliza.getFecha(), poliza.getConcepto());
        int polizaId = empresaData.polizaDao().insertPoliza(poliza, movimientos);
        executeUpdate(Query
            .update(getQueryContext().getConnection(), "activofijo")
            .addValue("polizabaja_id", polizaId)
            .add(Restrictions.eq("id", activoId))
        );
    }

    @Override
    public void cancelWriteOffPoliza(int id) {
        ActivoFijoDto dto = findAsset(FilterBuilder.filterById(id));
        Assert.notNull(dto, "El activo no existe con el id proporcionado");
        Assert.isTrue(dto.getPolizaBajaId() > 0, "El activo no tiene póliza de baja");
        // cancelWriteOff runs first, so the status must be "Baja" and the write-off month must be
        // open before anything changes.
        cancelWriteOff(id);
        // The link is cleared before the poliza is deleted, so the asset never points at a removed
        // poliza.
        executeUpdate(Query
            .update(getQueryContext().getConnection(), "activofijo")
            .addValue("polizabaja_id", null)
            .add(Restrictions.eq("id", id))
        );
        empresaData.polizaDao().deletePoliza(dto.getPolizaBajaId());
    }

    @Override
    public int countAssets(List<Filter> filters) {
        // Filters refer to activofijo columns through the "e" alias, as in "e.folio".
        Query query = Query.select(getQueryContext().getConnection(), "activofijo as e")
            .setProjection(Projections.count("e.id"));
        applyFilters(query, filters);
        return queryInt(query);
    }

    @Override
    public List<ActivoFijoDto> findAssets(List<Filter> filters, List<Order> orders, int pageSize, int pageNumber) {
        // Left joins keep assets that have no write-off poliza or pagos; those joined columns then
        // come back null.
        Query query = Query.select(getQueryContext().getConnection(), "activofijo as e")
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
                .add(Projections.free("case when pb.id is not null then pb.ejercicio::text || '-' || to_char(pb.periodo, 'FM00') || ':' || pb.numero::text else null end", "polizaBaja"))
                .add(Projections.property("pe.id", "pagoId"))
                .add(Projections.property("pe.monto", "pagoMonto"))
                .add(Projections.property("pi.id", "inflacionId"))
                .add(Projections.property("pi.monto", "inflacionMonto"))
            ).leftJoin("poliza as pb", "pb.id", "e.polizabaja_id")
            .leftJoin("pagorealizado as pe", "pe.id", "e.pago_id")
            .leftJoin("pagorealizado as pi", "pi.id", "e.inflacion_id")
            .setPageSize(pageSize)
            .setPageNumber(pageNumber);
        // Filters and orders are applied after the joins, so they may use the pb, pe and pi
        // aliases as well as e.
        applyFilters(query, filters);
        applyOrders(query, orders);
        return queryList(query, new FixedAssetRowMapper());
    }

    /**
     * Calls findAssets with page size and page number -1 and no ordering, then reduces the list
     * through singleOrNull; every caller in this class treats a null result as "not found".
     */
    public ActivoFijoDto findAsset(List<Filter> filters) {
        return singleOrNull(findAssets(filters, null, -1, -1));
    }

    @Override
    public int countDepreciations(List<Filter> filters) {
        // Filters refer to activofijodepreciacion columns through the "e" alias, as in
        // "e.activofijo_id".
        Query query = Query.select(getQueryContext().getConnection(), "activofijodepreciacion as e")
            .setProjection(Projections.count("e.id"));
        applyFilters(query, filters);
        return queryInt(query);
    }

    @Override
    public List<ActivoFijoDepreciacionDto> findDepreciations(List<Filter> filters, List<Order> orders, int pageSize, int pageNumber) {
        // The poliza is joined so its ejercicio, periodo and numero come back as separate fields,
        // and the pago so its monto does; rows with no link get nulls in those columns.
        Query query = Query.select(getQueryContext().getConnection(), "activofijodepreciacion as e")
            .setProjection(Projections.createList()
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
            ).leftJoin("poliza as pol", "pol.id", "e.poliza_id")
            .leftJoin("pagorealizado as pa", "pa.id", "e.pago_id")
            .setPageSize(pageSize)
            .setPageNumber(pageNumber);
        applyFilters(query, filters);
        applyOrders(query, orders);
        return queryList(query, new DepreciationRowMapper());
    }

    @Override
    public ActivoFijoDepreciacionDto findDepreciation(List<Filter> filters) {
        return singleOrNull(findDepreciations(filters, null, -1, -1));
    }

}
