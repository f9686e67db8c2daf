/*
 * Holds property names as string constants, each written in camel case like a field name, for code
 * that refers to those properties by name.
 */
package com.belnovio.cofac.dto.empresa.nominas;

/**
 * Abstract, with only static constants, so it is used through the class name rather than through
 * instances.
 */
public abstract class NominaDto_ {
    public static final String ID = "id";
    public static final String TIPO = "tipo";
    public static final String FECHA_PAGO = "fechaPago";
    public static final String FECHA_INICIAL_PAGO = "fechaInicialPago";
    public static final String FECHA_FINAL_PAGO = "fechaFinalPago";

    public static final String DIAS_PAGADOS = "diasPagados";
    public static final String ANTIGUEDAD = "antiguedad";

    public static final String SALARIO_DIARIO_INTEGRADO = "salarioDiarioIntegrado";
    public static final String SALARIO_BASE_COTIZACION = "salarioBaseCotizacion";

    public static final String REGISTRO_PATRONAL = "registroPatronal";

}
