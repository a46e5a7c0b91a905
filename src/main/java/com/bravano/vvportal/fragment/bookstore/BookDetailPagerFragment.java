/*
 * Displays one page of up to five books, each slot showing a network-loaded cover and a title, and
 * reports the tapped book to an OnOpenBookDetailListener. The book list travels in the argument
 * bundle under "data" and is read in onCreate, where the three slot arrays are also sized to
 * PAGE_SIZE. onCreateView then looks up the slot views, fills or hides them by count, and attaches
 * click handlers, in that order. Both setViews and setListeners work from the arrays that getViews
 * fills. On phones only the first three slots are looked up, so the others stay null and are
 * skipped by the null checks.
 */
package com.bravano.vvportal.fragment.bookstore;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.android.volley.toolbox.NetworkImageView;
import com.bravano.vvportal.R;
import com.bravano.vvportal.entity.Book;
import com.bravano.vvportal.fragment.VVPBaseFragment;
import com.bravano.vvportal.interfaces.OnOpenBookDetailListener;
import com.bravano.vvportal.tools.TextTool;
import com.bravano.vvportal.tools.UITool;
import com.bravano.vvportal.tools.image.ImageTool;
import com.bravano.vvportal.uidimension.DimensionTool;

import java.util.ArrayList;

public class BookDetailPagerFragment extends VVPBaseFragment implements View.OnClickListener {

    /**
     * Books for this page. size caches their count and stays 0 when the arguments or the list are
     * missing, which hides every slot.
     */
    private ArrayList<Book> mBooks;
    /**
     * Slot containers, parallel to tvArr and ivArr by index. Entries stay null for slots the
     * current layout does not provide.
     */
    private View[] vArr;
    private TextView[] tvArr;
    private NetworkImageView[] ivArr;
    private int size;
    /**
     * Cover dimensions in pixels, read from resources in onCreate and applied to each book in
     * setCoverSize.
     */
    private int width;
    private int height;
    //每页有五个图书显示位
    private static final int PAGE_SIZE=5;
    private OnOpenBookDetailListener mOnOpenBookDetailListener;
    /**
     * The list is stored as a Serializable in the arguments, so it is read back from the bundle
     * when the fragment is recreated.
     */
    public static BookDetailPagerFragment newInstance(ArrayList<Book> books) {
        BookDetailPagerFragment frag = new BookDetailPagerFragment();

        Bundle bundle = new Bundle();
        bundle.putSerializable("data", books);
        frag.setArguments(bundle);

        return frag;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        Bundle bd = getArguments();

        if (bd != null) {
            mBooks = (ArrayList<Book>) bd.getSerializable("data");
            if (mBooks != null) {
                size = mBooks.size();
            }
        }
        width = getResources().getDimensionPixelSize(R.dimen.book_detail_pager_book_width);
        height = getResources().getDimensionPixelSize(R.dimen.book_detail_pager_book_height);
        vArr = new View[PAGE_SIZE];
        tvArr = new TextView[PAGE_SIZE];
        ivArr = new NetworkImageView[PAGE_SIZE];
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_book_detail_pager, container, false);

        getViews(view);

        setViews();

        setListeners();

        return view;
    }

    private void setViews() {
        //设置图书控件不显示
        for (int i = PAGE_SIZE - 1; i >= size; i--) {
            View v = vArr[i];
            if (v != null) {
                v.setVisibility(View.GONE);
            }
        }
        //设置图书显示
        for (int i = 0; i < size; i++) {
            NetworkImageView iv = ivArr[i];
            TextView tv = tvArr[i];
            // A phone layout has no views for slots 3 and 4, so books past the third are not shown
            // there.
            if (iv != null &&tv != null) {
                Book book = mBooks.get(i);
                String url = ImageTool.getBookCoverUrl(book.type, book.companyIdentifier, book.identifier,
                        book.cover, DimensionTool.isPad() ? 2 : 1);
                ImageTool.setImageUrl(iv, url, true,book.type);
                TextTool.setText(tv, book.name);
                setCoverSize(book,iv);
            }
        }
    }
    /**
     * Overwrites the cover's existing layout params and reapplies them. Width is always the width
     * resource; height is width when isCata, giving a square, and the height resource otherwise.
     */
    private void setCoverSize(Book book, NetworkImageView bookCover) {
        // types 2 and 3 use a square cover
        boolean isCata = book.type == 2 || book.type == 3;

        int h;
        if (isCata) {
            h = width;
        } else {
            h = height;
        }
        ViewGroup.LayoutParams lp = bookCover.getLayoutParams();
        lp.width = width;
        lp.height = h;
        bookCover.setLayoutParams(lp);
    }
    private void setListeners() {
        for (View v : vArr) {
            if (v != null) {
                v.setOnClickListener(this);
            }
        }

    }

    private void getViews(View view) {
        vArr[0] = view.findViewById(R.id.book_detail_pager_book1);
        vArr[1] = view.findViewById(R.id.book_detail_pager_book2);
        vArr[2] = view.findViewById(R.id.book_detail_pager_book3);

        // Slots 4 and 5 exist only in the pad layout. On phones vArr[3] and vArr[4] stay null.
        if (DimensionTool.isPad()) {
            vArr[3] = view.findViewById(R.id.book_detail_pager_book4);
            vArr[4] = view.findViewById(R.id.book_detail_pager_book5);
        }

        for (int i = 0; i < vArr.length; i++) {
            View v = vArr[i];
            if (v != null) {
                // Every slot uses the same child ids, so the lookup must be scoped to the slot
                // view v rather than the whole page.
                ivArr[i] = (NetworkImageView) v.findViewById(R.id.iv_book_detail_pager);
                tvArr[i] = (TextView) v.findViewById(R.id.tv_book_detail_pager);
            }
        }

    }

    public void setOnOpenBookDetailListener(OnOpenBookDetailListener mOnOpenBookDetailListener) {
        this.mOnOpenBookDetailListener = mOnOpenBookDetailListener;
    }
    @Override
    public void onClick(View v) {
        if (!UITool.quickClick()) {
            // The slot id is mapped to a list index. An id outside the five cases leaves index at
            // 0.
            int index = 0;
            switch (v.getId()) {
                case R.id.book_detail_pager_book1:
                    index = 0;
                    break;
                case R.id.book_detail_pager_book2:
                    index = 1;
                    break;
                case R.id.book_detail_pager_book3:
                    index = 2;
                    break;
                case R.id.book_detail_pager_book4:
                    index = 3;
                    break;
                case R.id.book_detail_pager_book5:
                    index = 4;
                    break;
            }
            // Slots at index size or above are GONE and receive no taps, so index stays below
            // mBooks.size().
            Book b = mBooks.get(index);
            mOnOpenBookDetailListener.onOpenBookDetail(b);
        }
    }

}
