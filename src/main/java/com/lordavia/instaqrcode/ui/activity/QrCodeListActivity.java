/*
 * Lists all saved QR code records in a swipe-menu list, where swiping a row left reveals a single
 * delete action. Tapping a row opens QrCodeDetailActivity with that record's id. Deleting asks for
 * confirmation, removes the record and rebuilds the adapter from a fresh query of all records. The
 * adapter is also rebuilt in onRestart, so changes made on the detail screen show when the user
 * comes back. A native ad chosen by config is attached to the layout_ad container and follows the
 * activity's pause, resume and destroy calls.
 */
package com.lordavia.instaqrcode.ui.activity;

import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.LinearLayout;

import com.baoyz.swipemenulistview.SwipeMenu;
import com.baoyz.swipemenulistview.SwipeMenuCreator;
import com.baoyz.swipemenulistview.SwipeMenuItem;
import com.baoyz.swipemenulistview.SwipeMenuListView;
import com.lordavia.ad.AdManager;
import com.lordavia.ad.base.AdView;
import com.lordavia.core.config.AppConfig;
import com.lordavia.instaqrcode.R;
import com.lordavia.instaqrcode.model.QrCodeItem;
import com.lordavia.instaqrcode.db.QrCodeDbHelper;
import com.lordavia.instaqrcode.db.dao.QrCodeDao;
import com.lordavia.instaqrcode.ui.adapter.QrCodeAdapter;
import com.lordavia.instaqrcode.ui.dialog.ConfirmDialog;
import com.lordavia.instaqrcode.util.ImageSaver;

import java.util.List;

public class QrCodeListActivity extends BaseActivity implements AdapterView.OnItemClickListener, SwipeMenuListView.OnMenuItemClickListener {

    private SwipeMenuListView listView;
    /**
     * Replaced rather than updated on every reload, so position lookups always go through the
     * current adapter's item list.
     */
    private QrCodeAdapter adapter;
    private QrCodeDao repository;
    private LinearLayout adContainer;
    private AdView nativeAdView;

    /**
     * position is captured by the listener, and the record is looked up when OK is pressed, not
     * when the dialog opens.
     */
    private void confirmDeleteItem(final int position) {
        ConfirmDialog dialog = new ConfirmDialog(this);
        dialog.setCancelable(false);
        dialog.setCanceledOnTouchOutside(false);
        dialog.setTitle(android.R.string.dialog_alert_title);
        dialog.setMessage(getString(R.string.dialog_text_delete));

        dialog.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                QrCodeItem item = adapter.getItems().get(position);
                repository.deleteById(item.getId());
                // After deleting, the whole list is queried again and a new adapter is set, so the
                // row disappears and the positions after it shift down by one.
                List<QrCodeItem> qrCodeItems = repository.queryAll();
                adapter = new QrCodeAdapter(QrCodeListActivity.this, qrCodeItems);
                listView.setAdapter(adapter);
                adapter.notifyDataSetChanged();
            }
        });

        dialog.setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
            }
        });
        dialog.show();
    }
    private void loadFloatAd(){
        // Either flag alone is enough to show the floating ad from the float_button placement.
        if (AppConfig.getInstance().isFloatAdEnabled() || AppConfig.getInstance().isTuiaEnabled()) {
            String adPlacement = AdManager.getInstance().getAdConfig("tuia").getParam("float_button");
            AdManager.getInstance().getFeedAd("tuia", adPlacement).showFloat(this, (ViewGroup) findViewById(R.id.ad_float));
        }
    }

    private void loadBannerAd(){
        adContainer = (LinearLayout)findViewById(R.id.layout_ad);
        // When ads are off, nativeAdView stays null and the lifecycle methods skip it.
        if (AdManager.getInstance().isAdsEnabled()) {
            // The provider flag picks a named provider's native ad with a list-specific placement;
            // otherwise the default config's native id is used.
            if (AppConfig.getInstance().isFacebookAdEnabled()) {
                String placementId = AdManager.getInstance().getAdConfig("facebook").getParam("native_showcase_list");

                nativeAdView = AdManager.getInstance().getNativeAdFor("facebook", this, placementId);

            } else {
                String placementId = AdManager.getInstance().getDefaultConfig().getNativeId();

                nativeAdView = AdManager.getInstance().getNativeAd(this, placementId);

            }
            // Exceptions while attaching the ad are printed, and the screen keeps working without
            // it.
            try {
                if (nativeAdView != null) {
                    nativeAdView.setAdContainer(adContainer);
                }
            }catch (Exception e){
                e.printStackTrace();
            }
        }
    }
    /**
     * Only the back button is handled here.
     */
    public void click(View v) {
        switch(v.getId()) {
            case R.id.back:
                onBackPressed();
                break;
        }

    }

    @Override
    public boolean onMenuItemClick(final int position, SwipeMenu menu, int index) {
        // Index 0 is the only menu item the creator adds, the delete item.
        switch (index) {
            case 0:
                confirmDeleteItem(position);
        }
        return false;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_qr_code_list);
        listView = (SwipeMenuListView) findViewById(R.id.qrcode_listView);
        adContainer = (LinearLayout)findViewById(R.id.layout_ad);
        repository = new QrCodeDao(QrCodeDbHelper.getInstance(this));
        // Each row's menu gets one delete item, 66dp wide after conversion to pixels, with a white
        // title at size 18.
        SwipeMenuCreator creator = new SwipeMenuCreator() {

            @Override
            public void create(SwipeMenu menu) {
                // create "delete" item
                SwipeMenuItem deleteItem = new SwipeMenuItem(
                        getApplicationContext());
                // set item background
                deleteItem.setBackground(new ColorDrawable(Color.rgb(0xF9,
                        0x3F, 0x25)));
                // set item width
                deleteItem.setWidth(ImageSaver.dpToPx(getApplicationContext(), 66.0F));
                // set item title
                deleteItem.setTitle(getString(R.string.delete));
                // set item title font color
                deleteItem.setTitleColor(Color.WHITE);
                // set item title fontsize
                deleteItem.setTitleSize(18);
                // add to menu
                menu.addMenuItem(deleteItem);

            }
        };
        listView.setMenuCreator(creator);
        // The menu is revealed by swiping left only.
        listView.setSwipeDirection(SwipeMenuListView.DIRECTION_LEFT);
        listView.setOnMenuItemClickListener(this);

        List<QrCodeItem> qrCodeItems = repository.queryAll();
        adapter = new QrCodeAdapter(this, qrCodeItems);
        listView.setAdapter(adapter);
        listView.setOnItemClickListener(this);

        loadBannerAd();
        loadFloatAd();
    }

    @Override
    protected void onDestroy() {
        if (nativeAdView != null)
            nativeAdView.destroy();//先调用各个广告的destroy方法
        super.onDestroy();
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // The position indexes the adapter's current items, and the id is passed under "qrCodeId",
        // which the detail screen reads.
        QrCodeItem item = adapter.getItems().get(position);
        Intent intent = new Intent(this, QrCodeDetailActivity.class);
        intent.putExtra("qrCodeId", item.getId());
        startActivity(intent);

    }

    @Override
    protected void onPause() {
        super.onPause();
        if (nativeAdView != null)
            nativeAdView.onPause();//调用各個廣告的pause方法
    }

    /**
     * Runs when the user returns from another screen, such as the detail screen after a delete,
     * and reloads all records into a new adapter.
     */
    @Override
    protected void onRestart() {
        super.onRestart();
        List<QrCodeItem> qrCodeItems = repository.queryAll();
        adapter = new QrCodeAdapter(this, qrCodeItems);
        listView.setAdapter(adapter);
    }

    @Override
    protected void onResume() {
        super.onResume();
        if (nativeAdView != null)
            nativeAdView.onResume();//调用各個廣告的resume方法
    }


}
