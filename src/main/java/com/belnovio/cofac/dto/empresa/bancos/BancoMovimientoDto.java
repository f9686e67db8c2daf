/*
 * One bank movement with its deposit, withdrawal and running balance, its account, and the poliza
 * identified by year, month and number.
 */
package com.belnovio.cofac.dto.empresa.bancos;

import com.belnovio.common.dto.AbstractDto;
import java.math.BigDecimal;
import java.time.LocalDateTime;
import lombok.Getter;
import lombok.Setter;

@Getter
@Setter
public class BancoMovimientoDto extends AbstractDto {
    int id;
    String concepto;
    String cuenta;
    int cuentaId;
    String cuentaNombre;
    BigDecimal deposito;
    LocalDateTime fecha;
    int polizaAnio;
    int polizaId;
    int polizaMes;
    int polizaNumero;
    /**
     * The numeric polizaTipo and the text polizaTipoString are set independently.
     */
    int polizaTipo;
    String polizaTipoString;
    String referencia;
    BigDecimal retiro;
    BigDecimal saldo;
    String sucursal;
}
