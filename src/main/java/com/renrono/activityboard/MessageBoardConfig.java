package com.renrono.activityboard;

/**
 * Global settings held in mutable static fields, shared by every screen that reads them.
 */
public class MessageBoardConfig {

	// submit data sourceid
	public static String sourceid = "1";
	// true when opened from the personal center
	public static Boolean isFromPersonal = false;
}
