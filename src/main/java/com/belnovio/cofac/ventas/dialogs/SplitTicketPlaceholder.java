/*
 * Empty package-private class with no fields or methods.
 */
package com.belnovio.cofac.ventas.dialogs;

class SplitTicketPlaceholder {
}
