/*
 * Builds the server URLs for account actions and holds the signed-in user's details in static
 * fields shared by the whole process. Each URL builder starts from TargetCostants.BASE_URL.
 * User-supplied values go through encodeQueryValue so they cannot break the query string. Values
 * from setters stay in memory only and are lost when the process ends. Setting a user token also
 * hands it to InAppProductsManager when that manager exists and is configured.
 */
package it.brinotor.account;

import it.brinotor.ApplicationCommonCostants;
import it.brinotor.navinapp.InAppProductsManager;
import it.brinotor.target.TargetCostants;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.Locale;

public class AccountConstants {

    public static final int QUIT = 0;
    public static final int LOGIN = 1;
    public static final int FORGOT_PASSWORD = 2;
    public static final int UPDATE_ACCOUNT = 3;
    
    public static final int REPORT_ABUSE = 4;
    public static final int UPLOAD_UGC_DATA= 5;
    public static final int FORBIDDEN = 7;

    /**
     * Negative, so they stay distinct from the request codes above, which run from 0 to 7.
     */
    public static final int CLIENT_PROTOCOL_EXCEPTION = -5;
    public static final int IO_EXCEPTION = -6;
    public static final int ILLEGAL_ARGUMENT_EXCEPTION = -7;

    public static final String USER = "user";
    public static final String TOKEN = "token";
    public static final String TOKENEXPIRESAT = "token_expires_at";
    public static final String NICKNAME = "nickname";
    public static final String ID = "id";
    public static final String EMAILCONFIRMED = "email_confirmed";
    public static final Object sem = new Object();

    /**
     * Static state: every caller sees the same single account, and the last setter call wins.
     */
    private static String username;
    private static String password;
    private static String userToken;
    private static String tokenExpiresAt;
    private static String nickname;
    private static int id;
    private static boolean emailConfirmed;

    /**
     * The language is the default locale's code, e.g. "it" on an Italian device. The device id
     * goes in without encoding, and api_version=2 is appended after formatting.
     */
    public static String getNewAccountUrl() {
        String url = String.format(TargetCostants.BASE_URL + "/sign_up?device_id=%s&language=%s&client_type=mobile", ApplicationCommonCostants.getDeviceId(), Locale.getDefault().getLanguage());
        url += "&api_version=2";
        return url;
    }
    
    public static String getLoginUrl(String user, String password) {
        String url = String.format(TargetCostants.BASE_URL + "/devices/create?id=%s&email=%s&password=%s", ApplicationCommonCostants.getDeviceId(), encodeQueryValue(user), encodeQueryValue(password));
        return url;
    }
    
    public static String getForgotPasswordUrl(String email) {
        String url = String.format(TargetCostants.BASE_URL + "/passwords/create?password[email]=%s&client_type=mobile", encodeQueryValue(email));
        return url;
    }
    
    public static String getUpdateAccountUrl(int id, String nickname) {
        // Locale.ENGLISH makes %d print ASCII digits whatever the device locale, so the user id in
        // the path stays numeric.
        String url = String.format(Locale.ENGLISH, TargetCostants.BASE_URL + "/users/%d?client_type=mobile&user[nickname]=%s", id, encodeQueryValue(nickname));
        return url;
    }
    
    public static String getReportAbuseUrl(String api_token){
    	String url = String.format(TargetCostants.BASE_URL + "/ugc/suggest_spam?token=%s", encodeQueryValue(api_token));
    	return url;
    }

    /**
     * A null value becomes the literal text "null" in the URL. URLEncoder also turns spaces into
     * '+'. UTF-8 is a charset every Java runtime must support, so the raw-value fallback is not
     * expected to run.
     */
    private static String encodeQueryValue(String value) {
        if (value == null)
            return String.valueOf((Object) null);
        try {
            return URLEncoder.encode(value, "UTF-8");
        } catch (UnsupportedEncodingException e) {
            return value;
        }
    }

    public static void setUsername(String username) {
        AccountConstants.username = username;
    }

    public static void setPassword(String password) {
        AccountConstants.password = password;
    }

    /**
     * A non-null token is forwarded only when InAppProductsManager has an instance and is
     * configured. A null token clears the field here but is not forwarded.
     */
    public static void setUserToken(String userToken) {
        AccountConstants.userToken = userToken;
        if (userToken != null && InAppProductsManager.getInstance() != null && InAppProductsManager.isConfigured()) InAppProductsManager.getInstance().SetUserToken(AccountConstants.userToken);
    }

    public static void setTokenExpiresAt(String tokenExpiresAt) {
        AccountConstants.tokenExpiresAt = tokenExpiresAt;
    }

    public static void setNickname(String nickname) {
        AccountConstants.nickname = nickname;
    }

    public static void setId(int id) {
        AccountConstants.id = id;
    }
    
    public static void setEmailConfirmed(boolean emailConfirmed) {
        AccountConstants.emailConfirmed = emailConfirmed;
    }

    public static String getUsername() {
        return AccountConstants.username;
    }

    public static String getPassword() {
        return AccountConstants.password;
    }

    public static String getUserToken() {
        return AccountConstants.userToken;
    }

    public static String getTokenExpiresAt() {
        return AccountConstants.tokenExpiresAt;
    }

    /**
     * Never returns null; an unset nickname reads as "".
     */
    public static String getNickname() {
        return AccountConstants.nickname == null ? "" : AccountConstants.nickname;
    }

    public static int getId() {
        return AccountConstants.id;
    }

    public static boolean getEmailConfirmed() {
        return AccountConstants.emailConfirmed;
    }
}
