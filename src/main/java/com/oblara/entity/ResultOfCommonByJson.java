package com.oblara.entity;

/**
 * resultId defaults to "0", which the code list treats as success. A result whose code is never
 * assigned therefore reads as success.
 */
public class ResultOfCommonByJson
{
    /**
     * 结果code 新增 {DataItmeList:数据项列表,DataItmeCount:数据项的个数} \r\n 0 ： 正确
     * －1 ： 没有数据 \r\n －2 ： 服务器忙 \r\n －3： 请先登录 \r\n －4： 参数有误 \r\n －5： 已经点过赞或踩 \r\n －6：
     * 订单未完成 \r\n －7： 已经写过评论 \r\n 3： 已经点过赞或踩 \r\n 4： 参数有误，评论内容为空 \r\n 7： 评论失败
     * \r\n 9： 已经支持或者反对
     */
    public String resultId = "0";

    /**
     * 结果描述
     */
    public String resultDesc = "";

    /**
     * 失败时跳转用的url
     */
    public String urlJump = "";

}
