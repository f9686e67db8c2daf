/*
 * Lists the field names of DocumentoSatDto as string constants, each equal to the Java field name
 * rather than its column expression, so ARCHIVO_ID is archivoId, not e.archivo_id.
 */
package com.belnovio.cofac.dto.empresa.sat;

public abstract class DocumentoSatDto_ {

	public static final String ID = "id";
	public static final String CREACION = "creacion";
	public static final String USUARIO = "usuario";
	public static final String TIPO = "tipo";
	public static final String ARCHIVO_ID = "archivoId";
	public static final String ARCHIVO_NOMBRE = "archivoNombre";
	public static final String ARCHIVO_TAMANIO = "archivoTamanio";
	public static final String INDICADOR = "indicador";
	public static final String EXPIRA = "expira";
	public static final String EXTRA = "extra";

}
