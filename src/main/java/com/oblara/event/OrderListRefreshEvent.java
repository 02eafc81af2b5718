/*
 * Carries one int type code, set at construction and read back through getType; no setter exists.
 */
package com.oblara.event;

public class OrderListRefreshEvent
{

    /**
     * 1 跟团游界面刷新
     * 2 跟团游调整界面刷新
     * 3 半自助界面刷新
     * 4 价格调整界面刷新
     */
    private int type;

    public OrderListRefreshEvent(int type)
    {
        this.type = type;
    }

    public int getType()
    {
        return type;
    }
}
