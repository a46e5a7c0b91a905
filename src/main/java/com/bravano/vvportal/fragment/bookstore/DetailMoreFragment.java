/*
 * Shows the extra-information tab of a book's detail page: publisher, category, size, count, page
 * and validity fields from a BookDetail passed through the arguments. Publisher and category text
 * are set directly, then UIWorker.setDetailMoreText receives all six fields plus resources to
 * finish filling them. The category field becomes clickable only when a BookDetail was present,
 * and a click opens a list for that category through the listener given to setFragClickListeners.
 */
package com.bravano.vvportal.fragment.bookstore;

import android.app.Activity;
import android.content.res.Resources;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.bravano.vvportal.R;
import com.bravano.vvportal.entity.BookDetail;
import com.bravano.vvportal.fragment.VVPBaseFragment;
import com.bravano.vvportal.interfaces.OnOpenMoreListener;
import com.bravano.vvportal.tools.TextTool;
import com.bravano.vvportal.tools.UITool;
import com.bravano.vvportal.worker.UIWorker;

public class DetailMoreFragment extends VVPBaseFragment implements View.OnClickListener {

	/**
	 * Null when no arguments were given; then no field is filled and no click listener is
	 * attached.
	 */
	private BookDetail bookDetail;

	private TextView tvPublish;
	private TextView tvCate;
	private TextView tvSize;
	private TextView tvNum;
	private TextView tvPage;
	private TextView tvValid;

	private OnOpenMoreListener mOnOpenMoreListener;

	public static DetailMoreFragment newInstance(BookDetail bookDetail) {
		DetailMoreFragment frag = new DetailMoreFragment();

		Bundle args = new Bundle();
		// The key "data" must match the one onCreate reads back.
		args.putSerializable("data", bookDetail);
		frag.setArguments(args);

		return frag;
	}

	/**
	 * Must be called before the category can be clicked, since onClick calls the listener without
	 * a null check.
	 */
	public void setFragClickListeners(OnOpenMoreListener onOpenMoreListener) {
		mOnOpenMoreListener = onOpenMoreListener;
	}

	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		Bundle args = getArguments();
		if (args != null) {
			bookDetail = (BookDetail) args.getSerializable("data");
		}
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.fragment_book_detail_more, container, false);

		tvPublish = (TextView) view.findViewById(R.id.tv_book_detail_publish_right);
		tvCate = (TextView) view.findViewById(R.id.tv_book_detail_book_category);
		tvSize = (TextView) view.findViewById(R.id.tv_book_detail_book_size);
		tvNum = (TextView) view.findViewById(R.id.tv_book_detail_book_num);
		tvPage = (TextView) view.findViewById(R.id.tv_book_detail_book_page);
		tvValid = (TextView) view.findViewById(R.id.tv_book_detail_book_valid_period);

		// This guard keeps setViews and onClick from reading a null bookDetail; without data the
		// category field stays inert.
		if (bookDetail != null) {
			setViews();
			tvCate.setOnClickListener(this);
		}

		return view;
	}

	private void setViews() {
		Resources res = getResources();
		// 出版社
		TextTool.setText(tvPublish, bookDetail.book.copyright);
		// 分类
		TextTool.setText(tvCate, bookDetail.categoryName);

		UIWorker.setDetailMoreText(tvPage, tvNum, tvSize, tvPublish, tvCate, tvValid, bookDetail, res);
	}

	@Override
	public void onClick(View v) {
		if (!UITool.quickClick()) {
			// Opens the more list for this book's category, with an empty identifier and type 1;
			// bookDetail is non-null here because the click listener is attached only when it was.
			mOnOpenMoreListener.onOpenMoreFragment(bookDetail.categoryId, "", 1, bookDetail.categoryName); 
		}
	}
}
