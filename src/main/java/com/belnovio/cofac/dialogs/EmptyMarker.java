/*
 * Package-private class with no fields, constructors or methods.
 */
package com.belnovio.cofac.dialogs;

class EmptyMarker {

}
