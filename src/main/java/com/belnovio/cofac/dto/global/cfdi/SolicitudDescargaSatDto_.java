/*
 * Field-name constants for SolicitudDescargaSatDto, one per field. Each equals the Java field name
 * rather than a column expression such as "e.empresa_id". Code can name a property by constant
 * instead of a literal, but nothing ties the strings to the fields, so renaming a field silently
 * breaks the match.
 */
package com.belnovio.cofac.dto.global.cfdi;

/**
 * Declared abstract so it cannot be instantiated; it only carries the constants.
 */
public abstract class SolicitudDescargaSatDto_ {
    public static final String ID = "id";
    public static final String EMPRESA_ID = "empresaId";
    public static final String EMPRESA = "empresa";
    public static final String CREACION = "creacion";
    public static final String USUARIO = "usuario";
    public static final String TIPO = "tipo";
    public static final String SOLICITUD_DESDE = "solicitudDesde";
    public static final String SOLICITUD_HASTA = "solicitudHasta";
    public static final String ID_SOLICITUD = "idSolicitud";
    public static final String STATUS_SOLICITUD = "statusSolicitud";
    public static final String MENSAJE_SOLICITUD = "mensajeSolicitud";
    public static final String ULTIMA_VERIFICACION = "ultimaVerificacion";
    public static final String TOTAL_CFDIS = "totalCfdis";
    public static final String PAQUETES = "paquetes";
    public static final String ERROR_DESCARGA = "errorDescarga";
    public static final String FECHA_DESCARGA = "fechaDescarga";
    public static final String CFDIS_NUEVOS = "cfdisNuevos";
    public static final String CFDIS_EXISTENTES = "cfdisExistentes";
    public static final String CFDIS_CON_ERROR = "cfdisConError";
}
