/*
 * Empty package-private class with no fields, methods or behavior.
 */
package com.belnovio.cofac.dialogs;

class FillerPlaceholder {
}
