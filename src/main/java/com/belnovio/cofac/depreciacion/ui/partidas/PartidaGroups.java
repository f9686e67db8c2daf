/*
 * Holds PolizaPartidaDto entries sorted into named groups: two String-keyed maps and a set of
 * lists, each with a getter and a setter. Every field starts as a new empty HashMap or ArrayList,
 * so the getters return a usable collection until a setter stores something else. Getters hand out
 * the live collection and setters replace the reference, so callers that share an instance see
 * each other's additions. The class adds nothing to any group and keeps no link between groups, so
 * a partida may sit in several lists, in one, or in none.
 */
package com.belnovio.cofac.depreciacion.ui.partidas;

import com.belnovio.cofac.dto.empresa.contabilidad.PolizaPartidaDto;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class PartidaGroups {
    /**
     * Keyed lookup of partidas. Because this is a HashMap, putting a second partida under an
     * existing key replaces the first, and a null key is accepted.
     */
    Map<String, PolizaPartidaDto> partidasByKey = new HashMap<>();
    /**
     * General list of partidas; nothing here requires it to contain the members of the other
     * lists.
     */
    List<PolizaPartidaDto> partidas = new ArrayList<>();
    List<PolizaPartidaDto> partidasCargo = new ArrayList<>();
    List<PolizaPartidaDto> partidasAbono = new ArrayList<>();
    List<PolizaPartidaDto> partidasMayor = new ArrayList<>();
    List<PolizaPartidaDto> partidasAjuste = new ArrayList<>();
    List<PolizaPartidaDto> partidasCierre = new ArrayList<>();
    List<PolizaPartidaDto> partidasApertura = new ArrayList<>();
    /**
     * Second String-keyed map, kept apart from partidasByKey, so the same partida may be stored in
     * both under different keys.
     */
    Map<String, PolizaPartidaDto> partidasByMovimiento = new HashMap<>();

    /**
     * These five lists start empty like the rest, and only the code that fills them decides
     * membership.
     */
    List<PolizaPartidaDto> partidasDepreciacion = new ArrayList<>();
    List<PolizaPartidaDto> partidasFiscal = new ArrayList<>();
    List<PolizaPartidaDto> partidasActualizacion = new ArrayList<>();
    List<PolizaPartidaDto> partidasDiferidas = new ArrayList<>();
    List<PolizaPartidaDto> partidasExtra = new ArrayList<>();

    /**
     * Pending and confirmed are independent ArrayLists. Moving a partida from one to the other
     * takes a remove and an add by the caller, because this class has no method for it.
     */
    List<PolizaPartidaDto> partidasPendientes = new ArrayList<>();
    List<PolizaPartidaDto> partidasConfirmadas = new ArrayList<>();

    /**
     * Returns the live map, so changes made through it show up in every later call.
     */
    public Map<String, PolizaPartidaDto> getPartidasByKey() {
        return partidasByKey;
    }

    /**
     * Stores the given reference as it is; passing null makes the getter return null afterwards.
     */
    public void setPartidasByKey(Map<String, PolizaPartidaDto> partidasByKey) {
        this.partidasByKey = partidasByKey;
    }

    public List<PolizaPartidaDto> getPartidas() {
        return partidas;
    }

    public void setPartidas(List<PolizaPartidaDto> partidas) {
        this.partidas = partidas;
    }

    public List<PolizaPartidaDto> getPartidasCargo() {
        return partidasCargo;
    }

    public void setPartidasCargo(List<PolizaPartidaDto> partidasCargo) {
        this.partidasCargo = partidasCargo;
    }

    public List<PolizaPartidaDto> getPartidasAbono() {
        return partidasAbono;
    }

    public void setPartidasAbono(List<PolizaPartidaDto> partidasAbono) {
        this.partidasAbono = partidasAbono;
    }

    public List<PolizaPartidaDto> getPartidasMayor() {
        return partidasMayor;
    }

    public void setPartidasMayor(List<PolizaPartidaDto> partidasMayor) {
        this.partidasMayor = partidasMayor;
    }

    public List<PolizaPartidaDto> getPartidasAjuste() {
        return partidasAjuste;
    }

    public void setPartidasAjuste(List<PolizaPartidaDto> partidasAjuste) {
        this.partidasAjuste = partidasAjuste;
    }

    public List<PolizaPartidaDto> getPartidasCierre() {
        return partidasCierre;
    }

    public void setPartidasCierre(List<PolizaPartidaDto> partidasCierre) {
        this.partidasCierre = partidasCierre;
    }

    public List<PolizaPartidaDto> getPartidasApertura() {
        return partidasApertura;
    }

    public void setPartidasApertura(List<PolizaPartidaDto> partidasApertura) {
        this.partidasApertura = partidasApertura;
    }

    public Map<String, PolizaPartidaDto> getPartidasByMovimiento() {
        return partidasByMovimiento;
    }

    public void setPartidasByMovimiento(Map<String, PolizaPartidaDto> partidasByMovimiento) {
        this.partidasByMovimiento = partidasByMovimiento;
    }

    public List<PolizaPartidaDto> getPartidasDepreciacion() {
        return partidasDepreciacion;
    }

    public void setPartidasDepreciacion(List<PolizaPartidaDto> partidasDepreciacion) {
        this.partidasDepreciacion = partidasDepreciacion;
    }

    public List<PolizaPartidaDto> getPartidasFiscal() {
        return partidasFiscal;
    }

    public void setPartidasFiscal(List<PolizaPartidaDto> partidasFiscal) {
        this.partidasFiscal = partidasFiscal;
    }

    public List<PolizaPartidaDto> getPartidasActualizacion() {
        return partidasActualizacion;
    }

    public void setPartidasActualizacion(List<PolizaPartidaDto> partidasActualizacion) {
        this.partidasActualizacion = partidasActualizacion;
    }

    public List<PolizaPartidaDto> getPartidasDiferidas() {
        return partidasDiferidas;
    }

    public void setPartidasDiferidas(List<PolizaPartidaDto> partidasDiferidas) {
        this.partidasDiferidas = partidasDiferidas;
    }

    public List<PolizaPartidaDto> getPartidasExtra() {
        return partidasExtra;
    }

    public void setPartidasExtra(List<PolizaPartidaDto> partidasExtra) {
        this.partidasExtra = partidasExtra;
    }

    public List<PolizaPartidaDto> getPartidasPendientes() {
        return partidasPendientes;
    }

    public void setPartidasPendientes(List<PolizaPartidaDto> partidasPendientes) {
        this.partidasPendientes = partidasPendientes;
    }

    public List<PolizaPartidaDto> getPartidasConfirmadas() {
        return partidasConfirmadas;
    }

    /**
     * Like every setter here, this replaces the list outright. Callers that kept the old list go
     * on writing to it, detached from this object.
     */
    public void setPartidasConfirmadas(List<PolizaPartidaDto> partidasConfirmadas) {
        this.partidasConfirmadas = partidasConfirmadas;
    }
}
