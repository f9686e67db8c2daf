/*
 * Bank account record that puts the bank, the owning persona and the linked accounting account
 * into one flat object. It also holds an opening balance, which stays null until set.
 */
package com.belnovio.cofac.dto.empresa;

import com.belnovio.common.dto.AbstractDto;
import java.math.BigDecimal;
import lombok.Getter;
import lombok.Setter;

@Getter
@Setter
public class CuentaBancariaDto extends AbstractDto {
    int id;
    String bancoClave;
    String bancoNombre;
    String bancoRfc;
    String cuenta;
    String cuentaContable;
    int cuentaContableId;
    String cuentaContableNombre;
    String moneda;
    int personaId;
    String personaNombre;
    String personaRfc;
    BigDecimal saldoInicial;
}
