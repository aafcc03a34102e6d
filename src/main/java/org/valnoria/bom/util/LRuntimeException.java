/*
 * Unchecked exception that wraps checked failures, such as HttpConnection's failed package lookup
 * for its user agent.
 */
package org.valnoria.bom.util;

public class LRuntimeException extends RuntimeException
{
	private static final long serialVersionUID = 1L;
	
	/**
	 * Package-private, so only code in this package can throw one with no message or cause.
	 */
	LRuntimeException()
	{
		super();
	}

	public LRuntimeException(String detailMessage)
	{
		super(detailMessage);
	}
	
	public LRuntimeException(Exception exception){
		super(exception);
	}
}
