package com.oblara.entity;

/**
 * Every string field starts as "", so a field the response omits reads as empty, never null.
 * userTypeId has no initializer and defaults to 0.
 */
public class RegisterLoginResult
{
    /**
     * 结果code {0:登陆成功；1:登陆失败；2:请输入用户名/手机号（userName 为空或未输入） ；3:请输入正确的用户名
     * /手机号；(用户名/手机号不存在或非正确形式) 4:请输入密码（password为空 ）； 5:登陆失败（userType 为非（1Client；
     * 2Distributor；
     * 3QQ；4WeChat；）），需要用户重新发起绑定/请求》内绑。 \r\n 注册信息第三方信息同步失败，需要用户随后重
     * 新发起绑定流程（如果有第三方信息）；内部账户登陆根据验证结果处理
     */
    public String resultId = "";

    /**
     * 结果描述 注册信息第三方信息同步失败，需要用户随后重新发起绑定流程（如果有第三方信息）；内部账户登陆根据验证结果处理
     */
    public String resultDesc = "";

    /**
     * 设置是否需要继续填写新用户的信息：如果为true则需要继续填写新用户的信息，否则直接提交注册即可
     */
    public boolean needContinueToRegister = false;

    /**
     * 跳转用的URl:登录成功会跳转到首页,注册/绑定的时候需要到相应的注册/绑定信息页
     */
    public String jumpUrl = "";

    /**
     * 注册用的Sessionkey 在进入注册页的sessionKey参数中需要传递此key
     */
    public String sessionKey = "";

    /**
     * userName 不存在则不比对
     */
    public String userName = "";

    /**
     * password 不存在则不比对
     */
    public String password = "";
    /**
     * 用户类型ID
     */
    public int userTypeId;

}
