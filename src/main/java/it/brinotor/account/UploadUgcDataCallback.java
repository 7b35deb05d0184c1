/*
 * Callbacks for upload results: the report-abuse outcome and its status code, plus HTTP status
 * codes.
 */
package it.brinotor.account;

public interface UploadUgcDataCallback {
	
    public void onReportAbuseCallback(boolean correct);
    public void onReportAbuseStatusCode(int code);
	public void getStatusCode(int status);
	
}
