/*
 * Gathers four shared string constants, such as "stayloggedin", naming stored login and permission
 * values.
 */
package com.melvovio.app.utils;

public class PrefKeys 
{
    public static String KEY_STAY_LOGGED_IN 		= "stayloggedin";
    public static String KEY_USER_REGISTRANT_ID 	= "userregistrantid";
    public static String KEY_EXTERNAL_USER_ID 		= "externaluserid";
    public static String KEY_PERMISSIONS 			= "permissions";
}
