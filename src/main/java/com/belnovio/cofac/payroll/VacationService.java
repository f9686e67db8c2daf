package com.belnovio.cofac.payroll;

import com.belnovio.cofac.config.BaseDao;
import com.belnovio.cofac.dto.empresa.nominas.EmpleadoNominaDto;
import com.belnovio.cofac.dto.empresa.nominas.PagoPrimaVacacionalDto;
import com.belnovio.cofac.dto.empresa.nominas.PagoVacacionesDto;
import com.belnovio.cofac.dto.empresa.nominas.VacacionesDto;
import com.belnovio.common.querier.Filter;
import com.belnovio.common.querier.Order;

import java.math.BigDecimal;
import java.time.LocalDate;
import java.util.List;
import java.util.Set;

/**
 * Business contract for the management of employee vacations.
 */
public interface VacationService extends BaseDao<VacacionesDto> {

    /**
     * Sets the date on which the vacations of the employee start.
     *
     * @param employee Employee to whom the date applies.
     * @param starts Start date.
     */
    void setVacationStart(EmpleadoNominaDto employee, LocalDate starts);


    /**
     * Registers a vacation period for an employee.
     *
     * @param employee Number that identifies the employee.
     * @param period Year to which the vacation period corresponds.
     * @return The key of the registered vacation period.
     */
    int saveVacation(int employee, int period, String starting);

    /**
     * Sets the note of a vacation period.
     *
     * @param vacacion Vacation record.
     * @param details Note text.
     */
    void setVacationNote(int vacacion, String details);

    /**
     * Removes a vacation period.
     *
     * @param vacacion Vacation record to be deleted.
     */
    void deleteVacation(int vacacion);

    /**
     * Sets the start and days of a vacation period.
     *
     * @param vacacion Vacation record.
     * @param start Start date.
     * @param days Number of days.
     */
    void setVacationDays(int vacacion, LocalDate start, int days);

    /**
     * Schedules enjoyed vacation days of a vacation period, one payment row per working day.
     *
     * @param vacacionId Vacation key.
     * @return The payment rows created.
     */
    List<PagoVacacionesDto> scheduleVacationDays(int vacacionId, LocalDate start, int days);

    /**
     * Adds a payment to a vacation period.
     *
     * @param idVacacion Vacation key.
     * @param day Payment date.
     * @param total Amount to pay.
     * @return The applied payment.
     */
    PagoVacacionesDto addVacationPayment(int idVacacion, LocalDate day, BigDecimal total);

    /**
     * Deletes a vacation payment.
     *
     * @param id Vacation payment key.
     */
    void deleteVacationPayment(int id);

    /**
     * Updates a payment of a vacation period.
     *
     * @param vacacion Vacation key.
     * @param day Payment date.
     * @param laboralRows Amount to pay.
     */
    void updateVacationPayment(int vacacion, LocalDate day, BigDecimal laboralRows);

    /**
     * Adds a vacation bonus payment.
     *
     * @param vacacion Vacation key.
     *
     * @return The applied vacation bonus payment.
     */
    PagoPrimaVacacionalDto addVacationBonus(int vacacion, LocalDate type, String amount, BigDecimal diasUsed);

    /**
     * Deletes one vacation bonus payment given by its key.
     */
    void deleteVacationBonus(int id);

    /**
     * Recomputes the paid vacation and bonus days of several vacation periods from their payment
     * rows; since it takes a Set, each key is passed only once.
     */
    void recalculate(Set<Integer> ids);

    /**
     * Counts vacation periods. The paged searches below return payments and bonuses, so this count
     * does not page them.
     */
    int countVacations(List<Filter> filters);

    /**
     * Paged search of vacation payments; first and max select the slice.
     */
    List<PagoVacacionesDto> searchVacationPayments(List<Filter> filters, List<Order> orders, int first, int max);

    /**
     * Returns one vacation payment chosen by filters.
     */
    PagoVacacionesDto findVacationPayment(List<Filter> filters);

    /**
     * Counts vacation payments matched by the filters, named payments here, to go with
     * searchVacationPayments.
     */
    int countVacationPayments(List<Filter> payments);

    /**
     * Paged search of vacation bonus payments; the sort list is named ordern here.
     */
    List<PagoPrimaVacacionalDto> searchVacationBonuses(List<Filter> filters, List<Order> ordern, int offset, int size);

    /**
     * Returns one vacation bonus payment chosen by filters.
     */
    PagoPrimaVacacionalDto findVacationBonus(List<Filter> filters);
}
