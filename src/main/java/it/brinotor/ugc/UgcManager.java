/*
 * Supplies the UGC manager with an application token only; completed activities report false, and
 * nickname and user token are null.
 */
package it.brinotor.ugc;

import it.brinotor.applicationtoken.GetToken;

import galberio.navnetwork.NavUGCManager;

@Deprecated
public class UgcManager extends NavUGCManager {

	@Override
	public boolean manageUGCCompletedActivity(UgcActivityInfo info) {
		return false;
	}

	@Override
	public String getUserNickName() {
		return null;
	}

	@Override
	public String getApplicationToken() {
		
		// getTokenSync is called only when getToken returns null.
		String token=GetToken.GETTOKENINSTANCE.getToken();
		if(token==null)
		{
		   token=GetToken.GETTOKENINSTANCE.getTokenSync();
		}
		return token;
	}

	@Override
	public String getUserToken() {
		return null;
	}

}
