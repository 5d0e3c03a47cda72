package com.solrofen.distributed;

/**
 * Unchecked failure of the data-access layer, wrapping a HibernateException or carrying a message.
 */
public class HException extends RuntimeException {
	public HException(Throwable cause) {
		super(cause);
	}

	public HException(String message) {
		super(message);
	}
}
