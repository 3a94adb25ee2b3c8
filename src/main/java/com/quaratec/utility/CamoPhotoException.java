/*
 * Checked exception whose four constructors pass through to Exception's, so callers can give a
 * message, a cause, both or neither.
 */
package com.quaratec.utility;

public class CamoPhotoException extends Exception {
	private static final long serialVersionUID = 4532319358149413962L;

	public CamoPhotoException() {
		
	}

	public CamoPhotoException(String detailMessage, Throwable throwable) {
		super(detailMessage, throwable);
	}

	public CamoPhotoException(String detailMessage) {
		super(detailMessage);
	}
	
	public CamoPhotoException(Throwable throwable) {
		super(throwable);
	}
}
