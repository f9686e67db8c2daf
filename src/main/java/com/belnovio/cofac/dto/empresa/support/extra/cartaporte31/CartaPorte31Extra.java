/*
 * Holds the data of one freight-transport complement as a plain Jackson-mapped bean, with scalar
 * trip values, nested location and merchandise lists, vehicle, trailer and insurance data, and
 * fixed slots for two operators and two notified parties. JSON property names come from the field
 * annotations. The getters and setters share the field names, so Jackson links each pair to the
 * same renamed property for both reading and writing. Nested objects reuse types from the
 * cartaporte20 and cartaporte30 packages, so this class only arranges them. Every setter stores
 * its argument as is, and nothing here validates, copies or derives values.
 */
package com.belnovio.cofac.dto.empresa.support.extra.cartaporte31;

import com.belnovio.cofac.dto.empresa.support.extra.cartaporte20.CartaPorte20FiguraExtra;
import com.belnovio.cofac.dto.empresa.support.extra.cartaporte20.CartaPorte20TransporteExtra;
import com.belnovio.cofac.dto.empresa.support.extra.cartaporte20.CartaPorte20UbicacionExtra;
import com.belnovio.cofac.dto.empresa.support.extra.cartaporte30.CartaPorte30MercanciaExtra;
import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.math.BigDecimal;
import java.util.List;

/**
 * With NON_EMPTY, null properties, empty strings and empty lists are left out of the JSON output.
 * A list set to an empty ArrayList therefore serializes the same as one left null, and readers of
 * the output cannot tell the two apart.
 */
@JsonInclude(JsonInclude.Include.NON_EMPTY)
public class CartaPorte31Extra {
  /**
   * The fields are package-private, so other classes in this package can read and write them
   * directly, bypassing the setters.
   */
  @JsonProperty("id_ccp")
  String idCcp;
  /**
   * Codes like this one are kept as free strings. No check in this class limits them to allowed
   * values, so an unknown code passes through unchanged.
   */
  @JsonProperty("transpo_inter")
  String transporteInternacional;
  @JsonProperty("direccion")
  String direccion;
  /**
   * Holds a list of plain string codes rather than objects. The setter stores the caller's list
   * reference, not a copy.
   */
  @JsonProperty("regimenes_aduaneros")
  List<String> regimenesAduaneros;
  @JsonProperty("pais_origen")
  String paisOrigen;
  @JsonProperty("tipo_transpo")
  String tipoTransporte;
  /**
   * A BigDecimal keeps the scale it was given. For example, a distance read as 120.50 is written
   * back as 120.50, not 120.5.
   */
  @JsonProperty("total_dist_km")
  BigDecimal totalDistanciaEnKm;
  @JsonProperty("registro_istmo")
  String registroIstmo;
  @JsonProperty("ubicacion_polo_origen")
  String ubicacionPoloOrigen;
  @JsonProperty("ubicacion_polo_destino")
  String ubicacionPoloDestino;
  @JsonProperty("es_logis_inv_rec_dev")
  String esLogisticaInversaRecoleccionDevolucion;
  /**
   * This is the only primitive field here, so it can never be null. A JSON document without this
   * key leaves it at 0 after reading.
   */
  @JsonProperty("total_mercancias")
  int totalMercancias;
  @JsonProperty("total_peso")
  BigDecimal totalPeso;
  @JsonProperty("total_peso_unidad")
  String totalPesoUnidad;
  /**
   * Locations reuse the cartaporte20 type, while merchandise on the next list uses the
   * cartaporte30 type.
   */
  @JsonProperty("ubicaciones")
  List<CartaPorte20UbicacionExtra> ubicaciones;
  @JsonProperty("mercancias")
  List<CartaPorte30MercanciaExtra> mercancias;
  @JsonProperty("tipo_permiso")
  String tipoPermisoSct;
  @JsonProperty("num_permiso")
  String numeroPermisoSct;
  /**
   * The main vehicle and both trailers share one type, so one mapping covers all three slots.
   */
  @JsonProperty("autotransporte")
  CartaPorte20TransporteExtra autotransporte;
  @JsonProperty("peso_bruto_vehicular")
  BigDecimal pesoBrutoVehicular;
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
   * Trailers are modelled as two fixed properties, not a list, so a third trailer has no place in
   * this object.
   */
  @JsonProperty("remolque_uno")
  CartaPorte20TransporteExtra remolqueUno;
  @JsonProperty("remolque_dos")
  CartaPorte20TransporteExtra remolqueDos;
  @JsonProperty("config_transpo")
  String configTransporte;
  /**
   * Operators and notified parties all use the same figure type, each limited to two fixed slots.
   */
  @JsonProperty("operador_uno")
  CartaPorte20FiguraExtra operadorUno;
  @JsonProperty("operador_dos")
  CartaPorte20FiguraExtra operadorDos;
  @JsonProperty("notificado_uno")
  CartaPorte20FiguraExtra notificadoUno;
  @JsonProperty("notificado_dos")
  CartaPorte20FiguraExtra notificadoDos;
  
  public String getIdCcp() {
    return idCcp;
  }
  
  public void setIdCcp(final String idCcp) {
    this.idCcp = idCcp;
  }
  
  public String getTransporteInternacional() {
    return transporteInternacional;
  }
  
  public void setTransporteInternacional(final String transporteInternacional) {
    this.transporteInternacional = transporteInternacional;
  }
  
  public String getDireccion() {
    return direccion;
  }
  
  public void setDireccion(final String direccion) {
    this.direccion = direccion;
  }
  
  /**
   * Returns the stored list itself, so changes made through the returned list show up in this
   * object and in its next serialization.
   */
  public List<String> getRegimenesAduaneros() {
    return regimenesAduaneros;
  }
  
  /**
   * Keeps the reference passed in. Later changes by the caller to that list change this object
   * too.
   */
  public void setRegimenesAduaneros(final List<String> regimenesAduaneros) {
    this.regimenesAduaneros = regimenesAduaneros;
  }
  
  public String getPaisOrigen() {
    return paisOrigen;
  }
  
  public void setPaisOrigen(final String paisOrigen) {
    this.paisOrigen = paisOrigen;
  }
  
  public String getTipoTransporte() {
    return tipoTransporte;
  }
  
  public void setTipoTransporte(final String tipoTransporte) {
    this.tipoTransporte = tipoTransporte;
  }
  
  public BigDecimal getTotalDistanciaEnKm() {
    return totalDistanciaEnKm;
  }
  
  public void setTotalDistanciaEnKm(final BigDecimal totalDistanciaEnKm) {
    this.totalDistanciaEnKm = totalDistanciaEnKm;
  }
  
  public String getRegistroIstmo() {
    return registroIstmo;
  }
  
  public void setRegistroIstmo(final String registroIstmo) {
    this.registroIstmo = registroIstmo;
  }
  
  public String getUbicacionPoloOrigen() {
    return ubicacionPoloOrigen;
  }
  
  public void setUbicacionPoloOrigen(final String ubicacionPoloOrigen) {
    this.ubicacionPoloOrigen = ubicacionPoloOrigen;
  }
  
  public String getUbicacionPoloDestino() {
    return ubicacionPoloDestino;
  }
  
  public void setUbicacionPoloDestino(final String ubicacionPoloDestino) {
    this.ubicacionPoloDestino = ubicacionPoloDestino;
  }
  
  public String getEsLogisticaInversaRecoleccionDevolucion() {
    return esLogisticaInversaRecoleccionDevolucion;
  }
  
  public void setEsLogisticaInversaRecoleccionDevolucion(
      final String esLogisticaInversaRecoleccionDevolucion) {
    this.esLogisticaInversaRecoleccionDevolucion = esLogisticaInversaRecoleccionDevolucion;
  }
  
  /**
   * Returns 0 both when the value was never set and when it was explicitly set to 0.
   */
  public int getTotalMercancias() {
    return totalMercancias;
  }
  
  public void setTotalMercancias(final int totalMercancias) {
    this.totalMercancias = totalMercancias;
  }
  
  public BigDecimal getTotalPeso() {
    return totalPeso;
  }
  
  public void setTotalPeso(final BigDecimal totalPeso) {
    this.totalPeso = totalPeso;
  }
  
  public String getTotalPesoUnidad() {
    return totalPesoUnidad;
  }
  
  public void setTotalPesoUnidad(final String totalPesoUnidad) {
    this.totalPesoUnidad = totalPesoUnidad;
  }
  
  /**
   * Returns the live list, with the same sharing rule as the customs-regime list.
   */
  public List<CartaPorte20UbicacionExtra> getUbicaciones() {
    return ubicaciones;
  }
  
  public void setUbicaciones(
      final List<CartaPorte20UbicacionExtra> ubicaciones) {
    this.ubicaciones = ubicaciones;
  }
  
  /**
   * Returns the live merchandise list, so adding items to it changes what this object serializes.
   */
  public List<CartaPorte30MercanciaExtra> getMercancias() {
    return mercancias;
  }
  
  public void setMercancias(final List<CartaPorte30MercanciaExtra> mercancias) {
    this.mercancias = mercancias;
  }
  
  public String getTipoPermisoSct() {
    return tipoPermisoSct;
  }
  
  public void setTipoPermisoSct(final String tipoPermisoSct) {
    this.tipoPermisoSct = tipoPermisoSct;
  }
  
  public String getNumeroPermisoSct() {
    return numeroPermisoSct;
  }
  
  public void setNumeroPermisoSct(final String numeroPermisoSct) {
    this.numeroPermisoSct = numeroPermisoSct;
  }
  
  public CartaPorte20TransporteExtra getAutotransporte() {
    return autotransporte;
  }
  
  /**
   * Stores the nested object by reference. Edits to it after this call are seen here.
   */
  public void setAutotransporte(
      final CartaPorte20TransporteExtra autotransporte) {
    this.autotransporte = autotransporte;
  }
  
  public BigDecimal getPesoBrutoVehicular() {
    return pesoBrutoVehicular;
  }
  
  public void setPesoBrutoVehicular(final BigDecimal pesoBrutoVehicular) {
    this.pesoBrutoVehicular = pesoBrutoVehicular;
  }
  
  public String getAseguradoraRc() {
    return aseguradoraRc;
  }
  
  public void setAseguradoraRc(final String aseguradoraRc) {
    this.aseguradoraRc = aseguradoraRc;
  }
  
  public String getPolizaRc() {
    return polizaRc;
  }
  
  public void setPolizaRc(final String polizaRc) {
    this.polizaRc = polizaRc;
  }
  
  public String getAseguradoraMa() {
    return aseguradoraMa;
  }
  
  public void setAseguradoraMa(final String aseguradoraMa) {
    this.aseguradoraMa = aseguradoraMa;
  }
  
  public String getPolizaMa() {
    return polizaMa;
  }
  
  public void setPolizaMa(final String polizaMa) {
    this.polizaMa = polizaMa;
  }
  
  public String getTipoSeguroCarga() {
    return tipoSeguroCarga;
  }
  
  public void setTipoSeguroCarga(final String tipoSeguroCarga) {
    this.tipoSeguroCarga = tipoSeguroCarga;
  }
  
  public String getAseguradoraCarga() {
    return aseguradoraCarga;
  }
  
  public void setAseguradoraCarga(final String aseguradoraCarga) {
    this.aseguradoraCarga = aseguradoraCarga;
  }
  
  public String getPolizaCarga() {
    return polizaCarga;
  }
  
  public void setPolizaCarga(final String polizaCarga) {
    this.polizaCarga = polizaCarga;
  }
  
  public BigDecimal getPrimaCarga() {
    return primaCarga;
  }
  
  public void setPrimaCarga(final BigDecimal primaCarga) {
    this.primaCarga = primaCarga;
  }
  
  public CartaPorte20TransporteExtra getRemolqueUno() {
    return remolqueUno;
  }
  
  /**
   * Passing null clears the slot, and NON_EMPTY then drops the property from the output.
   */
  public void setRemolqueUno(final CartaPorte20TransporteExtra remolqueUno) {
    this.remolqueUno = remolqueUno;
  }
  
  public CartaPorte20TransporteExtra getRemolqueDos() {
    return remolqueDos;
  }
  
  public void setRemolqueDos(
      final CartaPorte20TransporteExtra remolqueDos) {
    this.remolqueDos = remolqueDos;
  }
  
  public String getConfigTransporte() {
    return configTransporte;
  }
  
  public void setConfigTransporte(final String configTransporte) {
    this.configTransporte = configTransporte;
  }
  
  public CartaPorte20FiguraExtra getOperadorUno() {
    return operadorUno;
  }
  
  public void setOperadorUno(final CartaPorte20FiguraExtra operadorUno) {
    this.operadorUno = operadorUno;
  }
  
  public CartaPorte20FiguraExtra getOperadorDos() {
    return operadorDos;
  }
  
  public void setOperadorDos(final CartaPorte20FiguraExtra operadorDos) {
    this.operadorDos = operadorDos;
  }
  
  public CartaPorte20FiguraExtra getNotificadoUno() {
    return notificadoUno;
  }
  
  public void setNotificadoUno(final CartaPorte20FiguraExtra notificadoUno) {
    this.notificadoUno = notificadoUno;
  }
  
  public CartaPorte20FiguraExtra getNotificadoDos() {
    return notificadoDos;
  }
  
  public void setNotificadoDos(final CartaPorte20FiguraExtra notificadoDos) {
    this.notificadoDos = notificadoDos;
  }
}
