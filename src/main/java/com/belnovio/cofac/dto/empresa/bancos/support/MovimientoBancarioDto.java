/*
 * Bank movement row with a deposit, a withdrawal, a balance and its poliza.
 */
package com.belnovio.cofac.dto.empresa.bancos.support;

import com.belnovio.common.dto.AbstractDto;
import java.math.BigDecimal;
import java.util.Date;
import lombok.Getter;
import lombok.Setter;

@Getter
@Setter
public class MovimientoBancarioDto extends AbstractDto {
    int id;
    String acumded;
    String comentarios;
    String concepto;
    BigDecimal deposito;
    Date fecha;
    String formaPago;
    String poliza;
    int polizaId;
    BigDecimal retiro;
    /**
     * Stored as given; nothing here computes it from deposito and retiro.
     */
    BigDecimal saldo;
}
