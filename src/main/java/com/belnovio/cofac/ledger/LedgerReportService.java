/*
 * Declares the ledger reports. These are customer aging lists by currency (one filtered by whether
 * a balance exists, one taken as of a date) and JSON detail and summary reports over a date range
 * in the direction chosen by outgoing. There is also a JasperReports print for one bank account
 * between two timestamps and a centered bank-movement view that takes a limit argument.
 */
package com.belnovio.cofac.ledger;

import com.belnovio.cofac.dto.empresa.bancos.support.AntiguedadSaldosDto;
import com.belnovio.cofac.dto.empresa.contabilidad.support.CentradoMovimientosBancariosDto;

import java.time.LocalDateTime;
import java.util.Date;
import java.util.List;

import net.sf.jasperreports.engine.JasperPrint;

import org.json.JSONObject;

public interface LedgerReportService {

    List<AntiguedadSaldosDto> buildAgingReport(
            int customerId,
            boolean onlyWithBalance,
            String currency);

    List<AntiguedadSaldosDto> buildAgingByDate(
            int customerId,
            String currency,
            Date asOfDate);

    JSONObject buildJsonReport(String currency, Date from, Date to, boolean outgoing);

    JSONObject buildJsonSummary(String currency, Date from, Date to, boolean outgoing);

    JasperPrint printLedgerReport(int bankAccountId, LocalDateTime from, LocalDateTime to);

    CentradoMovimientosBancariosDto buildCenteredBankMovements(
            int bankAccountId,
            int limit);
}
