/*
 * Builds one detail row of the three-level tree from a PolizaDto, copying its concepto, numero and
 * tipoString.
 */
package com.belnovio.cofac.dto.empresa.contabilidad.support;

import com.belnovio.cofac.dto.empresa.contabilidad.PolizaDto;
import java.io.Serializable;
import java.math.BigDecimal;
import lombok.Getter;
import lombok.Setter;

@Getter
@Setter
public class RelacionFlujoDetalleSupportDto implements Serializable {
    String concepto;
    BigDecimal importe;
    String motivo;
    int numero;
    String tipoString;

    /**
     * Starts importe at zero so callers can add to it without a null check; motivo stays null, and
     * a null poliza throws NullPointerException.
     */
    public RelacionFlujoDetalleSupportDto(PolizaDto poliza) {
        this.concepto = poliza.getConcepto();
        this.numero = poliza.getNumero();
        this.tipoString = poliza.getTipoString();
        this.importe = BigDecimal.ZERO;
    }
}
