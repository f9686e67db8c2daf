/*
 * Comparator that sorts EmpresaDto by alias with StringUtils.compare. That comparison is
 * case-sensitive and puts null aliases first, so for example "Beta" sorts before "alfa".
 */
package com.belnovio.cofac.Con.dialogs2;

import com.belnovio.cofac.dto.global.EmpresaDto;

import java.util.Comparator;

import org.apache.commons.lang3.StringUtils;

/**
 * Orders the companies of a backup by alias for the CompanyDialog selector.
 */
class CompanyAliasFunction implements Comparator<EmpresaDto> {

	final CompanyDialog owner;

	CompanyAliasFunction(CompanyDialog owner) {
		this.owner = owner;
	}

	@Override
	public int compare(EmpresaDto a, EmpresaDto b) {
		return StringUtils.compare(a.getAlias(), b.getAlias());
	}
}
