/*
 * Builds request URLs for the employee photo, QR code and business-card endpoints. Each one joins
 * a host, the shared API prefix, a resource path and an employee id, with no encoding of the id
 * and no check of the host.
 */
package com.oblevik.mycard.api;

public final class MyCardAPI {
	
	public static final String API_ENPOINT = "/api/v1";
	public static final String BARCODE_ENDPOINT = "/employees/qr";
	public static final String PHOTO_ENDPOINT = "/employees/photo";
	public static final String BUSINESS_CARD_BASE = "/businesscard";
	public static final String DEFAULT_IMAGE_NAME = "user-default.png";
	
	/**
	 * For host "h" and id "7" this gives "h/api/v1/employees/photo/7". A host ending in a slash
	 * yields a double slash.
	 */
	public static String photoUrl(String host, String empId) {
		return host + API_ENPOINT + PHOTO_ENDPOINT + "/" + empId;
	}
	
	public static String barcodeUrl(String host, String empId) {
		return host + API_ENPOINT + BARCODE_ENDPOINT + "/" + empId;
	}
	
	public static String businessCardBack(String host, String employeeId) {
		return host + API_ENPOINT + BUSINESS_CARD_BASE + "/" + employeeId + "/back";
	}
	
	public static String businessCardFront(String host, String employeeId) {
		return host + API_ENPOINT + BUSINESS_CARD_BASE + "/" + employeeId + "/front";
	}
}
