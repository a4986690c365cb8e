/*
 * Holds one boolean per notification source, each set by its own setter and none read back here.
 * all is a separate field, so setting it changes no other flag and nothing checks that they agree.
 */
package com.example.blesdk.bean.function;

/**
 * Message-notification switches (532): one flag per app, and all.
 */
public class SwitchStatusBean {

    private boolean other;
    /**
     * Each flag is false until its setter is called, so a source the parser never sets reads as
     * off.
     */
    private boolean phoneCall;
    private boolean sms;
    private boolean email;
    private boolean skype;
    private boolean facebook;
    private boolean whatsApp;
    private boolean line;
    private boolean instagram;
    private boolean kakaoTalk;
    private boolean gmail;
    private boolean twitter;
    private boolean linkedin;
    private boolean weibo;
    private boolean qq;
    private boolean weChat;
    private boolean band;
    private boolean telegram;
    private boolean between;
    private boolean naverCafe;
    private boolean youtube;
    private boolean netFlix;
    private boolean max;
    private boolean vk;
    private boolean all;

    public void setOther(boolean other) {
        this.other = other;
    }

    public void setPhoneCall(boolean phoneCall) {
        this.phoneCall = phoneCall;
    }

    public void setSms(boolean sms) {
        this.sms = sms;
    }

    public void setEmail(boolean email) {
        this.email = email;
    }

    public void setSkype(boolean skype) {
        this.skype = skype;
    }

    public void setFacebook(boolean facebook) {
        this.facebook = facebook;
    }

    public void setWhatsApp(boolean whatsApp) {
        this.whatsApp = whatsApp;
    }

    public void setLine(boolean line) {
        this.line = line;
    }

    public void setInstagram(boolean instagram) {
        this.instagram = instagram;
    }

    public void setKakaoTalk(boolean kakaoTalk) {
        this.kakaoTalk = kakaoTalk;
    }

    public void setGmail(boolean gmail) {
        this.gmail = gmail;
    }

    public void setTwitter(boolean twitter) {
        this.twitter = twitter;
    }

    public void setLinkedin(boolean linkedin) {
        this.linkedin = linkedin;
    }

    public void setWeibo(boolean weibo) {
        this.weibo = weibo;
    }

    /**
     * The setter is named setQQ while the field is qq; bean tools that derive names from accessors
     * see the property as QQ.
     */
    public void setQQ(boolean qq) {
        this.qq = qq;
    }

    public void setWeChat(boolean weChat) {
        this.weChat = weChat;
    }

    public void setBand(boolean band) {
        this.band = band;
    }

    public void setTelegram(boolean telegram) {
        this.telegram = telegram;
    }

    public void setBetween(boolean between) {
        this.between = between;
    }

    public void setNaverCafe(boolean naverCafe) {
        this.naverCafe = naverCafe;
    }

    public void setYoutube(boolean youtube) {
        this.youtube = youtube;
    }

    public void setNetFlix(boolean netFlix) {
        this.netFlix = netFlix;
    }

    public void setMax(boolean max) {
        this.max = max;
    }

    public void setVk(boolean vk) {
        this.vk = vk;
    }

    public void setAll(boolean all) {
        this.all = all;
    }
}
