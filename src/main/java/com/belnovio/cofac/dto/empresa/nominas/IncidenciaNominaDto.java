/*
 * Holds one payroll incidencia: a concepto with its descripcion, tipo and virtual flag, a valor,
 * the fecha and creation data, and employee and persona data.
 */
package com.belnovio.cofac.dto.empresa.nominas;

import com.belnovio.common.dto.AbstractDto;
import java.math.BigDecimal;
import java.time.LocalDate;
import java.time.LocalDateTime;
import lombok.Getter;
import lombok.Setter;

@Getter
@Setter
public class IncidenciaNominaDto extends AbstractDto {
    int id;
    int anio;
    boolean automatica;
    String concepto;
    String conceptoDescripcion;
    String conceptoTipo;
    boolean conceptoVirtual;
    LocalDateTime creacion;
    String creador;
    int empleadoId;
    int empleadoNumero;
    String empleadoPeriodicidad;
    LocalDate fecha;
    /**
     * An Integer, so periodo may be null while anio, an int, always has a value.
     */
    Integer periodo;
    int personaId;
    String personaNombre;
    BigDecimal valor;
}
