/*
 * Holds the six views of one item_contact row for ContactsAdapter and hands the item click and
 * long-click listeners to the BaseViewHolder constructor.
 */
package com.example.secondbracelet.activity;

import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.example.kidproject.R;
import com.example.secondbracelet.fragment.BaseViewHolder;

public class ContactsViewHolder extends BaseViewHolder {
    public TextView tvGroup;
    public LinearLayout layoutItem;
    public ImageView ivHeadImg;
    public TextView tvName;
    public TextView tvPhoneNum;
    public TextView tvEdit;

    public ContactsViewHolder(View itemView, BaseViewHolder.RecyclerItemClickListener clickListener,
                              BaseViewHolder.RecyclerItemLongClickListener clickLongListener) {
        super(itemView, clickListener, clickLongListener);

        // Views are looked up once per holder here, so each bind only sets their contents.
        tvGroup = (TextView) itemView.findViewById(R.id.tv_group);
        layoutItem = (LinearLayout) itemView.findViewById(R.id.layout_item);
        ivHeadImg = (ImageView) itemView.findViewById(R.id.iv_head_img);
        tvName = (TextView) itemView.findViewById(R.id.tv_name);
        tvPhoneNum = (TextView) itemView.findViewById(R.id.tv_phone_num);
        tvEdit = (TextView) itemView.findViewById(R.id.tv_edit);

    }
}
