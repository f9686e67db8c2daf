/*
 * Declares a package-private class with no fields or methods.
 */
package com.belnovio.cofac.cartaporte.ui;

class EmptyMarker {

}
