/*
 * Checked exception whose only content is the message passed to its constructor.
 */
package com.obdavex.client.exceptions;

public class UserException extends Exception{
    public UserException(String msg){
        super(msg);
    }
}
