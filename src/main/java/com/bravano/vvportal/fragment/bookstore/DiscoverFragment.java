/*
 * Hosts the discover section of the book store: a two-page ViewPager with a category page and a
 * ranking page, a title bar whose tabs switch pages and whose button opens search, and a container
 * into which child screens such as book detail, series, more lists and search are pushed. The tag
 * of each pushed screen is kept in fragStack, which survives instance state and is handed to
 * FragmentWorker.checkFrag when the view is created; popDisFrag and popToDis shrink it as child
 * screens are popped. When the activity reports this page selected, category and rank data are
 * requested on a background executor and both pages refresh from stored data. While a child screen
 * is open, the activity's pager scrolling is switched off.
 */
package com.bravano.vvportal.fragment.bookstore;

import android.app.Activity;
import android.app.FragmentManager;
import android.os.Bundle;
import android.support.v4.view.ViewPager;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.bravano.vvportal.MyApplication;
import com.bravano.vvportal.R;
import com.bravano.vvportal.activity.BookStoreActivity;
import com.bravano.vvportal.entity.Book;
import com.bravano.vvportal.fragment.VVPBaseFragment;
import com.bravano.vvportal.interfaces.OnBookItemClickListener;
import com.bravano.vvportal.interfaces.OnDiscoverPageSelectedListener;
import com.bravano.vvportal.interfaces.OnFragReturnClickListener;
import com.bravano.vvportal.interfaces.OnGetBookDetailDataListener;
import com.bravano.vvportal.interfaces.OnOpenBookDetailListener;
import com.bravano.vvportal.interfaces.OnOpenMoreListener;
import com.bravano.vvportal.interfaces.OnOpenSearchListener;
import com.bravano.vvportal.interfaces.VVPRequestCallback;
import com.bravano.vvportal.logs.LogTool;
import com.bravano.vvportal.tools.UITool;
import com.bravano.vvportal.viewpager.adapter.AdapterDiscover;
import com.bravano.vvportal.worker.UIWorker;
import com.bravano.vvportal.worker.network.RequestWorker;
import com.bravano.vvportal.worker.uiworker.DiscoverWorker;
import com.bravano.vvportal.worker.uiworker.FragmentWorker;

import java.util.ArrayList;

public class DiscoverFragment extends VVPBaseFragment implements OnDiscoverPageSelectedListener, ViewPager.OnPageChangeListener, View.OnClickListener,
		OnOpenBookDetailListener, OnOpenMoreListener, OnOpenSearchListener, OnBookItemClickListener, OnFragReturnClickListener, OnGetBookDetailDataListener {

	private AdapterDiscover adapter;
	private BookStoreActivity mActivity;
	private ViewPager pager;
	private TextView btnPop;
	private TextView btnCategory;
	private ImageView btnSearch;
	private ImageView btnScan;
	private View popBg;
	private View cateBg;
	private View rlTitle;

	/**
	 * Made unique with the creation time in onCreate; onDestroy cancels every queued request
	 * carrying it.
	 */
	private String VOLLEY_TAG;
	/**
	 * Mirrors the pager's selected page so a tab click can skip reselecting the page already
	 * shown; only setCurrentPage changes it.
	 */
	private int currentPage = PAGE_CATE;
	/**
	 * Tags of pushed child screens in push order, the last entry being the top one.
	 */
	public ArrayList<String> fragStack;

	private static final String KEY_FRAG_STACK = "KEY_FRAG_STACK";
	/**
	 * Pager positions: category is page 0, ranking page 1; getCateFragment and getPopFragment cast
	 * according to this order.
	 */
	private static final int PAGE_CATE = 0;
	private static final int PAGE_POP = 1;
	private static final String BACK_STACK = null;

	public static DiscoverFragment newInstance() {
		return new DiscoverFragment();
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
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);

		// Registration waits until the activity is created; from then on the activity's page
		// selection calls onDiscoverPageSelected.
		mActivity.setOnDiscoverPageSelectedListener(this);
	}

	@Override
	public void onDestroy() {
		MyApplication.instance.mRequestQueue.cancelAll(VOLLEY_TAG);

		super.onDestroy();
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// 设置tag
		VOLLEY_TAG = "frag_discover" + System.currentTimeMillis();

		// On recreation the saved tag list is taken back from onSaveInstanceState; a fresh
		// fragment starts with an empty stack.
		if (savedInstanceState != null) {
			fragStack = savedInstanceState.getStringArrayList(KEY_FRAG_STACK);
		} else {
			fragStack = new ArrayList<String>();
		}
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.fragment_discover, container, false);

		getViews(view);
		setViews();
		setListeners();

		// Runs after the pager and listeners are ready, and receives the saved state and the tag
		// stack along with this fragment in each listener role.
		FragmentWorker.checkFrag(savedInstanceState, getChildFragmentManager(),
				fragStack,
				this, this, this, this, this);

		return view;
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);

		outState.putStringArrayList(KEY_FRAG_STACK, fragStack);
	}

	private void getViews(View view) {
		pager = (ViewPager) view.findViewById(R.id.pager_discover_fragment);
		btnSearch = (ImageView) view.findViewById(R.id.btn_dis_search);
		btnScan = (ImageView) view.findViewById(R.id.btn_dis_scan);
		btnCategory = (TextView) view.findViewById(R.id.dis_title_category);
		btnPop = (TextView) view.findViewById(R.id.dis_title_pop);
		popBg = view.findViewById(R.id.rl_category_pop);
		cateBg = view.findViewById(R.id.rl_category_category);
		rlTitle = view.findViewById(R.id.rl_dis_title);
	}

	private void setViews() {
		btnScan.setVisibility(View.GONE);

		// The child fragment manager is used because the page fragments are nested inside this
		// fragment.
		adapter = new AdapterDiscover(getChildFragmentManager(), this, this);
		pager.setAdapter(adapter);

		// 标题栏主题色 default
		UIWorker.setTitleBarThemeColor(rlTitle);
		UIWorker.setDiscoverTVThemeColorDef(btnPop, btnCategory, popBg);
	}

	private void setListeners() {
		pager.setOnPageChangeListener(this);
		btnCategory.setOnClickListener(this);
		btnPop.setOnClickListener(this);
		btnSearch.setOnClickListener(this);
		btnScan.setOnClickListener(this);

		// 触摸事件 屏蔽ViewPager
		rlTitle.setOnTouchListener(new View.OnTouchListener() {

			@Override
			public boolean onTouch(View v, MotionEvent event) {
				return true;
			}

		});
	}

	/**
	 * Both requests pass whetherCheck true, so each is sent only when
	 * RequestWorker.needSendRequest allows it; the refresh from stored data runs at once without
	 * waiting for any response.
	 */
	@Override
	public void onDiscoverPageSelected() {
		// 发送请求
		getCategoryData(VOLLEY_TAG, true);
		getRankData(VOLLEY_TAG, true);
		// 刷新数据
		refreshPopDataFromDb();
		refreshCateDataFromDb();
	}

	/**
	 * 分类
	 * 
	 * @param VOLLEY_TAG
	 * @param whetherCheck
	 *            为true检查时间间隔 将会影响切换页签的数据刷新 为false时则不检查时间间隔
	 */
	public void getCategoryData(final String VOLLEY_TAG, final boolean whetherCheck) {
		// When offline nothing is sent and no toast is shown.
		if (RequestWorker.networkIsAvailable()) {
			// Runs on the shared executor; an exception thrown while checking or starting the
			// request shows the network toast and is logged.
			MyApplication.instance.executorService.execute(new Runnable() {
				public void run() {
					try {
						if (!whetherCheck) {
							actionGetCategory(VOLLEY_TAG);
						} else {
							// Category passes 1 to needSendRequest here, while the rank request
							// passes 2.
							if (RequestWorker.needSendRequest(1)) {
								actionGetCategory(VOLLEY_TAG);
							}
						}
					} catch (Exception e) {
						mActivity.networkErrorToast();
						LogTool.error(e);
						return;
					}
				}
			});
		}
	}

	private void actionGetCategory(final String VOLLEY_TAG) {
		RequestWorker.getCategory(VOLLEY_TAG, new VVPRequestCallback() {

			@Override
			public void onResponse(String response) {
				// The response goes to DiscoverWorker.parseCategory only; nothing in this fragment
				// refreshes when parsing ends.
				DiscoverWorker.parseCategory(response);
			}

			@Override
			public void onError() {
				mActivity.networkErrorToast();
			}

		});
	}

	/**
	 * 排行 新上架
	 * 
	 * @param VOLLEY_TAG
	 * @param whetherCheck
	 *            为true检查时间间隔 将会影响切换页签的数据刷新 为false时则不检查时间间隔
	 */
	public void getRankData(final String VOLLEY_TAG, final boolean whetherCheck) {
		if (RequestWorker.networkIsAvailable()) {
			MyApplication.instance.executorService.execute(new Runnable() {
				public void run() {
					try {
						if (!whetherCheck) {
							actionGetRank(VOLLEY_TAG);
						} else {
							if (RequestWorker.needSendRequest(2)) {
								actionGetRank(VOLLEY_TAG);
							}
						}
					} catch (Exception e) {
						mActivity.networkErrorToast();
						LogTool.error(e);
						return;
					}
				}
			});
		}
	}

	private void actionGetRank(final String VOLLEY_TAG) {
		// Same flow as actionGetCategory, but through getPageData with 2 and parseRankData.
		RequestWorker.getPageData(VOLLEY_TAG, 2,
				new VVPRequestCallback() {

					@Override
					public void onResponse(String response) {
						DiscoverWorker.parseRankData(response);
					}

					@Override
					public void onError() {
						mActivity.networkErrorToast();
					}

				});
	}

	// //////////////////////////////////////pager滑动//////////////////////////////////
	@Override
	public void onPageScrollStateChanged(int state) {

	}

	@Override
	public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

	}

	@Override
	public void onPageSelected(int position) {
		setCurrentPage(position);
	}

	/**
	 * Any position other than PAGE_CATE counts as the ranking page; with two pages, swiping to
	 * position 1 unselects the category tab, selects the ranking tab and sets currentPage to 1.
	 */
	private void setCurrentPage(int currentPage) {
		// 页签选中状态
		if (currentPage == PAGE_CATE) {

			UIWorker.setCategorySelected(cateBg, btnCategory);
			UIWorker.setPopUnselected(popBg, btnPop);

			this.currentPage = PAGE_CATE;
		} else {
			UIWorker.setCategoryUnselected(cateBg, btnCategory);
			UIWorker.setPopSelected(popBg, btnPop);

			this.currentPage = PAGE_POP;
		}
	}

	// /////////////////////////////////点击事件///////////////////////////
	@Override
	public void onClick(View v) {
		// Rapid repeat clicks are dropped. A tab click only moves the pager when another page is
		// shown; onPageSelected then updates the tab highlight.
		if (!UITool.quickClick()) {
			switch (v.getId()) {
				case R.id.btn_dis_search:
					addSearchFragment(null);
					break;
				case R.id.btn_dis_scan:
					mActivity.startScan();
					break;
				case R.id.dis_title_category:
					if (currentPage != PAGE_CATE) {
						pager.setCurrentItem(PAGE_CATE);
					}
					break;
				case R.id.dis_title_pop:
					if (currentPage != PAGE_POP) {
						pager.setCurrentItem(PAGE_POP);
					}
					break;
				default:
					break;
			}
		}
	}

	// /////////////////////////////////分类排行点击事件//////////////////////////

	/**
	 * 搜索
	 * 
	 * @param word
	 */
	private void addSearchFragment(String word) {
		// Every push follows this pattern: FragmentWorker adds the screen into frag_container_dis
		// and returns its tag, the tag goes onto fragStack, and the activity's pager scrolling is
		// switched off until popDisFrag pops the last screen or popToDis runs.
		String tag = FragmentWorker.addSearchFrag(getChildFragmentManager(), word,
				BACK_STACK, R.id.frag_container_dis,
				this, fragStack);

		addToStack(tag);
		mActivity.setPagerScroll(false);
	}

	/**
	 * 打开书籍详情
	 */
	public void addBookDetailFragment(int bookId, int companyId, String companyIdentifier, String bookIdentifier) {
		// This fragment is given as every listener the detail screen takes, so opening books,
		// lists or searches from it pushes more screens here.
		String tag = FragmentWorker.addBookDetailFragment(getChildFragmentManager(),
				bookId, companyId, companyIdentifier, bookIdentifier,
				BACK_STACK, R.id.frag_container_dis,
				this,
				this, this, this, this, fragStack);

		addToStack(tag);
		mActivity.setPagerScroll(false);
	}

	/**
	 * 打开系列书籍
	 * 
	 * @param seriesId
	 * @param seriesIdentifier
	 * @param seriesName
	 */
	public void addSeriesFrag(int seriesId, String seriesIdentifier, String seriesName) {
		String tag = FragmentWorker.addSeriesDetailFragment(getChildFragmentManager(),
				seriesId, seriesIdentifier, seriesName,
				BACK_STACK, R.id.frag_container_dis,
				this, this, this, fragStack);

		addToStack(tag);
		mActivity.setPagerScroll(false);
	}

	/**
	 * 更多列表fragment
	 */
	private void addMoreFragment(int id, String identifier, int type, String title) {
		String tag = FragmentWorker.addMoreFragment(getChildFragmentManager(),
				id, identifier, type, title,
				BACK_STACK, R.id.frag_container_dis,
				this, this, this, fragStack);

		addToStack(tag);
		mActivity.setPagerScroll(false);
	}

	//////////////////////////////////////stack相关////////////////////////////////
	/**
	 * 压栈
	 * 
	 * @param tag
	 */
	private void addToStack(String tag) {
		fragStack.add(tag);
	}

	/**
	 * 出栈
	 */
	private void popStack() {
		// Removes the top tag; an empty stack is left unchanged.
		int size = fragStack.size();

		if (size > 0) {
			fragStack.remove(size - 1);
		}
	}

	////////////////////////////////////更多 \ 详情 \ 搜索 回调////////////////////////
	@Override
	public void onOpenBookDetail(Book book) {
		addBookDetailFragment(book.id, book.companyId, book.companyIdentifier, book.identifier);
	}

	@Override
	public void onOpenMoreFragment(int id, String identifier, int type, String title) {
		addMoreFragment(id, identifier, type, title);
	}

	@Override
	public void onOpenSearch(String word) {
		addSearchFragment(word);
	}

	/**
	 * 主页Pager点击
	 */
	@Override
	public void onSliderItemClick(Book book) {
		// Slider items whose id is -1 open nothing.
		if (book.id != -1) {
			addBookDetailFragment(book.id, book.companyId, book.companyIdentifier, book.identifier);
		}
	}

	/**
	 * 点击返回
	 */
	@Override
	public void onReturnClick() {
		popDisFrag();
	}

	/**
	 * 返回按钮
	 */
	public boolean popDisFrag() {
		// Returns true only when the child back stack was empty, telling the caller nothing was
		// popped here; fragStack is cleared then as well.
		FragmentManager manager = getChildFragmentManager();
		int count = manager.getBackStackEntryCount();

		boolean isEmpty = false;

		if (count == 0) {
			fragStack.clear();
			isEmpty = true;
		} else {
			// With count 1 this pop leaves no child screen, so the activity's pager scrolling is
			// switched back on; with count 3 it stays off.
			if (count == 1) {
				mActivity.setPagerScroll(true);
			}

			// The top tag is removed before returnFrag runs, so returnFrag receives the stack as
			// it stands after the pop.
			popStack();
			FragmentWorker.returnFrag(manager, count, fragStack);
		}

		return isEmpty;
	}

	/**
	 * 回到第一页
	 */
	public void popToDis() {
		// Pops the child manager back to the discover pages, then empties fragStack and switches
		// pager scrolling back on.
		FragmentManager manager = getChildFragmentManager();
		FragmentWorker.popToRecDisTop(manager);
		fragStack.clear();

		mActivity.setPagerScroll(true);
	}

	// /////////////////////////////////////fragment回调相关/////////////////////////////
	//////////////////////DetailFragment & SearchFragment callback///////////
	@Override
	public void OnGetBookDetailData() {
		// Called once a detail screen has its data; refreshes the ranking page here and asks the
		// activity to refresh its own stored data.
		refreshPopDataFromDb();
		mActivity.refreshRecDataFromDb();
	}

	/**
	 * 刷新排行页的数据
	 */
	public void refreshPopDataFromDb() {
		// Nothing is refreshed if the adapter returns no ranking page.
		DiscoverFragmentPop popFragment = getPopFragment();

		if (popFragment != null) {
			popFragment.getDataFromDataFragment(true, false);
		}
	}

	private void refreshCateDataFromDb() {
		DiscoverFragmentCategory catFragment = getCateFragment();

		if (catFragment != null) {
			catFragment.getDataFromFragment(true, false);
		}
	}

	private DiscoverFragmentPop getPopFragment() {
		// The cast throws ClassCastException if the adapter does not place the ranking page at
		// PAGE_POP.
		return (DiscoverFragmentPop) adapter.instantiateItem(pager, PAGE_POP);
	}

	private DiscoverFragmentCategory getCateFragment() {
		return (DiscoverFragmentCategory) adapter.instantiateItem(pager, PAGE_CATE);
	}

}
