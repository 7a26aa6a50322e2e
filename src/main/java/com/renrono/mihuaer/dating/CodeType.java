/*
 * Holds the string codes for gender, invite way, invite target and approval state; the approval
 * values equal the state_approval strings that the approval screen compares against.
 */
package com.renrono.mihuaer.dating;

public class CodeType {	

	public final static String GENDER_MALE = "1";	
	public final static String GENDER_FEMALE = "2";

	public final static String INVITE_WAY_HOST = "0";	
	public final static String INVITE_WAY_GUEST = "1";
	public final static String INVITE_WAY_AA = "2";

	public final static String INVITE_TARGET_MALE = "0";	
	public final static String INVITE_TARGET_FEMALE = "1";
	public final static String INVITE_TARGET_GENDERLESS = "2";

	public final static String STATE_APPROVAL_APPLY = "1";
	public final static String STATE_APPROVAL_APPROVE = "2";
	public final static String STATE_APPROVAL_REJECT = "3";

}
