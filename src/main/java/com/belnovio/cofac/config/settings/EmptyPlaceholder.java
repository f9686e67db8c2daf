/*
 * An empty package-private class with no fields or methods.
 */
package com.belnovio.cofac.config.settings;

class EmptyPlaceholder {}
