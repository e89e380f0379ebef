package com.bosch.wbp.patcher;

/**
 * 
 * Unchecked exception, to be used, when operations do not make sense to proceed.
 *
 */
public class EquinoxClassPatcherException extends RuntimeException {
	
	private static final long serialVersionUID = 3712990557350302024L;
	
	/**
	 * Unchecked, so it can leave processClass, which declares no checked exceptions.
	 */
	public EquinoxClassPatcherException(String message) {
		super(message);
	}
	
	public EquinoxClassPatcherException(String message,Throwable t){
		super(message,t);
	}

}
