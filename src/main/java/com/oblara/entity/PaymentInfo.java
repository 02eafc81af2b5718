package com.oblara.entity;

import com.google.gson.annotations.SerializedName;

public class PaymentInfo
{
    /**
     * 结果code 0正常
     */
    public String resultId;

    /**
     * 结果描述
     */
    public String resultDesc;

    /**
     * appId 微信分配给公司的公众号ID
     */
    public String appId;

    /**
     * partnerId 商户号
     */
    public String partnerId;

    /**
     * \r\n 微信返回的支付交易会话ID ，用于后续接口调用中使用，该值有效期为2小时
     */
    public String prepayId;

    /**
     * 操作类型 非微信支付-1 微信支付0 余额支付1
     */
    public int defaultThirdPartyPay;

    /**
     * package
     */
    @SerializedName("package")
    public String Package;

    /**
     * 随机字符串
     */
    public String nonceStr;

    /**
     * 时间戳
     */
    public String timeStamp;

    /**
     * sign
     */
    public String sign;

    /**
     * 订单描述
     */
    public String extData;

    /**
     * canPayByBalance 是否能使用余额支付 true 可以 fasle 不可以
     */
    public boolean canPayByBalance;

    /**
     * 余额支付使用的金额 注意 如果用户不能使用余额支付则该选项为0
     */
    public double balance;

    /**
     * Balance_desc 提示文字 如：剩余个数中{0}为预定应付的全价定金 EX:87|100|111|66-23|111|13 如果不能余额支付则该参数无效
     */
    public String balanceDesc;

}
