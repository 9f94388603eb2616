/*
 * Draws ContactListActivity's mList in two sections, the non-editable rows first and then the
 * editable custom rows. It holds the activity's own list, so the activity changes that list and
 * calls setList again to redraw. It needs unWhiteSize from the activity to show the custom count.
 * Edit taps call back into the activity's showEditMembersDialog, and long presses go to the
 * listener given to each view holder.
 */
package com.example.secondbracelet.activity;

import android.app.Activity;
import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.custom.util.MemberBean;
import com.example.kidproject.R;
import com.example.secondbracelet.fragment.BaseViewHolder;
import com.zendatro.oauth.MiscUtil;

import java.util.ArrayList;

public class ContactsAdapter extends RecyclerView.Adapter<ContactsViewHolder> {
    /**
     * The same object as the activity's list; until setList is called it is null and getItemCount
     * reports 0.
     */
    private ArrayList<MemberBean> mList;
    private int unWhiteSize;
    /**
     * Cast to ContactListActivity when an edit is tapped, so it must be that class.
     */
    private Activity activity;

    public ContactsAdapter(Activity activity) {
        this.activity = activity;
    }

    public void setList(ArrayList<MemberBean> list) {
        mList = list;
        notifyDataSetChanged();
    }

    public void setUnWhiteSize(int unWhiteSize) {
        this.unWhiteSize = unWhiteSize;
    }

    @Override
    public int getItemCount() {
        return mList == null ? 0 : mList.size();
    }

    @Override
    public void onBindViewHolder(ContactsViewHolder contactsViewHolder, final int position) {
        MemberBean bean = mList.get(position);
        String relation = bean.getRelation();
        boolean canEdit = bean.isCanEdit();
        String account = bean.getAccount();
        int flag = bean.getFlag();

        // The avatar is chosen from characters found in the relation text, with a default icon
        // when none match.
        if (relation.contains("爸") || relation.contains("爹")) {
            contactsViewHolder.ivHeadImg.setImageResource(R.drawable.icon_dad);
        } else if (relation.contains("妈") || relation.contains("娘")) {
            contactsViewHolder.ivHeadImg.setImageResource(R.drawable.icon_mon);
        } else {
            contactsViewHolder.ivHeadImg.setImageResource(R.drawable.icon_default_relation);
        }

        Log.wtf("position:" + position, "relation:" + relation + " flag:" + flag);

        // Only the shown string changes: flags 0, 2 and 1 wrap the name in fixed labels, and other
        // flags show the bare name.
        if (flag == 0) {
            relation = "我(" + relation + ")";
        } else if (flag == 2) {
            relation = "我(" + relation + ")主帐号";
        } else if (flag == 1) {
            relation = "主帐号(" + relation + ")";
        }

        contactsViewHolder.tvName.setText(relation);

        account = MiscUtil.getNumber(account);
        contactsViewHolder.tvPhoneNum.setText("电话:" + account);

        // Hidden first because holders are recycled, and shown only on the first row of a section.
        // An editable row heads the custom section when it is at 0 or follows a non-editable row,
        // and its header shows the custom count; for example, 6 rows with unWhiteSize 4 give 2/4.
        contactsViewHolder.tvGroup.setVisibility(View.GONE);
        if (canEdit) {
            if (position == 0 || !mList.get(position - 1).isCanEdit()) {
                contactsViewHolder.tvGroup.setVisibility(View.VISIBLE);
                contactsViewHolder.tvGroup.setText("自定义通讯录" + "(" + (mList.size() - unWhiteSize) + "/4)");
            }
            contactsViewHolder.tvEdit.setVisibility(View.VISIBLE);
            doEdit(position, contactsViewHolder.tvEdit);
            contactsViewHolder.layoutItem.setBackgroundResource(R.drawable.bg_item_1);

        } else {
            // The guardian header appears only at position 0, which holds a non-editable row
            // whenever any exist.
            if (position == 0) {
                contactsViewHolder.tvGroup.setVisibility(View.VISIBLE);
                contactsViewHolder.tvGroup.setText("监护成员");
            }
            contactsViewHolder.tvEdit.setVisibility(View.GONE);
            contactsViewHolder.layoutItem.setBackgroundResource(R.drawable.bg_item_1_nomal);

        }

    }

    /**
     * The position is fixed at bind time, and the row is read from mList again when clicked.
     * notifyDataSetChanged in setList rebinds every row, so positions follow list changes.
     */
    private void doEdit(final int position, TextView tvEdit) {
        tvEdit.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                MemberBean memberBean = mList.get(position);
                ((ContactListActivity)activity).showEditMembersDialog("修改", memberBean, position);
            }
        });

    }

    @Override
    public ContactsViewHolder onCreateViewHolder(ViewGroup viewGroup, int i) {
        Context context = viewGroup.getContext();
        View view = LayoutInflater.from(context).inflate(R.layout.item_contact, viewGroup, false);
        // No item click listener is passed. The long-click listener must be set before holders are
        // created, as the activity does before setAdapter.
        return new ContactsViewHolder(view, null, mClickLongListener);

    }

    private BaseViewHolder.RecyclerItemLongClickListener mClickLongListener;

    public void setOnItemLongClickListener(BaseViewHolder.RecyclerItemLongClickListener clickLongListener) {
        this.mClickLongListener = clickLongListener;
    }
}
