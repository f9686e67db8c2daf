package com.belnovio.cofac.dto.empresa.impuestos.support;

import com.belnovio.cofac.dto.empresa.bancos.CobroRealizadoDto;
import com.belnovio.cofac.dto.empresa.bancos.PagoRealizadoDto;
import com.belnovio.common.util.NumericUtils;

import java.io.Serializable;
import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.List;

/**
 * Almacena el cálculo de todas las operaciones en un periodo dado utilizado para calcular IVA
 *
 */
public class CalculoDirectoIvaDto implements Serializable {
    /**
     * Total de los ingresos cobrados en el periodo con IVA a tasa del 16%
     */
    BigDecimal ingresosTasa16 = NumericUtils.ZERO;
    /**
     * Total de los ingresos cobrados en el periodo con IVA a tasa del 8%
     */
    BigDecimal ingresosTasa8 = NumericUtils.ZERO;
    /**
     * Total de los ingresos cobrados en el periodo con IVA a tasa del 0%
     */
    BigDecimal ingresosTasaCero = NumericUtils.ZERO;
    /**
     * Total de los ingresos cobrados en el periodo exentos de IVA
     */
    BigDecimal ingresosExentos = NumericUtils.ZERO;
    /**
     * Total de los ingresos cobrados en el periodo no objeto de IVA
     */
    BigDecimal ingresosNoObjeto = NumericUtils.ZERO;
    /**
     * Total de los ingresos devueltos en el periodo con IVA a tasa del 16%
     */
    BigDecimal ingresosDevueltosTasa16 = NumericUtils.ZERO;
    /**
     * Total de los ingresos devueltos en el periodo con IVA a tasa del 8%
     */
    BigDecimal ingresosDevueltosTasa8 = NumericUtils.ZERO;
    /**
     * Total de los egresos pagados en el periodo con IVA a tasa del 16%
     */
    BigDecimal egresosTasa16 = NumericUtils.ZERO;
    /**
     * Total de los egresos pagados en el periodo con IVA a tasa del 8%
     */
    BigDecimal egresosTasa8 = NumericUtils.ZERO;
    /**
     * Total de los egresos pagados en el periodo con IVA a tasa del 0%
     */
    BigDecimal egresosTasaCero = NumericUtils.ZERO;
    /**
     * Total de los egresos pagados en el periodo exentos de IVA
     */
    BigDecimal egresosExentos = NumericUtils.ZERO;
    /**
     * Total de los egresos pagados en el periodo no objeto de IVA
     */
    BigDecimal egresosNoObjeto = NumericUtils.ZERO;
    /**
     * Total de los egresos devueltos en el periodo con IVA a tasa del 16%
     */
    BigDecimal egresosDevueltosTasa16 = NumericUtils.ZERO;
    /**
     * Total de los egresos devueltos en el periodo con IVA a tasa del 8%
     */
    BigDecimal egresosDevueltosTasa8 = NumericUtils.ZERO;
    /**
     * Total de IVA de los ingresos con tasa del 8%
     */
    BigDecimal iva8Cobrado = NumericUtils.ZERO;
    /**
     * Total de IVA de los ingresos con tasa del 16%
     */
    BigDecimal iva16Cobrado = NumericUtils.ZERO;
    /**
     * Total de IVA de los ingresos devueltos con tasa del 8%
     */
    BigDecimal iva8CobradoDevuelto = NumericUtils.ZERO;
    /**
     * Total de IVA de los ingresos devueltos con tasa del 16%
     */
    BigDecimal iva16CobradoDevuelto = NumericUtils.ZERO;
    /**
     * Total de IVA de los egresos con tasa del 8%
     */
    BigDecimal iva8Pagado = NumericUtils.ZERO;
    /**
     * Total de IVA de los egresos con tasa del 16%
     */
    BigDecimal iva16Pagado = NumericUtils.ZERO;
    /**
     * Total de IVA de los egresos devueltos con tasa del 8%
     */
    BigDecimal iva8PagadoDevuelto = NumericUtils.ZERO;
    /**
     * Total de IVA de los egresos devueltos con tasa del 16%
     */
    BigDecimal iva16PagadoDevuelto = NumericUtils.ZERO;
    /**
     * Total de IVA retenido que me retuvieron en el periodo
     */
    BigDecimal ivaQueMeRetuvieron = NumericUtils.ZERO;
    /**
     * Total de IVA retenido que retuve en el periodo
     */
    BigDecimal ivaQueRetuve = NumericUtils.ZERO;
    /**
     * Lista con los ingresos cobrados en el periodo con IVA a tasa del 16%
     */
    List<CalculoComprobanteDto> ingresosTasa16List;
    /**
     * Lista con los ingresos cobrados en el periodo con IVA a tasa del 8%
     */
    List<CalculoComprobanteDto> ingresosTasa8List;
    /**
     * Lista con los ingresos cobrados en el periodo con IVA a tasa del 0%
     */
    List<CalculoComprobanteDto> ingresosTasaCeroList;
    /**
     * Lista con los ingresos cobrados en el periodo exentos de IVA
     */
    List<CalculoComprobanteDto> ingresosExentosList;
    /**
     * Lista con los ingresos cobrados en el periodo no objeto de IVA
     */
    List<CalculoComprobanteDto> ingresosNoObjetoList;
    /**
     * Lista con los ingresos devueltos en el periodo con IVA a tasa del 16%
     */
    List<CalculoComprobanteDto> ingresosDevueltosTasa16List;
    /**
     * Lista con los ingresos devueltos en el periodo con IVA a tasa del 8%
     */
    List<CalculoComprobanteDto> ingresosDevueltosTasa8List;
    /**
     * Lista con los egresos pagados en el periodo con IVA a tasa del 16%
     */
    List<CalculoComprobanteDto> egresosTasa16List;
    /**
     * Lista con los egresos pagados en el periodo con IVA a tasa del 8%
     */
    List<CalculoComprobanteDto> egresosTasa8List;
    /**
     * Lista con los egresos pagados en el periodo con IVA a tasa del 0%
     */
    List<CalculoComprobanteDto> egresosTasaCeroList;
    /**
     * Lista con los egresos pagados en el periodo exentos de IVA
     */
    List<CalculoComprobanteDto> egresosExentosList;
    /**
     * Lista con los egresos pagados en el periodo no objeto de IVA
     */
    List<CalculoComprobanteDto> egresosNoObjetoList;
    /**
     * Lista con los egresos devueltos en el periodo con IVA a tasa del 16%
     */
    List<CalculoComprobanteDto> egresosDevueltosTasa16List;
    /**
     * Lista con los egresos devueltos en el periodo con IVA a tasa del 8%
     */
    List<CalculoComprobanteDto> egresosDevueltosTasa8List;
    /**
     * Lista con los IVA de los ingresos con tasa del 8%
     */
    List<CalculoComprobanteDto> iva8CobradoList;
    /**
     * Lista con los IVA de los ingresos con tasa del 16%
     */
    List<CalculoComprobanteDto> iva16CobradoList;
    /**
     * Lista con los IVA de los ingresos devueltos con tasa del 8%
     */
    List<CalculoComprobanteDto> iva8CobradoDevueltoList;
    /**
     * Lista con los IVA de los ingresos devueltos con tasa del 16%
     */
    List<CalculoComprobanteDto> iva16CobradoDevueltoList;
    /**
     * Lista con los IVA de los egresos con tasa del 8%
     */
    List<CalculoComprobanteDto> iva8PagadoList;
    /**
     * Lista con los IVA de los egresos con tasa del 16%
     */
    List<CalculoComprobanteDto> iva16PagadoList;
    /**
     * Lista con los IVA de los egresos devueltos con tasa del 8%
     */
    List<CalculoComprobanteDto> iva8PagadoDevueltoList;
    /**
     * Lista con los IVA de los egresos devueltos con tasa del 16%
     */
    List<CalculoComprobanteDto> iva16PagadoDevueltoList;
    /**
     * Lista con el IVA retenido que me retuvieron en el periodo
     */
    List<CalculoComprobanteDto> ivaQueMeRetuvieronList;
    /**
     * Lista con el IVA retenido que retuve en el periodo
     */
    List<CalculoComprobanteDto> ivaQueRetuveList;
    /**
     * Número de documentos de los cuales no se pudo determinar una descripción de IVA.
     */
    int noDescripcionesVentas;
    /**
     * Counterpart of noDescripcionesVentas for the purchase side. Neither counter is touched by
     * the sumar or restar methods; both change only through their setters.
     */
    int noDescripcionesCompras;

    /**
     * conListas decides whether per-document detail is kept. With true, every list starts empty.
     * With false, all lists stay null, the sumar and restar methods update only the totals, and
     * the list getters return null. The totals are kept either way.
     */
    public CalculoDirectoIvaDto(boolean conListas) {
        if (conListas) {
            ingresosTasa16List = new ArrayList<>();
            ingresosTasa8List = new ArrayList<>();
            ingresosTasaCeroList = new ArrayList<>();
            ingresosExentosList = new ArrayList<>();
            ingresosNoObjetoList = new ArrayList<>();
            ingresosDevueltosTasa16List = new ArrayList<>();
            ingresosDevueltosTasa8List = new ArrayList<>();
            egresosTasa16List = new ArrayList<>();
            egresosTasa8List = new ArrayList<>();
            egresosTasaCeroList = new ArrayList<>();
            egresosExentosList = new ArrayList<>();
            egresosNoObjetoList = new ArrayList<>();
            egresosDevueltosTasa16List = new ArrayList<>();
            egresosDevueltosTasa8List = new ArrayList<>();
            iva8CobradoList = new ArrayList<>();
            iva16CobradoList = new ArrayList<>();
            iva8CobradoDevueltoList = new ArrayList<>();
            iva16CobradoDevueltoList = new ArrayList<>();
            iva8PagadoList = new ArrayList<>();
            iva16PagadoList = new ArrayList<>();
            iva8PagadoDevueltoList = new ArrayList<>();
            iva16PagadoDevueltoList = new ArrayList<>();
            ivaQueMeRetuvieronList = new ArrayList<>();
            ivaQueRetuveList = new ArrayList<>();
        }
    }

    public BigDecimal getIngresosTasa16() {
        return ingresosTasa16;
    }

    public BigDecimal getIngresosTasa8() {
        return ingresosTasa8;
    }

    public BigDecimal getIngresosTasaCero() {
        return ingresosTasaCero;
    }

    public BigDecimal getIngresosExentos() {
        return ingresosExentos;
    }

    public BigDecimal getIngresosNoObjeto() {
        return ingresosNoObjeto;
    }

    public BigDecimal getIngresosDevueltosTasa16() {
        return ingresosDevueltosTasa16;
    }

    public BigDecimal getIngresosDevueltosTasa8() {
        return ingresosDevueltosTasa8;
    }

    public BigDecimal getEgresosTasa16() {
        return egresosTasa16;
    }

    public BigDecimal getEgresosTasa8() {
        return egresosTasa8;
    }

    public BigDecimal getEgresosTasaCero() {
        return egresosTasaCero;
    }

    public BigDecimal getEgresosExentos() {
        return egresosExentos;
    }

    public BigDecimal getEgresosNoObjeto() {
        return egresosNoObjeto;
    }

    public BigDecimal getEgresosDevueltosTasa16() {
        return egresosDevueltosTasa16;
    }

    public BigDecimal getEgresosDevueltosTasa8() {
        return egresosDevueltosTasa8;
    }

    public BigDecimal getIva8Cobrado() {
        return iva8Cobrado;
    }

    public BigDecimal getIva16Cobrado() {
        return iva16Cobrado;
    }

    public BigDecimal getIva8CobradoDevuelto() {
        return iva8CobradoDevuelto;
    }

    public BigDecimal getIva16CobradoDevuelto() {
        return iva16CobradoDevuelto;
    }

    public BigDecimal getIva8Pagado() {
        return iva8Pagado;
    }

    public BigDecimal getIva16Pagado() {
        return iva16Pagado;
    }

    public BigDecimal getIva8PagadoDevuelto() {
        return iva8PagadoDevuelto;
    }

    public BigDecimal getIva16PagadoDevuelto() {
        return iva16PagadoDevuelto;
    }

    public BigDecimal getIvaQueMeRetuvieron() {
        return ivaQueMeRetuvieron;
    }

    public BigDecimal getIvaQueRetuve() {
        return ivaQueRetuve;
    }

    /**
     * Returns the live list, not a copy. Entries a caller adds here do not change ingresosTasa16.
     * Returns null when the object was built with conListas false.
     */
    public List<CalculoComprobanteDto> getIngresosTasa16List() {
        return ingresosTasa16List;
    }

    public List<CalculoComprobanteDto> getIngresosTasa8List() {
        return ingresosTasa8List;
    }

    public List<CalculoComprobanteDto> getIngresosTasaCeroList() {
        return ingresosTasaCeroList;
    }

    public List<CalculoComprobanteDto> getIngresosExentosList() {
        return ingresosExentosList;
    }

    public List<CalculoComprobanteDto> getIngresosNoObjetoList() {
        return ingresosNoObjetoList;
    }

    public List<CalculoComprobanteDto> getIngresosDevueltosTasa16List() {
        return ingresosDevueltosTasa16List;
    }

    public List<CalculoComprobanteDto> getIngresosDevueltosTasa8List() {
        return ingresosDevueltosTasa8List;
    }

    public List<CalculoComprobanteDto> getEgresosTasa16List() {
        return egresosTasa16List;
    }

    public List<CalculoComprobanteDto> getEgresosTasa8List() {
        return egresosTasa8List;
    }

    public List<CalculoComprobanteDto> getEgresosTasaCeroList() {
        return egresosTasaCeroList;
    }

    public List<CalculoComprobanteDto> getEgresosExentosList() {
        return egresosExentosList;
    }

    public List<CalculoComprobanteDto> getEgresosNoObjetoList() {
        return egresosNoObjetoList;
    }

    public List<CalculoComprobanteDto> getEgresosDevueltosTasa16List() {
        return egresosDevueltosTasa16List;
    }

    public List<CalculoComprobanteDto> getEgresosDevueltosTasa8List() {
        return egresosDevueltosTasa8List;
    }

    public List<CalculoComprobanteDto> getIva8CobradoList() {
        return iva8CobradoList;
    }

    public List<CalculoComprobanteDto> getIva16CobradoList() {
        return iva16CobradoList;
    }

    public List<CalculoComprobanteDto> getIva8CobradoDevueltoList() {
        return iva8CobradoDevueltoList;
    }

    public List<CalculoComprobanteDto> getIva16CobradoDevueltoList() {
        return iva16CobradoDevueltoList;
    }

    public List<CalculoComprobanteDto> getIva8PagadoList() {
        return iva8PagadoList;
    }

    public List<CalculoComprobanteDto> getIva16PagadoList() {
        return iva16PagadoList;
    }

    public List<CalculoComprobanteDto> getIva8PagadoDevueltoList() {
        return iva8PagadoDevueltoList;
    }

    public List<CalculoComprobanteDto> getIva16PagadoDevueltoList() {
        return iva16PagadoDevueltoList;
    }

    public List<CalculoComprobanteDto> getIvaQueMeRetuvieronList() {
        return ivaQueMeRetuvieronList;
    }

    public List<CalculoComprobanteDto> getIvaQueRetuveList() {
        return ivaQueRetuveList;
    }

    public int getNoDescripcionesVentas() {
        return noDescripcionesVentas;
    }

    /**
     * Overwrites the count rather than adding to it, so a caller counting documents must pass the
     * full count, not an increment.
     */
    public void setNoDescripcionesVentas(int noDescripcionesVentas) {
        this.noDescripcionesVentas = noDescripcionesVentas;
    }

    public int getNoDescripcionesCompras() {
        return noDescripcionesCompras;
    }

    public void setNoDescripcionesCompras(int noDescripcionesCompras) {
        this.noDescripcionesCompras = noDescripcionesCompras;
    }

    /**
     * Every sumar and restar method follows this order: update the total first, then append a
     * CalculoComprobanteDto only if its list exists. A total and its list change together only
     * through these methods. Editing one of them directly puts the total out of step with its
     * entries.
     */
    public void sumarIngresosTasa8(CobroRealizadoDto dto, BigDecimal cantidad) {
        ingresosTasa8 = NumericUtils.bgAdd(ingresosTasa8, cantidad);
        if (ingresosTasa8List != null) {
            ingresosTasa8List.add(new CalculoComprobanteDto(dto, cantidad));
        }
    }

    public void sumarIngresosTasa16(CobroRealizadoDto dto, BigDecimal cantidad) {
        ingresosTasa16 = NumericUtils.bgAdd(ingresosTasa16, cantidad);
        if (ingresosTasa16List != null) {
            ingresosTasa16List.add(new CalculoComprobanteDto(dto, cantidad));
        }
    }

    public void sumarIngresosTasaCero(CobroRealizadoDto dto, BigDecimal cantidad) {
        ingresosTasaCero = NumericUtils.bgAdd(ingresosTasaCero, cantidad);
        if (ingresosTasaCeroList != null) {
            ingresosTasaCeroList.add(new CalculoComprobanteDto(dto, cantidad));
        }
    }

    /**
     * Lowers the zero-rate income total and records the entry with cantidad negated, so the list
     * shows the deduction with its sign. For example, a collection of 1000 followed by this call
     * with 200 leaves entries 1000 and -200. It takes a PagoRealizadoDto because the deduction is
     * tied to a payment, not a collection. When lists are kept, a null cantidad throws
     * NullPointerException at negate().
     */
    public void restarIngresosTasaCero(PagoRealizadoDto dto, BigDecimal cantidad) {
        ingresosTasaCero = NumericUtils.bgDel(ingresosTasaCero, cantidad);
        if (ingresosTasaCeroList != null) {
            ingresosTasaCeroList.add(new CalculoComprobanteDto(dto, cantidad.negate()));
        }
    }

    public void sumarIngresosExentos(CobroRealizadoDto dto, BigDecimal cantidad) {
        ingresosExentos = NumericUtils.bgAdd(ingresosExentos, cantidad);
        if (ingresosExentosList != null) {
            ingresosExentosList.add(new CalculoComprobanteDto(dto, cantidad));
        }
    }

    public void restarIngresosExentos(PagoRealizadoDto dto, BigDecimal cantidad) {
        ingresosExentos = NumericUtils.bgDel(ingresosExentos, cantidad);
        if (ingresosExentosList != null) {
            ingresosExentosList.add(new CalculoComprobanteDto(dto, cantidad.negate()));
        }
    }

    public void sumarIngresosNoObjeto(CobroRealizadoDto dto, BigDecimal cantidad) {
        ingresosNoObjeto = NumericUtils.bgAdd(ingresosNoObjeto, cantidad);
        if (ingresosNoObjetoList != null) {
            ingresosNoObjetoList.add(new CalculoComprobanteDto(dto, cantidad));
        }
    }

    public void restarIngresosNoObjeto(PagoRealizadoDto dto, BigDecimal cantidad) {
        ingresosNoObjeto = NumericUtils.bgDel(ingresosNoObjeto, cantidad);
        if (ingresosNoObjetoList != null) {
            ingresosNoObjetoList.add(new CalculoComprobanteDto(dto, cantidad.negate()));
        }
    }

    /**
     * Returns at 8% are added as a positive amount to their own total rather than subtracted from
     * ingresosTasa8, so ingresosTasa8 alone does not reflect returns. Zero-rate, exempt and
     * non-object income work differently: the restar methods reduce those totals in place.
     */
    public void sumarIngresosDevueltosTasa8(PagoRealizadoDto dto, BigDecimal cantidad) {
        ingresosDevueltosTasa8 = NumericUtils.bgAdd(ingresosDevueltosTasa8, cantidad);
        if (ingresosDevueltosTasa8List != null) {
            ingresosDevueltosTasa8List.add(new CalculoComprobanteDto(dto, cantidad));
        }
    }

    public void sumarIngresosDevueltosTasa16(PagoRealizadoDto dto, BigDecimal cantidad) {
        ingresosDevueltosTasa16 = NumericUtils.bgAdd(ingresosDevueltosTasa16, cantidad);
        if (ingresosDevueltosTasa16List != null) {
            ingresosDevueltosTasa16List.add(new CalculoComprobanteDto(dto, cantidad));
        }
    }

    public void sumarEgresosTasa16(PagoRealizadoDto dto, BigDecimal cantidad) {
        egresosTasa16 = NumericUtils.bgAdd(egresosTasa16, cantidad);
        if (egresosTasa16List != null) {
            egresosTasa16List.add(new CalculoComprobanteDto(dto, cantidad));
        }
    }

    public void sumarEgresosTasa8(PagoRealizadoDto dto, BigDecimal cantidad) {
        egresosTasa8 = NumericUtils.bgAdd(egresosTasa8, cantidad);
        if (egresosTasa8List != null) {
            egresosTasa8List.add(new CalculoComprobanteDto(dto, cantidad));
        }
    }

    public void sumarEgresosTasaCero(PagoRealizadoDto dto, BigDecimal cantidad) {
        egresosTasaCero = NumericUtils.bgAdd(egresosTasaCero, cantidad);
        if (egresosTasaCeroList != null) {
            egresosTasaCeroList.add(new CalculoComprobanteDto(dto, cantidad));
        }
    }

    /**
     * Mirror of the income-side deductions: a collection (CobroRealizadoDto) reduces the zero-rate
     * expense total, and the entry is stored negated.
     */
    public void restarEgresosTasaCero(CobroRealizadoDto dto, BigDecimal cantidad) {
        egresosTasaCero = NumericUtils.bgDel(egresosTasaCero, cantidad);
        if (egresosTasaCeroList != null) {
            egresosTasaCeroList.add(new CalculoComprobanteDto(dto, cantidad.negate()));
        }
    }

    public void sumarEgresosExentos(PagoRealizadoDto dto, BigDecimal cantidad) {
        egresosExentos = NumericUtils.bgAdd(egresosExentos, cantidad);
        if (egresosExentosList != null) {
            egresosExentosList.add(new CalculoComprobanteDto(dto, cantidad));
        }
    }

    public void restarEgresosExentos(CobroRealizadoDto dto, BigDecimal cantidad) {
        egresosExentos = NumericUtils.bgDel(egresosExentos, cantidad);
        if (egresosExentosList != null) {
            egresosExentosList.add(new CalculoComprobanteDto(dto, cantidad.negate()));
        }
    }

    public void sumarEgresosNoObjeto(PagoRealizadoDto dto, BigDecimal cantidad) {
        egresosNoObjeto = NumericUtils.bgAdd(egresosNoObjeto, cantidad);
        if (egresosNoObjetoList != null) {
            egresosNoObjetoList.add(new CalculoComprobanteDto(dto, cantidad));
        }
    }

    public void restarEgresosNoObjeto(CobroRealizadoDto dto, BigDecimal cantidad) {
        egresosNoObjeto = NumericUtils.bgDel(egresosNoObjeto, cantidad);
        if (egresosNoObjetoList != null) {
            egresosNoObjetoList.add(new CalculoComprobanteDto(dto, cantidad.negate()));
        }
    }

    /**
     * Expense returns at 16% come from a collection (CobroRealizadoDto). Like the income returns,
     * they stay positive in a separate total and do not reduce egresosTasa16.
     */
    public void sumarEgresosDevueltosTasa16(CobroRealizadoDto dto, BigDecimal cantidad) {
        egresosDevueltosTasa16 = NumericUtils.bgAdd(egresosDevueltosTasa16, cantidad);
        if (egresosDevueltosTasa16List != null) {
            egresosDevueltosTasa16List.add(new CalculoComprobanteDto(dto, cantidad));
        }
    }

    public void sumarEgresosDevueltosTasa8(CobroRealizadoDto dto, BigDecimal cantidad) {
        egresosDevueltosTasa8 = NumericUtils.bgAdd(egresosDevueltosTasa8, cantidad);
        if (egresosDevueltosTasa8List != null) {
            egresosDevueltosTasa8List.add(new CalculoComprobanteDto(dto, cantidad));
        }
    }

    /**
     * Collected IVA is accumulated apart from the taxable base in ingresosTasa8. No method here
     * derives one from the other, so callers must feed both.
     */
    public void sumarIva8Cobrado(CobroRealizadoDto dto, BigDecimal cantidad) {
        iva8Cobrado = NumericUtils.bgAdd(iva8Cobrado, cantidad);
        if (iva8CobradoList != null) {
            iva8CobradoList.add(new CalculoComprobanteDto(dto, cantidad));
        }
    }

    public void sumarIva16Cobrado(CobroRealizadoDto dto, BigDecimal cantidad) {
        iva16Cobrado = NumericUtils.bgAdd(iva16Cobrado, cantidad);
        if (iva16CobradoList != null) {
            iva16CobradoList.add(new CalculoComprobanteDto(dto, cantidad));
        }
    }

    /**
     * IVA on returned income is a positive amount in its own total. iva8Cobrado is never reduced
     * by it.
     */
    public void sumarIva8CobradoDevuelto(PagoRealizadoDto dto, BigDecimal cantidad) {
        iva8CobradoDevuelto = NumericUtils.bgAdd(iva8CobradoDevuelto, cantidad);
        if (iva8CobradoDevueltoList != null) {
            iva8CobradoDevueltoList.add(new CalculoComprobanteDto(dto, cantidad));
        }
    }

    public void sumarIva16CobradoDevuelto(PagoRealizadoDto dto, BigDecimal cantidad) {
        iva16CobradoDevuelto = NumericUtils.bgAdd(iva16CobradoDevuelto, cantidad);
        if (iva16CobradoDevueltoList != null) {
            iva16CobradoDevueltoList.add(new CalculoComprobanteDto(dto, cantidad));
        }
    }

    public void sumarIva8Pagado(PagoRealizadoDto dto, BigDecimal cantidad) {
        iva8Pagado = NumericUtils.bgAdd(iva8Pagado, cantidad);
        if (iva8PagadoList != null) {
            iva8PagadoList.add(new CalculoComprobanteDto(dto, cantidad));
        }
    }

    public void sumarIva16Pagado(PagoRealizadoDto dto, BigDecimal cantidad) {
        iva16Pagado = NumericUtils.bgAdd(iva16Pagado, cantidad);
        if (iva16PagadoList != null) {
            iva16PagadoList.add(new CalculoComprobanteDto(dto, cantidad));
        }
    }

    public void sumarIva8PagadoDevuelto(CobroRealizadoDto dto, BigDecimal cantidad) {
        iva8PagadoDevuelto = NumericUtils.bgAdd(iva8PagadoDevuelto, cantidad);
        if (iva8PagadoDevueltoList != null) {
            iva8PagadoDevueltoList.add(new CalculoComprobanteDto(dto, cantidad));
        }
    }

    public void sumarIva16PagadoDevuelto(CobroRealizadoDto dto, BigDecimal cantidad) {
        iva16PagadoDevuelto = NumericUtils.bgAdd(iva16PagadoDevuelto, cantidad);
        if (iva16PagadoDevueltoList != null) {
            iva16PagadoDevueltoList.add(new CalculoComprobanteDto(dto, cantidad));
        }
    }

    public void sumarIvaQueMeRetuvieron(CobroRealizadoDto dto, BigDecimal cantidad) {
        ivaQueMeRetuvieron = NumericUtils.bgAdd(ivaQueMeRetuvieron, cantidad);
        if (ivaQueMeRetuvieronList != null) {
            ivaQueMeRetuvieronList.add(new CalculoComprobanteDto(dto, cantidad));
        }
    }

    /**
     * One of only two IVA totals reduced in place; the other is ivaQueRetuve. A payment lowers the
     * withheld IVA, and the entry is stored negated.
     */
    public void restarIvaQueMeRetuvieron(PagoRealizadoDto dto, BigDecimal cantidad) {
        ivaQueMeRetuvieron = NumericUtils.bgDel(ivaQueMeRetuvieron, cantidad);
        if (ivaQueMeRetuvieronList != null) {
            ivaQueMeRetuvieronList.add(new CalculoComprobanteDto(dto, cantidad.negate()));
        }
    }

    /**
     * IVA withheld by this side grows with a payment and shrinks with a collection in
     * restarIvaQueRetuve. That is the reverse of ivaQueMeRetuvieron, which grows with a
     * collection.
     */
    public void sumarIvaQueRetuve(PagoRealizadoDto dto, BigDecimal cantidad) {
        ivaQueRetuve = NumericUtils.bgAdd(ivaQueRetuve, cantidad);
        if (ivaQueRetuveList != null) {
            ivaQueRetuveList.add(new CalculoComprobanteDto(dto, cantidad));
        }
    }

    public void restarIvaQueRetuve(CobroRealizadoDto dto, BigDecimal cantidad) {
        ivaQueRetuve = NumericUtils.bgDel(ivaQueRetuve, cantidad);
        if (ivaQueRetuveList != null) {
            ivaQueRetuveList.add(new CalculoComprobanteDto(dto, cantidad.negate()));
        }
    }
}
