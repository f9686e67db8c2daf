package com.belnovio.cofac.accounting;

import com.belnovio.cofac.config.BaseDao;
import com.belnovio.cofac.dto.empresa.contabilidad.CuentaContableDto;

import java.util.List;

public interface AccountDao extends BaseDao<CuentaContableDto> {

	int createAccount(CuentaContableDto Account);

	int registerAccount(CuentaContableDto Account);

	void updateAccount(CuentaContableDto Account);

	void deleteAccount(int id);

	void clearAccounts();

	/**
	 * The source is named by a plain String uri.
	 */
	void importAccounts(String uri);

	boolean isAccountInUse(int id);

	/**
	 * Every listed account id goes to the same single group id.
	 */
	void assignAccountsToGroup(List<Integer> accounts, int group);

}
