/*
 * Holds account-wide settings: ad codes and switches, an analytics id, languages, logo and splash
 * images, colours and the progress animation. Only getters are offered.
 */
package com.miralio.models;

import java.io.Serializable;

/**
 * The account's main settings document.
 */
public class MainModel implements Serializable {

    private String adMobBannerCode;
    private String adMobCode;
    private String defaultLanguage;
    private String GATrackingId;
    private String localeCodes;
    /**
     * Null unless set, so a reader must check before calling its getters.
     */
    private ImageModel logoImage;
    /**
     * Colours are kept as text; ScreenHelper.parseColor turns one into an int and gives black when
     * it can't read it.
     */
    private String navBarTintColor;
    private String progressAnimationColor;
    /**
     * This int and the booleans below hold 0 and false unless something sets them, so an unset
     * feature reads as off.
     */
    private int progressAnimationType;
    private ImageModel splashImage;
    private boolean adEnabled;
    private boolean askBeforeExit;
    private boolean bannerAdEnabled;
    private boolean huqService;
    private boolean rateApp;

    public String getAdMobBannerCode() {
        return adMobBannerCode;
    }

    public String getAdMobCode() {
        return adMobCode;
    }

    public String getDefaultLanguage() {
        return defaultLanguage;
    }

    public String getGATrackingId() {
        return GATrackingId;
    }

    public String getLocaleCodes() {
        return localeCodes;
    }

    public ImageModel getLogoImage() {
        return logoImage;
    }

    public String getNavBarTintColor() {
        return navBarTintColor;
    }

    public String getProgressAnimationColor() {
        return progressAnimationColor;
    }

    public int getProgressAnimationType() {
        return progressAnimationType;
    }

    public ImageModel getSplashImage() {
        return splashImage;
    }

    public boolean isAdEnabled() {
        return adEnabled;
    }

    public boolean isAskBeforeExit() {
        return askBeforeExit;
    }

    public boolean isBannerAdEnabled() {
        return bannerAdEnabled;
    }

    public boolean isHuqService() {
        return huqService;
    }

    public boolean isRateApp() {
        return rateApp;
    }
}
