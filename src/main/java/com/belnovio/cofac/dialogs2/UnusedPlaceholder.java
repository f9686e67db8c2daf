/*
 * Declares a package-private class with no fields, constructors or methods.
 */
package com.belnovio.cofac.dialogs2;

class UnusedPlaceholder {
}
