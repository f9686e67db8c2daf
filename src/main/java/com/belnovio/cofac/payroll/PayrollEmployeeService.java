package com.belnovio.cofac.payroll;

import com.belnovio.cofac.config.BaseDao;
import com.belnovio.cofac.dto.empresa.DomicilioFiscalDto;
import com.belnovio.cofac.dto.empresa.PersonaDto;
import com.belnovio.cofac.dto.empresa.nominas.EmpleadoNominaDto;
import com.belnovio.cofac.dto.empresa.nominas.EventoSalarioDto;
import com.belnovio.common.querier.Filter;
import com.belnovio.common.querier.Order;

import java.math.BigDecimal;
import java.time.LocalDate;
import java.util.List;

/**
 * Business contract for the management of payroll employees.
 */
public interface PayrollEmployeeService extends BaseDao<EmpleadoNominaDto> {

    /**
     * Registers a new payroll employee.
     *
     * @param employee   Employee data to register.
     * @param person     Natural person data.
     * @param addresses  Addresses of the person.
     *
     * @return The number identifying the registered employee.
     */
    int saveEmployee(EmpleadoNominaDto employee,
                     PersonaDto person,
                     List<DomicilioFiscalDto> addresses);

    /**
     * Updates the data of a registered employee.
     *
     * @param employee  Employee data to update.
     * @param person    Natural person data to update.
     * @param addresses Addresses of the person.
     */
    void updateEmployee(EmpleadoNominaDto employee,
                        PersonaDto person,
                        List<DomicilioFiscalDto> addresses);

    /**
     * Updates the payroll data of a registered employee.
     *
     * @param employee Employee data to update.
     */
    void updateEmployee(EmpleadoNominaDto employee);

    /**
     * Activates or deactivates an employee in payrolls.
     *
     * @param employee The identifying number of the employee.
     * @param active   Whether the employee is active.
     */
    void setEmployeeActive(int employee, boolean active);

    /**
     * Deletes an employee still in process, moving its payroll incomes to another employee.
     *
     * @param employee            The identifying number of the employee.
     * @param destinationEmployee The employee that receives the payroll incomes, or 0 for none.
     */
    void deleteEmployee(int employee, int destinationEmployee);

    /**
     * Updates the employment data for the employee.
     *
     * @param employee         Employee for which the employment data will be registered.
     * @param employmentDate   Date of beginning of the employment relationship.
     * @param terminationDate  Date of termination of the employment relationship.
     */
    void updateEmploymentData(int employee,
                              LocalDate employmentDate,
                              LocalDate terminationDate,
                              int payrollFrequency,
                              String contractType,
                              BigDecimal basicSalary,
                              BigDecimal assimilatedSalary,
                              BigDecimal extraHoursPay,
                              BigDecimal foodBonus,
                              String secCode,
                              String empCode,
                              BigDecimal subsidyDays,
                              int farGoing,
                              BigDecimal integratedSalary);

    /**
     * Registers the new daily SDI that the employee uses from a specific date.
     *
     * @param employee The identifying number of the employee.
     * @param date Date on which the new SDI begins to apply.
     * @param sdi New SDI.
     */
    void addSalaryChange(int employee, LocalDate date, BigDecimal sdi);

    /**
     * Closes the employment of the employee.
     *
     * @param employee The identifying number of the employee.
     */
    void closeEmployment(int employee);


    /**
     * Creates a salary event for an employee.
     *
     * @param employee Identifying number of the employee.
     * @param on Date on which the event occurs.
     * @param motive Event motive.
     *
     * @return The data of the generated record.
     */
    EventoSalarioDto createSalaryEvent(int employee,
                                       LocalDate on,
                                       String motive,
                                       BigDecimal basicSalary,
                                       BigDecimal assimilatedSalary,
                                       BigDecimal extraHoursPay,
                                       BigDecimal foodBonus,
                                       BigDecimal subsidyDays,
                                       String folio,
                                       String note);

    /**
     * Creates salary events for the employees indicated.
     *
     * @param employees List of keys identifying the employees.
     * @param on Date of the events.
     * @param motive Event motive.
     *
     * @return The generated events.
     */
    List<EventoSalarioDto> createSalaryEvents(List<Integer> employees,
                                              LocalDate on,
                                              String motive,
                                              BigDecimal data);
    /**
     * Records a fixed salary change of an asimilados employee on the indicated day.
     */
    EventoSalarioDto createAsimiladoSalaryEvent(int employeeId, LocalDate on, BigDecimal dailySalary);

    /**
     * Cancels a salary event given by an int key, named salary here.
     */
    void cancelSalaryEvent(int salary);

    /**
     * Counts the salary events matched by the filters, for use with searchSalaryEvents when
     * paging.
     */
    int countSalaryEvents(List<Filter> filters);

    /**
     * Returns salary events matched by the filters in the given orders. Offset and size select the
     * slice, so with a size of 20 the second page starts at offset 20.
     */
    List<EventoSalarioDto> searchSalaryEvents(List<Filter> filters, List<Order> orders, int offset, int size);

    /**
     * Returns one salary event chosen by filters.
     */
    EventoSalarioDto findSalaryEventByFilter(List<Filter> filters);

    /**
     * Looks up an employee's event on a day using only the id and date.
     */
    EventoSalarioDto findSalaryEventOn(int employeeId, LocalDate on);

    /**
     * Takes no arguments and returns the salary event codes as plain strings.
     */
    List<String> listSalaryEventCodes();

}
