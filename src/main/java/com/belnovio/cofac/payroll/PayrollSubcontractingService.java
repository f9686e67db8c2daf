package com.belnovio.cofac.payroll;

import com.belnovio.cofac.config.BaseDao;
import com.belnovio.cofac.dto.empresa.nominas.SubcontratacionNominaDto;

import java.util.List;
import java.util.Map;

/**
 * Business contract for payroll subcontracting management.
 */
public interface PayrollSubcontractingService extends BaseDao<SubcontratacionNominaDto> {

    /**
     * Registers subcontracting data.
     *
     * @param service Data to be recorded.
     * @return The unique number of the subcontracting.
     */
    int saveSubcontracting(SubcontratacionNominaDto service);

    /**
     * Updates the data of a registered subcontracting.
     *
     * @param service Data to be updated.
     */
    void updateSubcontracting(SubcontratacionNominaDto service);

    /**
     * Deletes a subcontracting.
     *
     * @param service Unique number that identifies the subcontracting.
     */
    void deleteSubcontracting(int service);

    /**
     * Queries a summary of the subcontractings.
     *
     * @return Lists of values grouped by key.
     */
    Map<String, List<String>> getSubcontractingSummary();
}
