/*
 * Checked exception with no message or fields, so its type alone signals the failure.
 */
package com.obdavex.client.exceptions;

public class HostNotSupportException extends Exception {
}
