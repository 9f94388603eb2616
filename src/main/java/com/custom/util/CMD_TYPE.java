package com.custom.util;

/**
 * Adding or reordering constants changes the ordinal() of those after it.
 */
public enum CMD_TYPE {
	NORMAL_LOC/** 正常定位 */
	, RECORD/** 录音 */
	, EMERGENCY_LOC/** 紧急定位 */
	, IDLE/**空闲状态*/
	;
}
