/*
 * Two-valued status enum, COMPLETO or PARCIAL, carrying no fields or behavior.
 */
package com.belnovio.cofac.Con.discount;

public enum CompletionLevel
{
	COMPLETO, PARCIAL;
}
