/*
 * Holds one sale line in memory: product codes and description, quantities, price, discount,
 * taxes, totals and a comanda timestamp. It also holds nested lines for comments and subproducts.
 */
package com.belnovio.cofac.dto.empresa.ventas.support;

import java.io.Serializable;
import java.math.BigDecimal;
import java.time.LocalDateTime;
import java.util.List;
import lombok.Getter;
import lombok.Setter;
import org.json.JSONObject;

@Getter
@Setter
public class ProductoVentaInfoSupportDto implements Serializable {
    Integer id;
    BigDecimal cantidad;
    BigDecimal cantidadInventario;
    String codigo;
    String codigoInterno;
    LocalDateTime comanda;
    boolean comentario;
    JSONObject comentarioJson;
    /**
     * Comments and subproducts are lists of this same type, so a line can form a tree. Each also
     * has a JSONObject form kept as a separate, independently set field.
     */
    List<ProductoVentaInfoSupportDto> comentarios;
    String customDescripcion;
    String descripcion;
    BigDecimal descuento;
    BigDecimal devolver;
    int entidadId;
    BigDecimal existencia;
    BigDecimal factor;
    String grupo;
    int grupoId;
    BigDecimal impuestos;
    JSONObject impuestosJson;
    int otraVentaId;
    BigDecimal precio;
    int productoVentaId;
    String situacion;
    JSONObject subproductoJson;
    List<ProductoVentaInfoSupportDto> subproductos;
    BigDecimal subtotal;
    BigDecimal tasa;
    BigDecimal total;
    BigDecimal ultimoPrecio;
    String unidad;
    String valoresCache;
}
