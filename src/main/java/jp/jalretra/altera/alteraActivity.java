package jp.jalretra.altera;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import com.android.support.DataExtractor;

import jp.co.lorretor.fzgui.GuiManager;
import jp.co.lorretor.purchase.PurchaseController;

/**
 * The launcher activity: loads the engine, hands itself to GuiManager and PurchaseController,
 * unpacks the asset packs and shows the Vulkan surface.
 */
public class alteraActivity extends Activity {

    static {
        System.loadLibrary("altera");
    }

    private VulkanView view;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        GuiManager.setActivity(alteraActivity.class, this);
        PurchaseController.setApplication(getApplication());
        PurchaseController.setActivity(this);
        PurchaseController.init();
        // Blocks until the packs are unpacked, so the engine finds them once the view exists.
        new DataExtractor().ExtractData(this);
        view = new VulkanView(this);
        setContentView(view);
    }

    @Override
    protected void onResume() {
        super.onResume();
        view.onResume();
    }

    @Override
    protected void onPause() {
        view.onPause();
        super.onPause();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        PurchaseController.onActivityResult(requestCode, resultCode, data);
    }
}
