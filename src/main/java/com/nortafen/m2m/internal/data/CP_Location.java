package com.nortafen.m2m.internal.data;

import java.io.Serializable;

/**
 * A store location as the server's /location/loc answers it.
 */
public class CP_Location implements Serializable {
	private static final long serialVersionUID = 1L;

	public String id;
	public String chain_name;
	public double lat;
	public double lon;

	/**
	 * The fields of a location entry, by their names in the answer.
	 */
	public enum Field {
		location_id, chain_name, lat, lon;

		public void apply(String value, CP_Location loc) {
			switch (this) {
			case location_id:
				loc.id = value;
				break;
			case chain_name:
				loc.chain_name = value;
				break;
			case lat:
				loc.lat = Double.parseDouble(value);
				break;
			case lon:
				loc.lon = Double.parseDouble(value);
				break;
			}
		}
	}
}
