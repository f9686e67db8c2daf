/*
 * Paragraph styles offered by the editor, each pairing a Spanish display label with the HTML tag
 * it applies; toString returns the label for list display.
 */
package com.belnovio.cofac.ui.editor;

import javax.swing.text.html.HTML;

/**
 * An enumeration representing paragraph level tags.
 */
enum ParagraphStyle {
  /**
   * The first constant has no tag and serves as the list heading, which the renderers show
   * disabled.
   */
  PARAGRAPH_FORMAT( "Formato", null ),
  NORMAL( "Normal", HTML.Tag.P ),
  HEADING1( "Cabecera 1", HTML.Tag.H1 ),
  HEADING2( "Cabecera 2", HTML.Tag.H2 ),
  HEADING3( "Cabecera 3", HTML.Tag.H3 ),
  HEADING4( "Cabecera 4", HTML.Tag.H4 ),
  HEADING5( "Cabecera 5", HTML.Tag.H5 ),
  HEADING6( "Cabecera 6", HTML.Tag.H6 ),
  FORMATTED( "Formateado", HTML.Tag.PRE ),
  ADDRESS( "Direcci\u00f3n", HTML.Tag.ADDRESS );
  private String label;
  private HTML.Tag tag;
  public static ParagraphStyle[] all() {
    return values().clone();
  }
  /**
   * Looks up by constant name such as "HEADING1", not by label; an unknown name makes valueOf
   * throw IllegalArgumentException.
   */
  public static ParagraphStyle fromName( String name ) {
    return Enum.valueOf( ParagraphStyle.class, name );
  }
  ParagraphStyle( String label, HTML.Tag tag ) {
    this.label = label;
    this.tag = tag;
  }
  public HTML.Tag getTag() {
    return tag;
  }
  public String toString() {
    return label;
  }
}
