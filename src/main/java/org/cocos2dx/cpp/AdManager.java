package org.cocos2dx.cpp;

public class AdManager {
    /** Cleared by IAPManager after a purchase flow, so no app-open ad follows it. */
    public boolean CanShowAppOpen = true;
}
