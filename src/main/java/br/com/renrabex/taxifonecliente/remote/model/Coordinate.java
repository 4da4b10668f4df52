package br.com.renrabex.taxifonecliente.remote.model;

/**
 * A latitude and longitude pair read from the text the server sends.
 */
public class Coordinate {

	private double latitude;

	private double longitude;

	public Coordinate(double latitude, double longitude) {
		this.latitude = latitude;
		this.longitude = longitude;
	}

	/**
	 * Returns null when either value is null, empty or not a number.
	 */
	public static Coordinate createFrom(String lat, String lng) {
		try {
			return new Coordinate(Double.parseDouble(lat.trim()), Double.parseDouble(lng.trim()));
		} catch (Exception e) {
			return null;
		}
	}

	public double getLatitude() {
		return latitude;
	}

	public double getLongitude() {
		return longitude;
	}
}
