/*
 * Column-style holder for a list of date postings: each field is its own ArrayList of Strings, so
 * one posting is the entries at the same index across all the lists. Nothing in this class fills
 * the lists, keeps them the same length, or ties count to their size.
 */
package com.renrono.mihuar.util.DataAccess.DataWidow;

import java.util.ArrayList;

public class DatingList {
	
	public String error_code = "";
	public String error_message = "";
	/**
	 * Plain int, so it starts at 0, and this class never updates it.
	 */
	public int count;
	
	/**
	 * Every list is created empty at construction, so reading an index before the lists are filled
	 * throws IndexOutOfBoundsException instead of returning null.
	 */
	public ArrayList<String> post_id = new ArrayList<String>();
	public ArrayList<String> user_name = new ArrayList<String>();
	public ArrayList<String> user_photo = new ArrayList<String>();
	
	public ArrayList<String> user_id = new ArrayList<String>();
	public ArrayList<String> user_jid = new ArrayList<String>();
	public ArrayList<String> sex = new ArrayList<String>();
	public ArrayList<String> birthday = new ArrayList<String>();
	public ArrayList<String> refer_type = new ArrayList<String>();
	public ArrayList<String> time = new ArrayList<String>();
	public ArrayList<String> content = new ArrayList<String>();
	
	public ArrayList<String> source = new ArrayList<String>();
	public ArrayList<String> address = new ArrayList<String>();
	public ArrayList<String> region_id = new ArrayList<String>();
	public ArrayList<String> theater_id = new ArrayList<String>();
	public ArrayList<String> movie_id = new ArrayList<String>();
	public ArrayList<String> region_name = new ArrayList<String>();
	public ArrayList<String> theater_name = new ArrayList<String>();
	public ArrayList<String> movie_name = new ArrayList<String>();
	
	/**
	 * Counts such as invite_max_count and view_count are stored as strings, so callers must parse
	 * them before doing arithmetic.
	 */
	public ArrayList<String> apply_flag = new ArrayList<String>();
	public ArrayList<String> invite_way = new ArrayList<String>();
	public ArrayList<String> invite_target = new ArrayList<String>();
	public ArrayList<String> invite_max_count = new ArrayList<String>();
	public ArrayList<String> invite_approval_count = new ArrayList<String>();
	public ArrayList<String> invite_apply_count = new ArrayList<String>();
	public ArrayList<String> invite_time = new ArrayList<String>();
	public ArrayList<String> invite_time_str = new ArrayList<String>();
	
	public ArrayList<String> isview = new ArrayList<String>();
	public ArrayList<String> approval_status = new ArrayList<String>();
	public ArrayList<String> view_count = new ArrayList<String>();
	public ArrayList<String> comment_count = new ArrayList<String>();
}
