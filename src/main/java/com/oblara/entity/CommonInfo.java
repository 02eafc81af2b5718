package com.oblara.entity;

/**
 * list has no initializer, so it stays null unless the response fills it.
 */
public class CommonInfo
{
    /**
     * 结果code \r\n '0','操作正常' \r\n '2',',参数异常:userphoneCard为空';\r\n '3','参数异常:名称为空';\r\n
     * '4','数据异常';\r\n '5','参数异常:其他异常';
     */
    public String resultId;

    /**
     * 信息列表,显示的列表(数量不限 name后面的()里值代表未读取的个数，为0则显示项颜色为白色)
     */
    public CommonItemBean[] list;

}
