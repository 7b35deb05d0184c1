/*
 * Upload request that adds a showPopUp flag to UploadUgcRequest's fields.
 */
package it.brinotor.quickInfo.ugc;

public class UgcReportAbuseRequest extends UploadUgcRequest {

	boolean showPopUp;
	
}
