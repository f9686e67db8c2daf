/*
 * Holds extra-hour data for one empleadoId within a calculoId: dias, horas, importe and tipo.
 */
package com.belnovio.cofac.dto.empresa.nominas;

import java.io.Serializable;
import java.math.BigDecimal;
import lombok.Getter;
import lombok.Setter;

@Getter
@Setter
public class CfdiHoraExtraNominaDto implements Serializable {
    int id;
    int calculoId;
    int dias;
    int empleadoId;
    int horas;
    BigDecimal importe;
    String tipo;
}
