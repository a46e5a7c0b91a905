/*
 * Shows an empty-state row whose icon and text depend on location: 0 uses the no-purchase string
 * with the cry icon, 1 uses the no-message string and icon, and any other value uses the
 * no-service string with the cry icon. When hideCryFace is set, bindModel clears the content at
 * once. Otherwise it posts the update to a Handler, which also sets the row height from the
 * listener.
 */
package com.bravano.vvportal.recyclerview.viewholder;

import android.content.res.Resources;
import android.os.Handler;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.bravano.vvportal.MyApplication;
import com.bravano.vvportal.R;
import com.bravano.vvportal.tools.TextTool;

public class NoPurchaseHolder extends RecyclerView.ViewHolder {
    private View group;
    private TextView tv;
    private ImageView iv;
    private View sorry;
    private NoPurchaseHeightListener noPurchaseHeightListener;
    /**
     * Created in the constructor with no Looper argument, so it posts to the thread that built the
     * holder.
     */
    private Handler mHandler;

    public NoPurchaseHolder(View itemView, NoPurchaseHeightListener noPurchaseHeightListener) {
        super(itemView);
        getViews(itemView);
        mHandler = new Handler();
        this.noPurchaseHeightListener = noPurchaseHeightListener;
    }

    private void getViews(View itemView) {
        group = itemView.findViewById(R.id.group_my_purchase_no_purchase);
        tv = itemView.findViewById(R.id.tv_my_purchase_no_purchase);
        iv = itemView.findViewById(R.id.iv_my_purchase_no_purchase);
        sorry = itemView.findViewById(R.id.tv_purchase_sorry);
    }

    public void bindModel(final int location, boolean hideCryFace) {
        final Resources resources = MyApplication.instance.getResources();

        // The hidden branch clears the icon and text but keeps whatever height the row already
        // had.
        if (hideCryFace) {
            iv.setVisibility(View.GONE);
            sorry.setVisibility(View.GONE);
            tv.setText("");
        } else {
            // Posting defers the work until after the current message, so when bindModel runs
            // twice, the later posted runnable runs last and its location wins.
            mHandler.post(new Runnable() {
                @Override
                public void run() {
                    iv.setVisibility(View.VISIBLE);

                    if (location == 0) { //无购买记录
                        iv.setImageResource(R.mipmap.ic_cry);
                        TextTool.setText(tv, resources.getString(R.string.personal_no_purchase));
                        sorry.setVisibility(View.VISIBLE);
                    } else if (location == 1) { //无消息
                        iv.setImageResource(R.mipmap.ic_no_msg);
                        TextTool.setText(tv, resources.getString(R.string.personal_no_message));
                        sorry.setVisibility(View.GONE);
                    } else { //无服务
                        iv.setImageResource(R.mipmap.ic_cry);
                        TextTool.setText(tv, resources.getString(R.string.personal_no_service));
                        sorry.setVisibility(View.VISIBLE);
                    }

                    // The cast needs a RecyclerView parent; the height is asked of the listener
                    // when the runnable runs, not when bindModel is called.
                    RecyclerView.LayoutParams layoutParams = (RecyclerView.LayoutParams) group.getLayoutParams();
                    layoutParams.height = noPurchaseHeightListener.getNoPurchaseHeight();
                    group.setLayoutParams(layoutParams);
                }
            });
        }
    }

    public interface NoPurchaseHeightListener {
        int getNoPurchaseHeight();
    }
}
