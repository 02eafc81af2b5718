package com.oblara.entity;

/**
 * Inherits resultId "0", resultDesc "" and urlJump "" from ResultOfCommonByJson. Only urlV gets a
 * default here. The two boolean flags are false unless set.
 */
public class LoginAccountByJsonOnLogin extends ResultOfCommonByJson
{
    /**
     * 用户类型 判断用户的类型/查看是否存在效验
     * userName,password<br>
     * \r\n userName:电话号: <br>
     * \r\n 检测参数userName password的正确性,如果可比对重设error中的值
     * error=0该电话号是存在且正确可登陆<br>
     * \r\n error=1该电话号存在,但密码错误<br>
     * \r\n error=2该电话号不存在<br>
     * \r\n error=3传入值不符合要求(此处越效验号码效验密码) 2<br>
     * userName:用户名:<br>
     * \r\n 检测参数userName password的正确性,如果可比对重设error中的值
     * error=0该用户名是存在且正确可登陆<br>
     * \r\n error=1该用户名存在,但密码错误<br>
     * \r\n error=2该用户名不存在<br>
     * \r\n error=3传入值不符合要求(此处越效验号码效验密码)<br>
     */
    public boolean beUserMobile;

    /**
     * 用户类型 判断用户的类型/查看是否存在效验
     * userName,password<br>
     * \r\n userName:电话号: <br>
     * \r\n 检测参数userName password的正确性,如果可比对重设error中的值
     * error=0该电话号是存在且正确可登陆<br>
     * \r\n error=1该电话号存在,但密码错误<br>
     * \r\n error=2该电话号不存在<br>
     * \r\n error=3传入值不符合要求(此处越效验号码效验密码) 2<br>
     * userName:用户名:<br>
     * \r\n 检测参数userName password的正确性,如果可比对重设error中的值
     * error=0该用户名是存在且正确可登陆<br>
     * \r\n error=1该用户名存在,但密码错误<br>
     * \r\n error=2该用户名不存在<br>
     * \r\n error=3传入值不符合要求(此处越效验号码效验密码)<br>
     */
    public boolean beUserName;

    /**
     * 用户手机密码是否正确\r\n 密码修改时获取验证码时用isVmobile就可以了 如果修改成功会有值失败则无值 1<br>
     * 正常 //$isVmobile=4 2<br>
     * //产品ClientID（不存在该产品 // $usergroup=6;会员用户：国廷坐 $usergroup=7;预约时提交注册用户)
     * isClientID=1 3<br>
     * //用户已经存在 isUserExists=2 4<br>
     * //电话号不存在或不符合要求isUserPhoneExists=1
     */
    public String urlV;

    public LoginAccountByJsonOnLogin()
    {
        // Empty rather than null, so callers can read or concatenate urlV before any value is
        // assigned.
        urlV = "";
    }

}
