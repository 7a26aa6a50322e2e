/*
 * Mutable holder for the fields of one date posting; only the two error fields start as "", so
 * every other field stays null until something assigns it.
 */
package com.renrono.mihuar.util.DataAccess.DataWidow;

public class Dating {

	public String error_code = "";
	public String error_message = "";
	
	public String api_token;

	public String refer_type;
	public String invite_way;
	public String invite_target;
	public String invite_max_count;
	public String invite_time;
	public String invite_time_str;
	public String address;
	
	public String theater_id;
	public String movie_id;
	
	public String region_id;
	public String region_name;
	public String theater_name;
	public String movie_name;
	public String latitude;
	public String longitude;
	public String content;
	
}
