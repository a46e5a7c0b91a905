/*
 * Shows one discovery category: its title, an optional open count and a grid of child categories
 * built as rows of LinearLayouts. bindModel stores the category id and name, fills the header,
 * then rebuilds the grid from scratch. Taps on the title, the count or a child cell all go to
 * OnOpenMoreListener.onOpenMoreFragment, each with its own id and mode.
 */
package com.bravano.vvportal.recyclerview.viewholder.store;

import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.bravano.vvportal.MyApplication;
import com.bravano.vvportal.R;
import com.bravano.vvportal.entity.Category;
import com.bravano.vvportal.entity.CategoryChild;
import com.bravano.vvportal.interfaces.OnOpenMoreListener;
import com.bravano.vvportal.tools.TextTool;
import com.bravano.vvportal.tools.UITool;
import com.bravano.vvportal.uidimension.DimensionTool;

public class DiscoverCategoryHolder extends RecyclerView.ViewHolder implements View.OnClickListener {

    private final OnOpenMoreListener mOnOpenMoreListener;
    private int categoryId;
    private String categoryName;
    private TextView tvTitle;
    private TextView tvCount;
    private LinearLayout llCategoryChild;
    private final LayoutInflater inflater;

    public DiscoverCategoryHolder(View itemView, LayoutInflater inflater, OnOpenMoreListener mOnOpenMoreListener) {
        super(itemView);
        this.inflater = inflater;
        this.llCategoryChild = (LinearLayout) itemView.findViewById(R.id.ll_discover_category_child);
        getView(itemView);

        tvCount.setOnClickListener(this);
        tvTitle.setOnClickListener(this);
        this.mOnOpenMoreListener = mOnOpenMoreListener;
    }

    private void getView(View itemView) {
        tvTitle = (TextView) itemView.findViewById(R.id.tv_discover_category_title);
        tvCount = (TextView) itemView.findViewById(R.id.tv_discover_category_count);
    }

    public void bindModel(Category category) {
        this.categoryId = category.id;
        this.categoryName = category.name;

        setCategoryNameCount(category);
        generateChild(category);
    }

    private void generateChild(Category category) {
        int size = category.childList.size();

        // Three columns on phones, six on pads.
        int columnCount = 3;

        if (DimensionTool.isPad()) {
            columnCount = 6;
        }
        int rowCount;

        // The row count is the ceiling of size / columnCount: seven children in three columns give
        // 7 / 3 + 1 = 3 rows.
        if (size % columnCount == 0) {
            rowCount = size / columnCount;
        } else {
            rowCount = size / columnCount + 1;
        }

        // Old rows are removed before the empty check, so a recycled holder bound to a category
        // with no children shows no stale grid.
        llCategoryChild.removeAllViews();
        if (size == 0) return;

        for (int i = 0; i < rowCount; i++) {
            LinearLayout llChild = (LinearLayout) inflater.inflate(R.layout.layout_view_group_linear_layout, null);
            for (int j = 0; j < columnCount; j++) {
                // Cells past the last child are still inflated and added with weight 1 but get no
                // data, which keeps every column equally wide in a partial last row; with seven
                // children in three columns, the last row has one filled cell and two blank ones.
                int position = i * columnCount + j;

                CategoryChild categoryChild = null;
                if (position < size) {
                    categoryChild = category.childList.get(position);
                }

                View v = inflater.inflate(R.layout.item_discover_category_child, null);
                LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, (int) MyApplication.instance.getResources().getDimension(R.dimen.category_item_height), 1);
                llChild.addView(v, params);
                setChildView(v, categoryChild);
            }

            LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
            llCategoryChild.addView(llChild, params);
        }
    }

    private void setCategoryNameCount(Category category) {
        TextTool.setText(tvTitle, categoryName);
        // A zero open count hides the count view, which also removes it as a tap target.
        if (category.openCount == 0) {
            tvCount.setVisibility(View.GONE);
        } else {
            tvCount.setVisibility(View.VISIBLE);
            tvCount.setText(String.valueOf(category.openCount));
        }
    }

    private void setChildView(View v, CategoryChild child) {
        // Blank cells get no listener or tags, so onClick never sees them.
        if (child == null) return;

        v.setOnClickListener(this);
        // The child id and name travel on the view as keyed tags, which onClick reads back.
        v.setTag(R.id.child_category_id, child.id);
        v.setTag(R.id.child_category_name, child.name);

        TextView tvName = (TextView) v.findViewById(R.id.tv_discover_category_child_name);
        TextTool.setText(tvName, child.name);

        TextView tvCount = (TextView) v.findViewById(R.id.tv_discover_category_child_count);
        TextTool.setText(tvCount, String.valueOf(child.openCount));
    }

    @Override
    public void onClick(View v) {
        if (UITool.quickClick()) return;

        int id = v.getId();

        // The count opens the category with mode 1 and the title with mode 2.
        if (id == R.id.tv_discover_category_count) {
            mOnOpenMoreListener.onOpenMoreFragment(categoryId, "", 1, categoryName);
        } else if (id == R.id.tv_discover_category_title) {
            mOnOpenMoreListener.onOpenMoreFragment(categoryId, "", 2, categoryName);
        } else {
            // Any other clicked view is a child cell, since besides the title and count only
            // filled child cells get this listener.
            int childId = (int) v.getTag(R.id.child_category_id);
            String childName = (String) v.getTag(R.id.child_category_name);

            mOnOpenMoreListener.onOpenMoreFragment(childId, "", 1, childName);
        }
    }
}
