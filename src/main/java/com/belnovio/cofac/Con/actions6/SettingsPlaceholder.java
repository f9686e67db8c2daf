/*
 * Empty class with no fields or methods and no state.
 */
package com.belnovio.cofac.Con.actions6;

class SettingsPlaceholder {
}
