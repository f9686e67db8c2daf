package com.belnovio.cofac.dto.empresa.contabilidad;

import com.belnovio.common.dto.AbstractDto;
import java.math.BigDecimal;
import lombok.Getter;
import lombok.Setter;

@Getter
@Setter
public class PolizaMovimientoDto extends AbstractDto {
    int id;
    BigDecimal abono;
    BigDecimal cargo;
    String concepto;
    String contabilidad;
    String cuentaContable;
    int cuentaContableId;
    String cuentaContableNaturaleza;
    String cuentaContableNombre;
    int numero;
    int polizaId;
    String referencia;
}
