/*
 * Bundles what a sales report is built from: a title and subtitle, the list of
 * ReporteVentasGrupoDto groups, a list of String arrays of groupers, and a map from String keys to
 * ReporteVentasAgrupadorDto. The constructor fixes everything except columnComparable and stores
 * the caller's list and map references as given. columnComparable starts null and changes only
 * through its setter.
 */
package com.belnovio.cofac.dto.empresa.ventas.support;

import java.io.Serializable;
import java.util.List;
import java.util.Map;

public class ReporteVentasInfoDto implements Serializable {

    String titulo;
    String subtitulo;
    String columnComparable;
    List<ReporteVentasGrupoDto> grupos;
    /**
     * Each element is a bare String array; nothing here fixes its length or what its entries hold.
     */
    List<String[]> agrupadores;
    Map<String, ReporteVentasAgrupadorDto> ventasMap;

    public ReporteVentasInfoDto(String titulo, String subtitulo, List<ReporteVentasGrupoDto> grupos, List<String[]> agrupadores, Map<String, ReporteVentasAgrupadorDto> ventasMap) {
        this.titulo = titulo;
        this.subtitulo = subtitulo;
        this.grupos = grupos;
        this.agrupadores = agrupadores;
        this.ventasMap = ventasMap;
    }

    public String getTitulo() {
        return titulo;
    }

    public String getSubtitulo() {
        return subtitulo;
    }

    public String getColumnComparable() {
        return columnComparable;
    }

    public void setColumnComparable(String columnComparable) {
        this.columnComparable = columnComparable;
    }

    public List<ReporteVentasGrupoDto> getGrupos() {
        return grupos;
    }

    public List<String[]> getAgrupadores() {
        return agrupadores;
    }

    public Map<String, ReporteVentasAgrupadorDto> getVentasMap() {
        return ventasMap;
    }
}
