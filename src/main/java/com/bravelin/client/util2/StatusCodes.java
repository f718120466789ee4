/*
 * String status values: success "0", failure "1", pending "2".
 */
package com.bravelin.client.util2;

public class StatusCodes {
	public static String STATUS_SUCCESS = "0";
	public static String STATUS_PENDING = "2";
	public static String STATUS_FAILURE = "1";

}
