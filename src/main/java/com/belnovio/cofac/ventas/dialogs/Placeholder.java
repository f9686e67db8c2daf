/*
 * Empty class that declares no fields, methods or constructors.
 */
package com.belnovio.cofac.ventas.dialogs;

class Placeholder {
}
