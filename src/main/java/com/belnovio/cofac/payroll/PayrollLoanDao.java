/*
 * Declares loan persistence on top of CatalogDao: create, update and delete of loans, batch active
 * status, installment detail rows with due date, amount, balance and paid flag, and cancel and
 * approve operations.
 */
package com.belnovio.cofac.payroll;

import com.belnovio.cofac.dto.empresa.nominas.PrestamoNominaDto;
import com.belnovio.querier.jdbc.CatalogDao;

import java.math.BigDecimal;
import java.time.LocalDate;
import java.util.List;

public interface PayrollLoanDao
		extends CatalogDao<PrestamoNominaDto> {
	int createLoan(PrestamoNominaDto loan);

	void updateLoan(PrestamoNominaDto loan);

	void deleteLoan(int loanId);

	void setLoansStatus(List<Integer> loanIds, boolean active);

	int createLoanDetail(int loanId, LocalDate dueDate, BigDecimal amount, BigDecimal balance, boolean paid,
			String notes);

	void cancelLoan(int loanId);

	void approveLoan(PrestamoNominaDto loan);

}
