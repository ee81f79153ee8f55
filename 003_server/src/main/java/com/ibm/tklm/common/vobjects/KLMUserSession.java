package com.ibm.tklm.common.vobjects;

/**
 * The session of the user on whose behalf a server call is made.
 */
public class KLMUserSession {
}
