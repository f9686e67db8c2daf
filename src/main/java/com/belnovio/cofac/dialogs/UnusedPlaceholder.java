/*
 * Declares an empty package-private class with no members.
 */
package com.belnovio.cofac.dialogs;

class UnusedPlaceholder {
}
