/*
 * Declares point-of-sale temporary tickets (TicketTemporalDto). It creates one from many settings,
 * applies a discount, updates a line, and sets note, customer, printed state, series and flags,
 * then cancels or deletes it. Queries go through countTickets, findTickets and findTicket, which
 * the count, findPage and findOne defaults forward to.
 */
package com.belnovio.cofac.sales;

import com.belnovio.cofac.config.BaseDao;
import com.belnovio.cofac.dto.empresa.ventas.TicketTemporalDto;

import java.math.BigDecimal;

import org.json.JSONObject;
import com.belnovio.common.querier.Filter;
import com.belnovio.common.querier.Order;
import java.util.List;

/**
 * Gestiona tickets temporales de POS y sus operaciones.
 */
public interface TemporaryTicketService extends BaseDao<TicketTemporalDto> {

    /**
     * Takes twelve positional arguments, mostly ints and booleans, so the argument order must
     * follow the declaration exactly.
     */
    int createTemporaryTicket(
            boolean includeTax,
            String paymentTerms,
            int cashRegisterId,
            int seriesId,
            int salesAgentId,
            int token,
            String currencyCode,
            int exchangeTypeId,
            boolean earlyPayment,
            int posProductId,
            boolean allowPartialCash,
            boolean cancelled);

    /**
     * The discount arrives in three forms at once: a JSONObject, an int value and a BigDecimal.
     */
    void applyTicketDiscount(
            int ticketId,
            JSONObject discountApplication,
            int discountValue,
            BigDecimal newDiscount);

    void updateTicketLine(
            int ticketLineId,
            int ticketId,
            String saleSeries,
            int saleNumber);

    void setTicketNote(int ticketId, String note);

    void setTicketCustomer(int ticketId, int customerFiscalId);

    void setTicketPrinted(int ticketId, boolean printed);

    void assignTicketSeries(int ticketId, int seriesId);

    /**
     * Sets both flags in one call, so callers must pass the current value of any flag they do not
     * mean to change.
     */
    void setTicketFlags(int ticketId, boolean open, boolean allowPartialPayment);

    /**
     * cancelTemporaryTicket and deleteTemporaryTicket both take the ticket id, but they are
     * separate operations.
     */
    void cancelTemporaryTicket(int id);

    void deleteTemporaryTicket(int ticketId);

    int countTickets(List<Filter> filters);

    List<TicketTemporalDto> findTickets(List<Filter> filters, List<Order> orders, int pageSize, int pageNumber);

    Object queryObject(List filters);

    TicketTemporalDto findTicket(List<Filter> filters);

    default int count(List<Filter> filters) {
        return countTickets(filters);
    }

    default List<TicketTemporalDto> findPage(List<Filter> filters, List<Order> orders, int pageSize, int pageNumber) {
        return findTickets(filters, orders, pageSize, pageNumber);
    }

    default TicketTemporalDto findOne(List<Filter> filters) {
        return findTicket(filters);
    }
}
