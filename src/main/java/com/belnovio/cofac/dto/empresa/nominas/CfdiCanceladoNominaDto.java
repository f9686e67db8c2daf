/*
 * Holds one cancelled payroll ingreso: who cancelled it and when, the motivo, the ingreso's serie,
 * folio, uuid, status and total, and the employee and persona it belonged to.
 */
package com.belnovio.cofac.dto.empresa.nominas;

import com.belnovio.common.dto.AbstractDto;
import java.math.BigDecimal;
import java.time.LocalDateTime;
import lombok.Getter;
import lombok.Setter;

@Getter
@Setter
public class CfdiCanceladoNominaDto extends AbstractDto {
    int id;
    int anio;
    LocalDateTime cancelacion;
    String cancelo;
    int empleadoId;
    int empleadoNumero;
    String ingresoEnviado;
    String ingresoFolio;
    int ingresoId;
    String ingresoSerie;
    String ingresoStatus;
    BigDecimal ingresoTotal;
    String ingresoUuid;
    /**
     * An int here, so a missing xml reads as 0.
     */
    int ingresoXmlId;
    String motivo;
    String periodicidad;
    int periodo;
    int personaId;
    String personaNombre;
    String personaRfc;
}
