/*
 * Holds one employee's annual calculation for anio over a desde to hasta span: percepciones and
 * deducciones totals, a baseGravable, a set of isr and subsidio amounts, and detail kept as a JSON
 * string.
 */
package com.belnovio.cofac.dto.empresa.nominas;

import com.belnovio.common.dto.AbstractDto;
import java.math.BigDecimal;
import java.time.LocalDate;
import lombok.Getter;
import lombok.Setter;

@Getter
@Setter
public class CalculoAnualNominaDto extends AbstractDto {
    int id;
    String ajuste;
    int anio;
    BigDecimal baseGravable;
    /**
     * A primitive boolean, so it reads false until set.
     */
    boolean calcular;
    int contratos;
    BigDecimal deducciones;
    LocalDate desde;
    String detalleJson;
    String empleado;
    int empleadoId;
    LocalDate fechaBaja;
    LocalDate fechaIngreso;
    LocalDate hasta;
    BigDecimal impuestoLocal;
    BigDecimal isrAnual;
    BigDecimal isrCargo;
    BigDecimal isrCompensado;
    BigDecimal isrFavor;
    BigDecimal isrNeto;
    BigDecimal isrProvisional;
    /**
     * The Sig amounts sit beside isrProvisional and isrReintegrado; this class keeps no relation
     * between them.
     */
    BigDecimal isrProvisionalSig;
    BigDecimal isrReintegrado;
    BigDecimal isrReintegradoSig;
    BigDecimal isrRetenido;
    String motivo;
    int numero;
    BigDecimal percepcionesExentas;
    String periodicidad;
    String periodo;
    String rfc;
    BigDecimal subsidioCorrespondido;
    BigDecimal subsidioEntregado;
    String tipo;
    BigDecimal totalPercepciones;
}
