/*
 * Holds one employee's payroll profile: name and persona data, bank data, cfdi defaults, dates
 * from nacimiento to baja, contract and tax settings, and four nullable Boolean flags read through
 * null-safe getters.
 */
package com.belnovio.cofac.dto.empresa.nominas;

import com.belnovio.common.dto.AbstractDto;
import java.math.BigDecimal;
import java.time.LocalDate;
import lombok.Getter;
import lombok.Setter;

@Getter
@Setter
public class EmpleadoNominaDto extends AbstractDto {
    int id;
    String banco;
    /**
     * A Boolean rather than a boolean, so an unset value stays null instead of false.
     */
    Boolean calcularSubsidio;
    /**
     * Returns true only when the flag is explicitly true; null and false both give false, avoiding
     * the NullPointerException that unboxing null would throw.
     */
    public boolean isCalcularSubsidio() {
        return calcularSubsidio != null && calcularSubsidio;
    }

    Boolean calculoAnual;
    public boolean isCalculoAnual() {
        return calculoAnual != null && calculoAnual;
    }

    String cfdiCondicionesPago;
    String cfdiCuentaPago;
    String cfdiFormaPago;
    String cfdiMetodoPago;
    String cfdiSerie;
    String clabe;
    String departamento;
    String diaDescanso;
    int diasAguinaldo;
    String estadoNacimiento;
    String extra;
    LocalDate fechaAltaImss;
    LocalDate fechaBaja;
    LocalDate fechaIngreso;
    LocalDate fechaNacimiento;
    String fonacot;
    String imss;
    String infonavit;
    String jornada;
    String materno;
    /**
     * ministroCulto, calculoAnual and sindicalizado follow the same null-as-false reading.
     */
    Boolean ministroCulto;
    public boolean isMinistroCulto() {
        return ministroCulto != null && ministroCulto;
    }

    String motivoBaja;
    String nombre;
    int numero;
    String paterno;
    String periodicidad;
    String personaCorreoVentas;
    String personaCurp;
    int personaId;
    String personaNombre;
    String personaRfc;
    String puesto;
    BigDecimal redondeo;
    String regimenFiscal;
    String regimenFiscalEmpresa;
    String registroPatronal;
    String sexo;
    Boolean sindicalizado;
    public boolean isSindicalizado() {
        return sindicalizado != null && sindicalizado;
    }

    String status;
    String sucursal;
    int sucursalId;
    String tablaVacaciones;
    BigDecimal tasaIsn;
    String tipoContrato;
    int version;
    String zonaEconomica;
}
