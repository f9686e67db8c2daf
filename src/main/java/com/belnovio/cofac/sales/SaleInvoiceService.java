/*
 * Declares sale operations on VentaDto headers and their ProductoVentaDto lines. These cover
 * inserting a sale with its products and inventory ids, cancelling, updating, setting notes and
 * status, converting a remision to a sale, returning items, linking sales to an income document
 * with its partidas and related CFDIs, and clearing by external id. The query side counts and
 * pages sale products, product query rows and sales, and lists sales and products within date
 * ranges as well as codes, ids and dates. The count, findPage and findOne defaults forward to
 * countSales, findSales and findSale.
 */
package com.belnovio.cofac.sales;

import com.belnovio.cofac.config.BaseDao;
import com.belnovio.cofac.dto.empresa.CfdiRelacionadoDto;
import com.belnovio.cofac.dto.empresa.IngresoDto;
import com.belnovio.cofac.dto.empresa.PartidaIngresoDto;
import com.belnovio.cofac.dto.empresa.inventarios.ProductoDto;
import com.belnovio.cofac.dto.empresa.ventas.ProductoVentaDto;
import com.belnovio.cofac.dto.empresa.ventas.VentaDto;
import com.belnovio.cofac.dto.empresa.ventas.support.DevolverSupport;
import com.belnovio.cofac.dto.empresa.ventas.support.ProductoVentaConsultaDto;
import com.belnovio.cofac.dto.empresa.ventas.support.ProductoVentaPorDevolverSupport;
import com.belnovio.common.querier.Filter;
import com.belnovio.common.querier.Order;

import java.math.BigDecimal;
import java.time.LocalDate;
import java.util.Date;
import java.util.List;

/**
 * Operaciones sobre ventas (cabecera y detalle).
 */
public interface SaleInvoiceService extends BaseDao<VentaDto> {

    int insertSale(VentaDto ventaDto,
                   List<ProductoVentaDto> products,
                   List<Integer> inventoryAssignmentId,
                   int lines);

    /**
     * Takes the same inputs as insertSale plus a boolean. insertSale has no such flag, so callers
     * that need to set it must call this variant.
     */
    int insertSaleWithOptions(
            VentaDto saleDto, List<ProductoVentaDto> products,
            List<Integer> inventoryIds,
            int lines, boolean autoCreateEnterpriseIfCustomerNotExists);

    void cancelSaleInvoice(int saleId);

    /**
     * Every field is passed by position, with several Strings and BigDecimals in a row, so the
     * argument order must match the declaration exactly.
     */
    void updateSaleInvoice(int saleId, int customerFiscalId, BigDecimal posAmount,
                           BigDecimal remainingAmount, String customerTaxLocation,
                           BigDecimal remainingExtraAmount, String series,
                           String folio, String paymentForm, String paymentRequested, String ticketNumber);

    void setSaleInvoiceNote(int saleId, String note);

    /**
     * status is a plain int, with no enum limiting its range.
     */
    void setSaleInvoiceStatus(int saleId, int status);

    int convertRemisionToSale(int saleId);

    /**
     * Besides the return items and notes, it takes three more int values. The last is named
     * posAmount here, while updateSaleInvoice takes a BigDecimal with the same name.
     */
    int returnSaleItems(
            int saleId,
            List<DevolverSupport> returnItems,
            String inventoryMovementNotes,
            int lines, int svgWidth,
            int posAmount);

    void markSaleReturned(int saleId);

    /**
     * Takes the income header, its partidas and the related CFDI entries together, after a leading
     * Integer list named type.
     */
    int linkSaleToIncome(List<Integer> type, IngresoDto income,
                         List<PartidaIngresoDto> lines,
                         List<CfdiRelacionadoDto> items);

    void clearSaleInvoice(int externalId);

    int countSaleInvoices(List<Filter> filters);

    /**
     * Takes page before pageSize, unlike findSales, which takes pageSize and then pageNumber.
     */
    List<ProductoVentaDto> findSaleProducts(
            List<Filter> filters,
            List<Order> orders,
            int page,
            int pageSize);

    ProductoVentaDto findSaleProduct(List<Filter> filters);

    int countSaleProducts(List<Filter> filters);

    List<ProductoVentaConsultaDto> findSaleProductQueries(
            List<Filter> filters,
            List<Order> orders,
            int page,
            int pageSize);


    /**
     * isPaid is a boxed Boolean while cancelAfterPaymentAuthorized is a primitive, so only isPaid
     * can be passed as null.
     */
    List<VentaDto> findSalesByDateRange(Date minimumTime, Date maximumTime, List<Integer> operatorUserIds,
                                        boolean cancelAfterPaymentAuthorized, Boolean isPaid);

    /**
     * Here downPayment is the primitive and cancelAfterPaymentAuthorized is the boxed Boolean, the
     * opposite of findSalesByDateRange.
     */
    List<ProductoVentaDto> findSaleProductsByDateRange(Date date, Date date1, boolean downPayment, Boolean cancelAfterPaymentAuthorized);

    List<String> listSaleInvoiceCodes();

    List<ProductoDto> listSaleProducts(int invoiceId);

    /**
     * Returns an untyped Object array, so callers must index and cast each element.
     */
    Object[] buildSaleRow(int authorizer, String comment, Date operationDate, boolean includeTax);

    List<ProductoVentaPorDevolverSupport> listReturnableSaleProducts(
            int saleId);

    List<LocalDate> listSaleDates(int basketId);

    List<Integer> listSaleIds();

    List<Integer> listOpenSaleIds();

    List<Date> listSaleDatesByDay(int taxPercentage, Date minimumTime);

    /**
     * countSales, findSales and findSale form the family used by the generic defaults.
     * countSaleInvoices and countSaleProducts are separate counts.
     */
    int countSales(List<Filter> filtros);

    List<VentaDto> findSales(List<Filter> filtros, List<Order> orders, int pageSize, int pageNumber);

    /**
     * Takes a raw List and returns Object, so callers cast the result.
     */
    Object findSaleAsObject(List filtros);

    VentaDto findSale(List<Filter> filtros);

    default int count(List<Filter> filters) {
        return countSales(filters);
    }

    default List<VentaDto> findPage(List<Filter> filters, List<Order> orders, int pageSize, int pageNumber) {
        return findSales(filters, orders, pageSize, pageNumber);
    }

    default VentaDto findOne(List<Filter> filters) {
        return findSale(filters);
    }
}
