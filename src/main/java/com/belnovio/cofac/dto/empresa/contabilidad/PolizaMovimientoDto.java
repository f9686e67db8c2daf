/*
 * Holds one movement line with BigDecimal cargo and abono amounts, its cuenta contable fields, and
 * a link to its poliza by polizaId; Lombok generates the accessors.
 */
package com.belnovio.cofac.dto.empresa.contabilidad;

import com.belnovio.common.dto.AbstractDto;
import java.math.BigDecimal;
import lombok.Getter;
import lombok.Setter;
import org.apache.commons.lang3.StringUtils;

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
    /** Column "N" of the journal entry lines: the first letter of cuentaContableNaturaleza. */
    String cuentaContableNaturalezaLetra;
    String cuentaContableNombre;
    int numero;
    int polizaId;
    String referencia;

    /**
     * Derives the letter on every call with StringUtils.left, so whatever is stored in the field
     * is never returned; a null naturaleza gives null and an empty one gives an empty string.
     */
    public String getCuentaContableNaturalezaLetra() {
        return StringUtils.left(cuentaContableNaturaleza, 1);
    }
}
