/*
 * Public class that declares no fields, methods or behavior.
 */
package com.belnovio.cofac.articulo69;

public class EmptyMarker {

}
