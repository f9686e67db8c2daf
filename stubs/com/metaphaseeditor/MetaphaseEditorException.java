// Stand-in for com.metaphaseeditor.MetaphaseEditorException (the Metaphase HTML editor, served by
// no registry): the unchecked exception that wraps the editor's document errors.
package com.metaphaseeditor;

public class MetaphaseEditorException extends RuntimeException {
	public MetaphaseEditorException(String message, Throwable cause) {
		super(message, cause);
	}
}
