/*
 * Background job that rebuilds the account catalog from a fixed-width text file while it drives a
 * progress dialog. It parses account lines into AccountNode objects keyed by code, puts each node
 * under its parent or into the root list, and checks grouping codes against the owner's
 * getSatCodes() map. Only then does it clear the stored accounts, save each root and pass its
 * children to the owner's importAccountsRecursive. It then reloads the owner and hides the dialog,
 * which also happens when an exception escapes.
 */
package com.belnovio.cofac.Con.actions5;

import com.belnovio.cofac.dto.empresa.contabilidad.CuentaContableDto;
import com.belnovio.common.util.FormatUtils;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.io.FileUtils;
import org.apache.commons.lang3.StringUtils;

class AccountImportTask implements Runnable {

	final com.belnovio.cofac.Con.dialogs2.ProgressDialog view;
	final String mask;
	final File file;
	final String previousMask;
	final AccountCatalogPanel owner;
	
	AccountImportTask(final AccountCatalogPanel owner, final com.belnovio.cofac.Con.dialogs2.ProgressDialog view, final String mask, final File file, final String previousMask) {
		super();
		this.owner = owner;
		this.view = view;
		this.mask = mask;
		this.file = file;
		this.previousMask = previousMask;
	}
	@Override
	public void run() {
		com.belnovio.cofac.report.RecordService service;
		Map<String, AccountNode> contents;
		List<AccountNode> roots;
		List<AccountNode> procesed;
		List<Integer> positions;
		
		try {
			// Pauses half a second before work starts; an interrupt during the pause is ignored
			// and the import goes on.
			Thread.sleep(500);
		} catch (final InterruptedException ignored) {}
		
		try {
			view.setSubtitle("Leyendo información del archivo...");
			
			// separator positions of the mask, counted over the digits only
			positions = new ArrayList<>();
			// Each entry is the index, in the digit-only code, of the last digit before a dash:
			// for mask 999-99-999 the dashes at 3 and 6 give 3-1=2 and 6-2=4, so positions is [2,
			// 4].
			for (int j = 0; j < this.mask.length(); j++) {
				if (this.mask.charAt(j) == '-') {
					positions.add(Integer.valueOf(j - (1 + positions.size())));
				}
			}
			
			final int len;
			final String empty;
			
			// Every account code must have exactly len digits; empty holds that many zeros, and a
			// code or parent equal to it is skipped or treated as no parent.
			len = StringUtils.length(StringUtils.remove(this.mask, '-'));
			empty = StringUtils.repeat('0', len);
			contents = new HashMap<>();
			
			// Only names ending in .txt, in any case, are read; for other files the map stays
			// empty and no roots are found.
			if(file.getName().toLowerCase().endsWith(".txt")) {
				List<String> lines;
				
				try {
					lines = FileUtils.readLines(file, "Cp1252");
				} catch (final IOException e) {
					throw new RuntimeException(e);
				}
				for(int j=0; j<lines.size(); j++) {
					String line = StringUtils.trimToEmpty(lines.get(j));
					if(line.length() ==0 || !line.startsWith("C")) 
						continue;
					// account lines are fixed-width records
					try {
						final String codigo;
						final String nombre;
						final String cuentaPadre;
						final String naturaleza;
						final boolean inactiva;
						final int tipo;
						final Date registro;
						final String codigoAgrupador;
						
						// Columns are fixed: code 3-33, name 34-84, parent 136-166, nature 167,
						// inactive flag 169 where 0 means active, type 171, date 175-183 as
						// year-month-day; a line too short for any of these throws.
						codigo = StringUtils.trimToEmpty(line.substring(3, 33));
						if( codigo.length() !=len) {
							throw new RuntimeException("La cuenta no corresponde en tamaño");
						}
						if(codigo.equals(empty)) {
							continue;
						}
						nombre = StringUtils.trimToEmpty(line.substring(34, 84));
						cuentaPadre = StringUtils.trimToNull(line.substring(136, 166));
						naturaleza = StringUtils.trimToEmpty(line.substring(167, 168));
						if(StringUtils.trimToEmpty(line.substring(169, 170)).equals("0")) {
							inactiva = false;
						}else {
							inactiva = true;
						}
						tipo = Integer.parseInt(StringUtils.trimToEmpty(line.substring(171, 172)));
						registro = FormatUtils.YearMonthDayFormat.parse(StringUtils.trimToEmpty(line.substring(175, 183)));
						// The grouping code is six characters from 207 on lines of 213 or more,
						// three on lines of 210 to 212, otherwise empty; 000 is stored as empty.
						codigoAgrupador = StringUtils.trimToEmpty( (line.length() >=213)? line.substring(207, 213) : ( line.length() >=210 ? line.substring(207, 210) : ""));
						final AccountNode entry = new AccountNode(owner, 
								positions, 
								codigo, 
								nombre, 
								cuentaPadre == null || cuentaPadre.equals(empty) ? null : cuentaPadre, 
								naturaleza, 
								inactiva, 
								tipo, 
								registro, 
								"000".equals(codigoAgrupador) ? "" : codigoAgrupador);
						// A repeated code replaces the earlier node.
						contents.put(entry.code, entry);
					}catch(final Exception e) {
						// Any failure, including a wrong code length, aborts the whole import with
						// the 1-based line number.
						throw new RuntimeException("Error en la línea "+(j+1)+": "+com.belnovio.cofac.util2.CatalogConstants.errorMessage(e));
					}
				}
			}
			
			roots = new ArrayList<>();
			for (final AccountNode account:contents.values()) {
				
				// Every check in this loop runs before the stored accounts are cleared, so an
				// unknown grouping code or a missing parent leaves existing data untouched.
				if (account.parentName.length() > 0 && this.owner.getSatCodes().get(account.parentName) == null) {
					throw new RuntimeException("Código agrupador no encontrado: " + account.parentName);
				}
				if (account.parentCode == null) {
					roots.add(account);
				} else {
					 AccountNode parentEntry;
					 
					parentEntry = contents.get(account.parentCode);
					if (parentEntry == null) {
						throw new RuntimeException("Padre (" + account.parentCode + ") es nulo para la cuenta: " + account.code);
					}
					parentEntry.children.add(account);
				}
			}
			
			service = this.owner.getRecordService();
			service.clearCuentasContables();
			
			if(!previousMask.equals(mask)) {
				service.findCuentaContableByCodigo(mask);
			}
			
			view.setSubtitle("Cargando cuentas 0/" + contents.size());
			view.setProgressIndeterminate(false);
			view.setProgressMaximum(contents.size());
			procesed = new ArrayList<>();
			for (int j = 0; j < roots.size(); j++) {
				CuentaContableDto dto;
				
				AccountNode entrada = roots.get(j);
				view.setSubtitle("Cargando cuentas " + (procesed.size() + 1) + "/" + contents.size());
				view.setProgressValue(procesed.size() + 1);
				dto = new CuentaContableDto();
				dto.setId(0);
				dto.setCuenta(entrada.code);
				dto.setNombre(entrada.name);
				dto.setRegistro(entrada.creationDate);
				dto.setInactiva(entrada.isEditable);
				dto.setNaturaleza(entrada.nature);
				dto.setTipo(entrada.category);
				dto.setMayor(entrada.isDetail);
				dto.setSubcuentaDeId(0);
				dto.setCodigoAgrupador(entrada.parentName);
				dto.setCodigoAgrupadorNombre(entrada.parentName.length() >0 ? this.owner.getSatCodes().get(entrada.parentName).getNombre() : "");
				dto.setNivel(1);
				
				int parentId;
				
				// The id returned for the saved root becomes the parent id for its children, which
				// the owner imports starting at level 2.
				parentId = service.saveCuentaContable(dto);
				procesed.add(entrada);
				this.owner.importAccountsRecursive(service, view, contents.size(), procesed, parentId, 2, entrada.children);
			}
			this.owner.reloadData();
			
		}finally {
			view.hideProgress();
		}
	}		
}
