package br.com.renrabex.taxifonecliente.util;

public interface Callback<I, R> {
	/**
	 * Method to execute. 
	 * 
	 * I is the input and R is the return value of the call.
	 */
	R execute(I object);
}
