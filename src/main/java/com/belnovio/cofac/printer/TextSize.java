/*
 * Plain constants without fields or methods; their declaration order fixes ordinal() and values().
 */
package com.belnovio.cofac.printer;

/**
 * Character size of the receipt text: normal, twice as wide, twice as high, or both.
 */
public enum TextSize {
    Normal,
    DoubleWidth,
    DoubleHeight,
    Quadruple
}
