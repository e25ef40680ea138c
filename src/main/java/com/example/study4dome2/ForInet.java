package com.example.study4dome2;

import java.io.EOFException;
import java.io.IOException;

/**
 * All fields are implicitly public static final, so the address, port and codes are fixed once the
 * interface is initialised.
 */
public interface ForInet //interface统一控制网络协议格式和连接的信息
{
    //服务器ip和端口
    String ip = System.getProperty("study.server.ip", "203.0.113.10");//服务器ip，可用系统属性study.server.ip指向别的机器
    int port = 12033;//端口

    /**
     * Takes ip's value at initialisation, so setting the system property later has no effect.
     */
    String usedip = ip;    //使用的ip地址
    int testport = port;//测试端口
    int usedport = 12000;//端口号

    /**
     * Used as the socket connect timeout, in milliseconds.
     */
    int delayMilli = 3000;//延时时间

    //应用协议部分

    //通用
    int Protocol_len = 2; //协议头长度
    String interProtocol = "▼"; //字段间隔符
    //↓收到该字段,通过字符串处理得到真正的信息
    static String getRealMsg(String mes) throws IOException {
        // A null line means the stream ended before any reply. Otherwise Protocol_len characters
        // are cut from each end, e.g. "☆◇abc☆◇" gives "abc". A reply shorter than four characters
        // makes substring throw.
        if (mes == null) { //服务器没有回复就关了连接，按网络出错处理
            throw new EOFException("服务器没有回复");
        }
        //截去开头和结尾的协议
        return mes.substring(Protocol_len,mes.length()-Protocol_len );
    }
    /**
     * Every request marker must be exactly Protocol_len characters long, because getRealMsg strips
     * that many from both ends.
     */
    String loginProtocol = "●◆";    //进行登陆操作的协议
    String registerProtocol = "【※";    //进行注册操作的协议
    /**
     * The codes below are bare reply bodies, compared after getRealMsg strips the frame.
     */
    String successProtocol = "1";    //发送成功后返回的协议
    String duplicateProtocol = "2";    //账号重复注册时接收到的协议
    String loginSuccessProtocol = "3"; //登陆成功
    String loginWrongProtocol = "4"; //密码错误
    String changeSuccessProtocol = "5"; //修改成功
    String changeFailProtocol = "6"; //修改失败
    String itemtitleduplicateProtocol = "7"; //物品名重复
    String nothingdelete = "8";//没有数据
    String success = "9";//成功
    String fail = "10";//失败
    String manalock = "11";//mana锁
    String encodefail = "12";//判断编码错误

    //主界面（番茄splash）下返回的协议
    String setLearnOrPracticeRecordProtocol = "☆◇";   //在番茄钟界面，倒计时结束后，增加累计学习、实践次数,同时把是否已经发送鼓励消息置为1
    String setlearnitemProtocol = "☽♀";   //设置学习物品

    //homefragment
    //顶部
    String infoChangeProtocol = "§∑";    //进行信息改动操作的协议
    String singleItemRecordInfoProtocol = "☀☾"; //获取单一物品累计数据
    String getAnalyseMonthDataProtocol = "✘✔"; //获取月度数据分析
    String requestInfoProtocol = "☀☼"; //请求基本信息
    String recordInfoProtocol = "※☺"; //记录每天的精力值和心情色彩
    String getSendSignDataProtocol = "△▲"; //从服务器获取发送的签子信息
    //月报部分
    String getMonthReportProtocol = "☀☹"; //请求月报总信息
    String createMonthReportProtocol = "☺☽"; //服务器生成月报

    //日记界面
    String savediaryProtocol = "♧♦"; //储存日记
    String getdiaryProtocol = "☹♥"; //获取日记
    //宝藏部分
    String gettreasuredetailinfoProtocol = "☑◐";    //进行获取宝藏详情信息的协议
    //附属界面部分
    String checkversionProtocol = "☺□";     //检查版本更新请求协议
    String changepswProtocol = "◎☒";     //修改密码请求协议

    //宝藏见证
    String getcompleteiteminfoProtocol = "♂♀";    //用户进入界面即刻向服务器请求所有完成物品信息的协议
    //宝藏部分
    String deleteitemProtocol = "▆♤";    //删除物品协议
    /**
     * Same string as SetPropertyProtocol.
     */
    String setPropertyProtocol = "☆☆";    //修改物品属性的协议
    //宝藏详情
    String getDetailInfoProtocol = "▶♠"; //获取（用户本次）详情界面所需的信息（需要以上传物品为条件）

    //柏拉图
    String getclasstabledataProtocol = "☽☾";     //更新一次课表显示函数
    String addclasstableProtocol = "✔✘";     //将该课表各个云朵的数值加一，传给服务器
    //树木部分
    String getranklistdataProtocol = "۞♠"; //获取排行榜各个信息
    String getthreerankProtocol = "☆•"; //获取三个排行榜内容
    String GetRankListUserInfoProtocol = "▽▽";//获取排行榜用户详细信息
    String GetThreePartDateProtocol = "◇◇";//获取自定义时间成长总结
    String RequestSettingProtocol = "□□";//获取可展示设置
    String SetPropertyProtocol = "☆☆";//设置属性文件

    //成就部分
    String getAllItemTitlesProtocol = "□○";     //获得物品名协议
    String getSingleItemInfo = "◑◐"; //获取单一物品累计数据
    String deleteLastDetailInfoProtocol = "♡♢"; //删除最后的detail数据

    //签子部分
    String portraitOutputProtocol = "▲▼";//上传用户头像
    String portraitInputProtocol = "△▽";//下载用户头像
    String ChangeUserSignProtocol = "○○";
    String GetUserSignsProtocol = "△△";
    //教程页面界面
    String InClassRoomProtocol = "■▒";    //向服务器发送进入教学房申请的协议
}
