/*
 * Plain holder for one comment record: every field is a String that starts as "", including
 * error_code and error_message for reporting a failed request.
 */
package com.renrono.mihuar.util.DataAccess.DataWidow;

public class CommentLineItem {

	public String error_code = "";
	public String error_message = "";
	
	public String comment_id= "";
	public String user_id= "";
	public String user_jid= "";
	public String user_name= "";
	public String user_photo= "";
	public String sex= "";
	public String birthday= "";
	public String target_id= "";
	public String target_jid= "";
	public String target_name = "";
	public String time= "";
	public String content= "";
}
