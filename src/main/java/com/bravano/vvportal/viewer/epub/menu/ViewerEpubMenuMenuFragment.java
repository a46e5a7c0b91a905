/*
 * Shows the book's table of contents as a vertical list inside the EPUB viewer, built from the
 * menu entries in the host activity's shared ViewerEpubState. The fragment passes the activity to
 * the adapter as both its context and its click listener. It reads the state in onCreateView and
 * builds the list in onActivityCreated, so the activity's epubState must already be set when the
 * view is created. Rows are indented by menu level, and sections past the trial limit are greyed
 * out and ignore taps; other taps send the section number to the activity.
 */
package com.bravano.vvportal.viewer.epub.menu;

import android.app.Activity;
import android.app.Fragment;
import android.content.Context;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.bravano.vvportal.R;
import com.bravano.vvportal.viewer.activity.EpubActivity;
import com.bravano.vvportal.viewer.epub.entity.EpubMenu;
import com.bravano.vvportal.viewer.epub.variables.ViewerEpubState;

import java.util.ArrayList;

public class ViewerEpubMenuMenuFragment extends Fragment {

    private EpubActivity mActivity;
    private ViewerEpubState epubState;

    private RecyclerView rv;

    public static ViewerEpubMenuMenuFragment newInstance() {
        return new ViewerEpubMenuMenuFragment();
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        // The cast requires the host to be an EpubActivity, and any other activity throws
        // ClassCastException here. setViews also relies on the activity implementing
        // OnViewerEpubMenuClickListener.
        mActivity = (EpubActivity) activity;
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v =  inflater.inflate(R.layout.viewer_fragement_menu_menu, container, false);
        // This reads the shared state from the activity that onAttach stored, and setViews and
        // every holder later read this same reference.
        epubState = mActivity.epubState;
        getViews(v);
        return v;
    }


    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        setViews();
    }

    private void setViews() {
        rv.setHasFixedSize(true);
        rv.setOverScrollMode(View.OVER_SCROLL_NEVER);
        rv.setLayoutManager(new LinearLayoutManager(mActivity));
        // When isShowMenu is false, null is passed on and the adapter falls back to an empty list,
        // so the list shows no rows.
        ArrayList<EpubMenu> bookMenuArray = null;
        if (epubState.isShowMenu) {
            bookMenuArray = epubState.epubMenuArray;
        }
        final ViewerEpubMenuAdapter adapter = new ViewerEpubMenuAdapter(mActivity, mActivity, bookMenuArray);
        // Posting queues setAdapter on the view's message queue, so the adapter is attached after
        // the current main-thread work rather than inside onActivityCreated.
        rv.post(new Runnable() {
            @Override
            public void run() {
                rv.setAdapter(adapter);
            }
        });
    }

    private void getViews(View v) {
        rv = (RecyclerView)v.findViewById(R.id.rv_menu_menu);
    }

    class ViewerEpubMenuAdapter extends RecyclerView.Adapter<ViewerEpubMenuHolder> {

        private final LayoutInflater mInflater;
        private ArrayList<EpubMenu> menuList;
        private OnViewerEpubMenuClickListener listener;

        public ViewerEpubMenuAdapter(Context context, OnViewerEpubMenuClickListener listener, ArrayList<EpubMenu> mOutline) {
            mInflater = LayoutInflater.from(context);
            this.listener = listener;
            // With a null outline the list stays empty, so getItemCount returns 0. A non-null
            // outline is the same list object as epubState.epubMenuArray, not a copy.
            menuList = new ArrayList<>();
            if (mOutline != null) {
                this.menuList = mOutline;
            }
        }

        @Override
        public ViewerEpubMenuHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            View v = mInflater.inflate(R.layout.viewer_item_menu_bookmark, parent, false);
            ViewerEpubMenuHolder vh = new ViewerEpubMenuHolder(v);
            // Every holder gets the same listener when it is created, and binding later changes
            // only the text, the colours and the stored section number.
            vh.setOnViewerMenuClickListener(listener);
            return vh;
        }

        @Override
        public void onBindViewHolder(ViewerEpubMenuHolder holder, int position) {
            EpubMenu outlineItem = menuList.get(position);
            holder.bindModel(outlineItem);
        }

        @Override
        public int getItemCount() {
            return menuList.size();
        }
    }

    class ViewerEpubMenuHolder extends RecyclerView.ViewHolder implements View.OnClickListener {

        private TextView tvTitle;
        private TextView tvPage;
        private int sectionNum;
        private OnViewerEpubMenuClickListener listener;

        private final int titleInvalidColor;
        private final int titleColor;

        public ViewerEpubMenuHolder(View itemView) {
            super(itemView);
            getHolderViews(itemView);
            itemView.setOnClickListener(this);
            // getResources() is the enclosing fragment's, which is why the holder is an inner
            // class and can also read epubState.
            titleInvalidColor = getResources().getColor(R.color.text_outline_title_invalid);
            titleColor = getResources().getColor(R.color.text_outline_title);
        }

        private void getHolderViews(View itemView) {
            tvTitle = (TextView)itemView.findViewById(R.id.tv_viewer_bookmark_title);
            tvPage = (TextView)itemView.findViewById(R.id.tv_viewer_bookmark_page);
            // The page view stays hidden, although bindModel still fills it with the section
            // number.
            tvPage.setVisibility(View.GONE);
        }

        public void bindModel(EpubMenu outlineItem) {
            if (outlineItem != null) {

                // sectionNum is kept so that onClick knows which section to open. A null item
                // leaves the recycled row's previous section, text and colours in place.
                sectionNum = outlineItem.menuSection;

                StringBuilder sb = new StringBuilder();
                // Level 1 gets two leading spaces, level 2 gets four, and any other level gets
                // none. For example, level 2 with "Intro" becomes "    Intro".
                if (outlineItem.menuLevel == 1) {
                    sb.append("  ");
                } else if (outlineItem.menuLevel == 2) {
                    sb.append("  ").append("  ");
                }
                sb.append(outlineItem.menuValue);
                // sections beyond the trial range are shown as unavailable
                if (epubState.shidu && outlineItem.menuSection > epubState.shiduSectionNum) {
                    // For example, with shidu set and shiduSectionNum 3, section 4 is greyed while
                    // section 3 keeps the normal colour.
                    tvTitle.setTextColor(titleInvalidColor);
                    tvPage.setTextColor(titleInvalidColor);
                } else {
                    tvTitle.setTextColor(titleColor);
                    tvPage.setTextColor(titleColor);
                }
                tvTitle.setText(sb.toString());
                tvPage.setText(String.valueOf(outlineItem.menuSection));
            }
        }

        public void setOnViewerMenuClickListener(OnViewerEpubMenuClickListener listener) {
            this.listener = listener;
        }

        @Override
        public void onClick(View v) {
            if (listener != null) {
                // This applies the same rule as the colouring, so a greyed row does nothing when
                // tapped.
                if (!epubState.shidu || sectionNum <= epubState.shiduSectionNum) {
                    listener.onViewerEpubMenuClick(sectionNum);
                }
            }
        }
    }

    /**
     * The host activity implements this and receives the tapped row's menuSection value.
     */
    public interface OnViewerEpubMenuClickListener {
        void onViewerEpubMenuClick(int sectionNum);
    }
}
