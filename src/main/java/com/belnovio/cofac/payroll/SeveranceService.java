package com.belnovio.cofac.payroll;

import com.belnovio.cofac.config.BaseDao;
import com.belnovio.cofac.dto.empresa.nominas.CalculoFiniquitoDto;
import com.belnovio.cofac.dto.empresa.nominas.EmpleadoNominaDto;
import com.belnovio.cofac.dto.empresa.nominas.MetadatoCalculoNominaDto;
import com.belnovio.cofac.dto.empresa.nominas.PrestamoNominaDto;
import com.belnovio.cofac.dto.empresa.nominas.RegistroFiniquitoDto;
import com.belnovio.cofac.dto.empresa.nominas.support.ResultadoCalculoFiniquitoDto;

import java.math.BigDecimal;
import java.util.List;

/**
 * Business service for the calculation and issuance of the final settlement.
 */
public interface SeveranceService extends BaseDao<CalculoFiniquitoDto> {

    /**
     * Registers a final settlement calculation.
     *
     * @param row Settlement calculation data.
     * @return The key of the registered calculation.
     */
    int saveSeverance(CalculoFiniquitoDto row);

    /**
     * Calculates the final settlement.
     *
     * @param stateId Settlement calculation data.
     *
     * @return The result of the final settlement calculation.
     */
    ResultadoCalculoFiniquitoDto calculateSeverance(CalculoFiniquitoDto stateId, boolean jwt);

    /**
     * Calculates the final settlement with the amounts provided.
     *
     * @param row Settlement calculation data.
     *
     * @return The result of the final settlement calculation.
     */
    ResultadoCalculoFiniquitoDto calculateSeveranceWithAmounts(CalculoFiniquitoDto row, BigDecimal maxPayments, BigDecimal rate, boolean jwt, boolean preview);

    /**
     * Calculates a preview of the final settlement.
     *
     * @param settlement Settlement calculation data.
     */
    ResultadoCalculoFiniquitoDto previewSeverance(CalculoFiniquitoDto settlement, boolean preview);

    /**
     * Registers a record of the final settlement.
     *
     * @param voucher Settlement record.
     */
    void addSeveranceRecord(RegistroFiniquitoDto voucher);

    /**
     * Records the metadata of a final settlement calculation.
     *
     * @param disability Key of the settlement calculation.
     * @param contract   Metadata to record.
     */
    void setSeveranceMetadata(int disability, MetadatoCalculoNominaDto contract);

    /**
     * Applies a loan deduction to an employee in the final settlement.
     *
     * @param vacation     Settlement calculation.
     * @param relationship Employee.
     * @param kind         Loan to be discounted.
     */
    void applySeveranceLoan(CalculoFiniquitoDto vacation, EmpleadoNominaDto relationship, PrestamoNominaDto kind, BigDecimal month, BigDecimal movement);

    /**
     * Cancels a settlement calculation with the given reason.
     *
     * @param severance  Settlement calculation key.
     */
    void cancelSeverance(int severance, String motivo);

    /**
     * Creates the payroll ingreso of a settlement calculation, as a substitute of another ingreso
     * when that id is above zero, and returns the new ingreso id.
     */
    int createSeveranceIncome(int calculoId, int ingresoSustituidoId);

    /**
     * Returns settlement records for a list of int keys named payer.
     */
    List<RegistroFiniquitoDto> findSeveranceRecords(List<Integer> payer);

    /**
     * Takes the same kind of key list as findSeveranceRecords, so one list can be passed to both
     * to get records and metadata for the same keys.
     */
    List<MetadatoCalculoNominaDto> findSeveranceMetadata(List<Integer> payer);
}
