package com.belnovio.cofac.payroll;

import com.belnovio.cofac.config.BaseDao;
import com.belnovio.cofac.dto.empresa.nominas.IdentificacionPtuDto;
import com.belnovio.cofac.dto.empresa.nominas.support.ResultadoCalculoNominaDto;

import java.math.BigDecimal;
import java.time.LocalDate;
import java.util.List;

/**
 * Business contract for the profit-sharing (PTU) calculation.
 */
public interface ProfitSharingService extends BaseDao<IdentificacionPtuDto> {

    /**
     * Runs the PTU identification of each employee for the indicated year.
     *
     * @param annum Calendar year.
     *
     * @return The PTU identification rows created for the year.
     */
    List<IdentificacionPtuDto> identifyProfitSharing(int annum);

    /**
     * Takes an int named accountId.
     */
    void clearProfitSharing(int accountId);

    int saveProfitSharing(IdentificacionPtuDto plan);

    void updateProfitSharing(IdentificacionPtuDto planModified);

    void deleteProfitSharing(int id);

    /**
     * The manual flag is a boxed Boolean and can arrive as null, unlike the primitive employees
     * flag.
     */
    ResultadoCalculoNominaDto calculateProfitSharing(int plan, LocalDate limit, BigDecimal acumulated, BigDecimal tax, Boolean manual, boolean employees);
}
