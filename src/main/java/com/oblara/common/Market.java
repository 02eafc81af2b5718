/*
 * Holds one static, assignable market id, starting at the HuaWei code.
 */
package com.oblara.common;

/**
 * 安装包所属的应用市场(Define.EnumMarketType 的 code)
 */
public class Market {
    public static int MarketId = Define.EnumMarketType.HuaWei.getCode();
}
