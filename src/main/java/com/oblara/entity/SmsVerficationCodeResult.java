package com.oblara.entity;

/**
 * ResultBase declares no resultId or resultDesc, so these fields do not hide inherited ones. Every
 * field starts at "", 0 or false, so an omitted field never reads as null.
 */
public class SmsVerficationCodeResult extends ResultBase
{
    /**
     * 结果code 1 ：短信已发；95秒后才能重新获取 error=1 2 ：短信已发；9分钟后才能重新获取 error=2 3
     * ：短信已发；29分钟后才能重新获取 error=3 4 ：短信已发；65分钟后才能重新获取 error=4 5 ：短信已发；59分钟后才能重新获取
     * 错误码>=1时表示短信发送成功，我们设定一个时间重新获取，这个错误码 下次获取没到这个时间就不能重新获取，直到这个时间过去，这个错误码才有可能变成>= 1 0 ：操作正常 100
     * ：号码不存在或非正确电话号码 101 ：参数异常:参数为空 102 ：参数异常:参数异常 103 ：参数异常:该号码重复发送 104
     * ：短信发送异常 105 ：短信支付码发送异常 106: 验证码错误 resultId说明： 错误码>=1时表示短信发送成功，我们设定一个时间重新获取，这个错误码
     * 下次获取没到这个时间就不能重新获取，直到这个时间过去，这个错误码才有可能变成>=1
     */
    public String resultId = "";

    /**
     * 结果描述 resultdesc说明: {code,时间,发生错误时候的错误描述(如果有的话)} 例：获取验证码 前台可直接根据
     * resultid 提取请求resultdesc中的值
     */
    public String resultDesc = "";

    /**
     * 重新获取短信验证码时的间隔时间/秒
     */
    public int intervalOfGetSmsVerificationCodeBySecond = 0;

    /**
     * 是否显示短信验证码
     */
    public boolean showDetails = false;

    /**
     * 短信验证码
     */
    public String details = "";

    /**
     * 按钮提示文字
     */
    public String actionText = "";

}
