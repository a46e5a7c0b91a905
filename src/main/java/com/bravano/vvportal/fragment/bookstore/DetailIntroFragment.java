/*
 * Shows the introduction tab of a book's detail page: the intro text, a row of tag views and, when
 * related books exist, a paged carousel of them with a dot indicator. The BookDetail goes into the
 * arguments in newInstance and is read back in onCreate, and views are filled only when one was
 * found. DetailWorker.setBookMark is given this fragment as click listener, and onClick treats the
 * clicked view's text as a search word. The detail and search listeners should be set through
 * setFragClickListeners before the view is created, because setViewData hands the detail listener
 * to the pager adapter at that time.
 */
package com.bravano.vvportal.fragment.bookstore;

import android.app.Activity;
import android.os.Bundle;
import android.support.v4.view.ViewPager;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.bravano.vvportal.R;
import com.bravano.vvportal.activity.BookStoreActivity;
import com.bravano.vvportal.customview.FlowLayout;
import com.bravano.vvportal.entity.BookDetail;
import com.bravano.vvportal.fragment.VVPBaseFragment;
import com.bravano.vvportal.interfaces.OnOpenBookDetailListener;
import com.bravano.vvportal.interfaces.OnOpenSearchListener;
import com.bravano.vvportal.tools.TextTool;
import com.bravano.vvportal.tools.UITool;
import com.bravano.vvportal.viewpager.adapter.AdapterBookDetail;
import com.bravano.vvportal.worker.network.RequestWorker;
import com.bravano.vvportal.worker.uiworker.DetailWorker;
import com.bravano.vvportal.worker.uiworker.FragmentWorker;
import com.viewpagerindicator.CirclePageIndicator;

public class DetailIntroFragment extends VVPBaseFragment implements View.OnClickListener {

	/**
	 * Read from the arguments in onCreate; stays null when no arguments were set, and then
	 * onCreateView leaves every view empty.
	 */
	private BookDetail bookDetail;
	/**
	 * Host activity, cast in onAttach, so attaching to any other activity type throws
	 * ClassCastException; used only for the network error toast.
	 */
	private BookStoreActivity mActivity;

	private FlowLayout mFlowLayout;
	private ViewPager mPager;
	private CirclePageIndicator mIndicator;
	private TextView tvIntro;
	private View pagerTitle;
	private View pagerGroup;
	private View pagerBl;
	private View bookmark;
	private View blBookmark;

	private OnOpenBookDetailListener mOnOpenBookDetailListener;
	private OnOpenSearchListener mOnOpenSearchListener;

	public static DetailIntroFragment newInstance(BookDetail bookDetail) {
		DetailIntroFragment frag = new DetailIntroFragment();

		Bundle args = new Bundle();
		// The key "data" must match the one onCreate reads, or bookDetail stays null.
		args.putSerializable("data", bookDetail);
		frag.setArguments(args);

		return frag;
	}

	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);

		mActivity = (BookStoreActivity) activity;
	}

	@Override
	public void onDetach() {
		super.onDetach();

		FragmentWorker.fragmentBugFix(this);
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		Bundle args = getArguments();
		if (args != null) {
			bookDetail = (BookDetail) args.getSerializable("data");
		}
	}

	/**
	 * The search listener is used in onClick without a null check, so it must be set before any
	 * tag can be clicked.
	 */
	public void setFragClickListeners(OnOpenBookDetailListener onOpenBookDetailListener, OnOpenSearchListener onOpenSearchListener) {
		mOnOpenBookDetailListener = onOpenBookDetailListener;
		mOnOpenSearchListener = onOpenSearchListener;
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.fragment_book_detail_intro, container, false);

		getViews(view);
		setViews();

		if (bookDetail != null) {
			setViewData();
		}

		return view;
	}

	/**
	 * Precondition: bookDetail is non-null, which onCreateView checks before calling.
	 */
	private void setViewData() {
		// 简介
		TextTool.setText(tvIntro, bookDetail.book.intro);
		// 标签
		DetailWorker.setBookMark(bookDetail, getActivity(), mFlowLayout, blBookmark, bookmark, this);
		// 更多书籍
		if (bookDetail.relativeBooks.size() != 0) {

			// The title, pager group and divider are shown or hidden together, so the heading
			// never appears without books.
			pagerTitle.setVisibility(View.VISIBLE);
			pagerGroup.setVisibility(View.VISIBLE);
			pagerBl.setVisibility(View.VISIBLE);

			// The child fragment manager is used because the carousel pages are fragments nested
			// inside this one.
			mPager.setAdapter(new AdapterBookDetail(getChildFragmentManager(), bookDetail.relativeBooks, mOnOpenBookDetailListener));
			// CirclePageIndicator.setViewPager requires the pager to already have an adapter, so
			// this must follow setAdapter.
			mIndicator.setViewPager(mPager);
		} else {
			pagerTitle.setVisibility(View.GONE);
			pagerGroup.setVisibility(View.GONE);
			pagerBl.setVisibility(View.GONE);
		}
	}

	private void setViews() {
		
	}

	private void getViews(View view) {
		mFlowLayout = (FlowLayout) view.findViewById(R.id.book_detail_flow_layout);
		mPager = (ViewPager) view.findViewById(R.id.pager_book_detail);
		mIndicator = (CirclePageIndicator) view.findViewById(R.id.book_detail_pager_indicator);
		tvIntro = (TextView) view.findViewById(R.id.tv_book_detail_intro_text);
		pagerTitle = view.findViewById(R.id.tv_book_detail_more_book);
		pagerGroup = view.findViewById(R.id.book_detal_ll1);
		pagerBl = view.findViewById(R.id.book_detail_bl2);
		bookmark = view.findViewById(R.id.tv_book_detail_bookmark);
		blBookmark = view.findViewById(R.id.book_detail_bl_bookmark);
	}

	@Override
	public void onClick(View v) {
		// A click that quickClick reports as too quick is dropped; when offline a toast is shown
		// instead of a search.
		if (!UITool.quickClick()) {
			if (RequestWorker.networkIsAvailable()) {
				// Assumes the clicked view is a TextView; empty tag text opens no search.
				String word = ((TextView) v).getText().toString();
				if (!TextUtils.isEmpty(word)) {
					mOnOpenSearchListener.onOpenSearch(word);
				}
			} else {
				mActivity.networkErrorToast();
			}
		}
	}
}
