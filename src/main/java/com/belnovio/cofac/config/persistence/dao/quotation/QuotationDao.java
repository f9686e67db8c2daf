package com.belnovio.cofac.config.persistence.dao.quotation;

import com.belnovio.cofac.config.BaseDao;
import com.belnovio.cofac.dto.empresa.cotizacion.CotizacionDto;
import com.belnovio.cofac.dto.empresa.cotizacion.PartidaCotizacionDto;
import com.belnovio.cofac.dto.empresa.ventas.ProductoVentaDto;
import com.belnovio.cofac.dto.empresa.ventas.VentaDto;

import java.util.List;

/**
 * Acceso a datos para las cotizaciones.
 */
public interface QuotationDao extends BaseDao<CotizacionDto> {

    /**
     * Localiza el identificador de una cotización por su folio.
     *
     * @param folio folio de la cotización
     * @return identificador de la cotización
     */
    int findIdByFolio(String folio);

    /**
     * Registra una cotización junto con sus partidas.
     *
     * @param cotizacion cotización a registrar
     * @param partidas   partidas de la cotización
     * @return identificador de la cotización registrada
     */
    int saveQuotation(CotizacionDto cotizacion, List<PartidaCotizacionDto> partidas);

    /**
     * Actualiza una cotización y sus partidas.
     *
     * @param cotizacion cotización con datos actualizados
     * @param partidas   partidas de la cotización
     */
    void updateQuotation(CotizacionDto cotizacion, List<PartidaCotizacionDto> partidas);

    /**
     * Elimina una cotización.
     *
     * @param id identificador de la cotización
     */
    void deleteQuotation(int id);

    /**
     * Recupera el PDF almacenado de la cotización.
     *
     * @param id identificador de la cotización
     * @return bytes del PDF
     */
    byte[] getQuotationPdf(int id);

    /**
     * Actualiza el estatus de la cotización registrando usuario, fecha y nota.
     *
     * @param id       identificador de la cotización
     * @param status   estatus numérico
     * @param usuario  usuario que registra el cambio
     * @param fecha    fecha del cambio
     * @param nota     nota o motivo del cambio
     */
    void updateStatus(int id, int status, String usuario, String fecha, String nota);

    /**
     * Agrega un CFDI emitido a los CFDIs de una cotización y la marca como Facturada.
     *
     * @param cotizacionId identificador de la cotización
     * @param ingresoId    identificador del CFDI emitido
     * @return texto resultante de los CFDIs de la cotización
     */
    String addCfdi(int cotizacionId, int ingresoId);

    /**
     * Guarda una nota asociada a la cotización.
     *
     * @param id   identificador de la cotización
     * @param nota texto de la nota
     */
    void setQuotationNote(int id, String nota);

    /**
     * Convierte una cotización en venta, devolviendo el identificador de la venta generada.
     *
     * @param id       identificador de la cotización origen
     * @param venta    venta a registrar
     * @param partidas productos de venta
     * @return identificador de la venta creada
     */
    int convertToSale(int id, VentaDto venta, List<ProductoVentaDto> partidas);

    /**
     * Lista las partidas de una cotización.
     *
     * @param id identificador de la cotización
     * @return lista de partidas
     */
    List<PartidaCotizacionDto> listItems(int id);

    /**
     * Lista los códigos disponibles.
     *
     * @return lista de códigos
     */
    List<String> listCodes();

    /**
     * Lista los estatus posibles de una cotización.
     *
     * @return lista de estatus en texto
     */
    List<String> listStatuses();
}
