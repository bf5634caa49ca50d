/*
 * Reads the store list saved as JSON under the preference "key_sticker_store" and parses it into
 * ApkEntity items. The adapter shows them in a vertical list. The back button closes the screen.
 */
package com.velvitra.app.activity;

import android.os.Bundle;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;

import com.camera.snapfliter.R;
import com.google.gson.reflect.TypeToken;
import com.velvitra.app.sticker.StickerStoreAdapter;
import com.velvitra.network.entity.ApkEntity;
import com.velvitra.utils.JsonUtils;
import com.velvitra.utils.PreferenceUtils;

import java.util.List;

/**
 * The sticker store: the store list cached at start, apps not yet installed first.
 */
public class StickerStoreActivity extends BaseActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_sticker_store);
        RecyclerView storeList = findViewById(R.id.list_store);
        // LinearLayoutManager's default orientation is vertical.
        storeList.setLayoutManager(new LinearLayoutManager(this));
        StickerStoreAdapter adapter = new StickerStoreAdapter(this);
        // The anonymous TypeToken subclass keeps the generic type at runtime, so Gson builds
        // ApkEntity objects rather than maps. The cast is unchecked.
        adapter.setItems((List<ApkEntity>) JsonUtils.fromJson(PreferenceUtils.getString("key_sticker_store", ""),
                new TypeToken<List<ApkEntity>>() {
                }.getType()));
        storeList.setAdapter(adapter);
        findViewById(R.id.btn_back).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Ends this screen, the same as the system back key.
                finish();
            }
        });
    }
}
