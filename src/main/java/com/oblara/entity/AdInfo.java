/*
 * Plain holder for a banner ad's image address, link address and description; each field stays
 * null until it is set.
 */
package com.oblara.entity;

/**
 * 首页广告：图片地址、点击后打开的地址、说明
 */
public class AdInfo {
    private String advImg;
    private String advLink;
    private String advDesc;

    public String getAdvImg() {
        return advImg;
    }

    public void setAdvImg(String advImg) {
        this.advImg = advImg;
    }

    public String getAdvLink() {
        return advLink;
    }

    public void setAdvLink(String advLink) {
        this.advLink = advLink;
    }

    public void setAdvDesc(String advDesc) {
        this.advDesc = advDesc;
    }
}
