package com.belnovio.cofac.payroll;

import com.belnovio.cofac.dto.empresa.nominas.CalculoFiniquitoDto;
import com.belnovio.cofac.dto.empresa.nominas.CalculoNominaDto;
import com.belnovio.cofac.dto.empresa.nominas.CfdiNominaDto;
import com.belnovio.cofac.dto.empresa.nominas.MovimientoNominaDto;
import com.belnovio.cofac.dto.empresa.nominas.PrestamoNominaDto;
import com.belnovio.cofac.dto.empresa.nominas.support.PagoCapitalInteresSupport;
import com.belnovio.querier.jdbc.CatalogDao;

import java.math.BigDecimal;
import java.time.LocalDate;
import java.util.Map;

import org.apache.commons.lang3.tuple.Triple;

/**
 * Business contract for the management of loans and movements.
 */
public interface LoanMovementService extends CatalogDao<MovimientoNominaDto> {

    /**
     * Registers a new loan movement.
     *
     * @param sheet Movement data.
     *
     * @return The key of the registered movement.
     */
    int saveLoanMovement(MovimientoNominaDto sheet);

    /**
     * Updates a loan movement.
     *
     * @param sheetModified The new data of the movement.
     */
    void updateLoanMovement(MovimientoNominaDto sheetModified);

    /**
     * Registers a payment to a loan.
     *
     * @param investmentId Key of the loan.
     * @param principal Principal amount.
     * @param interest Interest amount.
     *
     * @return The key of the registered payment.
     */
    int registerLoanPayment(int investmentId, String method, BigDecimal principal, BigDecimal interest, String period);

    /**
     * Applies interest as of fecha for each entry in m. Each Integer key maps to a Triple of three
     * BigDecimals, read by position as left, middle and right. Because m is a Map, a key holds
     * only one Triple, and putting the same key twice keeps the last value. The type and code
     * strings are adjacent in the call only through fecha, so check their order.
     */
    void applyLoanInterest(String type, LocalDate fecha, String code, Map<Integer, Triple<BigDecimal, BigDecimal, BigDecimal>> m);

    /**
     * Removes a loan movement.
     *
     * @param investment Key of the movement to remove.
     */
    void deleteLoanMovement(int investment);

    /**
     * Cancels a loan movement.
     *
     * @param loan Key of the movement to cancel.
     */
    void cancelLoanMovement(int loan);

    /**
     * Calculates the principal and interest payments of a loan.
     *
     * @param apportionment Loan to calculate.
     *
     * @return The principal and interest payments.
     */
    PagoCapitalInteresSupport calculateLoanSchedule(PrestamoNominaDto apportionment);

    /**
     * Links a payroll CFDI with the loan charges of a payroll calculation.
     *
     * @param voucher Payroll CFDI.
     * @param dimension Payroll calculation.
     */
    void linkLoanCfdi(CfdiNominaDto voucher, CalculoNominaDto dimension);

    /**
     * Applies loan charges to a payroll calculation.
     *
     * @param severance Payroll calculation.
     */
    void applyLoanToPayroll(CalculoNominaDto severance);

    /**
     * Applies loan charges to a final settlement calculation.
     *
     * @param settlement Settlement calculation.
     */
    void applyLoanToSeverance(CalculoFiniquitoDto settlement);
}
