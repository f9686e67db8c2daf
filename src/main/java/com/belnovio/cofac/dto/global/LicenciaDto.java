/*
 * Holds a license's code, type and modules, its install, start and expiry timestamps, duration
 * data, module flags, stamp counters, and distributor and padre strings. Three methods derive
 * state. esRegistrado checks only the code's length, estaVigente compares the current clock with
 * vencimiento, and obtenerDiasDiff counts whole days to vencimiento. Both time checks read
 * LocalDateTime.now() on every call, so their results change over time. vencimiento must be set
 * first, because isBefore and ChronoUnit.between throw NullPointerException on null.
 */
package com.belnovio.cofac.dto.global;

import java.io.Serializable;
import java.time.LocalDateTime;
import java.time.temporal.ChronoUnit;

import org.apache.commons.lang3.StringUtils;

/**
 * Información de la licencia de uso.
 */
public class LicenciaDto implements Serializable {

    String codigo;
    String tipo;
    String modulos;
    LocalDateTime instalacion;
    LocalDateTime comienzo;
    LocalDateTime vencimiento;
    /**
     * duracion and unidad are stored as given; nothing here uses them to derive comienzo or
     * vencimiento, which must be set on their own.
     */
    int duracion;
    String unidad;
    /**
     * Only stored; obtenerDiasDiff does not read it.
     */
    int diasAntes;
    boolean pdv;
    boolean nomina;
    boolean contabilidad;
    int timbresFac;
    int timbresPdv;
    int timbresNom;
    /**
     * timbresConsumidos and timbresDisponibles are independent fields; neither is computed from
     * the other or from the three per-module counts above.
     */
    int timbresConsumidos;
    int timbresDisponibles;

    // Info. del distribuidor.
    String distribuidor;

    String padre;

    /**
     * Indica si la licencia fue registrada o no.
     *
     * @return true if yes, false if no.
     */
    public boolean esRegistrado() {
        // trimToEmpty maps null to a zero-length string and strips surrounding whitespace, so a
        // null code is unregistered and " ABCDE12345 " counts as registered. Any trimmed length
        // other than exactly 10, shorter or longer, gives false.
        return StringUtils.trimToEmpty(getCodigo()).length() == 10;
    }

    /**
     * Valida que la licencia aun tenga vigencia al comparar la fecha y hora
     * actual vs la fecha y hora de vencimiento de la misma.
     *
     * @return true for successful, false for expired
     */
    public boolean estaVigente() {
        // isBefore is strict, so at the exact instant of vencimiento the license already counts as
        // expired. Both values are zone-less local times taken from the system default clock.
        return LocalDateTime.now().isBefore(vencimiento);
    }

    /**
     * Consulta la cantidad de dias entre la fecha actual y la fecha de
     * expiracion de la licencia.
     *
     * @return number of days.
     */
    public int obtenerDiasDiff() {
        // DAYS.between counts only complete days and truncates toward zero. With vencimiento 36
        // hours ahead it returns 1, 20 hours ahead returns 0, and 30 hours in the past returns -1.
        // The long result is then cast to int.
        return (int) ChronoUnit.DAYS.between(LocalDateTime.now(), vencimiento);
    }

    public String getCodigo() {
        return codigo;
    }

    public void setCodigo(String codigo) {
        this.codigo = codigo;
    }

    public String getTipo() {
        return tipo;
    }

    public void setTipo(String tipo) {
        this.tipo = tipo;
    }

    public String getModulos() {
        return modulos;
    }

    public void setModulos(String modulos) {
        this.modulos = modulos;
    }

    public LocalDateTime getInstalacion() {
        return instalacion;
    }

    public void setInstalacion(LocalDateTime instalacion) {
        this.instalacion = instalacion;
    }

    public LocalDateTime getComienzo() {
        return comienzo;
    }

    public void setComienzo(LocalDateTime comienzo) {
        this.comienzo = comienzo;
    }

    public LocalDateTime getVencimiento() {
        return vencimiento;
    }

    public void setVencimiento(LocalDateTime vencimiento) {
        this.vencimiento = vencimiento;
    }

    public int getDuracion() {
        return duracion;
    }

    public void setDuracion(int duracion) {
        this.duracion = duracion;
    }

    public String getUnidad() {
        return unidad;
    }

    public void setUnidad(String unidad) {
        this.unidad = unidad;
    }

    public int getDiasAntes() {
        return diasAntes;
    }

    public void setDiasAntes(int diasAntes) {
        this.diasAntes = diasAntes;
    }

    public boolean isPdv() {
        return pdv;
    }

    public void setPdv(boolean pdv) {
        this.pdv = pdv;
    }

    public boolean isNomina() {
        return nomina;
    }

    public void setNomina(boolean nomina) {
        this.nomina = nomina;
    }

    public boolean isContabilidad() {
        return contabilidad;
    }

    public void setContabilidad(boolean contabilidad) {
        this.contabilidad = contabilidad;
    }

    public int getTimbresFac() {
        return timbresFac;
    }

    public void setTimbresFac(int timbresFac) {
        this.timbresFac = timbresFac;
    }

    public int getTimbresPdv() {
        return timbresPdv;
    }

    public void setTimbresPdv(int timbresPdv) {
        this.timbresPdv = timbresPdv;
    }

    public int getTimbresNom() {
        return timbresNom;
    }

    public void setTimbresNom(int timbresNom) {
        this.timbresNom = timbresNom;
    }

    public int getTimbresConsumidos() {
        return timbresConsumidos;
    }

    public void setTimbresConsumidos(int timbresConsumidos) {
        this.timbresConsumidos = timbresConsumidos;
    }

    public int getTimbresDisponibles() {
        return timbresDisponibles;
    }

    public void setTimbresDisponibles(int timbresDisponibles) {
        this.timbresDisponibles = timbresDisponibles;
    }

    public String getDistribuidor() {
        return distribuidor;
    }

    public void setDistribuidor(String distribuidor) {
        this.distribuidor = distribuidor;
    }

    public String getPadre() {
        return padre;
    }

    public void setPadre(String padre) {
        this.padre = padre;
    }
}
