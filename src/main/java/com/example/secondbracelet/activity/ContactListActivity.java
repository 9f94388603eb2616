/*
 * Shows the watch's contact list and holds local additions, edits and deletions in a queue until
 * the user syncs them. onCreate draws any member map cached in DemoApplication right away, and in
 * every branch it also refetches through GetMemberTask, whose getMember callback rebuilds mList
 * via doList. The add/edit dialog and the long-press delete change mList and push MemberBean
 * entries onto syncList, with action 2 to add and 1 to remove. startSyncList sends syncList with
 * EditWhiteListTask; editResult applies it to memberMap, clears it and refetches. While syncList
 * is not empty, both back paths ask before leaving.
 */
package com.example.secondbracelet.activity;

import android.app.Activity;
import android.app.ProgressDialog;
import android.os.Bundle;
import android.support.v7.widget.DefaultItemAnimator;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.widget.TextView;

import com.belratro.runnable.EditWhiteListTask;
import com.belratro.runnable.GetMemberTask;
import com.custom.util.FilePreferenceStoreUtil;
import com.custom.util.MemberBean;
import com.example.customerAlertDialog.AlertDialog_AddPhoneNum;
import com.example.customerAlertDialog.AlertDialog_Message;
import com.example.kidproject.R;
import com.example.kidproject.ToastUtil;
import com.example.push.DemoApplication;
import com.example.secondbracelet.fragment.BaseViewHolder;
import com.zendatro.oauth.MiscUtil;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * 类名：ContactListActivity.java 类描述:通讯录（可增加或删除,同步到手表）
 */
public class ContactListActivity extends Activity implements GetMemberTask.OnGetMembers, View.OnClickListener,
        EditWhiteListTask.OnCallBackResult, BaseViewHolder.RecyclerItemLongClickListener {

    /**
     * Holds the activity's mList by reference after setList, so the activity changes mList and
     * then calls setList again to redraw.
     */
    private ContactsAdapter mAdapter;
    /**
     * Reassigned on each showEditMembersDialog call, so the button listeners act on the dialog
     * built last.
     */
    private AlertDialog_AddPhoneNum dialog;

    /**
     * Rows in display order: the first-slot member, the second-slot member, the guardian members,
     * then the editable custom entries.
     */
    private ArrayList<MemberBean> mList = new ArrayList<>();
    /**
     * Changes not yet sent, each with action 1 (delete) or 2 (add); it is cleared only after a
     * sync returns 200.
     */
    private ArrayList<MemberBean> syncList = new ArrayList<>();
    /**
     * Keyed by account; taken from DemoApplication at start and replaced by each successful
     * GetMemberTask result.
     */
    private HashMap<String, MemberBean> memberMap;
    private AlertDialog_Message deleteDialog;
    /**
     * Count of non-editable rows at the head of mList, so mList.size() - unWhiteSize is the number
     * of custom entries.
     */
    private int unWhiteSize;
    private ProgressDialog mProgressDialog;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_contact_list);

        initTitleBar();

        RecyclerView rvContact = (RecyclerView) findViewById(R.id.recycler_contacts);
        findViewById(R.id.btn_sync_list).setOnClickListener(this);

        LinearLayoutManager llm = new LinearLayoutManager(this);
        llm.setOrientation(LinearLayoutManager.VERTICAL);
        rvContact.setLayoutManager(llm);
        rvContact.setItemAnimator(new DefaultItemAnimator());
        rvContact.setHasFixedSize(true);
        mAdapter = new ContactsAdapter(this);
        mAdapter.setOnItemLongClickListener(this);
        rvContact.setAdapter(mAdapter);

        memberMap = DemoApplication.getInstance().getMemberMap();
        // Each branch fetches from the server; a non-empty cached map is also drawn first, so the
        // list shows before the task returns.
        if (memberMap != null) {
            if (memberMap.size() != 0) {
                doList();
                getMemberFromServer();
            } else {
                Log.e("getMemberFromServer", "memberMap.size is 0");
                getMemberFromServer();
            }
        } else {
            Log.e("getMemberFromServer", "memberMap is null");
            getMemberFromServer();
        }
    }

    /**
     * Sorts memberMap into fixed slots and rebuilds mList. mList must be empty, which onCreate and
     * getMember ensure. If several members share flag 0 or 2, or flag 1, the last one the iterator
     * gives fills that slot.
     */
    private void doList() {
        Set<String> set = memberMap.keySet();
        Iterator<String> iter = set.iterator();
        String key;
        MemberBean memberBean;
        MemberBean firBean = null;
        MemberBean secBean = null;

        ArrayList<MemberBean> member = new ArrayList<>();
        ArrayList<MemberBean> white = new ArrayList<>();
        while (iter.hasNext()) {
            key = iter.next();
            memberBean = memberMap.get(key);
            // Flags 0 and 2 fill the first slot and flag 1 the second, whatever canEdit says; only
            // members with other flags are split by canEdit.
            int flag = memberBean.getFlag();
            //主手机号
            if (flag == 0 || flag == 2) {
                firBean = memberBean;
                continue;
            }
            if (flag == 1) {
                secBean = memberBean;
                continue;
            }
            boolean canEdit = memberBean.isCanEdit();
            if (canEdit) {
                //自定义成员通讯录
                white.add(memberBean);
                continue;
            }
            //监护成员
            member.add(memberBean);
        }

        // Drops custom entries whose normalised number already belongs to the first, second or a
        // guardian member. After a removal, i is set to -1 so the loop's i++ restarts the scan at
        // index 0 over the shifted list. Example: white [A, B] with B matching a guardian: A
        // passes, B is removed at i=1, the scan restarts at A and ends.
        int whiteSize = white.size();
        if (whiteSize != 0) {
            for (int i = 0; i < white.size(); i++) {
                MemberBean whiteBean = white.get(i);
                String whiteNum = MiscUtil.getNumber(whiteBean.getAccount());

                if (firBean != null) {
                    String firNum = MiscUtil.getNumber(firBean.getAccount());
                    if (firNum.equals(whiteNum)) {
                        white.remove(i);
                        i = -1;
                        continue;
                    }
                }

                if (secBean != null) {

                    String secNum = MiscUtil.getNumber(secBean.getAccount());
                    if (secNum.equals(whiteNum)) {
                        white.remove(i);
                        i = -1;
                        continue;
                    }
                }

                int memberSize = member.size();
                if (memberSize != 0) {
                    for (int j = 0; j < memberSize; j++) {
                        MemberBean memberB = member.get(j);
                        String memberNum = MiscUtil.getNumber(memberB.getAccount());
                        if (memberNum.equals(whiteNum)) {
                            white.remove(i);
                            i = -1;
                            break;
                        }
                    }
                }
            }
        }

        // A missing first or second bean leaves a null in its slot, which removeAll takes out.
        mList.add(0, firBean);
        mList.add(1, secBean);
        mList.addAll(2, member);
        mList.removeAll(Collections.singleton(null));

        // Taken after the null slots are gone, so only real rows count. Example: first present,
        // second absent and two guardians give [first, null, g1, g2], then three rows, so
        // unWhiteSize is 3.
        unWhiteSize = mList.size();
        mAdapter.setUnWhiteSize(unWhiteSize);

        // Custom entries go after the fixed rows. With two of them the list holds 5, and the
        // adapter header shows 5 - 3 = 2 of 4.
        mList.addAll(mList.size(), white);
        mList.remove(null);

        mAdapter.setList(mList);
    }


    /**
     * 从服务器获取最新数据
     */
    private void getMemberFromServer() {
        // The progress dialog stays up until getMember runs, which dismisses it on success and on
        // failure.
        this.showProgressDialog("获取通讯录列表...");
        GetMemberTask task = new GetMemberTask(getBaseContext(), DemoApplication.getInstance().deviceId);
        task.setOnGetMembers(this);
        task.execute();
    }


    /**
     * 初始化标题
     */
    private void initTitleBar() {

        TextView tvTitle = (TextView) findViewById(R.id.titlebar_title);
        findViewById(R.id.titlebar_back).setOnClickListener(this);
        findViewById(R.id.titlebar_add).setOnClickListener(this);

        tvTitle.setText("手表通讯录");
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.titlebar_back:
                // Leaving with unsent changes goes through showExitDialog instead of closing at
                // once.
                if (syncList.size() != 0) {
                    showExitDialog();
                } else {
                    finish();
                }
                break;
            case R.id.titlebar_add:
                int support = DemoApplication.getInstance().getDeviceSupport(DemoApplication.getInstance().deviceId);
                // Only device support values 1 and 3 allow adding. The cap of 4 counts custom rows
                // only: with unWhiteSize 3 and 6 rows, 6 - 3 = 3 < 4 lets one more in, and at 7
                // rows the list is full.
                if (support == 1 || support == 3) {
                    if (mList.size() - unWhiteSize < 4) {
                        showEditMembersDialog("添加", null, -1);
                    } else {
                        ToastUtil.show(getBaseContext(), "通讯录列表已满！");
                    }
                } else {
                    ToastUtil.show(getBaseContext(), "当前手表不支持添加通讯录");
                }
                break;
            case R.id.btn_sync_list:
                startSyncList(true);
                break;
        }
    }

    /**
     * @param needProgress 是否需要进度框
     */
    private void startSyncList(boolean needProgress) {
        // An empty queue means nothing has changed since the last sync, so no request is sent.
        if (syncList.size() == 0) {
            ToastUtil.show(getBaseContext(), "请不要同步相同信息");
        } else {
            if (needProgress) {
                showProgressDialog("同步中...");
            }

            String pid = DemoApplication.getInstance().deviceId;
            EditWhiteListTask task = new EditWhiteListTask(getBaseContext(), pid);
            // Passes the live syncList, which is cleared only by editResult on status 200, so
            // after a failed sync the same changes are still queued for a retry.
            task.setParams(syncList);
            task.setOnCallBackResult(this);
            task.execute();
        }
    }

    @Override
    public void getMember(int status, String pid, String currentAccount, HashMap<String, MemberBean> memberHashMap) {
        // Any other status keeps the current mList and memberMap.
        if (status == 200) {
            memberMap = memberHashMap;
            DemoApplication.getInstance().addReLationMap(pid, memberMap);
            // Looks up the signed-in account in the new map and stores its relation for this
            // account and device id.
            MemberBean memberBean = memberMap.get(currentAccount);
            String relation = memberBean.getRelation();
            FilePreferenceStoreUtil.getInstance(getBaseContext()).storeUserNDevRelation(currentAccount, pid, relation);
            // doList inserts at fixed indices 0 and 1, so the old rows have to be cleared first.
            if (mList.size() != 0) {
                mList.clear();
            }
            doList();
        } else {
            ToastUtil.show(getBaseContext(), "列表获取失败");
        }
        dismissProgressDialog();
    }

    public void showEditMembersDialog(String posText, final MemberBean bean, final int position) {
        dialog = new AlertDialog_AddPhoneNum(this);

        if (bean != null) {
            dialog.setTitle("修改成员信息");
            dialog.setEditTextInfo(bean.getRelation(), bean.getAccount());
        }

        dialog.setNegativeButton("取消", new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
            }
        });

        dialog.setPositiveButton(posText, new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                final String inserName = dialog.getInputName();
                final String inserNum = dialog.getInputNum();

                // The checks run in order: illegal characters, empty name, then a number length of
                // 9 to 12 inclusive. The first failure shows a toast and leaves the dialog open.
                boolean charIllegal = isCharIllegal(inserName);
                if (charIllegal) {
                    ToastUtil.show(getBaseContext(), "输入包含非法字符,请重新输入");
                } else if (inserName.length() == 0) {
                    ToastUtil.show(getBaseContext(), "名字不能为空");
                } else if (inserNum.length() >= 9 && inserNum.length() <= 12) {

                    int size = mList.size();
                    MemberBean memberBean;
                    // Checks every row through MiscUtil.getNumber. An exact name-and-number match
                    // is rejected first, and in add mode any matching number is rejected. The
                    // edited row's own position is then skipped, so keeping its name is not
                    // flagged, while any other row with the same name is.
                    for (int i = 0; i < size; i++) {
                        memberBean = mList.get(i);
                        String name = memberBean.getRelation();
                        String account = MiscUtil.getNumber(memberBean.getAccount());
                        if (inserNum.equals(account) && inserName.equals(name)) {
                            ToastUtil.show(getBaseContext(), "该成员已存在");
                            return;
                        }

                        if (bean == null) {
                            if (inserNum.equals(account)) {
                                ToastUtil.show(getBaseContext(), "该号码已存在");
                                return;
                            }
                        }

                        if (i == position) {
                            continue;
                        }

                        if (inserName.equals(name)) {
                            ToastUtil.show(getBaseContext(), "名字重复了，换一个吧");
                            return;
                        }
                    }

                    // In edit mode the old entry is queued for deletion only when its number
                    // changed, so a rename alone queues just the new entry. If both name and
                    // number are unchanged, the dialog closes with nothing queued.
                    boolean needDelete = true;

                    if (bean != null) {
                        boolean sameAccount = bean.getAccount().equals(inserNum);
                        boolean sameRelation = bean.getRelation().equals(inserName);
                        if (sameAccount && sameRelation) {
                            dialog.dismiss();
                            return;
                        }
                        needDelete = !bean.getAccount().equals(inserNum);
                    }


                    // New and edited entries both become custom rows: editable, flag 3 and action
                    // 2 (add).
                    MemberBean newBean = new MemberBean();
                    newBean.setRelation(inserName);
                    newBean.setAccount(inserNum);
                    newBean.setCanEdit(true);
                    newBean.setFlag(3);
                    newBean.setAction(2);

                    // In add mode bean is null and doList leaves no null in mList, so nothing is
                    // removed. The new row goes to the end, inside the custom section.
                    mList.remove(bean);
                    mList.add(newBean);

                    if (bean != null && needDelete) {
                        // The old bean object itself is marked action 1 and queued ahead of its
                        // replacement.
                        bean.setAction(1);
                        syncList.add(bean);
                        Log.wtf("needDelete", "bean:" + bean.toString());
                    }
                    syncList.add(newBean);
                    dialog.dismiss();
                    mAdapter.setList(mList);
                } else {
                    ToastUtil.show(getBaseContext(), "请输入9~12位的号码");
                }
            }
        });
    }

    /**
     * Only editable rows can be deleted. A row still in the queue (added or edited this session)
     * is just taken out of it; any other row, or a renamed one whose account is on the watch, is
     * queued with action 1.
     */
    @Override
    public void onItemLongClick(View view, final int position) {
        final MemberBean bean = mList.get(position);
        boolean canEdit = bean.isCanEdit();
        // A long press on a non-editable row does nothing.
        if (canEdit) {
            deleteDialog = new AlertDialog_Message(this);
            deleteDialog.setTitle(R.string.hint);
            deleteDialog.setMessage("成员(" + bean.getRelation() + ")将从通讯列表里删除！");
            deleteDialog.setNegativeButton(R.string.cancel, new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    deleteDialog.dismiss();
                }
            });
            deleteDialog.setPositiveButton(R.string.delete, new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Removing before re-adding keeps a single queue entry per bean, whatever
                    // action it held before.
                    if (syncList.contains(bean) && (memberMap == null || !memberMap.containsKey(bean.getAccount()))) {
                        syncList.remove(bean);
                    } else {
                        syncList.remove(bean);
                        bean.setAction(1);
                        syncList.add(bean);
                    }
                    mList.remove(bean);
                    deleteDialog.dismiss();
                    mAdapter.setList(mList);
                }
            });
        }
    }

    /**
     * One dialog is created on first use and reused; each call only changes its message and shows
     * it.
     */
    private void showProgressDialog(String text) {
        if (mProgressDialog == null) {
            mProgressDialog = new ProgressDialog(this);
        }
        mProgressDialog.setMessage(text);
        mProgressDialog.show();
    }

    private void dismissProgressDialog() {
        if (mProgressDialog != null && mProgressDialog.isShowing()) {
            mProgressDialog.dismiss();
        }
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        boolean handled;
        // With pending changes super.onKeyDown is skipped, so the back key does not close the
        // screen and the exit dialog decides.
        if (keyCode == KeyEvent.KEYCODE_BACK && syncList.size() != 0) {
            showExitDialog();
            handled = false;
        } else {
            handled = super.onKeyDown(keyCode, event);
        }
        return handled;
    }

    //修改结果
    @Override
    public void editResult(int status, String resp) {
        Log.wtf("status:" + status, "resp:" + resp);
        // On success the queue is applied to memberMap by account, so the local map matches before
        // the refetch: action 1 removes the account and any other action puts it. The loop is
        // skipped when memberMap is null.
        if (status == 200) {
            int size = syncList.size();
            MemberBean memberBean;
            for (int i = 0; memberMap != null && i < size; i++) {
                memberBean = syncList.get(i);
                if (memberBean.getAction() == 1) {
                    memberMap.remove(syncList.get(i).getAccount());
                } else {
                    memberMap.put(memberBean.getAccount(), memberBean);
                }
            }
            // The queue is cleared before the refetch, so leaving afterwards no longer prompts.
            syncList.clear();
            showProgressDialog("更新通讯录列表...");
            getMemberFromServer();
        } else {
            // On failure syncList is kept, so the user can retry or is asked again on leaving.
            ToastUtil.show(getBaseContext(), "同步失败");
            dismissProgressDialog();
        }
    }


    /**
     * "退出" closes the screen without syncing. "同步" starts a sync with progress and closes only the
     * dialog, so the screen stays open for the result.
     */
    private void showExitDialog() {
        final AlertDialog_Message dialog = new AlertDialog_Message(this);
        dialog.setTitle(R.string.hint);
        dialog.setMessage("通讯录列表已改变，仍然不同步退出吗？");
        dialog.setNegativeButton("退出", new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
                dialog.dismiss();
            }
        });
        dialog.setPositiveButton("同步", new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                startSyncList(true);
                dialog.dismiss();
            }
        });
    }

    /**
     * Returns true if the string has any character outside the allowed set: the common CJK
     * ideograph range, word characters, a few listed symbols, punctuation and whitespace. An empty
     * string returns false, which leaves it to the empty-name check that follows.
     */
    private boolean isCharIllegal(String str) {
        Pattern p = Pattern.compile("[^\u4E00-\u9FA5\\w\u2615\u273f\u2665\u266b\u2708\u263b\u2605\u2600\u2614\u270c\\p{Punct}\\p{Space}]+");
        Matcher mat = p.matcher(str);
        return mat.find();
    }
}
