/*
 * Holds the property names of MovimientoNominaDto as string constants, one per field, each spelled
 * exactly as its field, so code can name properties without repeating literals.
 */
package com.belnovio.cofac.dto.empresa.nominas;

/**
 * The constants are plain strings with no compile-time link to the fields, so renaming a field in
 * MovimientoNominaDto needs a matching edit here.
 */
public abstract class MovimientoNominaDto_ {
    public static final String ID = "id";
    public static final String CREACION = "creacion";

    public static final String EMPLEADO_ID = "empleadoId";
    public static final String EMPLEADO_NUMERO = "empleadoNumero";
    public static final String EMPLEADO_FECHA_INGRESO = "empleadoFechaIngreso";

    public static final String PERSONA_ID = "personaId";
    public static final String PERSONA_NOMBRE = "personaNombre";
    public static final String PERSONA_RFC = "personaRfc";

    public static final String CALCULO_NOMINA_ID = "calculoNominaId";
    public static final String CALCULO_FINIQUITO_ID = "calculoFiniquitoId";
    public static final String PRESTAMO_ID = "prestamoId";

    public static final String CONTROL = "control";
    public static final String TIPO = "tipo";
    public static final String FECHA = "fecha";

    public static final String MONTO_UNO = "montoUno";
    public static final String MONTO_DOS = "montoDos";
    public static final String INTERES = "interes";
    public static final String CONDONADO = "condonado";

    public static final String ANIO = "anio";
    public static final String MES = "mes";
    public static final String PERIODO = "periodo";

    public static final String COMENTARIOS = "comentarios";

}
