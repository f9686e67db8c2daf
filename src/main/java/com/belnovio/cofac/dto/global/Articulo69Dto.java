/*
 * Carries one record per taxpayer: an int id, rfc, nombre and situacion, then four stages in field
 * order (Presuncion/Presuntos, Desvirtuados, Definitivos, SentenciaFavorable). Each stage has the
 * same three strings: a NumeroFechaOficioGlobal field and two publication fields suffixed Sat and
 * Dof. Every field is a plain property with a getter and setter and no checks, so any string may
 * be null and id reads 0 until set. Whatever AbstractDto provides is inherited unchanged.
 */
package com.belnovio.cofac.dto.global;

import com.belnovio.common.dto.AbstractDto;

/**
 * Avisos de autoridades fiscales en articulo 69.
 */
public class Articulo69Dto extends AbstractDto {

    /**
     * A primitive int, so a record whose id was never set reads 0, not null.
     */
    int id;
    String rfc;
    String nombre;
    /**
     * situacion is free text; nothing here limits it to the stage names below or ties it to which
     * stage fields are filled.
     */
    String situacion;
    /**
     * Number and date share one String, so neither part is parsed or validated; the getter returns
     * exactly the text that was set.
     */
    String numeroFechaOficioGlobalPresuncion;
    /**
     * The publication fields of the first stage use the suffix Presuntos, while its oficio field
     * above uses Presuncion; keep both spellings when mapping this stage.
     */
    String publicacionSatPresuntos;
    String publicacionDofPresuntos;
    /**
     * The Desvirtuados stage repeats the same three-field pattern, independent of the first stage;
     * filling one stage does not clear or change another.
     */
    String numeroFechaOficioGlobalDesvirtuados;
    String publicacionSatDesvirtuados;
    String publicacionDofDesvirtuados;
    /**
     * The Definitivos stage has the same three string fields and the same lack of checks.
     */
    String numeroFechaOficioGlobalDefinitivos;
    String publicacionSatDefinitivos;
    String publicacionDofDefinitivos;
    /**
     * The SentenciaFavorable stage is the last of the four and follows the same pattern.
     */
    String numeroFechaOficioGlobalSentenciaFavorable;
    String publicacionSatSentenciaFavorable;
    String publicacionDofSentenciaFavorable;

    public int getId() {
        return id;
    }

    public void setId(int id) {
        this.id = id;
    }

    public String getRfc() {
        return rfc;
    }

    public void setRfc(String rfc) {
        this.rfc = rfc;
    }

    public String getNombre() {
        return nombre;
    }

    public void setNombre(String nombre) {
        this.nombre = nombre;
    }

    public String getSituacion() {
        return situacion;
    }

    public void setSituacion(String situacion) {
        this.situacion = situacion;
    }

    public String getNumeroFechaOficioGlobalPresuncion() {
        return numeroFechaOficioGlobalPresuncion;
    }

    public void setNumeroFechaOficioGlobalPresuncion(String numeroFechaOficioGlobalPresuncion) {
        this.numeroFechaOficioGlobalPresuncion = numeroFechaOficioGlobalPresuncion;
    }

    public String getPublicacionSatPresuntos() {
        return publicacionSatPresuntos;
    }

    public void setPublicacionSatPresuntos(String publicacionSatPresuntos) {
        this.publicacionSatPresuntos = publicacionSatPresuntos;
    }

    public String getPublicacionDofPresuntos() {
        return publicacionDofPresuntos;
    }

    public void setPublicacionDofPresuntos(String publicacionDofPresuntos) {
        this.publicacionDofPresuntos = publicacionDofPresuntos;
    }

    public String getNumeroFechaOficioGlobalDesvirtuados() {
        return numeroFechaOficioGlobalDesvirtuados;
    }

    public void setNumeroFechaOficioGlobalDesvirtuados(String numeroFechaOficioGlobalDesvirtuados) {
        this.numeroFechaOficioGlobalDesvirtuados = numeroFechaOficioGlobalDesvirtuados;
    }

    public String getPublicacionSatDesvirtuados() {
        return publicacionSatDesvirtuados;
    }

    public void setPublicacionSatDesvirtuados(String publicacionSatDesvirtuados) {
        this.publicacionSatDesvirtuados = publicacionSatDesvirtuados;
    }

    public String getPublicacionDofDesvirtuados() {
        return publicacionDofDesvirtuados;
    }

    public void setPublicacionDofDesvirtuados(String publicacionDofDesvirtuados) {
        this.publicacionDofDesvirtuados = publicacionDofDesvirtuados;
    }

    public String getNumeroFechaOficioGlobalDefinitivos() {
        return numeroFechaOficioGlobalDefinitivos;
    }

    public void setNumeroFechaOficioGlobalDefinitivos(String numeroFechaOficioGlobalDefinitivos) {
        this.numeroFechaOficioGlobalDefinitivos = numeroFechaOficioGlobalDefinitivos;
    }

    public String getPublicacionSatDefinitivos() {
        return publicacionSatDefinitivos;
    }

    public void setPublicacionSatDefinitivos(String publicacionSatDefinitivos) {
        this.publicacionSatDefinitivos = publicacionSatDefinitivos;
    }

    public String getPublicacionDofDefinitivos() {
        return publicacionDofDefinitivos;
    }

    public void setPublicacionDofDefinitivos(String publicacionDofDefinitivos) {
        this.publicacionDofDefinitivos = publicacionDofDefinitivos;
    }

    public String getNumeroFechaOficioGlobalSentenciaFavorable() {
        return numeroFechaOficioGlobalSentenciaFavorable;
    }

    public void setNumeroFechaOficioGlobalSentenciaFavorable(String numeroFechaOficioGlobalSentenciaFavorable) {
        this.numeroFechaOficioGlobalSentenciaFavorable = numeroFechaOficioGlobalSentenciaFavorable;
    }

    public String getPublicacionSatSentenciaFavorable() {
        return publicacionSatSentenciaFavorable;
    }

    public void setPublicacionSatSentenciaFavorable(String publicacionSatSentenciaFavorable) {
        this.publicacionSatSentenciaFavorable = publicacionSatSentenciaFavorable;
    }

    public String getPublicacionDofSentenciaFavorable() {
        return publicacionDofSentenciaFavorable;
    }

    public void setPublicacionDofSentenciaFavorable(String publicacionDofSentenciaFavorable) {
        this.publicacionDofSentenciaFavorable = publicacionDofSentenciaFavorable;
    }
}
