/*
 * A data holder for one SAT download request row, mapped by Querier annotations to table
 * solicituddescargasat and its joined empresa row. The request fields (type, date range, user) sit
 * beside the status, verification and download fields and the CFDI counters, all read and written
 * through plain getters and setters. SolicitudDescargaSatDto_ holds the field names as string
 * constants, so each field rename must be mirrored there.
 */
package com.belnovio.cofac.dto.global.cfdi;

import com.belnovio.common.dto.AbstractDto;
import com.belnovio.querier.annotations.QuerierColumn;
import com.belnovio.querier.annotations.QuerierColumnId;
import com.belnovio.querier.annotations.QuerierJoin;
import com.belnovio.querier.annotations.QuerierJoinCondition;
import com.belnovio.querier.annotations.QuerierTable;

import java.time.LocalDateTime;

/**
 * The base table is aliased e and empresa is joined as emp on e.empresa_id. The column expressions
 * below use these two aliases, so renaming either alias means updating every prefixed column
 * value.
 */
@QuerierTable(name = "solicituddescargasat",
        alias = "e",
        joins = {@QuerierJoin(name = "empresa", alias = "emp", conditions = {
                @QuerierJoinCondition(source = "e.empresa_id")
        })
        }
)
public class SolicitudDescargaSatDto extends AbstractDto {
    // Marked as the identifier column; as an int it reads 0 until a value is set.
    @QuerierColumnId
    int id;
    // Read from the base table's e.empresa_id column, while empresa below comes from the joined
    // row's alias column, so the two values come from different tables.
    @QuerierColumn(value = "e.empresa_id")
    int empresaId;
    @QuerierColumn(value = "emp.alias")
    String empresa;
    @QuerierColumn
    LocalDateTime creacion;
    @QuerierColumn
    String usuario;
    @QuerierColumn
    String tipo;
    // solicitudDesde and solicitudHasta bound the requested period; nothing here keeps the start
    // before the end.
    @QuerierColumn
    LocalDateTime solicitudDesde;
    @QuerierColumn
    LocalDateTime solicitudHasta;
    // The seven columns marked nullable are all object types. The int columns carry no such mark,
    // since a primitive cannot hold null.
    @QuerierColumn(nullable = true)
    String idSolicitud;
    @QuerierColumn(nullable = true)
    String statusSolicitud;
    @QuerierColumn(nullable = true)
    String mensajeSolicitud;
    @QuerierColumn(nullable = true)
    LocalDateTime ultimaVerificacion;
    // totalCfdis and the three counters below are independent ints. Nothing here keeps cfdisNuevos
    // + cfdisExistentes + cfdisConError equal to totalCfdis, and a new object reports 0 for all
    // four.
    @QuerierColumn
    int totalCfdis;
    // Held as a single String, not a collection.
    @QuerierColumn(nullable = true)
    String paquetes;
    @QuerierColumn(nullable = true)
    String errorDescarga;
    @QuerierColumn(nullable = true)
    LocalDateTime fechaDescarga;
    @QuerierColumn
    int cfdisNuevos;
    @QuerierColumn
    int cfdisExistentes;
    @QuerierColumn
    int cfdisConError;

    // The explicit super() runs AbstractDto's no-argument constructor, the same one the compiler
    // would call without it.
    public SolicitudDescargaSatDto() {
        super();
    }

    public int getId() {
        return id;
    }

    public void setId(int id) {
        this.id = id;
    }

    public int getEmpresaId() {
        return empresaId;
    }

    public void setEmpresaId(int empresaId) {
        this.empresaId = empresaId;
    }

    public String getEmpresa() {
        return empresa;
    }

    public void setEmpresa(String empresa) {
        this.empresa = empresa;
    }

    public LocalDateTime getCreacion() {
        return creacion;
    }

    public void setCreacion(LocalDateTime creacion) {
        this.creacion = creacion;
    }

    public String getUsuario() {
        return usuario;
    }

    public void setUsuario(String usuario) {
        this.usuario = usuario;
    }

    public String getTipo() {
        return tipo;
    }

    public void setTipo(String tipo) {
        this.tipo = tipo;
    }

    public LocalDateTime getSolicitudDesde() {
        return solicitudDesde;
    }

    public void setSolicitudDesde(LocalDateTime solicitudDesde) {
        this.solicitudDesde = solicitudDesde;
    }

    public LocalDateTime getSolicitudHasta() {
        return solicitudHasta;
    }

    public void setSolicitudHasta(LocalDateTime solicitudHasta) {
        this.solicitudHasta = solicitudHasta;
    }

    public String getIdSolicitud() {
        return idSolicitud;
    }

    public void setIdSolicitud(String idSolicitud) {
        this.idSolicitud = idSolicitud;
    }

    public String getStatusSolicitud() {
        return statusSolicitud;
    }

    public void setStatusSolicitud(String statusSolicitud) {
        this.statusSolicitud = statusSolicitud;
    }

    public String getMensajeSolicitud() {
        return mensajeSolicitud;
    }

    public void setMensajeSolicitud(String mensajeSolicitud) {
        this.mensajeSolicitud = mensajeSolicitud;
    }

    public LocalDateTime getUltimaVerificacion() {
        return ultimaVerificacion;
    }

    public void setUltimaVerificacion(LocalDateTime ultimaVerificacion) {
        this.ultimaVerificacion = ultimaVerificacion;
    }

    public int getTotalCfdis() {
        return totalCfdis;
    }

    public void setTotalCfdis(int totalCfdis) {
        this.totalCfdis = totalCfdis;
    }

    public String getPaquetes() {
        return paquetes;
    }

    public void setPaquetes(String paquetes) {
        this.paquetes = paquetes;
    }

    public String getErrorDescarga() {
        return errorDescarga;
    }

    public void setErrorDescarga(String errorDescarga) {
        this.errorDescarga = errorDescarga;
    }

    public LocalDateTime getFechaDescarga() {
        return fechaDescarga;
    }

    public void setFechaDescarga(LocalDateTime fechaDescarga) {
        this.fechaDescarga = fechaDescarga;
    }

    public int getCfdisNuevos() {
        return cfdisNuevos;
    }

    public void setCfdisNuevos(int cfdisNuevos) {
        this.cfdisNuevos = cfdisNuevos;
    }

    public int getCfdisExistentes() {
        return cfdisExistentes;
    }

    public void setCfdisExistentes(int cfdisExistentes) {
        this.cfdisExistentes = cfdisExistentes;
    }

    public int getCfdisConError() {
        return cfdisConError;
    }

    public void setCfdisConError(int cfdisConError) {
        this.cfdisConError = cfdisConError;
    }
}
