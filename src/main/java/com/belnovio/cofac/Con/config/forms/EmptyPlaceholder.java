/*
 * Empty package-private class that declares no fields, constructors or methods.
 */
package com.belnovio.cofac.Con.config.forms;

class EmptyPlaceholder {
}
