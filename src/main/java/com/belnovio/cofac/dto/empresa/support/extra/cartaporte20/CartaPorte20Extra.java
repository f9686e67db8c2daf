/*
 * Holds the carta porte 2.0 data that travels as one JSON object: route totals, the lists of
 * locations and goods, permit and insurance data, one vehicle with up to two trailers, and up to
 * two operators and two notified parties. It has no logic of its own. Callers fill it through the
 * no-argument constructor and setters, and Jackson reads or writes it by the snake_case keys given
 * in the annotations. The nested vehicle and party objects are the other two classes in this
 * package, whose constructors copy their values from DTOs and which are attached here by
 * reference.
 */
package com.belnovio.cofac.dto.empresa.support.extra.cartaporte20;

import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.math.BigDecimal;
import java.util.List;

/**
 * Null fields, empty strings and empty lists are left out of the JSON, so an object where only
 * some sections are set carries only those keys. An empty ubicaciones list produces no key at all
 * rather than an empty array.
 */
@JsonInclude(JsonInclude.Include.NON_EMPTY)
public class CartaPorte20Extra {
    /**
     * JSON keys come from these annotations, not from the Java names. Renaming a Java field leaves
     * the wire format unchanged, but changing a key string breaks any reader or writer that
     * expects the old key.
     */
    @JsonProperty("transpo_inter")
    String transporteInternacional;
    @JsonProperty("direccion")
    String direccion;
    @JsonProperty("pais_origen")
    String paisOrigen;
    @JsonProperty("tipo_transpo")
    String tipoTransporte;
    @JsonProperty("total_dist_km")
    BigDecimal totalDistanciaEnKm;
    /**
     * This is a primitive, so it is never null and reads 0 until set. Nothing in this class ties
     * it to the size of the mercancias list, so the count and the list can disagree unless the
     * caller sets both.
     */
    @JsonProperty("total_mercancias")
    int totalMercancias;
    /**
     * The BigDecimal holds only the number. Its unit travels separately under total_peso_unidad.
     */
    @JsonProperty("total_peso")
    BigDecimal totalPeso;
    @JsonProperty("total_peso_unidad")
    String totalPesoUnidad;
    @JsonProperty("ubicaciones")
    List<CartaPorte20UbicacionExtra> ubicaciones;
    @JsonProperty("mercancias")
    List<CartaPorte20MercanciaExtra> mercancias;


    /**
     * The permit, insurance and trailer fields from here down to remolqueDos describe the vehicle.
     * autotransporte, remolqueUno and remolqueDos share one type, so a trailer is recorded with
     * the same fields as the main vehicle.
     */
    @JsonProperty("tipo_permiso")
    String tipoPermisoSct;
    @JsonProperty("num_permiso")
    String numeroPermisoSct;
    @JsonProperty("autotransporte")
    CartaPorte20TransporteExtra autotransporte;
    @JsonProperty("aseguradora_rc")
    String aseguradoraRc;
    @JsonProperty("poliza_rc")
    String polizaRc;
    @JsonProperty("aseguradora_ma")
    String aseguradoraMa;
    @JsonProperty("poliza_ma")
    String polizaMa;
    @JsonProperty("tipo_seguro_carga")
    String tipoSeguroCarga;
    @JsonProperty("aseguradora_carga")
    String aseguradoraCarga;
    @JsonProperty("poliza_carga")
    String polizaCarga;
    @JsonProperty("prima_carga")
    BigDecimal primaCarga;
    /**
     * Trailers use two fixed slots rather than a list, so a third trailer has no place in this
     * object.
     */
    @JsonProperty("remolque_uno")
    CartaPorte20TransporteExtra remolqueUno;
    @JsonProperty("remolque_dos")
    CartaPorte20TransporteExtra remolqueDos;

    @JsonProperty("config_transpo")
    String configTransporte;


    /**
     * Operators and notified parties share one type. That type has one constructor taking an
     * OperadorDto and one taking a PersonaDto, and only the first fills num_lic.
     */
    @JsonProperty("operador_uno")
    CartaPorte20FiguraExtra operadorUno;
    @JsonProperty("operador_dos")
    CartaPorte20FiguraExtra operadorDos;
    @JsonProperty("notificado_uno")
    CartaPorte20FiguraExtra notificadoUno;
    @JsonProperty("notificado_dos")
    CartaPorte20FiguraExtra notificadoDos;


    /**
     * Jackson uses this no-argument constructor to create the object when reading JSON. Every
     * field starts null, except totalMercancias, which starts at 0.
     */
    public CartaPorte20Extra() {
    }


    public String getTransporteInternacional() {
        return transporteInternacional;
    }

    public void setTransporteInternacional(String transporteInternacional) {
        this.transporteInternacional = transporteInternacional;
    }

    public String getDireccion() {
        return direccion;
    }

    public void setDireccion(String direccion) {
        this.direccion = direccion;
    }

    public String getPaisOrigen() {
        return paisOrigen;
    }

    public void setPaisOrigen(String paisOrigen) {
        this.paisOrigen = paisOrigen;
    }

    public String getTipoTransporte() {
        return tipoTransporte;
    }

    public void setTipoTransporte(String tipoTransporte) {
        this.tipoTransporte = tipoTransporte;
    }

    public BigDecimal getTotalDistanciaEnKm() {
        return totalDistanciaEnKm;
    }

    public void setTotalDistanciaEnKm(BigDecimal totalDistanciaEnKm) {
        this.totalDistanciaEnKm = totalDistanciaEnKm;
    }

    public int getTotalMercancias() {
        return totalMercancias;
    }

    public void setTotalMercancias(int totalMercancias) {
        this.totalMercancias = totalMercancias;
    }

    public BigDecimal getTotalPeso() {
        return totalPeso;
    }

    public void setTotalPeso(BigDecimal totalPeso) {
        this.totalPeso = totalPeso;
    }

    public String getTotalPesoUnidad() {
        return totalPesoUnidad;
    }

    public void setTotalPesoUnidad(String totalPesoUnidad) {
        this.totalPesoUnidad = totalPesoUnidad;
    }

    public List<CartaPorte20UbicacionExtra> getUbicaciones() {
        return ubicaciones;
    }

    /**
     * Stores the caller's list itself, not a copy. Later changes to that list show up here and in
     * the next serialization.
     */
    public void setUbicaciones(List<CartaPorte20UbicacionExtra> ubicaciones) {
        this.ubicaciones = ubicaciones;
    }

    public List<CartaPorte20MercanciaExtra> getMercancias() {
        return mercancias;
    }

    /**
     * Shares the caller's list the same way setUbicaciones does. A null or empty list is omitted
     * from the output.
     */
    public void setMercancias(List<CartaPorte20MercanciaExtra> mercancias) {
        this.mercancias = mercancias;
    }

    /**
     * The getter keeps the Sct suffix while the JSON key is tipo_permiso. Jackson matches the
     * getter to the annotated field by property name, so the key stays tipo_permiso. The same
     * applies to numeroPermisoSct and num_permiso.
     */
    public String getTipoPermisoSct() {
        return tipoPermisoSct;
    }

    public void setTipoPermisoSct(String tipoPermisoSct) {
        this.tipoPermisoSct = tipoPermisoSct;
    }

    public String getNumeroPermisoSct() {
        return numeroPermisoSct;
    }

    public void setNumeroPermisoSct(String numeroPermisoSct) {
        this.numeroPermisoSct = numeroPermisoSct;
    }

    public CartaPorte20TransporteExtra getAutotransporte() {
        return autotransporte;
    }

    public void setAutotransporte(CartaPorte20TransporteExtra autotransporte) {
        this.autotransporte = autotransporte;
    }

    public String getAseguradoraRc() {
        return aseguradoraRc;
    }

    public void setAseguradoraRc(String aseguradoraRc) {
        this.aseguradoraRc = aseguradoraRc;
    }

    public String getPolizaRc() {
        return polizaRc;
    }

    public void setPolizaRc(String polizaRc) {
        this.polizaRc = polizaRc;
    }

    public String getAseguradoraMa() {
        return aseguradoraMa;
    }

    public void setAseguradoraMa(String aseguradoraMa) {
        this.aseguradoraMa = aseguradoraMa;
    }

    public String getPolizaMa() {
        return polizaMa;
    }

    public void setPolizaMa(String polizaMa) {
        this.polizaMa = polizaMa;
    }

    public String getTipoSeguroCarga() {
        return tipoSeguroCarga;
    }

    public void setTipoSeguroCarga(String tipoSeguroCarga) {
        this.tipoSeguroCarga = tipoSeguroCarga;
    }

    public String getAseguradoraCarga() {
        return aseguradoraCarga;
    }

    public void setAseguradoraCarga(String aseguradoraCarga) {
        this.aseguradoraCarga = aseguradoraCarga;
    }

    public String getPolizaCarga() {
        return polizaCarga;
    }

    public void setPolizaCarga(String polizaCarga) {
        this.polizaCarga = polizaCarga;
    }

    public BigDecimal getPrimaCarga() {
        return primaCarga;
    }

    /**
     * primaCarga is the only insurance amount here. The other insurance fields are plain strings
     * that are emitted only when non-empty.
     */
    public void setPrimaCarga(BigDecimal primaCarga) {
        this.primaCarga = primaCarga;
    }

    public CartaPorte20TransporteExtra getRemolqueUno() {
        return remolqueUno;
    }

    public void setRemolqueUno(CartaPorte20TransporteExtra remolqueUno) {
        this.remolqueUno = remolqueUno;
    }

    public CartaPorte20TransporteExtra getRemolqueDos() {
        return remolqueDos;
    }

    public void setRemolqueDos(CartaPorte20TransporteExtra remolqueDos) {
        this.remolqueDos = remolqueDos;
    }

    public String getConfigTransporte() {
        return configTransporte;
    }

    public void setConfigTransporte(String configTransporte) {
        this.configTransporte = configTransporte;
    }

    public CartaPorte20FiguraExtra getOperadorUno() {
        return operadorUno;
    }

    public void setOperadorUno(CartaPorte20FiguraExtra operadorUno) {
        this.operadorUno = operadorUno;
    }

    public CartaPorte20FiguraExtra getOperadorDos() {
        return operadorDos;
    }

    public void setOperadorDos(CartaPorte20FiguraExtra operadorDos) {
        this.operadorDos = operadorDos;
    }

    public CartaPorte20FiguraExtra getNotificadoUno() {
        return notificadoUno;
    }

    public void setNotificadoUno(CartaPorte20FiguraExtra notificadoUno) {
        this.notificadoUno = notificadoUno;
    }

    public CartaPorte20FiguraExtra getNotificadoDos() {
        return notificadoDos;
    }

    /**
     * The four party slots are independent. Nothing here stops notificadoDos from being set while
     * notificadoUno stays null.
     */
    public void setNotificadoDos(CartaPorte20FiguraExtra notificadoDos) {
        this.notificadoDos = notificadoDos;
    }
}
