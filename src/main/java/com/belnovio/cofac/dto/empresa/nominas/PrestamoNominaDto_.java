/*
 * Holds the property names of PrestamoNominaDto as string constants, one per field, each spelled
 * exactly as its field and listed in the field order of that class.
 */
package com.belnovio.cofac.dto.empresa.nominas;

/**
 * The strings have no compile-time link to the fields, so renaming a field in PrestamoNominaDto
 * needs a matching edit here, or the constant will name a property that no longer exists.
 */
public abstract class PrestamoNominaDto_ {
    public static final String ID = "id";
    public static final String CREACION = "creacion";
    public static final String CREADOR = "creador";
    public static final String TIPO = "tipo";

    public static final String EMPLEADO_ID = "empleadoId";
    public static final String EMPLEADO_NUMERO = "empleadoNumero";
    public static final String EMPLEADO_FECHA_INGRESO = "empleadoFechaIngreso";

    public static final String PERSONA_ID = "personaId";
    public static final String PERSONA_NOMBRE = "personaNombre";
    public static final String PERSONA_RFC = "personaRfc";

    public static final String FOLIO = "folio";
    public static final String MONTO = "monto";
    public static final String PERIODOS = "periodos";
    public static final String PERIODOS_ANIO = "periodosAnio";
    public static final String TASA_INTERES = "tasaInteres";
    public static final String TIPO_DESCUENTO = "tipoDescuento";
    public static final String TIPO_TASA = "tipoTasa";

    /**
     * Like the fields they name, these are plain stored values; nothing ties INTERES or TOTAL to
     * MONTO.
     */
    public static final String INTERES = "interes";
    public static final String TOTAL = "total";
    public static final String FECHA_INICIO = "fechaInicio";

    public static final String PAGADO_CAPITAL = "pagadoCapital";
    public static final String PAGADO_INTERES = "pagadoInteres";
    public static final String SALDO = "saldo";

    public static final String COMENTARIOS = "comentarios";
    public static final String PAUSADO = "pausado";
    public static final String AMORTIZACION = "amortizacion";
}
