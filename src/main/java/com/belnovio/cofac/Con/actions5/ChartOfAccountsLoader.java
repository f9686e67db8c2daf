/*
 * Builds the chart of accounts for one period from the grouping codes returned by
 * findCodigosAgrupador, stores it through the record service and reports progress in a
 * ProgressDialog. run first creates twelve fixed accounts for the 100 to 800 families. It then
 * cycles through the code list, attaching each code under its parent once that parent is in the
 * cuentas map, and appends each attached account to easyLookUp. Next it clears the stored accounts
 * and saves easyLookUp in order, so each parent's id is known before its children are saved, and
 * finally reloads the panel. The dialog is hidden even when an exception ends the run.
 */
package com.belnovio.cofac.Con.actions5;

import com.belnovio.cofac.dto.empresa.contabilidad.CuentaContableDto;
import com.belnovio.cofac.dto.empresa.contabilidad.support.CuentaContableTreeDto;
import com.belnovio.cofac.dto.global.cfdi.CodigoAgrupadorSatDto;
import com.belnovio.cofac.util2.CfdiReportUtils;
import com.belnovio.cofac.Con.dialogs2.ProgressDialog;
import com.belnovio.common.querier.Order;
import com.belnovio.common.util.CollectionUtils;

import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang3.StringUtils;

class ChartOfAccountsLoader implements Runnable {
	ChartOfAccountsLoader(AccountCatalogPanel accountingPanel, ProgressDialog view,
			String periodKey, String previousPeriodKey) {
		this.accountingPanel = accountingPanel;
		this.view = view;
		this.periodKey = periodKey;
		this.previousPeriodKey= previousPeriodKey;
	}

	@Override
	public void run() {
		try {
			// Waits half a second before loading; an interrupt only cuts the wait short and the
			// load still proceeds.
			Thread.sleep(500);
		} catch(InterruptedException ex) { }
		
		try {
			view.setSubtitle("Obteniendo información de las cuentas...");
			
			// The codes come back sorted ascending by e.cuenta. The loop below removes entries
			// from this list, so it must be mutable.
			List<CodigoAgrupadorSatDto> accounts= accountingPanel.getCompanyService().findCodigosAgrupador(
				null, CollectionUtils.toList(Order.asc("e.cuenta")),
				-1, -1);
			
			// The suffix is everything from index 6 of periodKey, with each '#' turned into '0'.
			// For example, "abcdef#5" gives "05", and a key of six characters or fewer gives an
			// empty suffix.
			final String periodSuffix= StringUtils.replaceChars(
				StringUtils.substring(periodKey, 6), 
				'#', '0');
				
			Date date= new Date();
			// Fixed account numbers are the family, then "-00" for a level-1 root or "-01"/"-02"
			// for its level-2 children, then the period suffix. Each child is linked to its parent
			// by the parent's account number.
			CuentaContableDto active= accountingPanel.createAccountDto("100-00"+periodSuffix,
				"Activo", 1, "Deudora", "Activo", false, date, null, null, null);
			CuentaContableDto currentAssets= accountingPanel.createAccountDto("100-01"+periodSuffix,
				"Activo a corto plazo", 2, "Deudora", "Activo", false, date, active.getCuenta(), null, null);
			CuentaContableDto noCurrentAssets= accountingPanel.createAccountDto("100-02"+periodSuffix,
				"Activo a largo plazo", 2, "Deudora", "Activo", false, date, active.getCuenta(), null, null);
			
			CuentaContableDto liabilities= accountingPanel.createAccountDto("200-00"+periodSuffix,
				"Pasivo", 1, "Acreedora", "Pasivo", false, date, null, null, null);
			CuentaContableDto shortTermLiabilities= accountingPanel.createAccountDto("200-01"+periodSuffix,
				"Pasivo a corto plazo", 2, "Acreedora", "Pasivo", false, date, liabilities.getCuenta(), null, null);
			CuentaContableDto longTermLiabilities= accountingPanel.createAccountDto("200-02"+periodSuffix,
				"Pasivo a largo plazo", 2, "Acreedora", "Pasivo", false, date, liabilities.getCuenta(), null, null);
						
			CuentaContableDto equity= accountingPanel.createAccountDto("300-00"+periodSuffix,
				"Capital contable", 1, "Acreedora", "Capital", false, date, null, null, null);
			
			CuentaContableDto income= accountingPanel.createAccountDto("400-00"+periodSuffix,
					"Ingresos", 1, "Acreedora", "Resultados", false, date, null, null, null);
			CuentaContableDto cost= accountingPanel.createAccountDto("500-00"+periodSuffix,
				"Costos", 1, "Deudora", "Resultados", false, date, null, null, null);
			
			CuentaContableDto expenses= accountingPanel.createAccountDto("600-00"+periodSuffix,
				"Gastos", 1, "Deudora", "Resultados", false, date, null, null, null);
			CuentaContableDto integralExpenses= accountingPanel.createAccountDto("700-00"+periodSuffix,
				"Resultado integral de financiamiento", 1, "Deudora", "Resultados", false, date, 
				null, null, null);

			CuentaContableDto orderAccounts= accountingPanel.createAccountDto("800-00"+periodSuffix,
				"Cuentas de orden", 1, "Acreedora", "Orden", false, date, null, null, null);
			
			// Wraps the fixed DTOs in tree nodes and links the asset and liability roots to their
			// two level-2 children.
			CuentaContableTreeDto rootActive= CuentaContableTreeDto.toNormal(active);
			CuentaContableTreeDto rootCurrentAssets= CuentaContableTreeDto.toNormal(currentAssets);
			CuentaContableTreeDto rootNoCurrentAssets= CuentaContableTreeDto.toNormal(noCurrentAssets);
			rootActive.agregarHijo(rootCurrentAssets);
			rootActive.agregarHijo(rootNoCurrentAssets);
			
			CuentaContableTreeDto rootLiabilities= CuentaContableTreeDto.toNormal(liabilities);
			CuentaContableTreeDto rootShortTermLiabilities= CuentaContableTreeDto.toNormal(shortTermLiabilities);
			CuentaContableTreeDto rootLongTermLiabilities= CuentaContableTreeDto.toNormal(longTermLiabilities);
			rootLiabilities.agregarHijo(rootShortTermLiabilities);
			rootLiabilities.agregarHijo(rootLongTermLiabilities);
			
			CuentaContableTreeDto rootEquity= CuentaContableTreeDto.toNormal(equity);
			CuentaContableTreeDto rootIncome= CuentaContableTreeDto.toNormal(income);
			CuentaContableTreeDto rootCost= CuentaContableTreeDto.toNormal(cost);
			CuentaContableTreeDto rootExpenses= CuentaContableTreeDto.toNormal(expenses);
			CuentaContableTreeDto rootIntegralExpenses= CuentaContableTreeDto.toNormal(integralExpenses);
			CuentaContableTreeDto rootOrderAccounts= CuentaContableTreeDto.toNormal(orderAccounts);
			
			// Keyed by the full account number including the suffix. A code's subcuentaDe is
			// converted to this same form before lookup, so a code whose parent is "100" finds
			// rootActive under "100-00" plus the suffix.
			Map<String, CuentaContableTreeDto> cuentas= new HashMap<>();
			cuentas.put(rootActive.getCuenta(), rootActive);
			cuentas.put(rootCurrentAssets.getCuenta(), rootCurrentAssets);
			cuentas.put(rootNoCurrentAssets.getCuenta(), rootNoCurrentAssets);
			cuentas.put(rootLiabilities.getCuenta(), rootLiabilities);
			cuentas.put(rootShortTermLiabilities.getCuenta(), rootShortTermLiabilities);
			cuentas.put(rootLongTermLiabilities.getCuenta(), rootLongTermLiabilities);
			cuentas.put(rootEquity.getCuenta(), rootEquity);
			cuentas.put(rootIncome.getCuenta(), rootIncome);
			cuentas.put(rootCost.getCuenta(), rootCost);
			cuentas.put(rootExpenses.getCuenta(), rootExpenses);
			cuentas.put(rootIntegralExpenses.getCuenta(), rootIntegralExpenses);
			cuentas.put(rootOrderAccounts.getCuenta(), rootOrderAccounts);
			
			// Fixed accounts come first, each parent before its children, and the loop appends
			// every attached code after its parent. The save loop depends on this order to resolve
			// parent ids.
			List<CuentaContableTreeDto> easyLookUp= CfdiReportUtils.toList(new CuentaContableTreeDto[] {
					rootActive, rootCurrentAssets, rootNoCurrentAssets, rootLiabilities, rootShortTermLiabilities,
					rootLongTermLiabilities, rootEquity, rootIncome, rootCost, rootExpenses, rootIntegralExpenses,
					rootOrderAccounts});
			
			// Cycle through the codes, placing each one under its parent once that parent is in the tree
			int start= 0;
			// Ends only when the list is empty, so every code must have a parent that is either a
			// fixed account or another code in the list.
			for(;;) {
				if(accounts.size()==0)
					break;
				
				CodigoAgrupadorSatDto accountDto= accounts.get(start);
				
				// Level-0 codes are dropped without creating an account.
				if(accountDto.getNivel()==0)
					accounts.remove(start);
				else {
					// The first digit chooses the type and the base level, and usually the nature;
					// specific prefixes or codes override the nature within a family.
					char firstDigit= accountDto.getCuenta().toCharArray()[0];
					
					String tipo= null;
					int nivel= 0;
					String naturaleza= null;
					if(firstDigit=='1') {
						tipo= "Activo";
						nivel= 3;
						String accountNumber= StringUtils.substring(accountDto.getCuenta(), 0, 3);
						// Within assets, codes starting with 171 or 172 are credit-natured; every
						// other asset code is debit-natured.
						if("171".equals(accountNumber) || "172".equals(accountNumber))
							naturaleza= "Acreedora";
						else
							naturaleza= "Deudora";
						
					} else if(firstDigit=='2') {
						tipo= "Pasivo";
						naturaleza= "Acreedora";
						nivel= 3;
								
					} else if(firstDigit=='3') {
						tipo= "Capital";
						nivel= 2;
						
						// Only the exact codes 304.02 and 305.02 are debit-natured among the
						// capital codes.
						if("304.02".equals(accountDto.getCuenta()) || "305.02".equals(accountDto.getCuenta()))
							naturaleza="Deudora";
						else
							naturaleza= "Acreedora";
						
					} else if(firstDigit=='4') {
						tipo= "Resultados";
						nivel= 2;
						if("402".equals(StringUtils.substring(accountDto.getCuenta(), 0, 3)))
							naturaleza= "Deudora";
						else
							naturaleza= "Acreedora";
					} else if(firstDigit=='5') {
						tipo= "Resultados";
						nivel= 2;
						if("503".equals(StringUtils.substring(accountDto.getCuenta(), 0, 3)))
							naturaleza= "Acreedora";
						else
							naturaleza= "Deudora";
					} else if(firstDigit=='6') {
						tipo= "Resultados";
						naturaleza= "Deudora";
						nivel= 2;
					} else if(firstDigit=='7') {
						tipo= "Resultados";
						nivel= 2;
						String accountNumber= StringUtils.substring(accountDto.getCuenta(), 0, 3);
						// "702", "702.04" and "702.08" are compared against the whole code, while
						// 704 is matched as a prefix. "702.01" is therefore debit-natured and
						// "704.05" is credit-natured.
						if("702".equals(accountDto.getCuenta()) ||
								"702.04".equals(accountDto.getCuenta()) ||
								"702.08".equals(accountDto.getCuenta()) ||
								"704".equals(accountNumber))
							naturaleza= "Acreedora";
						else
							naturaleza= "Deudora";
					} else {
						// Any other first digit, such as 8 or 9, is treated as an order account.
						tipo= "Orden";
						nivel= 2;
						
						String accountNumber= StringUtils.substring(accountDto.getCuenta(), 0, 3);
						// Order codes are debit-natured only when their prefix is one of the
						// listed families and the code ends in ".02". For example, "801.02" is
						// debit-natured and "808.02" is credit-natured.
						if(("801".equals(accountNumber) || "802".equals(accountNumber) ||
								"803".equals(accountNumber) || "804".equals(accountNumber) ||
								"805".equals(accountNumber) || "806".equals(accountNumber) ||
								"807".equals(accountNumber) || "810".equals(accountNumber) ||
								"811".equals(accountNumber) || "812".equals(accountNumber) ||
								"899".equals(accountNumber)) && 
								StringUtils.endsWith(accountDto.getCuenta(), ".02"))
							naturaleza= "Deudora";
						else
							naturaleza= "Acreedora";
					}
					
					// Codes at SAT level 2 sit one level below the base. An asset code at level 2
					// becomes level 4; at any other level it stays at 3.
					nivel= accountDto.getNivel()==2 ? nivel+1 : nivel;
					// Dots become dashes, and three-character codes get "-00". For example, "101"
					// becomes "101-00" and "101.01" becomes "101-01", each then followed by the
					// period suffix.
					String cuenta= StringUtils.replaceChars(accountDto.getCuenta(), '.', '-');
					String subcuenta= StringUtils.replaceChars(accountDto.getSubcuentaDe(), '.', '-');
					if(cuenta.length()==3)
						cuenta+= "-00";
					if(subcuenta.length()==3)
						subcuenta+= "-00";
					
					// Only three-character codes are major accounts; this is checked on the
					// original dotted code.
					boolean mayor= accountDto.getCuenta().length()==3;
					
					cuenta+= periodSuffix;
					subcuenta+= periodSuffix;
					
					CuentaContableTreeDto parentAccount= cuentas.get(subcuenta);
					// On success the entry is removed at start, so the next entry slides into
					// start and the index is not advanced. Otherwise the code is skipped for now,
					// and start wraps to 0 at the end of the list.
					if(parentAccount!=null) {
						accounts.remove(start);
						
						// The original dotted code and its name are passed as the last two
						// arguments; the fixed accounts pass null for both.
						CuentaContableDto nextAccount= accountingPanel.createAccountDto(cuenta, accountDto.getNombre(), 
								nivel, naturaleza, tipo, mayor, date, parentAccount.getCuenta(),
								accountDto.getCuenta(), accountDto.getNombre());
						CuentaContableTreeDto root= CuentaContableTreeDto.toNormal(nextAccount);
						parentAccount.agregarHijo(root);
						// Registering the new account lets later codes hang beneath it.
						cuentas.put(root.getCuenta(), root);
						
						easyLookUp.add(root);
						
					} else
						start++;
					
					if(start>=accounts.size())
						start=0;
				}
			}
			
			// Stored accounts are cleared before the new set is saved. findCuentaContableByCodigo
			// is called with the new key only when the period changed.
			accountingPanel.getRecordService().clearCuentasContables();
			if(!previousPeriodKey.equals(periodKey))
				accountingPanel.getRecordService().findCuentaContableByCodigo(periodKey);
			
			view.setSubtitle("Cargando cuentas 0/"+easyLookUp.size());
			view.setProgressIndeterminate(false);
			view.setProgressMaximum(easyLookUp.size());
			
			// Maps each saved account number to the id returned by saveCuentaContable, so children
			// can reference their parent's id.
			Map<String, Integer> keys= new HashMap<>();
			
			for(CuentaContableTreeDto cuenta: easyLookUp) {
				
				// keys.size()+1 is the 1-based position of the account being saved, so the third
				// account shows "3/N". Duplicate account numbers would overwrite a key and make
				// the counter lag.
				view.setSubtitle("Cargando cuentas "+(keys.size()+1)+"/"+easyLookUp.size());
				view.setProgressValue(keys.size()+1);
				
				CuentaContableDto model= new CuentaContableDto();
				model.setId(0);
				model.setCuenta(cuenta.getCuenta());
				model.setNombre(cuenta.getNombre());
				model.setRegistro(cuenta.getRegistro());
				model.setInactiva(cuenta.isInactiva());
				model.setNaturaleza(cuenta.getNaturaleza());
				model.setTipo(cuenta.getTipo());
				model.setMayor(cuenta.isMayor());
				
				// Root accounts get parent id 0. For any other account, keys.get is unboxed, so
				// its parent must already have been saved.
				model.setSubcuentaDeId(cuenta.getSubcuentaDeCuenta()==null ? 0 : keys.get(cuenta.getSubcuentaDeCuenta()));
				model.setCodigoAgrupador(cuenta.getCodigoAgrupador()==null ? StringUtils.EMPTY : cuenta.getCodigoAgrupador());
				// The grouping-code name is looked up in the panel's SAT code map, so every
				// assigned code must be present there.
				model.setCodigoAgrupadorNombre(cuenta.getCodigoAgrupador()==null ? StringUtils.EMPTY : accountingPanel.getSatCodes().get(cuenta.getCodigoAgrupador()).getNombre());
				model.setNivel(cuenta.getNivel());
				
				int id= accountingPanel.getRecordService().saveCuentaContable(model);
				
				keys.put(model.getCuenta(), id);
			}
			
			accountingPanel.reloadData();
		} finally {
			// Runs even when an exception escapes, so the dialog is never left open.
			view.hideProgress();
		}
	}

	final ProgressDialog view;
	final AccountCatalogPanel accountingPanel;
	final String periodKey;
	final String previousPeriodKey;
}
