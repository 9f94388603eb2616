/*
 * Groups string constants that serve as key or value names; every field of an interface is
 * implicitly public, static and final, so implementing classes or static imports read them without
 * qualification.
 */
package com.example.kidproject;

public interface Constant {

    String STARTFROM = "STARTFROM";
    /**
     * The mode values "ADD" and "EDIT" are separate from the STARTFROM key that may carry them.
     */
    String SAFEGROUND_ADD="ADD";
    String SAFEGROUND_EDIT = "EDIT";
    String EDITFROM = "edit_from";

    /**
     * lat holds the same string as latitude below, so either constant names the same key.
     */
    String lat = "latitude";
    String lng = "longitude";
    String radius = "radius";// 半径
    String ZONENAME="zonename";
    String ADDINFO = "add_info";
    String UPDATEINFO = "update_info";
    String FANWEI = "fanwei";
    String POSTION = "postion";
    String INFO_POS = "info_pos";
    String SAFEADDRESS="SAFEADDRESS";
    // 区间时间段的常量
    String INZONETIME="inzonetime";
    String OUTZONETIME="outzonetime";
    String ITEMINDEX="ITEMINDEX";

    String MESSAGETITLE= "message_title";
    String MESSAGEDETAIL = "message_detail";
    String MESSAGETIME = "message_time";
    //添加接口的id
    public static final String id = "id";
    public static final String alias = "alias";
    public static final String addr = "addr";
    public static final String latitude = "latitude";// 纬度
    public static final String longitude = "longitude";// 经度
    public static final String safezone_list = "safezone_list";
    // 删除安全区域
    public static final String safezone_id = "safezone_id";

    // 新增安全区域时间段
    public static final String in_ts = "in_ts";
    public static final String out_ts = "out_ts";
    public static final String days = "days";
    //获取有效的时间段
    public static final String AVAILABLE_TIME = "available_time";
}
