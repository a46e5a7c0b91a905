/*
 * Binds search hits to list rows, each showing the highlighted snippet, the outline title for the
 * hit's page and a "page/total" label. Rows are recycled through a ViewHolder stored as the view
 * tag. The total comes from setSearchEndPage and must be set before rows are drawn, or the label
 * shows 0 as the total.
 */
package com.bravano.vvportal.viewer.pdf.search;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import com.bravano.vvportal.R;
import com.bravano.vvportal.viewer.pdf.entity.BookMenu;
import com.bravano.vvportal.viewer.pdf.search.entity.SearchListItem;

import java.util.ArrayList;

public class SearchAdapter extends ArrayAdapter<SearchListItem>
{

    private Context mContext;
    private LayoutInflater mInflater;
    private ArrayList<SearchListItem> mTexts;
    private ArrayList<BookMenu> mOutlines;

    /**
     * Denominator of the page label; it stays 0 until setSearchEndPage is called.
     */
    private int mPageCount;

    public SearchAdapter(Context context, int textViewResId,
            ArrayList<SearchListItem> objects, ArrayList<BookMenu> outline)
    {
        super(context, textViewResId, objects);
        mContext = context;
        mInflater = (LayoutInflater) mContext
                .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        mTexts = objects;
        mOutlines = outline;
    }

    public void setSearchEndPage(int pageCount)
    {
        mPageCount = pageCount;
    }

    @Override
    public int getCount()
    {
        return mTexts.size();
    }


    @Override
    public SearchListItem getItem(int i)
    {
        // Guards a null list here, although getCount reads mTexts without a check.
        return mTexts != null ? mTexts.get(i) : null;
    }

    @Override
    public long getItemId(int position)
    {
        // Every row reports id 0, so row ids cannot tell rows apart.
        return 0;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent)
    {
        ViewHolder holder;

        // A fresh row is inflated only when there is no view to recycle; a recycled view already
        // carries its holder in its tag, which saves the findViewById lookups.
        if (convertView == null)
        {
            holder = new ViewHolder();
            convertView = mInflater.inflate(R.layout.viewer_item_search_result, null);

            holder.result = (TextView) convertView.findViewById(R.id.result);
            holder.outline = (TextView) convertView.findViewById(R.id.outline);
            holder.pageNo = (TextView) convertView.findViewById(R.id.pageNo);

            convertView.setTag(holder);
        } else
            holder = (ViewHolder) convertView.getTag();

        SearchListItem item = getItem(position);
        holder.result.setText(item.getItem());
        holder.outline.setText(getOutline(item.getPageNo()));
        // Shows the hit's page against the total, e.g. page 3 of a 120-page book reads "3/120".
        holder.pageNo.setText(item.getPageNo() + "/" + mPageCount);

        return convertView;
    }

    /**
     * Returns the title of the first outline entry whose page exactly equals pageNo, or an empty
     * string when there are no outlines or none starts on that page; a hit in the middle of a
     * chapter therefore gets no title.
     */
    private String getOutline(int pageNo)
    {
        if (mOutlines != null)
        {
            String menuValue = "";
            for (int i = 0, collen = mOutlines.size(); i < collen; i++)
            {
                BookMenu structuredResult = mOutlines.get(i);
                if (structuredResult.menuPage == pageNo)
                {
                    menuValue = structuredResult.menuValue;
                    break;
                }
            }
            return menuValue;
        }

        return "";
    }

    private static class ViewHolder
    {
        TextView result;
        TextView outline;
        TextView pageNo;
    }
}
