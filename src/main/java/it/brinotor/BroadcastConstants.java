package it.brinotor;

/**
 * This class contains static fields used in 
 * classes in need of some
 * broadcast receivers 
 * 
 */
public class BroadcastConstants {

	/**
	 * disable the location button
	 */
	public static final String ACTION_DISABLE_LOCATION_BUTTON = "disable_location_button";
	
	/**
	 * update notification
	 */
	public static final String ACTION_PROMPT_UPDATE = "update_show";
	
	/**
	 * change the attention value
	 */
	public static final String ACTION_HANDLE_ATTENTION = "handle_attention";

	/**
	 * change the media value
	 */
	public static final String ACTION_HANDLE_MEDIA = "hande_media";
	
	/**
	 * change the chart selector
	 */
	public static final String ACTION_HANDLE_CHARTSELECTOR = "handle_chartselector";
	
	/**
	 * change the login
	 */
	public static final String ACTION_HANDLE_LOGIN = "handle_login";
	
	/**
	 * tell to Activity about EnM trial start
	 */
	public static final String ACTION_START_ENM_TRIAL = "start_enm_trial";
	
	/**
	 * tell to Activity about EnM trial end
	 */
	public static final String ACTION_END_ENM_TRIAL = "end_enm_trial";
	
	/**
	 * tell to Activity about a NAVPLUS trial notification
	 */
	public static final String ACTION_NAVPLUS_TRIAL_NOTIFICATION = "navplus_trial_notification";
	
	/**
	 * tell to Activity about MO trial start
	 */
	public static final String ACTION_START_MO_TRIAL = "start_mo_trial";
	
	/**
	 * Activity names below are sent by action string alone, so each value must stay distinct from
	 * the others to reach only its own receivers.
	 */
	public static final String ACTION_SHOW_PRODUCTS = "show_products";

	public static final String ACTION_SHOW_PRODUCT_DETAILS = "show_product_details";
	
	/**
	 * Gift results travel as broadcasts; the OK and exit actions must stay distinct so receivers
	 * can tell them apart.
	 */
	public static final String ACTION_GIFT_OK = "gift_ok";

	public static final String ACTION_GIFT_EXIT = "gift_exit";
	
}
