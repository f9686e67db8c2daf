/*
 * Supplies, through IdListSource, the employee ids that the company's auxiliarImpuestosDao reports
 * as ignored for ISN, returning that DAO result directly with no filtering or caching.
 */
package com.belnovio.cofac.facade;

import com.belnovio.cofac.report.IdListSource;
import com.belnovio.cofac.spring.main.EmpresaDataContext;

import java.util.List;

import org.apache.log4j.Logger;
import org.springframework.beans.factory.annotation.Autowired;

public class IsnIgnoredEmployeesProviderImpl implements IdListSource {

	@Autowired
	private EmpresaDataContext empresaDataContext;

	Logger logger = Logger.getLogger(IsnIgnoredEmployeesProviderImpl.class);

	@Override
	public List<Integer> listIds() {
		logger.debug("### obtenerEmpleadosIgnoradosParaIsn");
		return empresaDataContext.auxiliarImpuestosDao().getEmpleadosIgnoradosIsn();
	}

}
