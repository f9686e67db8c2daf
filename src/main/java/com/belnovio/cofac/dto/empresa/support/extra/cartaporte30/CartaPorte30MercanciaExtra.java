/*
 * Describes one goods line of a version 3.0 carta porte. It has the 2.0 fields plus customs
 * documents, sanitary and pesticide registration data, medicine lot and expiry, material type and
 * foreign-trade UUID.
 */
package com.belnovio.cofac.dto.empresa.support.extra.cartaporte30;

import com.belnovio.cofac.dto.empresa.support.extra.cartaporte20.CartaPorte20MercanciaCantidadExtra;
import java.io.Serializable;
import java.math.BigDecimal;
import java.time.LocalDate;
import java.util.List;
import lombok.Getter;
import lombok.Setter;

@Getter
@Setter
public class CartaPorte30MercanciaExtra implements Serializable {
    BigDecimal cantidad;
    List<CartaPorte20MercanciaCantidadExtra> cantidades;
    String codigoSat;
    /**
     * These two booleans flag whether the cantidades list and the customs document list are used.
     * Each flag is stored apart from its list.
     */
    boolean conCantidades;
    boolean conDocumentos;
    String condicionesEspTransp;
    String datosFabricante;
    String datosFormulador;
    String datosMaquilador;
    String denominacionDistintivaProd;
    String denominacionGenericaProd;
    String descripcion;
    String descripcionMateria;
    String dimensiones;
    /**
     * The field is spelled docuementosAduaneros, so Lombok generates getDocuementosAduaneros and
     * setDocuementosAduaneros under that same spelling.
     */
    List<CartaPorte30DocumentoAduaneroExtra> docuementosAduaneros;
    String embalajeSat;
    String fabricante;
    LocalDate fechaCaducidad;
    String folioImportacionVucem;
    String formaFarmaceutica;
    String fraccionArancelariaSat;
    String loteMedicamento;
    String materialPeligroso;
    String materialPeligrosoSat;
    String moneda;
    String nombreIngredienteActivo;
    String nombreQuimico;
    String numRegistroSanitarioPlagCofepris;
    String numeroCas;
    String permisoImportacion;
    BigDecimal peso;
    String razonSocialEmpImp;
    String registroSanitarioFolioAutorizacion;
    String sectorCofepris;
    String tipoMateriaSat;
    String unidad;
    String unidadSat;
    String usoAutorizado;
    String uuidComercioExterior;
    BigDecimal valor;
}
