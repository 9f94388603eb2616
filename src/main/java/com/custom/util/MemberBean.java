/*
 * Mutable record for one member number, with plain getters and setters and no validation, so any
 * int is accepted for flag and action. Nothing in this class interprets those codes. toString
 * prints all five fields on one line for logging.
 */
package com.custom.util;

/**
 * 家庭成员/白名单中的一个号码
 */
public class MemberBean {

	/**
	 * 0 自己，1 主账号，2 自己并且是主账号，3 自定义号码
	 */
	private int flag;
	private boolean canEdit;
	private String account;
	private String relation;
	/**
	 * 待同步的操作：1 删除，2 添加/修改
	 */
	private int action;

	public int getFlag() {
		return flag;
	}

	public void setFlag(int flag) {
		this.flag = flag;
	}

	public boolean isCanEdit() {
		return canEdit;
	}

	public void setCanEdit(boolean canEdit) {
		this.canEdit = canEdit;
	}

	public String getAccount() {
		return account;
	}

	public void setAccount(String account) {
		this.account = account;
	}

	public String getRelation() {
		return relation;
	}

	public void setRelation(String relation) {
		this.relation = relation;
	}

	public int getAction() {
		return action;
	}

	public void setAction(int action) {
		this.action = action;
	}

	@Override
	public String toString() {
		return "MemberBean [flag=" + flag + ", canEdit=" + canEdit
				+ ", account=" + account + ", relation=" + relation
				+ ", action=" + action + "]";
	}
}
