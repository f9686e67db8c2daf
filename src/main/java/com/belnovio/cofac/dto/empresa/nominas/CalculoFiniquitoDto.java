/*
 * Holds one finiquito calculation: employee and persona data, salary figures and
 * factorIntegracion, dates from ingreso to baja and pago, cfdi payment settings, and the linked
 * ingreso's serie, folio, uuid and status fields.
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
public class CalculoFiniquitoDto extends AbstractDto {
    int id;
    int anio;
    BigDecimal antiguedad;
    int antiguedadEnSemanas;
    String condicionesPago;
    LocalDateTime creacion;
    String creador;
    String cuentaPago;
    BigDecimal diasPagados;
    String empleadoDepartamento;
    int empleadoId;
    int empleadoNumero;
    String empleadoRegistroPatronal;
    BigDecimal factorIntegracion;
    LocalDate fechaAltaImss;
    LocalDate fechaBaja;
    LocalDate fechaIngreso;
    LocalDate fechaPago;
    String formaPago;
    boolean generarCfdi;
    BigDecimal importe;
    boolean indemnizacion;
    String ingresoEnviado;
    String ingresoFolio;
    int ingresoId;
    String ingresoModalidad;
    String ingresoSerie;
    /**
     * A field of its own, not built here from ingresoSerie and ingresoFolio.
     */
    String ingresoSerieFolio;
    String ingresoUuid;
    /**
     * An Integer, unlike the int ids, so null can stand for no xml; CfdiCanceladoNominaDto holds
     * the same field as an int.
     */
    Integer ingresoXmlId;
    String metodoPago;
    String motivo;
    String parametros;
    String periodicidad;
    int periodo;
    int personaId;
    String personaNombre;
    String personaRfc;
    BigDecimal salarioBaseCotizacion;
    BigDecimal salarioDiario;
    BigDecimal salarioDiarioIntegrado;
    String serie;
}
