/*
 * Checked exception type that adds no fields, constructors or behaviour to Exception.
 */
package com.code.bluegeny.myhomeview.google_drive;

public class UploadFailException extends Exception {

}
