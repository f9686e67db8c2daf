/*
 * Keeps running IVA-related totals: seven taxable bases split by rate and by collected versus paid
 * side, collected IVA at the 8 and 16 rates, and an amount withheld. Each total has a sumar method
 * that folds an amount in through bgAdd, and restar overloads that pass it through bgDel, taking
 * either a CobroRealizadoDto or a PagoRealizadoDto as the source document. When built with
 * conListas true, every call also appends a CalculoComprobanteDto to the matching list, so callers
 * can see which documents built each total. With false, only the totals are kept. Lombok generates
 * a getter for each field.
 */
package com.belnovio.cofac.dto.empresa.impuestos.support;

import com.belnovio.cofac.dto.empresa.bancos.CobroRealizadoDto;
import com.belnovio.cofac.dto.empresa.bancos.PagoRealizadoDto;
import lombok.Getter;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.List;

import static com.belnovio.common.util.NumericUtils.ZERO;
import static com.belnovio.common.util.NumericUtils.bgAdd;
import static com.belnovio.common.util.NumericUtils.bgDel;

@Getter
public class CalculoIncorporacionFiscalDirectoDto extends CalculoDirectoDto {
    /**
     * Totals start at ZERO rather than null, so the first bgAdd or bgDel call on a fresh instance
     * has an initial value to combine with.
     */
    BigDecimal baseIvaExentoCobrado = ZERO;
    BigDecimal baseIvaCeroCobrado = ZERO;
    BigDecimal baseIva8Cobrado = ZERO;
    BigDecimal baseIva16Cobrado = ZERO;
    BigDecimal baseIvaCeroPagado = ZERO;
    BigDecimal baseIva8Pagado = ZERO;
    BigDecimal baseIva16Pagado = ZERO;

    /**
     * Collected IVA totals; unlike the base totals, their list entries also carry the base
     * argument passed alongside the IVA amount.
     */
    BigDecimal iva8Cobrado = ZERO;
    BigDecimal iva16Cobrado = ZERO;

    /**
     * Withheld IVA total; within this class it is raised only from a CobroRealizadoDto and lowered
     * only from a PagoRealizadoDto.
     */
    BigDecimal ivaQueMeRetuvieron = ZERO;

    /**
     * Per-document breakdowns, one per total. They stay null unless the constructor received
     * conListas true, and every mutator checks for null before appending, so a list-free instance
     * records totals only and its list getters return null.
     */
    List<CalculoComprobanteDto> baseIvaExentoCobradoList;
    List<CalculoComprobanteDto> baseIvaCeroCobradoList;
    List<CalculoComprobanteDto> baseIva8CobradoList;
    List<CalculoComprobanteDto> baseIva16CobradoList;
    List<CalculoComprobanteDto> baseIvaCeroPagadoList;
    List<CalculoComprobanteDto> baseIva8PagadoList;
    List<CalculoComprobanteDto> baseIva16PagadoList;

    List<CalculoComprobanteDto> iva8CobradoList;
    List<CalculoComprobanteDto> iva16CobradoList;

    List<CalculoComprobanteDto> ivaQueMeRetuvieronList;

    /**
     * conListas goes to the superclass first, as Java requires, and then decides whether the ten
     * lists here are allocated; nothing later in this class creates them, so the choice holds for
     * the instance's life.
     */
    public CalculoIncorporacionFiscalDirectoDto(boolean conListas) {
        super(conListas);
        if (conListas) {
            this.baseIvaExentoCobradoList = new ArrayList<>();
            this.baseIvaCeroCobradoList = new ArrayList<>();
            this.baseIva8CobradoList = new ArrayList<>();
            this.baseIva16CobradoList = new ArrayList<>();
            this.baseIvaCeroPagadoList = new ArrayList<>();
            this.baseIva8PagadoList = new ArrayList<>();
            this.baseIva16PagadoList = new ArrayList<>();
            this.iva8CobradoList = new ArrayList<>();
            this.iva16CobradoList = new ArrayList<>();
            this.ivaQueMeRetuvieronList = new ArrayList<>();
        }
    }

    /**
     * Records the collection with monto unchanged in both the total and the list entry.
     */
    public void sumarBaseIvaExentoCobrado(CobroRealizadoDto dto, BigDecimal monto) {
        baseIvaExentoCobrado = bgAdd(this.baseIvaExentoCobrado, monto);
        if (this.baseIvaExentoCobradoList != null) {
            this.baseIvaExentoCobradoList.add(new CalculoComprobanteDto(dto, monto));
        }
    }

    /**
     * Lowering the total from a collection stores monto in the list with its sign unchanged,
     * whereas the PagoRealizadoDto overload below stores it negated; for example, monto 100
     * appears as 100 here and as -100 there.
     */
    public void restarBaseIvaExentoCobrado(CobroRealizadoDto dto, BigDecimal monto) {
        baseIvaExentoCobrado = bgDel(this.baseIvaExentoCobrado, monto);
        if (this.baseIvaExentoCobradoList != null) {
            this.baseIvaExentoCobradoList.add(new CalculoComprobanteDto(dto, monto));
        }
    }

    /**
     * The total goes through bgDel with monto as given, while the entry stores monto.negate(), so
     * a payment of 50 shows as -50 in the breakdown; monto must be non-null when lists are kept,
     * since negate is called on it.
     */
    public void restarBaseIvaExentoCobrado(PagoRealizadoDto dto, BigDecimal monto) {
        baseIvaExentoCobrado = bgDel(this.baseIvaExentoCobrado, monto);
        if (this.baseIvaExentoCobradoList != null) {
            this.baseIvaExentoCobradoList.add(new CalculoComprobanteDto(dto, monto.negate()));
        }
    }

    /**
     * The zero-rate collected base follows the exempt base exactly: sumar and the
     * CobroRealizadoDto restar keep monto's sign in the list, and the PagoRealizadoDto restar
     * negates it.
     */
    public void sumarBaseIvaCeroCobrado(CobroRealizadoDto dto, BigDecimal monto) {
        baseIvaCeroCobrado = bgAdd(this.baseIvaCeroCobrado, monto);
        if (this.baseIvaCeroCobradoList != null) {
            this.baseIvaCeroCobradoList.add(new CalculoComprobanteDto(dto, monto));
        }
    }

    public void restarBaseIvaCeroCobrado(CobroRealizadoDto dto, BigDecimal monto) {
        baseIvaCeroCobrado = bgDel(this.baseIvaCeroCobrado, monto);
        if (this.baseIvaCeroCobradoList != null) {
            this.baseIvaCeroCobradoList.add(new CalculoComprobanteDto(dto, monto));
        }
    }

    public void restarBaseIvaCeroCobrado(PagoRealizadoDto dto, BigDecimal monto) {
        baseIvaCeroCobrado = bgDel(this.baseIvaCeroCobrado, monto);
        if (this.baseIvaCeroCobradoList != null) {
            this.baseIvaCeroCobradoList.add(new CalculoComprobanteDto(dto, monto.negate()));
        }
    }

    /**
     * The 8% collected base uses the same bookkeeping as the other collected bases.
     */
    public void sumarBaseIva8Cobrado(CobroRealizadoDto dto, BigDecimal monto) {
        baseIva8Cobrado = bgAdd(this.baseIva8Cobrado, monto);
        if (this.baseIva8CobradoList != null) {
            this.baseIva8CobradoList.add(new CalculoComprobanteDto(dto, monto));
        }
    }

    public void restarBaseIva8Cobrado(CobroRealizadoDto dto, BigDecimal monto) {
        baseIva8Cobrado = bgDel(this.baseIva8Cobrado, monto);
        if (this.baseIva8CobradoList != null) {
            this.baseIva8CobradoList.add(new CalculoComprobanteDto(dto, monto));
        }
    }

    /**
     * Payment reduction of the 8% collected base; the list entry holds the negated monto.
     */
    public void restarBaseIva8Cobrado(PagoRealizadoDto dto, BigDecimal monto) {
        baseIva8Cobrado = bgDel(this.baseIva8Cobrado, monto);
        if (this.baseIva8CobradoList != null) {
            this.baseIva8CobradoList.add(new CalculoComprobanteDto(dto, monto.negate()));
        }
    }

    /**
     * The 16% collected base repeats the collected-base pattern, including the negated entry on
     * the payment overload.
     */
    public void sumarBaseIva16Cobrado(CobroRealizadoDto dto, BigDecimal monto) {
        baseIva16Cobrado = bgAdd(this.baseIva16Cobrado, monto);
        if (this.baseIva16CobradoList != null) {
            this.baseIva16CobradoList.add(new CalculoComprobanteDto(dto, monto));
        }
    }

    public void restarBaseIva16Cobrado(CobroRealizadoDto dto, BigDecimal monto) {
        baseIva16Cobrado = bgDel(this.baseIva16Cobrado, monto);
        if (this.baseIva16CobradoList != null) {
            this.baseIva16CobradoList.add(new CalculoComprobanteDto(dto, monto));
        }
    }

    public void restarBaseIva16Cobrado(PagoRealizadoDto dto, BigDecimal monto) {
        baseIva16Cobrado = bgDel(this.baseIva16Cobrado, monto);
        if (this.baseIva16CobradoList != null) {
            this.baseIva16CobradoList.add(new CalculoComprobanteDto(dto, monto.negate()));
        }
    }

    /**
     * Paid-side bases switch the document types: sumar takes a PagoRealizadoDto, and both restar
     * overloads store monto without negating it, whichever document type is passed.
     */
    public void sumarBaseIvaCeroPagado(PagoRealizadoDto dto, BigDecimal monto) {
        baseIvaCeroPagado = bgAdd(this.baseIvaCeroPagado, monto);
        if (this.baseIvaCeroPagadoList != null) {
            this.baseIvaCeroPagadoList.add(new CalculoComprobanteDto(dto, monto));
        }
    }

    public void restarBaseIvaCeroPagado(PagoRealizadoDto dto, BigDecimal monto) {
        baseIvaCeroPagado = bgDel(this.baseIvaCeroPagado, monto);
        if (this.baseIvaCeroPagadoList != null) {
            this.baseIvaCeroPagadoList.add(new CalculoComprobanteDto(dto, monto));
        }
    }

    /**
     * A collection can also lower a paid base; its entry keeps monto's sign, so 30 is stored as 30
     * while the total goes through bgDel with 30.
     */
    public void restarBaseIvaCeroPagado(CobroRealizadoDto dto, BigDecimal monto) {
        baseIvaCeroPagado = bgDel(this.baseIvaCeroPagado, monto);
        if (this.baseIvaCeroPagadoList != null) {
            this.baseIvaCeroPagadoList.add(new CalculoComprobanteDto(dto, monto));
        }
    }

    /**
     * The 8% paid base follows the zero-rate paid base.
     */
    public void sumarBaseIva8Pagado(PagoRealizadoDto dto, BigDecimal monto) {
        baseIva8Pagado = bgAdd(this.baseIva8Pagado, monto);
        if (this.baseIva8PagadoList != null) {
            this.baseIva8PagadoList.add(new CalculoComprobanteDto(dto, monto));
        }
    }

    public void restarBaseIva8Pagado(PagoRealizadoDto dto, BigDecimal monto) {
        baseIva8Pagado = bgDel(this.baseIva8Pagado, monto);
        if (this.baseIva8PagadoList != null) {
            this.baseIva8PagadoList.add(new CalculoComprobanteDto(dto, monto));
        }
    }

    public void restarBaseIva8Pagado(CobroRealizadoDto dto, BigDecimal monto) {
        baseIva8Pagado = bgDel(this.baseIva8Pagado, monto);
        if (this.baseIva8PagadoList != null) {
            this.baseIva8PagadoList.add(new CalculoComprobanteDto(dto, monto));
        }
    }

    /**
     * The 16% paid base follows the same paid-side scheme.
     */
    public void sumarBaseIva16Pagado(PagoRealizadoDto dto, BigDecimal monto) {
        baseIva16Pagado = bgAdd(this.baseIva16Pagado, monto);
        if (this.baseIva16PagadoList != null) {
            this.baseIva16PagadoList.add(new CalculoComprobanteDto(dto, monto));
        }
    }

    public void restarBaseIva16Pagado(PagoRealizadoDto dto, BigDecimal monto) {
        baseIva16Pagado = bgDel(this.baseIva16Pagado, monto);
        if (this.baseIva16PagadoList != null) {
            this.baseIva16PagadoList.add(new CalculoComprobanteDto(dto, monto));
        }
    }

    public void restarBaseIva16Pagado(CobroRealizadoDto dto, BigDecimal monto) {
        baseIva16Pagado = bgDel(this.baseIva16Pagado, monto);
        if (this.baseIva16PagadoList != null) {
            this.baseIva16PagadoList.add(new CalculoComprobanteDto(dto, monto));
        }
    }

    /**
     * Only iva feeds the total. base is kept solely in the list entry through the three-argument
     * CalculoComprobanteDto constructor, so when lists are off the base argument has no effect.
     */
    public void sumarIva8Cobrado(CobroRealizadoDto dto, BigDecimal iva, BigDecimal base) {
        iva8Cobrado = bgAdd(this.iva8Cobrado, iva);
        if (this.iva8CobradoList != null) {
            this.iva8CobradoList.add(new CalculoComprobanteDto(dto, iva, base));
        }
    }

    public void restarIva8Cobrado(CobroRealizadoDto dto, BigDecimal iva, BigDecimal base) {
        iva8Cobrado = bgDel(this.iva8Cobrado, iva);
        if (this.iva8CobradoList != null) {
            this.iva8CobradoList.add(new CalculoComprobanteDto(dto, iva, base));
        }
    }

    /**
     * iva is negated for the entry but base is passed as is; for example, iva 16 with base 100
     * gives an entry of -16 with base 100.
     */
    public void restarIva8Cobrado(PagoRealizadoDto dto, BigDecimal iva, BigDecimal base) {
        iva8Cobrado = bgDel(this.iva8Cobrado, iva);
        if (this.iva8CobradoList != null) {
            this.iva8CobradoList.add(new CalculoComprobanteDto(dto, iva.negate(), base));
        }
    }

    /**
     * 16% collected IVA mirrors the 8% group, including the negated iva on the payment overload.
     */
    public void sumarIva16Cobrado(CobroRealizadoDto dto, BigDecimal iva, BigDecimal base) {
        iva16Cobrado = bgAdd(this.iva16Cobrado, iva);
        if (this.iva16CobradoList != null) {
            this.iva16CobradoList.add(new CalculoComprobanteDto(dto, iva, base));
        }
    }

    public void restarIva16Cobrado(CobroRealizadoDto dto, BigDecimal iva, BigDecimal base) {
        iva16Cobrado = bgDel(this.iva16Cobrado, iva);
        if (this.iva16CobradoList != null) {
            this.iva16CobradoList.add(new CalculoComprobanteDto(dto, iva, base));
        }
    }

    public void restarIva16Cobrado(PagoRealizadoDto dto, BigDecimal iva, BigDecimal base) {
        iva16Cobrado = bgDel(this.iva16Cobrado, iva);
        if (this.iva16CobradoList != null) {
            this.iva16CobradoList.add(new CalculoComprobanteDto(dto, iva.negate(), base));
        }
    }

    /**
     * The withheld amount is recorded from a collection with iva and base stored as given.
     */
    public void sumarIvaQueMeRetuvieron(CobroRealizadoDto dto, BigDecimal iva, BigDecimal base) {
        ivaQueMeRetuvieron = bgAdd(this.ivaQueMeRetuvieron, iva);
        if (this.ivaQueMeRetuvieronList != null) {
            this.ivaQueMeRetuvieronList.add(new CalculoComprobanteDto(dto, iva, base));
        }
    }

    /**
     * The total goes through bgDel with iva, and the entry stores negated iva with base unchanged;
     * iva must be non-null when lists are kept, because negate is called on it.
     */
    public void restarIvaQueMeRetuvieron(PagoRealizadoDto dto, BigDecimal iva, BigDecimal base) {
        ivaQueMeRetuvieron = bgDel(this.ivaQueMeRetuvieron, iva);
        if (this.ivaQueMeRetuvieronList != null) {
            this.ivaQueMeRetuvieronList.add(new CalculoComprobanteDto(dto, iva.negate(), base));
        }
    }
}
