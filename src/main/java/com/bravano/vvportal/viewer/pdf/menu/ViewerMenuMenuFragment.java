/*
 * Lists the book's table of contents inside the viewer menu. After the activity is created, the
 * fragment builds a ViewerMenuAdapter from BookActivity's ViewerBookState. The menu entries are
 * passed only when isShowMenu is set; otherwise the list stays empty. Each row shows an entry's
 * title, indented by level, and its page, and a tap sends that page to the activity through
 * OnViewerMenuClickListener. In shidu mode, entries past the free pages are greyed out and taps on
 * them are ignored.
 */
package com.bravano.vvportal.viewer.pdf.menu;

import android.app.Activity;
import android.app.Fragment;
import android.content.Context;
import android.graphics.Color;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.bravano.vvportal.R;
import com.bravano.vvportal.viewer.activity.BookActivity;
import com.bravano.vvportal.viewer.pdf.entity.BookMenu;
import com.bravano.vvportal.viewer.pdf.variables.ViewerBookState;

import java.util.ArrayList;

public class ViewerMenuMenuFragment extends Fragment {
    private RecyclerView rv;
    private BookActivity mActivity;
    private ViewerBookState bookState;

    public static ViewerMenuMenuFragment newInstance() {
        return new ViewerMenuMenuFragment();
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        // Throws ClassCastException under any other activity; onCreateView reads bookState through
        // this field.
        mActivity = (BookActivity) activity;
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.viewer_fragement_menu_menu, container, false);
        bookState = mActivity.bookState;
        getViews(v);
        return v;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // The list is filled here rather than in onCreateView; bookState and rv are already set by
        // then.
        setViews();
    }

    private void setViews() {
        rv.setHasFixedSize(true);
        rv.setOverScrollMode(View.OVER_SCROLL_NEVER);
        rv.setLayoutManager(new LinearLayoutManager(mActivity));
        ArrayList<BookMenu> bookMenuArray = null;
        // With isShowMenu off, the adapter receives null and shows no rows.
        if (bookState.isShowMenu) {
            bookMenuArray = bookState.bookMenuArray;
        }
        // BookActivity is both the context and the listener, so it has to implement
        // OnViewerMenuClickListener.
        final ViewerMenuAdapter adapter = new ViewerMenuAdapter(mActivity, mActivity, bookMenuArray);
        rv.post(new Runnable() {
            @Override
            public void run() {
                rv.setAdapter(adapter);
            }
        });
    }

    private void getViews(View v) {
        rv = v.findViewById(R.id.rv_menu_menu);
    }

    class ViewerMenuAdapter extends RecyclerView.Adapter<ViewerMenuHolder> {

        private final LayoutInflater mInflater;
        private OnViewerMenuClickListener listener;
        private final ArrayList<BookMenu> menuList;

        public ViewerMenuAdapter(Context context, OnViewerMenuClickListener listener, ArrayList<BookMenu> mOutline) {
            mInflater = LayoutInflater.from(context);
            this.listener = listener;
            // Null is replaced with an empty list, so getItemCount and onBindViewHolder need no
            // null checks.
            if (mOutline == null) {
                this.menuList = new ArrayList<>();
            } else {
                this.menuList = mOutline;
            }
        }


        @Override
        public ViewerMenuHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            // Reuses the bookmark row layout and its title and page view ids.
            View v = mInflater.inflate(R.layout.viewer_item_menu_bookmark, parent, false);
            ViewerMenuHolder vh = new ViewerMenuHolder(v);
            vh.setOnViewerMenuClickListener(listener);
            return vh;
        }

        @Override
        public void onBindViewHolder(ViewerMenuHolder holder, int position) {
            BookMenu outlineItem = menuList.get(position);
            holder.bindModel(outlineItem);
        }

        @Override
        public int getItemCount() {
            return menuList.size();
        }

    }

    /**
     * A non-static inner class, so bindModel and onClick read the fragment's bookState directly.
     */
    class ViewerMenuHolder extends RecyclerView.ViewHolder implements View.OnClickListener {

        private TextView tvTitle;
        private TextView tvPage;
        private OnViewerMenuClickListener listener;
        private int page;

        public ViewerMenuHolder(View itemView) {
            super(itemView);
            getHolderViews(itemView);
            itemView.setOnClickListener(this);
        }

        private void getHolderViews(View itemView) {
            tvTitle = itemView.findViewById(R.id.tv_viewer_bookmark_title);
            tvPage = itemView.findViewById(R.id.tv_viewer_bookmark_page);
        }

        public void bindModel(BookMenu outlineItem) {
            page = outlineItem.menuPage;
            StringBuilder sb = new StringBuilder();
            // Level 1 adds two spaces and level 2 adds four; any other level gets none. For
            // example, a level-2 entry titled Intro is shown as four spaces followed by Intro.
            if (outlineItem.menuLevel == 1) {
                sb.append("  ");
            } else if (outlineItem.menuLevel == 2) {
                sb.append("  ").append("  ");
            }
            sb.append(outlineItem.menuValue);
            // Colours are set in both branches because holders are reused. With bookFreePages 5 in
            // shidu mode, page 6 is grey and page 5 is black.
            if (bookState.shidu && outlineItem.menuPage > bookState.bookFreePages) {
                tvTitle.setTextColor(Color.GRAY);
                tvPage.setTextColor(Color.GRAY);
            } else {
                tvTitle.setTextColor(Color.BLACK);
                tvPage.setTextColor(Color.BLACK);
            }
            tvTitle.setText(sb.toString());
            tvPage.setText(String.valueOf(outlineItem.menuPage));
        }

        public void setOnViewerMenuClickListener(OnViewerMenuClickListener listener) {
            this.listener = listener;
        }

        @Override
        public void onClick(View v) {
            if (listener != null) {
                // Follows the same rule as the grey colouring: in shidu mode, a page past
                // bookFreePages is not passed to the listener.
                if (bookState.shidu && page > bookState.bookFreePages) {
                    return;
                }
                listener.onViewerMenuClick(page);
            }
        }

    }

    public interface OnViewerMenuClickListener {
        void onViewerMenuClick(int page);
    }

}
