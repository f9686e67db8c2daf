/*
 * Holds one employee's prima vacacional for anio: aniversario data, vacation and devengados days,
 * diasPagados, the BigDecimal prima and a completado flag.
 */
package com.belnovio.cofac.dto.empresa.nominas;

import com.belnovio.common.dto.AbstractDto;
import java.math.BigDecimal;
import java.util.Date;
import lombok.Getter;
import lombok.Setter;

@Getter
@Setter
public class PrimaVacacionalDto extends AbstractDto {
    int id;
    int anio;
    int antiguedadAniversario;
    boolean completado;
    int diasDevengados;
    BigDecimal diasPagados;
    int diasVacaciones;
    int empleadoId;
    int empleadoNumero;
    /**
     * A java.util.Date here, while the other nominas types use LocalDate.
     */
    Date fechaAniversario;
    int personaId;
    String personaNombre;
    BigDecimal prima;
    BigDecimal proporcionDiasDevengados;
    int version;
}
