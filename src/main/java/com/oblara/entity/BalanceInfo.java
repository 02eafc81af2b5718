package com.oblara.entity;

/**
 * All fields are strings, including resultId and minSala, so they must be compared or parsed as
 * text.
 */
public class BalanceInfo
{
    /**
     * 结果code \r\n -1: 传入参数异常 -2：账户为空 -3：账户有效期已过 -4：账户可用余额为0，或订单总额<=0或订单总额大于可用余额
     * 0：正常
     */
    public String resultId;

    /**
     * 结果描述
     */
    public String resultDesc;

    /**
     * 用户账户可用余额描述。\r\n如：可用余额800.14元
     */
    public String balanceDesc;

    /**
     * 显示的金额后的单位 如：元
     */
    public String moneyUnit;

    /**
     * 提示文字 如：剩余个数中{0}为预定应付的全价定金 EX:87|100|111|66-23|111|13|
     */
    public String tipOfForm;

    /**
     * 使用余额支付的最小值 元 如：100
     */
    public String minSala;

}
