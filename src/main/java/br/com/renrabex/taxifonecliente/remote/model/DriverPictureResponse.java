package br.com.renrabex.taxifonecliente.remote.model;

import org.simpleframework.xml.Element;
import org.simpleframework.xml.Root;

/**
 * The driver's picture as Base64 text. A blank instance (no status) is not a success.
 */
@Root(strict=false)
public class DriverPictureResponse extends GenericResponse {

	@Element(name="image", required=false)
	private String image;

	public DriverPictureResponse(){}

	public boolean isSuccess() {
		return isStatusSuccess();
	}

	public String getImage() {
		return image;
	}

	public void setImage(String image) {
		this.image = image;
	}
}
