package com.oblara.entity;

/**
 * Plain response holder. resultId is a string code, so compare it as text. needContinueToRegister
 * is false unless the response sets it, and the two UserInfo fields stay null when absent.
 */
public class BindThirdPartyInfo
{
    /**
     * 结果code \r\n '0','操作正常' \r\n '1','操作失败，请返回后轻触该项重新操作' \r\n '2','第三方Qq
     * OpenId为空，自动返回后，请轻触该项重新操作';
     * <p/>
     * \r\n '3','内部账户绑定失败，自动返回后，请轻触该项重新操作';甲方 \r\n '4','登录信息相关信息丢失，自动返回后，请轻触该项重新操作'
     * 甲方 \r\n '5','参数异常:用户是第三方用户但是未选择用户类型 userTypeId==0'
     */
    public String resultId;
    /**
     * 结果描述 \r\n <font color= \"red\" > 1、在执行刷新绑定关系时会返回这个 \r\n 和sessionKey字段,此时移动端自动跳转到
     * 主页或上一页（根据需求） \r\n 2、执行绑定时如果执行结果属于绑定失败依然会返回resultId和resultDesc甲方 \r\n </font>
     */
    public String resultDesc;

    /**
     * hasInnerAccount 本来是用做在需要注册的时候用来判断第三方账户是否有内部账户的 \r\n 但是因为后期的
     * 需求，绑定第三方成功之后就强制注册,所以这个字段不越作用甲方
     */
    public String hasInnerAccount;

    /**
     * 跳转的URl:此处仅供用户是第三方用户并且需要注册新用户跳转到注册页是填写QQ:userTypeId=3
     * 微信用userTypeId=4,在刷新QQ绑定关系时的时候有返回,且执行刷新后不再返回甲方
     */
    public String jumpUrl;

    /**
     * 注册用的Sessionkey 同样如果是刷新绑定关系则此处会返回在进入注册页的sessionKey参数中需要传递此key甲方
     */
    public String sessionKey;

    /**
     * 设置是否需要继续填写新用户的信息：如果为true则需要继续填写新用户的信息，否则直接提交注册即可
     */
    public boolean needContinueToRegister;

    /**
     * QQ用户详细
     */
    public UserInfo qqUserInfo;

    /**
     * 微信用户信息
     */
    public UserInfo weChatUserInfo;
}
