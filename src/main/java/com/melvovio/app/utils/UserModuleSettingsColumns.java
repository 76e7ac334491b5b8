package com.melvovio.app.utils;

/*
 * Column names of the usermodulesettings table (the login settings of a user module).
 */
public class UserModuleSettingsColumns {
    public static final String stayLoggedIn = "stayloggedin";
    public static final String permissions = "permissions";
    public static final String userRegistrantId = "userregistrantid";
    public static final String externalUserId = "externaluserid";
}
