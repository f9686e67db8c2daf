/*
 * Declares a package-private class with no members or behaviour of its own.
 */
package com.belnovio.cofac.settings.dialogs;

class EmptyMarker {
}
