/*
 * Keeps twenty-six running BigDecimal totals of money movements and, optionally, a per-record
 * breakdown behind each total. Callers feed records one at a time through the public sumar and
 * restar methods, each taking a CobroRealizadoDto, CuentaPorCobrarDto or PagoRealizadoDto plus an
 * amount. Every such call updates exactly one total and, when the matching list exists, appends a
 * CalculoComprobanteDto that pairs the record with the amount. The constructor flag decides once
 * whether the lists exist, so one instance is either a totals-only accumulator or a detailed
 * trail. Readers then take totals and lists through the getters.
 */
package com.belnovio.cofac.dto.empresa.impuestos.support;

import com.belnovio.cofac.dto.empresa.bancos.CobroRealizadoDto;
import com.belnovio.cofac.dto.empresa.bancos.CuentaPorCobrarDto;
import com.belnovio.cofac.dto.empresa.bancos.PagoRealizadoDto;

import java.io.Serializable;
import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.List;

import static com.belnovio.common.util.NumericUtils.ZERO;
import static com.belnovio.common.util.NumericUtils.bgAdd;
import static com.belnovio.common.util.NumericUtils.bgDel;

/**
 * Mutable accumulator with no reset: totals only grow or shrink through later calls, so a fresh
 * instance is needed per calculation run. Because it is Serializable, serializing an instance
 * built with lists also serializes every CalculoComprobanteDto entry, so that type must be
 * serializable too.
 */
public class CalculoDirectoDto implements Serializable
{
    /**
     * Every total starts from the shared ZERO constant rather than null, so the first bgAdd or
     * bgDel call has a value to combine with. The fields are package-private, so code in the same
     * package can assign them directly; doing so skips the list entry and the total no longer
     * matches its breakdown.
     */
    BigDecimal ingresos = ZERO;
    BigDecimal ingresosDevoluciones = ZERO;
    BigDecimal publico = ZERO;
    BigDecimal egresos = ZERO;
    BigDecimal egresosDevoluciones = ZERO;
    BigDecimal egresosNoDeducibles = ZERO;
    /**
     * Unlike the other totals, iva8Pagado and iva16Pagado accumulate the base argument of their
     * methods, not the monto; the monto is kept only inside the list entries.
     */
    BigDecimal iva8Pagado = ZERO;
    BigDecimal iva16Pagado = ZERO;
    BigDecimal iepsPagado = ZERO;
    BigDecimal ishPagado = ZERO;
    BigDecimal otrosImpuestosPagado = ZERO;
    BigDecimal gastosNomina = ZERO;
    BigDecimal inversiones = ZERO;
    BigDecimal ptu = ZERO;
    BigDecimal isrQueMeRetuvieron = ZERO;
    BigDecimal isrQueRetuve = ZERO;
    BigDecimal isrRetenidoSueldos = ZERO;
    BigDecimal isrReintegrado = ZERO;
    BigDecimal isrCompensado = ZERO;
    BigDecimal subsidioEmpleo = ZERO;
    BigDecimal imss = ZERO;
    BigDecimal infonavit = ZERO;
    BigDecimal fonacot = ZERO;
    BigDecimal nominaExento = ZERO;
    BigDecimal nominaExentoAl47 = ZERO;
    BigDecimal nominaExentoAl53 = ZERO;

    /**
     * Each list pairs with the total of the same name and holds one entry per call made while
     * lists exist, in call order. All of them stay null when the instance is built without lists,
     * and every mutator checks for null before appending.
     */
    List<CalculoComprobanteDto> ingresosList;
    List<CalculoComprobanteDto> ingresosDevolucionesList;
    List<CalculoComprobanteDto> publicoList;
    List<CalculoComprobanteDto> egresosList;
    List<CalculoComprobanteDto> egresosDevolucionesList;
    List<CalculoComprobanteDto> egresosNoDeduciblesList;
    List<CalculoComprobanteDto> iva8PagadoList;
    List<CalculoComprobanteDto> iva16PagadoList;
    List<CalculoComprobanteDto> iepsPagadoList;
    List<CalculoComprobanteDto> ishPagadoList;
    List<CalculoComprobanteDto> otrosImpuestosPagadoList;
    List<CalculoComprobanteDto> gastosNominaList;
    List<CalculoComprobanteDto> inversionesList;
    List<CalculoComprobanteDto> ptuList;
    List<CalculoComprobanteDto> isrQueMeRetuvieronList;
    List<CalculoComprobanteDto> isrQueRetuveList;
    List<CalculoComprobanteDto> isrRetenidoSueldosList;
    List<CalculoComprobanteDto> isrReintegradoList;
    List<CalculoComprobanteDto> isrCompensadoList;
    List<CalculoComprobanteDto> subsidioEmpleoList;
    List<CalculoComprobanteDto> imssList;
    List<CalculoComprobanteDto> infonavitList;
    List<CalculoComprobanteDto> fonacotList;
    List<CalculoComprobanteDto> nominaExentoList;
    List<CalculoComprobanteDto> nominaExentoAl47List;
    List<CalculoComprobanteDto> nominaExentoAl53List;

    /**
     * Passing true creates all twenty-six lists; passing false leaves every list null, which keeps
     * totals correct while avoiding one object allocation per record.
     */
    public CalculoDirectoDto(boolean conListas)
    {
        // The lists are created together or not at all, so there is no mix of tracked and
        // untracked categories within one instance.
        if (conListas) {
            this.ingresosList = new ArrayList<>();
            this.ingresosDevolucionesList = new ArrayList<>();
            this.publicoList = new ArrayList<>();
            this.egresosList = new ArrayList<>();
            this.egresosDevolucionesList = new ArrayList<>();
            this.egresosNoDeduciblesList = new ArrayList<>();
            this.iva8PagadoList = new ArrayList<>();
            this.iva16PagadoList = new ArrayList<>();
            this.iepsPagadoList = new ArrayList<>();
            this.ishPagadoList = new ArrayList<>();
            this.otrosImpuestosPagadoList = new ArrayList<>();
            this.gastosNominaList = new ArrayList<>();
            this.inversionesList = new ArrayList<>();
            this.ptuList = new ArrayList<>();
            this.isrQueMeRetuvieronList = new ArrayList<>();
            this.isrQueRetuveList = new ArrayList<>();
            this.isrRetenidoSueldosList = new ArrayList<>();
            this.isrReintegradoList = new ArrayList<>();
            this.isrCompensadoList = new ArrayList<>();
            this.subsidioEmpleoList = new ArrayList<>();
            this.imssList = new ArrayList<>();
            this.infonavitList = new ArrayList<>();
            this.fonacotList = new ArrayList<>();
            this.nominaExentoList = new ArrayList<>();
            this.nominaExentoAl47List = new ArrayList<>();
            this.nominaExentoAl53List = new ArrayList<>();
        }
    }

    /**
     * Returns the current running total; with no calls it is still the initial ZERO constant,
     * never null.
     */
    public BigDecimal getIngresos()
    {
        return ingresos;
    }

    public BigDecimal getIngresosDevoluciones() {
        return ingresosDevoluciones;
    }

    public BigDecimal getPublico()
    {
        return publico;
    }

    public BigDecimal getEgresos()
    {
        return egresos;
    }

    public BigDecimal getEgresosDevoluciones() {
        return egresosDevoluciones;
    }

    public BigDecimal getEgresosNoDeducibles()
    {
        return egresosNoDeducibles;
    }

    public BigDecimal getIva8Pagado() {
        return iva8Pagado;
    }

    public BigDecimal getIva16Pagado() {
        return iva16Pagado;
    }

    public BigDecimal getIepsPagado() {
        return iepsPagado;
    }

    public BigDecimal getIshPagado() {
        return ishPagado;
    }

    public BigDecimal getOtrosImpuestosPagado() {
        return otrosImpuestosPagado;
    }

    public BigDecimal getGastosNomina()
    {
        return gastosNomina;
    }

    public BigDecimal getInversiones()
    {
        return inversiones;
    }

    public BigDecimal getPtu() {
        return ptu;
    }

    public BigDecimal getIsrQueMeRetuvieron() {
        return isrQueMeRetuvieron;
    }

    public BigDecimal getIsrQueRetuve() {
        return isrQueRetuve;
    }

    public BigDecimal getIsrRetenidoSueldos()
    {
        return isrRetenidoSueldos;
    }

    public BigDecimal getIsrReintegrado() {
        return isrReintegrado;
    }

    public BigDecimal getIsrCompensado() {
        return isrCompensado;
    }

    public BigDecimal getSubsidioEmpleo()
    {
        return subsidioEmpleo;
    }

    public BigDecimal getImss() {
        return imss;
    }

    public BigDecimal getInfonavit() {
        return infonavit;
    }

    public BigDecimal getFonacot() {
        return fonacot;
    }

    public BigDecimal getNominaExento() {
        return nominaExento;
    }

    public BigDecimal getNominaExentoAl47() {
        return nominaExentoAl47;
    }

    public BigDecimal getNominaExentoAl53() {
        return nominaExentoAl53;
    }

    /**
     * Returns the field reference itself, not a copy, so a caller adding or removing entries
     * changes the breakdown seen by everyone else. Returns null when the instance was built with
     * false.
     */
    public List<CalculoComprobanteDto> getIngresosList()
    {
        return ingresosList;
    }

    public List<CalculoComprobanteDto> getIngresosDevolucionesList() {
        return ingresosDevolucionesList;
    }

    public List<CalculoComprobanteDto> getPublicoList()
    {
        return publicoList;
    }

    public List<CalculoComprobanteDto> getEgresosList()
    {
        return egresosList;
    }

    public List<CalculoComprobanteDto> getEgresosDevolucionesList() {
        return egresosDevolucionesList;
    }

    public List<CalculoComprobanteDto> getEgresosNoDeduciblesList() {
        return egresosNoDeduciblesList;
    }

    public List<CalculoComprobanteDto> getIva8PagadoList() {
        return iva8PagadoList;
    }

    public List<CalculoComprobanteDto> getIva16PagadoList() {
        return iva16PagadoList;
    }

    public List<CalculoComprobanteDto> getIepsPagadoList() {
        return iepsPagadoList;
    }

    public List<CalculoComprobanteDto> getIshPagadoList() {
        return ishPagadoList;
    }

    public List<CalculoComprobanteDto> getOtrosImpuestosPagadoList() {
        return otrosImpuestosPagadoList;
    }

    public List<CalculoComprobanteDto> getGastosNominaList()
    {
        return gastosNominaList;
    }

    public List<CalculoComprobanteDto> getInversionesList()
    {
        return inversionesList;
    }

    public List<CalculoComprobanteDto> getPtuList() {
        return ptuList;
    }

    public List<CalculoComprobanteDto> getIsrQueMeRetuvieronList() {
        return isrQueMeRetuvieronList;
    }

    public List<CalculoComprobanteDto> getIsrQueRetuveList() {
        return isrQueRetuveList;
    }

    public List<CalculoComprobanteDto> getIsrRetenidoSueldosList()
    {
        return isrRetenidoSueldosList;
    }

    public List<CalculoComprobanteDto> getIsrReintegradoList() {
        return isrReintegradoList;
    }

    public List<CalculoComprobanteDto> getIsrCompensadoList() {
        return isrCompensadoList;
    }

    public List<CalculoComprobanteDto> getSubsidioEmpleoList() {
        return subsidioEmpleoList;
    }

    public List<CalculoComprobanteDto> getImssList() {
        return imssList;
    }

    public List<CalculoComprobanteDto> getInfonavitList() {
        return infonavitList;
    }

    public List<CalculoComprobanteDto> getFonacotList() {
        return fonacotList;
    }

    public List<CalculoComprobanteDto> getNominaExentoList() {
        return nominaExentoList;
    }

    public List<CalculoComprobanteDto> getNominaExentoAl47List() {
        return nominaExentoAl47List;
    }

    public List<CalculoComprobanteDto> getNominaExentoAl53List() {
        return nominaExentoAl53List;
    }

    /**
     * The total is updated before the list entry is built, so if creating the
     * CalculoComprobanteDto throws, the total has already changed.
     */
    public void sumarIngresos(CobroRealizadoDto registro, BigDecimal monto)
    {
        this.ingresos = bgAdd(this.ingresos, monto);
        if (ingresosList != null)
            this.ingresosList.add(new CalculoComprobanteDto(registro, monto));
    }

    /**
     * Feeds the same ingresos total as the CobroRealizadoDto overload; the list then holds entries
     * of both record kinds side by side.
     */
    public void sumarIngresos(CuentaPorCobrarDto registro, BigDecimal monto)
    {
        this.ingresos = bgAdd(this.ingresos, monto);
        if (ingresosList != null)
            this.ingresosList.add(new CalculoComprobanteDto(registro, monto));
    }

    /**
     * The total goes through bgDel while the entry records the amount negated. Example:
     * sumarIngresos with 100 then restarIngresos with 30 leaves entries of 100 and -30.
     * monto.negate() only runs when the list exists, so a null monto throws NullPointerException
     * here only in list mode.
     */
    public void restarIngresos(PagoRealizadoDto registro, BigDecimal monto)
    {
        this.ingresos = bgDel(this.ingresos, monto);
        if (ingresosList != null)
            this.ingresosList.add(new CalculoComprobanteDto(registro, monto.negate()));
    }

    /**
     * Both overloads add to ingresosDevoluciones and record the amount unchanged, whether the
     * record is a cobro or a pago; the sign is left to the caller.
     */
    public void sumarIngresosDevoluciones(CobroRealizadoDto registro, BigDecimal monto)
    {
        this.ingresosDevoluciones = bgAdd(this.ingresosDevoluciones, monto);
        if (ingresosDevolucionesList != null)
            this.ingresosDevolucionesList.add(new CalculoComprobanteDto(registro, monto));
    }

    /**
     * Same effect as the CobroRealizadoDto overload; only the record type stored in the entry
     * differs.
     */
    public void sumarIngresosDevoluciones(PagoRealizadoDto registro, BigDecimal monto)
    {
        this.ingresosDevoluciones = bgAdd(this.ingresosDevoluciones, monto);
        if (ingresosDevolucionesList != null)
            this.ingresosDevolucionesList.add(new CalculoComprobanteDto(registro, monto));
    }

    /**
     * Mirrors the ingresos methods field for field, but on the separate publico total and list, so
     * a record counted here is not added to ingresos.
     */
    public void sumarPublico(CobroRealizadoDto registro, BigDecimal monto)
    {
        this.publico = bgAdd(this.publico, monto);
        if (publicoList != null)
            this.publicoList.add(new CalculoComprobanteDto(registro, monto));
    }

    public void sumarPublico(CuentaPorCobrarDto registro, BigDecimal monto)
    {
        this.publico = bgAdd(this.publico, monto);
        if (publicoList != null)
            this.publicoList.add(new CalculoComprobanteDto(registro, monto));
    }

    /**
     * Same pattern as restarIngresos: bgDel on the total, negated amount in the entry.
     */
    public void restarPublico(PagoRealizadoDto registro, BigDecimal monto)
    {
        this.publico = bgDel(this.publico, monto);
        if (publicoList != null)
            this.publicoList.add(new CalculoComprobanteDto(registro, monto.negate()));
    }

    /**
     * Direction is the reverse of ingresos: a PagoRealizadoDto adds to egresos, and a
     * CobroRealizadoDto takes away through restarEgresos.
     */
    public void sumarEgresos(PagoRealizadoDto registro, BigDecimal monto)
    {
        this.egresos = bgAdd(this.egresos, monto);
        if (egresosList != null)
            this.egresosList.add(new CalculoComprobanteDto(registro, monto));
    }

    /**
     * Records monto.negate(), so with lists on the entries for egresos carry positive amounts from
     * pagos and negative ones from cobros.
     */
    public void restarEgresos(CobroRealizadoDto registro, BigDecimal monto)
    {
        this.egresos = bgDel(this.egresos, monto);
        if (egresosList != null)
            this.egresosList.add(new CalculoComprobanteDto(registro, monto.negate()));
    }

    /**
     * Both overloads add and store the amount as given, matching how ingresosDevoluciones is
     * handled.
     */
    public void sumarEgresosDevoluciones(PagoRealizadoDto registro, BigDecimal monto)
    {
        this.egresosDevoluciones = bgAdd(this.egresosDevoluciones, monto);
        if (egresosDevolucionesList != null)
            this.egresosDevolucionesList.add(new CalculoComprobanteDto(registro, monto));
    }

    public void sumarEgresosDevoluciones(CobroRealizadoDto registro, BigDecimal monto)
    {
        this.egresosDevoluciones = bgAdd(this.egresosDevoluciones, monto);
        if (egresosDevolucionesList != null)
            this.egresosDevolucionesList.add(new CalculoComprobanteDto(registro, monto));
    }

    /**
     * Only a sumar method exists for this total, so it can only change through bgAdd calls with a
     * PagoRealizadoDto.
     */
    public void sumarEgresosNoDeducibles(PagoRealizadoDto registro, BigDecimal monto)
    {
        this.egresosNoDeducibles = bgAdd(this.egresosNoDeducibles, monto);
        if (egresosNoDeduciblesList != null)
            this.egresosNoDeduciblesList.add(new CalculoComprobanteDto(registro, monto));
    }

    /**
     * The base, not the monto, is added to the total; the entry keeps both. Example: base 1000 and
     * monto 160 raise iva8Pagado by 1000 and store an entry holding 1000 and 160.
     */
    public void sumarIva8Pagado(PagoRealizadoDto registro, BigDecimal base, BigDecimal monto)
    {
        this.iva8Pagado = bgAdd(this.iva8Pagado, base);
        if (iva8PagadoList != null)
            this.iva8PagadoList.add(new CalculoComprobanteDto(registro, base, monto));
    }

    /**
     * Only the base is negated in the entry; the monto is stored as passed. Example: base 200 and
     * monto 32 store -200 and 32, and the total goes through bgDel with 200.
     */
    public void restarIva8Pagado(CobroRealizadoDto registro, BigDecimal base, BigDecimal monto)
    {
        this.iva8Pagado = bgDel(this.iva8Pagado, base);
        if (iva8PagadoList != null)
            this.iva8PagadoList.add(new CalculoComprobanteDto(registro, base.negate(), monto));
    }

    /**
     * Same base-versus-monto handling as sumarIva8Pagado, on the iva16Pagado total and list.
     */
    public void sumarIva16Pagado(PagoRealizadoDto registro, BigDecimal base, BigDecimal monto)
    {
        this.iva16Pagado = bgAdd(this.iva16Pagado, base);
        if (iva16PagadoList != null)
            this.iva16PagadoList.add(new CalculoComprobanteDto(registro, base, monto));
    }

    /**
     * Same as restarIva8Pagado: negated base in the entry, monto unchanged.
     */
    public void restarIva16Pagado(CobroRealizadoDto registro, BigDecimal base, BigDecimal monto)
    {
        this.iva16Pagado = bgDel(this.iva16Pagado, base);
        if (iva16PagadoList != null)
            this.iva16PagadoList.add(new CalculoComprobanteDto(registro, base.negate(), monto));
    }

    /**
     * iepsPagado, ishPagado and otrosImpuestosPagado each follow one pattern: a pago adds monto, a
     * cobro goes through bgDel and stores a negated entry. Unlike the IVA methods there is no
     * separate base, so the single monto feeds both the total and the entry.
     */
    public void sumarIepsPagado(PagoRealizadoDto registro, BigDecimal monto)
    {
        this.iepsPagado = bgAdd(this.iepsPagado, monto);
        if (iepsPagadoList != null)
            this.iepsPagadoList.add(new CalculoComprobanteDto(registro, monto));
    }

    public void restarIepsPagado(CobroRealizadoDto registro, BigDecimal monto)
    {
        this.iepsPagado = bgDel(this.iepsPagado, monto);
        if (iepsPagadoList != null)
            this.iepsPagadoList.add(new CalculoComprobanteDto(registro, monto.negate()));
    }

    public void sumarIshPagado(PagoRealizadoDto registro, BigDecimal monto)
    {
        this.ishPagado = bgAdd(this.ishPagado, monto);
        if (ishPagadoList != null)
            this.ishPagadoList.add(new CalculoComprobanteDto(registro, monto));
    }

    /**
     * Negation happens only on the list side; the value handed to bgDel is the original monto.
     */
    public void restarIshPagado(CobroRealizadoDto registro, BigDecimal monto)
    {
        this.ishPagado = bgDel(this.ishPagado, monto);
        if (ishPagadoList != null)
            this.ishPagadoList.add(new CalculoComprobanteDto(registro, monto.negate()));
    }

    public void sumarOtrosImpuestosPagado(PagoRealizadoDto registro, BigDecimal monto)
    {
        this.otrosImpuestosPagado = bgAdd(this.otrosImpuestosPagado, monto);
        if (otrosImpuestosPagadoList != null)
            this.otrosImpuestosPagadoList.add(new CalculoComprobanteDto(registro, monto));
    }

    /**
     * Same cobro-side handling as restarIepsPagado, on the otrosImpuestosPagado total.
     */
    public void restarOtrosImpuestosPagado(CobroRealizadoDto registro, BigDecimal monto)
    {
        this.otrosImpuestosPagado = bgDel(this.otrosImpuestosPagado, monto);
        if (otrosImpuestosPagadoList != null)
            this.otrosImpuestosPagadoList.add(new CalculoComprobanteDto(registro, monto.negate()));
    }

    /**
     * From here to sumarNominaExentoAl53 each category has only a sumar method taking a
     * PagoRealizadoDto, so these totals only move through bgAdd.
     */
    public void sumarGastosNomina(PagoRealizadoDto registro, BigDecimal monto)
    {
        this.gastosNomina = bgAdd(this.gastosNomina, monto);
        if (gastosNominaList != null)
            this.gastosNominaList.add(new CalculoComprobanteDto(registro, monto));
    }

    public void sumarInversiones(PagoRealizadoDto registro, BigDecimal monto)
    {
        this.inversiones = bgAdd(this.inversiones, monto);
        if (inversionesList != null)
            this.inversionesList.add(new CalculoComprobanteDto(registro, monto));
    }

    public void sumarPtu(PagoRealizadoDto registro, BigDecimal monto)
    {
        this.ptu = bgAdd(this.ptu, monto);
        if (ptuList != null)
            this.ptuList.add(new CalculoComprobanteDto(registro, monto));
    }

    /**
     * Direction is the reverse of isrQueRetuve: a CobroRealizadoDto adds here and a
     * PagoRealizadoDto goes through bgDel.
     */
    public void sumarIsrQueMeRetuvieron(CobroRealizadoDto registro, BigDecimal monto)
    {
        this.isrQueMeRetuvieron = bgAdd(this.isrQueMeRetuvieron, monto);
        if (isrQueMeRetuvieronList != null)
            this.isrQueMeRetuvieronList.add(new CalculoComprobanteDto(registro, monto));
    }

    /**
     * Stores monto.negate() in the entry, so with lists on a pago shows as a negative amount.
     */
    public void restarIsrQueMeRetuvieron(PagoRealizadoDto registro, BigDecimal monto)
    {
        this.isrQueMeRetuvieron = bgDel(this.isrQueMeRetuvieron, monto);
        if (isrQueMeRetuvieronList != null)
            this.isrQueMeRetuvieronList.add(new CalculoComprobanteDto(registro, monto.negate()));
    }

    /**
     * A PagoRealizadoDto adds to isrQueRetuve, and the cobro-side method below goes through bgDel.
     */
    public void sumarIsrQueRetuve(PagoRealizadoDto registro, BigDecimal monto)
    {
        this.isrQueRetuve = bgAdd(this.isrQueRetuve, monto);
        if (isrQueRetuveList != null)
            this.isrQueRetuveList.add(new CalculoComprobanteDto(registro, monto));
    }

    /**
     * Same negated-entry rule as the other restar methods; the total receives the original monto
     * through bgDel.
     */
    public void restarIsrQueRetuve(CobroRealizadoDto registro, BigDecimal monto)
    {
        this.isrQueRetuve = bgDel(this.isrQueRetuve, monto);
        if (isrQueRetuveList != null)
            this.isrQueRetuveList.add(new CalculoComprobanteDto(registro, monto.negate()));
    }

    /**
     * isrRetenidoSueldos, isrReintegrado and isrCompensado are kept apart from isrQueRetuve and
     * from each other; nothing here moves an amount between them.
     */
    public void sumarIsrRetenidoSueldos(PagoRealizadoDto registro, BigDecimal monto)
    {
        this.isrRetenidoSueldos = bgAdd(this.isrRetenidoSueldos, monto);
        if (isrRetenidoSueldosList != null)
            this.isrRetenidoSueldosList.add(new CalculoComprobanteDto(registro, monto));
    }

    public void sumarIsrReintegrado(PagoRealizadoDto registro, BigDecimal monto)
    {
        this.isrReintegrado = bgAdd(this.isrReintegrado, monto);
        if (isrReintegradoList != null)
            this.isrReintegradoList.add(new CalculoComprobanteDto(registro, monto));
    }

    public void sumarIsrCompensado(PagoRealizadoDto registro, BigDecimal monto)
    {
        this.isrCompensado = bgAdd(this.isrCompensado, monto);
        if (isrCompensadoList != null)
            this.isrCompensadoList.add(new CalculoComprobanteDto(registro, monto));
    }

    /**
     * Accumulates as a positive sum like every other sumar method; any offsetting against other
     * totals is left to the code that reads it.
     */
    public void sumarSubsidioEmpleo(PagoRealizadoDto registro, BigDecimal monto)
    {
        this.subsidioEmpleo = bgAdd(this.subsidioEmpleo, monto);
        if (subsidioEmpleoList != null)
            this.subsidioEmpleoList.add(new CalculoComprobanteDto(registro, monto));
    }

    /**
     * imss, infonavit and fonacot share the same pago-only add pattern, each with its own total
     * and list.
     */
    public void sumarImss(PagoRealizadoDto registro, BigDecimal monto)
    {
        this.imss = bgAdd(this.imss, monto);
        if (imssList != null)
            this.imssList.add(new CalculoComprobanteDto(registro, monto));
    }

    public void sumarInfonavit(PagoRealizadoDto registro, BigDecimal monto)
    {
        this.infonavit = bgAdd(this.infonavit, monto);
        if (infonavitList != null)
            this.infonavitList.add(new CalculoComprobanteDto(registro, monto));
    }

    public void sumarFonacot(PagoRealizadoDto registro, BigDecimal monto)
    {
        this.fonacot = bgAdd(this.fonacot, monto);
        if (fonacotList != null)
            this.fonacotList.add(new CalculoComprobanteDto(registro, monto));
    }

    /**
     * nominaExento, nominaExentoAl47 and nominaExentoAl53 are independent totals; nothing here
     * checks that the two Al totals relate to nominaExento, so callers decide which of them a
     * record feeds.
     */
    public void sumarNominaExento(PagoRealizadoDto registro, BigDecimal monto)
    {
        this.nominaExento = bgAdd(this.nominaExento, monto);
        if (nominaExentoList != null)
            this.nominaExentoList.add(new CalculoComprobanteDto(registro, monto));
    }

    public void sumarNominaExentoAl47(PagoRealizadoDto registro, BigDecimal monto)
    {
        this.nominaExentoAl47 = bgAdd(this.nominaExentoAl47, monto);
        if (nominaExentoAl47List != null)
            this.nominaExentoAl47List.add(new CalculoComprobanteDto(registro, monto));
    }

    /**
     * Last of the category mutators; like the others it updates the total before appending.
     */
    public void sumarNominaExentoAl53(PagoRealizadoDto registro, BigDecimal monto)
    {
        this.nominaExentoAl53 = bgAdd(this.nominaExentoAl53, monto);
        if (nominaExentoAl53List != null)
            this.nominaExentoAl53List.add(new CalculoComprobanteDto(registro, monto));
    }

    /**
     * Unlike the public methods, these helpers change no field: they return the new total and the
     * caller must assign it back, or the amount is lost while the list entry remains. A null list
     * skips the entry but the total is still computed.
     */
    protected BigDecimal sumarIngreso(BigDecimal valor, List<CalculoComprobanteDto> registros, BigDecimal monto, CobroRealizadoDto registro)
    {
        if (registros != null)
            registros.add(new CalculoComprobanteDto(registro, monto));

        return bgAdd(valor, monto);
    }

    /**
     * The entry receives monto exactly as passed, and the returned value is the result of bgDel on
     * valor and monto.
     */
    protected BigDecimal restarIngreso(BigDecimal valor, List<CalculoComprobanteDto> registros, BigDecimal monto, PagoRealizadoDto registro)
    {
        if (registros != null)
            registros.add(new CalculoComprobanteDto(registro, monto));

        return bgDel(valor, monto);
    }

    /**
     * Same shape as sumarIngreso but accepting a PagoRealizadoDto, matching the pago-adds
     * direction of egresos.
     */
    protected BigDecimal sumarEgreso(BigDecimal valor, List<CalculoComprobanteDto> registros, BigDecimal monto, PagoRealizadoDto registro)
    {
        if (registros != null)
            registros.add(new CalculoComprobanteDto(registro, monto));

        return bgAdd(valor, monto);
    }

    /**
     * Takes a CobroRealizadoDto, matching restarEgresos; the monto stored in the entry is the one
     * passed in, and bgDel produces the returned total.
     */
    protected BigDecimal restarEgreso(BigDecimal valor, List<CalculoComprobanteDto> registros, BigDecimal monto, CobroRealizadoDto registro)
    {
        if (registros != null)
            registros.add(new CalculoComprobanteDto(registro, monto));

        return bgDel(valor, monto);
    }


}
