/*
 * Opens the store page named by a sublink string resource, choosing between three routes. On
 * Amazon devices it uses an amzn link with an Amazon web fallback. Otherwise it uses the link
 * MarketLauncher builds when a market app is installed, or else a market link with a Play web
 * fallback.
 */
package com.garvalix.oromigna.translation.mp3.islamic;

import android.content.Context;
import android.widget.Toast;

public class Market20662 {
	
	public void runIntent(Context context) {
		String subLink = context.getApplicationContext().getResources().getString(R.string.Market20662_sublink);
		
		if(MarketLauncher.isAmazonDevice()) {
			String marketId = MarketLauncher.getAmazonAppId(subLink);
			// An empty Amazon id shows a toast instead of opening anything.
			if(marketId.length() > 0) {
				String marketLink = "amzn://apps/" + marketId;
				String webLink = "http://www.amazon.com/gp/mas/dl/" + marketId;
				MarketLauncher.openLink(context, marketLink, webLink);
			}
			else {
				Toast.makeText(context, R.string.unable_to_open_market_link, Toast.LENGTH_SHORT).show();
			}
		}
		else {
			if(MarketLauncher.isMarketInstalled()) {
				String marketLink = MarketLauncher.getMarketAppId(context, subLink);
				// A null or empty link does nothing and shows no message. The same link is passed
				// as both primary and fallback.
				if(marketLink != null && !marketLink.equals("")) { 
    				MarketLauncher.openLink(context, marketLink, marketLink);
				}
			}
			else {
				String marketLink = "market://" + subLink;
				String webLink = subLink.startsWith("details?") || subLink.startsWith("developer?") ? "http://play.google.com/store/apps/" + subLink : "http://play.google.com/store/" + subLink;
				MarketLauncher.openLink(context, marketLink, webLink);
			}
		}
	}
}
