/*
 * Turns an AdMob load-failure error code into a readable message, which the banner and
 * interstitial classes log and pass on to their callbacks.
 */
package com.code.bluegeny.myhomeview.ads;

public class AdErrorMessages {
    static private boolean initialized = false;
    /**
     * Codes 0 to 3 each get their own text. Any other code falls through the switch and returns
     * the initial empty message unchanged.
     */
    public static String getMessage(int errCode){
        String mes = "";
        switch(errCode){
            case 0:
                mes="an invalid response was received from the ad server";
                break;
            case 1:
                mes="ad unit ID was incorrect";
                break;
            case 2:
                mes="The ad request was unsuccessful due to network connectivity";
                break;
            case 3:
                mes="The ad request was successful, but no ad was returned due to lack of ad inventory";break;
        }
        return mes;
    }

}
