package com.renrono.mihuar.util;

import java.io.Serializable;

/**
 * One area of the province and city list: its id, its parent's id ("0" for a province) and its name.
 */
public class AreaInfo implements Serializable {
	private static final long serialVersionUID = 1L;

	public String area_id;
	public String parent_id;
	public String area_name;

	public AreaInfo(String area_id, String parent_id, String area_name) {
		this.area_id = area_id;
		this.parent_id = parent_id;
		this.area_name = area_name;
	}
}
