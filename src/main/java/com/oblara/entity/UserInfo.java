package com.oblara.entity;

/**
 * Only data fields. Nothing in this class fills headImageUrl from figureurl or headimgurl.
 */
public class UserInfo
{

    /**
     * 昵称 注意 QQ的昵称和微信的略有不同 {"nickname":"腾讯集团"} {"nickname":"我的昵称"}
     */
    public String nickname;

    /**
     * QQ 返回的头像
     */
    public String figureurl;

    /**
     * 微信返回的头像
     */
    public String headimgurl;

    /**
     * 头像 此字段相当于QQ的figureurl和微信的headimgurl的结合
     */
    public String headImageUrl;

}
