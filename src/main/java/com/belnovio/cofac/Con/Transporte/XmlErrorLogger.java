/*
 * SAX error handler that prints each warning, error and fatal error to standard output with its
 * level, then rethrows it. Because even warnings are rethrown, any reported parse problem aborts
 * the parse.
 */
package com.belnovio.cofac.Con.Transporte;

import org.xml.sax.ErrorHandler;
import org.xml.sax.SAXParseException;

class XmlErrorLogger implements ErrorHandler {
   final AddendaPanel owner;

   XmlErrorLogger(AddendaPanel addendaPanel) {
      this.owner = addendaPanel;
   }

   public void warning(SAXParseException exception) throws SAXParseException {
      System.out.println("warning: " + exception.toString());
      throw exception;
   }

   public void error(SAXParseException exception) throws SAXParseException {
      System.out.println("error: " + exception.toString());
      throw exception;
   }

   public void fatalError(SAXParseException exception) throws SAXParseException {
      System.out.println("fatalError: " + exception.toString());
      throw exception;
   }
}
