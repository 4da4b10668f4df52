package br.com.renrabex.taxifonecliente.remote.model;

import java.io.Serializable;

import org.simpleframework.xml.Element;
import org.simpleframework.xml.Root;

/**
 * Answer that carries only a status ("1" is success), an error text and a message. The other
 * responses extend it.
 */
@Root(strict=false)
public class GenericResponse implements Serializable {

	public static final String STATUS_SUCCESS = "1";

	@Element(name="status", required=false)
	private String status;

	@Element(name="error", required=false)
	private String error;

	@Element(name="msg", required=false)
	private String msg;

	public GenericResponse(){}

	public boolean isStatusSuccess() {
		return STATUS_SUCCESS.equals(status);
	}

	public String getStatus() {
		return status;
	}

	public void setStatus(String status) {
		this.status = status;
	}

	public String getError() {
		return error;
	}

	public void setError(String error) {
		this.error = error;
	}

	public String getMsg() {
		return msg;
	}

	public void setMsg(String msg) {
		this.msg = msg;
	}
}
