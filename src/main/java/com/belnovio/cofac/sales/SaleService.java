/*
 * Declares general sale operations outside BaseDao: counting sales for a date, looking up one
 * VentaDto by an int, a String and a series id, cancelling by id, and building a folio string from
 * six arguments.
 */
package com.belnovio.cofac.sales;

import com.belnovio.cofac.dto.empresa.ventas.VentaDto;

import java.util.Date;

/**
 * Operaciones generales sobre ventas.
 */
public interface SaleService {

    int countSalesByDate(int count, Date year);

    VentaDto findSale(int type, String ticketMode, int seriesId);

    void cancelSale(int id);

    String buildSaleFolio(String newSeries, String newFolio, int ticketId,
                          String cashyMode, String source, String globalInvoiceMode);
}
