/*
 * Builds fragment transactions for two areas. In the bookstore area, search, book detail, series
 * and "more" pages are added onto a back stack under tags made from a prefix plus the current
 * millisecond time. Each add method returns its tag so the caller can keep it. checkFrag later
 * walks those kept tags and sets the listeners again. This is needed because listeners are given
 * by setter, so a fragment the framework recreates comes back without them. In the personal area,
 * pages and dialogs go into R.id.personal_frag_container. Phones stack them on the back stack,
 * while tablets replace the page or show a dialog. Other helpers pop back stacks, remove fragments
 * with a fade and format the cache size text.
 */
package com.bravano.vvportal.worker.uiworker;

import android.app.Fragment;
import android.app.FragmentManager;
import android.app.FragmentTransaction;
import android.os.Bundle;

import com.bravano.vvportal.MyApplication;
import com.bravano.vvportal.R;
import com.bravano.vvportal.fragment.AboutUsFragment;
import com.bravano.vvportal.fragment.ActivateFragment;
import com.bravano.vvportal.fragment.AgreementFragment;
import com.bravano.vvportal.fragment.EditInfoFragment;
import com.bravano.vvportal.fragment.MessageFragment;
import com.bravano.vvportal.fragment.PurchaseFragment;
import com.bravano.vvportal.fragment.ServiceFragment;
import com.bravano.vvportal.fragment.SettingFragment;
import com.bravano.vvportal.fragment.VVPBaseDialogFragment;
import com.bravano.vvportal.fragment.bookstore.BookDetailFragment;
import com.bravano.vvportal.fragment.bookstore.MoreFragment;
import com.bravano.vvportal.fragment.bookstore.SearchFragment;
import com.bravano.vvportal.fragment.bookstore.SeriesDetailFragment;
import com.bravano.vvportal.fragment.dialog.ModifyNickNameFragment;
import com.bravano.vvportal.fragment.dialog.ModifyPasswordFragment;
import com.bravano.vvportal.interfaces.OnFragReturnClickListener;
import com.bravano.vvportal.interfaces.OnGetBookDetailDataListener;
import com.bravano.vvportal.interfaces.OnOpenBookDetailListener;
import com.bravano.vvportal.interfaces.OnOpenMoreListener;
import com.bravano.vvportal.interfaces.OnOpenSearchListener;
import com.bravano.vvportal.statistic.StatisticWorker;
import com.bravano.vvportal.uidimension.DimensionTool;

import java.lang.reflect.Field;
import java.text.DecimalFormat;
import java.util.ArrayList;

public class FragmentWorker {

    /**
     * Each add appends System.currentTimeMillis() to one of these prefixes. For example, a time of
     * 123456 gives "frag_search123456", and findFragmentByTag later needs that exact string.
     */
    private static final String TAG_FRAG_BOOK_SEARCH = "frag_search";
    private static final String TAG_FRAG_BOOK_DETAIL = "frag_detail";
    private static final String TAG_FRAG_BOOK_SERIES = "frag_series";
    private static final String TAG_FRAG_BOOK_MORE = "frag_more";

    /**
     * The same millisecond value forms the tag and is passed to newInstance. arrFragTag is neither
     * read nor changed here; the returned tag is the value to keep for checkFrag.
     */
    public static String addSearchFrag(FragmentManager fragmentManager, String startSearch, String stackName, int containerId, OnOpenBookDetailListener bookListener, ArrayList<String> arrFragTag) {
        long tag = System.currentTimeMillis();
        String fragTag = TAG_FRAG_BOOK_SEARCH + tag;
        SearchFragment searchFragment =  SearchFragment.newInstance(startSearch, tag);
        FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();
        // Listeners are set before the transaction runs, so they are in place once the fragment is
        // added.
        searchFragment.setFragClickListeners(bookListener);
        // The entry is named stackName, so back or returnFrag pops this add and takes the search
        // fragment off the container again.
        fragmentTransaction.addToBackStack(stackName);
        fragmentTransaction.add(containerId, searchFragment, fragTag);
        // commit() runs later on the main thread and throws if the host has already saved its
        // state. This differs from the commitAllowingStateLoss used for removals further down.
        fragmentTransaction.commit();
        return fragTag;
    }

    /**
     * Same pattern as addSearchFrag, with five listeners. After committing, it records a
     * detail-view statistic for bookId and the app's company id with 1 as the last argument.
     */
    public static String addBookDetailFragment(FragmentManager fragmentManager, int bookId, int bookCompanyId, String bookCompanyIdentify, String bookIdentify, String stackName, int containerId, OnOpenSearchListener searchListener, OnOpenBookDetailListener bookListener, OnOpenMoreListener moreListener, OnFragReturnClickListener returnListener, OnGetBookDetailDataListener getBookDataListener,ArrayList<String> arrFragTag) {
        long tag = System.currentTimeMillis();
        String fragTag = TAG_FRAG_BOOK_DETAIL + tag;
        FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();
        BookDetailFragment bookDetailFragment = BookDetailFragment.newInstance(bookId, bookCompanyId, bookCompanyIdentify, bookIdentify, tag);
        bookDetailFragment.setFragClickListeners(searchListener, bookListener, moreListener, returnListener, getBookDataListener);
        fragmentTransaction.addToBackStack(stackName);
        fragmentTransaction.add(containerId, bookDetailFragment, fragTag);
        fragmentTransaction.commit();
        StatisticWorker.viewDetail(bookId, MyApplication.instance.appInfo.companyId, 1);
        return fragTag;
    }

    /**
     * Same pattern again, but its statistic call passes 2 where the book detail page passes 1.
     */
    public static String addSeriesDetailFragment(FragmentManager fragmentManager, int bookId, String seriesCode, String seriesTitle, String stackName,
                                                 int containerId, OnOpenBookDetailListener bookListener, OnOpenSearchListener searchListener,
                                                 OnFragReturnClickListener returnListener, ArrayList<String> arrFragTag ) {
        long tag = System.currentTimeMillis();
        String fragTag = TAG_FRAG_BOOK_SERIES + tag;
        FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();
        SeriesDetailFragment seriesDetailFragment = SeriesDetailFragment.newInstance(bookId, seriesCode, seriesTitle, tag);
        seriesDetailFragment.setFragClickListeners(bookListener, searchListener, returnListener);
        fragmentTransaction.addToBackStack(stackName);
        fragmentTransaction.add(containerId, seriesDetailFragment, fragTag);
        fragmentTransaction.commit();
        StatisticWorker.viewDetail(bookId, MyApplication.instance.appInfo.companyId, 2);
        return fragTag;
    }

    /**
     * Same add-and-tag pattern as the other bookstore pages, but no statistic is recorded for this
     * page.
     */
    public static String addMoreFragment(FragmentManager fragmentManager, int bookstoreId, String moduleCode, int requestWay, String title, String stackName,
                                         int containerId, OnOpenBookDetailListener bookListener, OnOpenSearchListener searchListener,
                                         OnFragReturnClickListener returnListener, ArrayList<String> arrFragTag) {
        long tag = System.currentTimeMillis();
        String fragTag = TAG_FRAG_BOOK_MORE + tag;
        FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();
        MoreFragment moreFragment =  MoreFragment.newInstance(bookstoreId, moduleCode, requestWay, title, tag);
        moreFragment.setFragClickListeners(searchListener, bookListener, returnListener);
        fragmentTransaction.addToBackStack(stackName);
        fragmentTransaction.add(containerId, moreFragment, fragTag);
        fragmentTransaction.commit();

        return fragTag;
    }

    public static void returnFrag(FragmentManager fragmentManager, int tagNum, ArrayList<String> arrFragTag) {
        // Only the top entry is popped, and asynchronously, so the fragment is still found by tag
        // until the manager runs its pending work.
        fragmentManager.popBackStack();
    }

    /**
     * Does nothing on a fresh start, because savedInstanceState is null and no fragments have been
     * restored. After recreation each kept tag is looked up. Tags with no fragment are skipped,
     * and every found fragment gets the listeners that match its class, in the same argument order
     * as the add methods.
     */
    public static void checkFrag(Bundle savedInstanceState, FragmentManager fragmentManager, ArrayList<String> arrFragTag, OnOpenSearchListener searchListener, OnOpenMoreListener moreListener
            , OnOpenBookDetailListener bookListener, OnGetBookDetailDataListener getBookDetailDataListener, OnFragReturnClickListener returnListener) {
        if(savedInstanceState != null) {
            int size = arrFragTag.size();
            for (int i = 0; i < size; i++) {
                String tagName = arrFragTag.get(i);
                Fragment fragment = fragmentManager.findFragmentByTag(tagName);
                if (fragment != null) {
                    if (fragment instanceof MoreFragment) {
                        ((MoreFragment) fragment).setFragClickListeners(searchListener, bookListener, returnListener);
                    } else if (fragment instanceof SeriesDetailFragment) {
                        ((SeriesDetailFragment) fragment).setFragClickListeners(bookListener, searchListener, returnListener);
                    } else if (fragment instanceof BookDetailFragment) {
                        ((BookDetailFragment) fragment).setFragClickListeners(searchListener, bookListener, moreListener, returnListener, getBookDetailDataListener);
                    } else if (fragment instanceof SearchFragment) {
                        ((SearchFragment) fragment).setFragClickListeners(bookListener);
                    }
                }
            }
        }
    }

    /**
     * The count is read once and that many immediate pops are made. Each pop runs synchronously,
     * so the stack is empty on return. For example, with 3 entries there are 3 pops and then the
     * count is 0; with 0 entries the method returns at once.
     */
    public static void popToRecDisTop(FragmentManager fragmentManager) {
        int backStackEntryCount = fragmentManager.getBackStackEntryCount();
        if(backStackEntryCount == 0) return;
        for (int i = 0 ; i < backStackEntryCount; i++) {
            fragmentManager.popBackStackImmediate();
        }
    }

    /**
     * The child manager of the given fragment is checked. True means nothing has been pushed over
     * its base content, which is the state popToRecDisTop leaves behind when given this manager.
     */
    public static boolean isTopOfRecDis(Fragment fragment) {
        FragmentManager fragmentManager = fragment.getChildFragmentManager();
        int backStackEntryCount = fragmentManager.getBackStackEntryCount();
        return backStackEntryCount == 0;
    }

    // Clears the framework's private mChildFragmentManager field via reflection.
    public static void fragmentBugFix(Object originalFragment) {
        Field childFragmentManager;
        try {
            // The field is looked up on android.app.Fragment itself, so this works for any
            // subclass passed in. A missing field or denied access is rethrown unchecked and
            // reaches the caller.
            childFragmentManager = Fragment.class.getDeclaredField("mChildFragmentManager");
            childFragmentManager.setAccessible(true);
            childFragmentManager.set(originalFragment, null);
        } catch (NoSuchFieldException e) {
            throw new RuntimeException(e);
        } catch (IllegalAccessException e) {
            throw new RuntimeException(e);
        }
    }

    /**
     * Looks up eight personal pages by fixed tags and removes every one that is present. Only
     * fragments added under exactly these strings are affected. When none is found, an empty
     * transaction is still committed.
     */
    public static void removePersonalFragToDefPage(FragmentManager childFragmentManager) {

        Fragment fragSetting = childFragmentManager.findFragmentByTag("frag_personal_setting");
        Fragment fragAgreement = childFragmentManager.findFragmentByTag("frag_personal_agreement");
        Fragment fragAboutUs = childFragmentManager.findFragmentByTag("frag_personal_about_us");
        Fragment fragEditInfo = childFragmentManager.findFragmentByTag("frag_personal_edit_info");
        Fragment fragMsg = childFragmentManager.findFragmentByTag("frag_personal_message");
        Fragment fragPurchase = childFragmentManager.findFragmentByTag("frag_personal_purchase");

        Fragment fragService = childFragmentManager.findFragmentByTag("frag_personal_service");

        Fragment fragActivate = childFragmentManager.findFragmentByTag("frag_personal_activate");


        // One transaction holds every removal, so they all take effect together rather than page
        // by page.
        FragmentTransaction trans = childFragmentManager.beginTransaction();

        if(null != fragSetting) {
            trans.remove(fragSetting);
        }
        if(null != fragAboutUs) {
            trans.remove(fragAboutUs);
        }
        if(null != fragAgreement) {
            trans.remove(fragAgreement);
        }
        if(null != fragEditInfo) {
            trans.remove(fragEditInfo);
        }
        if(null != fragMsg) {
            trans.remove(fragMsg);
        }
        if(null != fragPurchase) {
            trans.remove(fragPurchase);
        }
        if(null != fragService) {
            trans.remove(fragService);
        }
        if(null != fragActivate) {
            trans.remove(fragActivate);
        }

        // commitAllowingStateLoss lets this run even after the host has saved its state. The cost
        // is that the removal may be forgotten if that saved state is later restored.
        trans.commitAllowingStateLoss();
    }

    /**
     * On phones the page is added on top with an unnamed back-stack entry, so back returns to the
     * page below. On tablets it replaces whatever the container holds, with no back-stack entry,
     * so only one personal page shows at a time.
     */
    private static void commitPersonalFragment(FragmentManager childFragmentManager, Fragment frag, String tag) {
        FragmentTransaction trans = childFragmentManager.beginTransaction();
        if(!DimensionTool.isPad()) {
            trans.addToBackStack(null);
            trans.add(R.id.personal_frag_container, frag, tag);
        } else {
            trans.replace(R.id.personal_frag_container, frag, tag);
        }
        trans.commit();
    }

    public static void showPurchaseFrag(FragmentManager childFragmentManager, String tag, boolean whetherForceGetData) {
        // If a fragment already exists under this tag, nothing happens, so repeated taps do not
        // stack duplicate pages. The same check guards every show method below.
        Fragment fragPurchase = childFragmentManager.findFragmentByTag(tag);
        if(null == fragPurchase) {
            // whetherForceGetData goes only to newInstance; an existing purchase page is left as
            // it is.
            fragPurchase = PurchaseFragment.newInstance(whetherForceGetData);
            commitPersonalFragment(childFragmentManager, fragPurchase, tag);
        }
    }

    public static void showMessageFrag(FragmentManager childFragmentManager, String tag) {
        Fragment fragMsg = childFragmentManager.findFragmentByTag(tag);
        if(null == fragMsg) {
            fragMsg = MessageFragment.newInstance();
            commitPersonalFragment(childFragmentManager, fragMsg, tag);
        }
    }

    public static void showSettingFrag(FragmentManager childFragmentManager, String tag, SettingFragment.OnSettingBtnClickListener listener) {
        Fragment fragSetting = childFragmentManager.findFragmentByTag(tag);
        if(null == fragSetting) {
            // The listener is set only on a newly created page. An existing page found by tag
            // keeps whatever listener it already has.
            fragSetting = SettingFragment.newInstance();
            ((SettingFragment) fragSetting).setOnSettingBtnClickListener(listener);
            commitPersonalFragment(childFragmentManager, fragSetting, tag);
        }
    }

    public static void showEditInfoFrag(FragmentManager childFragmentManager, String tag, EditInfoFragment.OnEditInfoBtnClickListener listener) {
        Fragment fragEditInfo = childFragmentManager.findFragmentByTag(tag);
        if(null == fragEditInfo) {
            fragEditInfo = EditInfoFragment.newInstance();
            ((EditInfoFragment) fragEditInfo).setOnEditInfoBtnClickListener(listener);
            commitPersonalFragment(childFragmentManager, fragEditInfo, tag);
        }
    }

    public static void showAgreementFrag(FragmentManager childFragmentManager, String tag) {
        Fragment fragAgreement = childFragmentManager.findFragmentByTag(tag);
        if(null == fragAgreement) {
            fragAgreement = AgreementFragment.newInstance();
            commitPersonalFragment(childFragmentManager, fragAgreement, tag);
        }
    }

    public static void showAboutUsFrag(FragmentManager childFragmentManager, String tag) {
        Fragment fragAboutUs = childFragmentManager.findFragmentByTag(tag);
        if(null == fragAboutUs) {
            fragAboutUs = AboutUsFragment.newInstance();
            commitPersonalFragment(childFragmentManager, fragAboutUs, tag);
        }
    }

    /**
     * On phones the dialog fragment is added like an ordinary page and committed here. On tablets
     * the transaction is handed to the dialog's show method instead, which needs frag to be a
     * VVPBaseDialogFragment.
     */
    private static void commitPersonalDialog(FragmentManager childFragmentManager, Fragment frag, String tag) {
        FragmentTransaction trans = childFragmentManager.beginTransaction();
        if(!DimensionTool.isPad()) {
            trans.addToBackStack(null);
            trans.add(R.id.personal_frag_container, frag, tag).commit();
        } else {
            ((VVPBaseDialogFragment) frag).show(trans, tag);
        }
    }

    /**
     * Uses the dialog path, so the password screen is a page on phones and a dialog on tablets.
     * The listener is set before it is shown.
     */
    public static void showModifyPwdFrag(FragmentManager childFragmentManager, String tag, ModifyPasswordFragment.OnModifyPasswordBtnClickListener listener) {
        Fragment frag = childFragmentManager.findFragmentByTag(tag);
        if(null == frag) {
            frag = ModifyPasswordFragment.newInstance();
            ((ModifyPasswordFragment) frag).setOnModifyPasswordBtnClickListener(listener);
            commitPersonalDialog(childFragmentManager, frag, tag);
        }
    }

    public static void showModifyNameFrag(FragmentManager childFragmentManager, String tag, ModifyNickNameFragment.OnModifyNickNameBtnClickListener listener) {
        Fragment frag = childFragmentManager.findFragmentByTag(tag);
        if(null == frag) {
            frag = ModifyNickNameFragment.newInstance();
            ((ModifyNickNameFragment) frag).setOnModifyNickNameBtnClickListener(listener);
            commitPersonalDialog(childFragmentManager, frag, tag);
        }
    }

    public static void showServiceFrag(FragmentManager childFragmentManager, String tag) {
        Fragment frag = childFragmentManager.findFragmentByTag(tag);
        if(null == frag) {
            frag = ServiceFragment.newInstance();
            commitPersonalFragment(childFragmentManager, frag, tag);
        }
    }

    public static void showActivateFrag(FragmentManager childFragmentManager, String tag) {
        Fragment frag = childFragmentManager.findFragmentByTag(tag);
        if(null == frag) {
            frag = ActivateFragment.newInstance();
            commitPersonalFragment(childFragmentManager, frag, tag);
        }
    }

    /**
     * Converts a byte count to megabytes with two decimals. For example, 1572864 gives 1.5 and is
     * shown as "1.50M". The cast needs the tag to name a SettingFragment, and a null result throws
     * on unboxing when that page exists.
     */
    public static void setCacheSizeText(Long result, FragmentManager childFragmentManager, String tag) {
        SettingFragment frag = (SettingFragment) childFragmentManager.findFragmentByTag(tag);
        if (frag != null) {
            DecimalFormat df = new DecimalFormat("0.00");
            frag.setCacheSize(df.format(result / 1024d / 1024d) + "M");
        }
    }

    /**
     * Only the fade animators are set. The caller adds the operations and must commit the
     * transaction.
     */
    public static FragmentTransaction getTransactionWithAlphaAnim(FragmentManager fragmentManager) {
        FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();
        fragmentTransaction.setCustomAnimations(R.animator.alpha_in, R.animator.alpha_out);
        return fragmentTransaction;
    }

    public static void removeFragment(FragmentManager fragmentManager, Fragment frag) {
        // The removal fades out and uses commitAllowingStateLoss, so it does not throw after the
        // host's state is saved.
        getTransactionWithAlphaAnim(fragmentManager).remove(frag).commitAllowingStateLoss();
    }
}
