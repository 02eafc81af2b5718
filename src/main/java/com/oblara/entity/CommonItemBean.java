package com.oblara.entity;

/**
 * needLogin and highLight default to false when the response leaves them out.
 */
public class CommonItemBean
{
    /**
     * 名称,可能的值：" 最新消息"," 编辑备注"," 星级服务"," 预订数"," 咨询数"," 积分"," 我的银行账户"
     */

    public String name;

    /**
     * 是否需要登陆验证,true需要登陆,false不需要
     */
    public boolean needLogin;

    /**
     * 点击时进入的url
     */
    public String url;

    /**
     * 为true则项显示高亮,为false项颜色为白色背景边框默认为false
     */
    public boolean highLight;

}
