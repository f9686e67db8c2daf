package com.belnovio.cofac.sales;

import com.belnovio.cofac.config.BaseDao;
import com.belnovio.cofac.dto.empresa.ventas.TicketTemporalDto;

import java.math.BigDecimal;

import org.json.JSONObject;

/**
 * Gestiona tickets temporales de POS y sus operaciones.
 */
public interface TemporaryTicketService extends BaseDao<TicketTemporalDto> {

    /**
     * Twelve positional arguments, with several int and boolean values next to each other; swapped
     * neighbours of the same type still compile, so keep the order.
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
     * The discount comes in twice: once as an int value and once as a BigDecimal amount.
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
     * Two adjacent booleans; swapping them still compiles.
     */
    void setTicketFlags(int ticketId, boolean open, boolean allowPartialPayment);

    /**
     * Cancel and delete are separate operations, each taking only the ticket id.
     */
    void cancelTemporaryTicket(int id);

    void deleteTemporaryTicket(int ticketId);
}
