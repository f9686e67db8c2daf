/*
 * Declares the data-access contract for chart-of-accounts records held as CuentaContableDto. It
 * covers creating, registering, updating and deleting one account, clearing them all, changing the
 * number mask, checking whether an account is in use, moving entry lines to another account and
 * counting by filter. The default methods at the bottom add no logic: each forwards to one
 * abstract method here or to findPage or findOne from BaseDao. An implementation therefore
 * supplies only the abstract methods, and every alias follows it.
 */
package com.belnovio.cofac.accounting;

import com.belnovio.cofac.config.BaseDao;
import com.belnovio.cofac.dto.empresa.contabilidad.CuentaContableDto;
import com.belnovio.common.querier.Filter;
import com.belnovio.common.querier.Order;

import java.util.List;

public interface AccountDao extends BaseDao<CuentaContableDto> {

	/**
	 * Returns an int; saveCuentaContable forwards here, not to registerAccount.
	 */
	int createAccount(CuentaContableDto Account);

	int registerAccount(CuentaContableDto Account);

	void updateAccount(CuentaContableDto Account);

	void deleteAccount(int id);

	void clearAccounts();

	/**
	 * Changes the account number mask, extending the numbers of existing accounts.
	 */
	void updateAccountMask(String mask);

	boolean isAccountInUse(int id);

	/**
	 * Every listed movement id goes to the same single destination account id.
	 */
	void moveEntryLinesToAccount(List<Integer> movimientoIds, int destinoId);

	int countAccounts(List<Filter> filters);

	/**
	 * Callers that count through the generic name get countAccounts' result, and
	 * contarCuentasContables forwards to the same method, so the two always agree.
	 */
	default int count(List<Filter> filters) {
		return countAccounts(filters);
	}

	/*
	 * Callers' other names for the methods above.
	 */

	default int saveCuentaContable(CuentaContableDto account) {
		return createAccount(account);
	}

	default void removeCuentaContable(int id) {
		deleteAccount(id);
	}

	default void clearCuentasContables() {
		clearAccounts();
	}

	default int contarCuentasContables(List<Filter> filters) {
		return countAccounts(filters);
	}

	/**
	 * All five paging aliases from here down pass filters, orders, pageSize and pageNumber to
	 * findPage unchanged and in the same order.
	 */
	default List<CuentaContableDto> find(List<Filter> filters, List<Order> orders, int pageSize, int pageNumber) {
		return findPage(filters, orders, pageSize, pageNumber);
	}

	default List<CuentaContableDto> findCuentas(List<Filter> filters, List<Order> orders, int pageSize, int pageNumber) {
		return findPage(filters, orders, pageSize, pageNumber);
	}

	default List<CuentaContableDto> findCuentasContables(List<Filter> filters, List<Order> orders, int pageSize, int pageNumber) {
		return findPage(filters, orders, pageSize, pageNumber);
	}

	default List<CuentaContableDto> findPaged(List<Filter> filters, List<Order> orders, int pageSize, int pageNumber) {
		return findPage(filters, orders, pageSize, pageNumber);
	}

	default List<CuentaContableDto> listarCuentasContables(List<Filter> filters, List<Order> orders, int pageSize, int pageNumber) {
		return findPage(filters, orders, pageSize, pageNumber);
	}

	default CuentaContableDto findCuentaContable(List<Filter> filters) {
		return findOne(filters);
	}

	default CuentaContableDto obtenerCuentaContable(List<Filter> filters) {
		return findOne(filters);
	}

	default boolean esAfectableConMovimientos(int id) {
		return isAccountInUse(id);
	}
}
