package br.com.renrabex.taxifonecliente.remote.model;

import org.simpleframework.xml.Root;

/**
 * Reads status, error and msg, as GenericResponse.
 */
@Root(strict=false)
public class RatingResponse extends GenericResponse {

	public RatingResponse(){}
}
