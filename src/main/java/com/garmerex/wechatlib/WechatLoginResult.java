package com.garmerex.wechatlib;

/**
 * What a successful WeChat login hands back: the auth code and the state, language and country
 * of WeChat's SendAuth response.
 */
public class WechatLoginResult {
    private String code;
    private String state;
    private String lang;
    private String country;

    public String getCode() {
        return code;
    }

    public void setCode(String code) {
        this.code = code;
    }

    public String getState() {
        return state;
    }

    public void setState(String state) {
        this.state = state;
    }

    public String getLang() {
        return lang;
    }

    public void setLang(String lang) {
        this.lang = lang;
    }

    public String getCountry() {
        return country;
    }

    public void setCountry(String country) {
        this.country = country;
    }
}
