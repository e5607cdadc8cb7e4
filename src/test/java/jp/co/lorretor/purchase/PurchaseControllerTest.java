/*
 * Exercises PurchaseController's static request API as the engine uses it. Each request is called
 * repeatedly until it returns non-zero, and the files it writes are then inspected. Products come
 * from BillingClient.addProduct, and BillingClient.setNextPurchasePaid decides whether the next
 * purchase is paid. Receipts are read as zero-ended ASCII fields at fixed offsets. Activity
 * results reach the controller through alteraActivity.onActivityResult.
 */
package jp.co.lorretor.purchase;

import static jp.co.lorretor.purchase.PurchaseController.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;

import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingClient.BillingResponseCode;

import jp.jalretra.altera.alteraActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.function.IntSupplier;

@RunWith(RobolectricTestRunner.class)
public class PurchaseControllerTest {

    /** Where writeReceipt puts the product id, the server env and the app name. */
    private static final int PRODUCT_AT = 12;
    /**
     * These offsets must match writeReceipt's layout. Seven-letter "sandbox" plus its zero byte
     * fills exactly the 8 bytes before APP_NAME_AT.
     */
    private static final int SERVER_ENV_AT = 12 + 64 + 256 + 12 * 640;
    private static final int APP_NAME_AT = SERVER_ENV_AT + 8;

    private Activity activity;
    private String receipt;

    @Before
    public void start() {
        activity = Robolectric.buildActivity(alteraActivity.class).setup().get();
        // Set before every test because a buy or a restore copies both values into the receipt.
        setServerEnv("sandbox");
        setApplicationName("altera");
        receipt = new File(activity.getFilesDir(), "receipt.bin").getPath();
        // Only ids registered here are reported as known products.
        BillingClient.addProduct("gem100", "100 Gems", "A pouch of gems", "$0.99");
        BillingClient.addProduct("pass", "Season pass", "All stages", "$9.99");
    }

    /** Calls a request once a frame, as the engine does, until it answers. */
    private static int poll(IntSupplier request) {
        // A request returns 0 while it is still pending, and any non-zero value is its result; the
        // 50 tries keep a stuck request from hanging the test.
        for (int frame = 0; frame < 50; frame++) {
            int ret = request.getAsInt();
            if (ret != 0)
                return ret;
        }
        throw new AssertionError("no answer in 50 frames");
    }

    /** The zero-ended text at offset in the receipt file. */
    private String receiptField(int offset) throws IOException {
        byte[] bytes = Files.readAllBytes(new File(receipt).toPath());
        int end = offset;
        // Scans to the first zero byte, so a field with no zero end would run past the array and
        // throw.
        while (bytes[end] != 0)
            end++;
        return new String(bytes, offset, end - offset, StandardCharsets.US_ASCII);
    }

    @Test
    public void productListWritesOneLinePerKnownProduct() throws IOException {
        File list = new File(activity.getFilesDir(), "items.txt");
        // The unknown id is dropped. Each known product becomes one line of id, title, description
        // and price, each followed by "::".
        assertEquals(SUCCESS, poll(() -> getItemPackList2("gem100::pass::unknown", list.getPath())));
        assertEquals("gem100::100 Gems::A pouch of gems::$0.99::\npass::Season pass::All stages::$9.99::\n",
                new String(Files.readAllBytes(list.toPath()), StandardCharsets.UTF_8));

        String missing = new File(activity.getFilesDir(), "missing/items.txt").getPath();
        // The parent directory does not exist, so the file cannot be written and the storage write
        // error is returned.
        assertEquals(ERROR_PURCHASE_WRITE_STORAGE, poll(() -> getItemPackList2("gem100", missing)));
    }

    @Test
    public void buyIsCancelledUnpaidAndConsumedWithReceiptWhenPaid() throws IOException {
        // An unpaid purchase ends as cancelled and leaves no receipt file behind.
        assertEquals(ERROR_PURCHASE_PAYMENT_CANCELED, poll(() -> buyItem2(1, "gem100", receipt)));
        assertFalse(new File(receipt).exists());

        BillingClient.setNextPurchasePaid(true);
        assertEquals(SUCCESS, poll(() -> buyItem2(1, "gem100", receipt)));
        assertEquals("gem100", receiptField(PRODUCT_AT));
        assertEquals("sandbox", receiptField(SERVER_ENV_AT));
        assertEquals("altera", receiptField(APP_NAME_AT));

        // The paid gem100 item is no longer found, so the state is NODATA at once, without
        // polling.
        checkBoughtProductRequest2("gem100", "");
        assertEquals(ERROR_PURCHASE_PAYMENT_RESTORE_NODATA, checkBoughtProductState());
    }

    @Test
    public void restoreFindsOnlyWhatStaysOwned() throws IOException {
        BillingClient.setNextPurchasePaid(true);
        assertEquals(SUCCESS, poll(() -> buyItem2(0, "pass", receipt)));
        // Deleting the receipt shows that the restore check writes it again from the owned
        // purchase.
        new File(receipt).delete();

        checkBoughtProductRequest2("pass", receipt);
        // State 1 means a product was found. Its time and receipt are read before
        // boughtProductCheckEnd, which sets the state back to 0.
        assertEquals(1, checkBoughtProductState());
        assertTrue(getBoughtProductPurchaseTime() > 0);
        assertEquals("pass", receiptField(PRODUCT_AT));
        boughtProductCheckEnd();
        assertEquals(0, checkBoughtProductState());

        checkBoughtProductRequest2("gem100", receipt);
        // gem100 was never bought in this test, so nothing is found for it.
        assertEquals(ERROR_PURCHASE_PAYMENT_RESTORE_NODATA, checkBoughtProductState());
    }

    @Test
    public void activityResultWritesReceiptOrCancels() throws IOException {
        // Starts a buy so the controller has a request waiting when the activity result arrives.
        buyItem2(1, "gem100", receipt);
        Intent request = new Intent("jp.jalretra.altera.PURCHASE");
        // The productId inside the purchase JSON is what ends up in the receipt.
        Intent data = new Intent().putExtra("RESPONSE_CODE", 0)
                .putExtra("INAPP_PURCHASE_DATA", "{\"orderId\":\"GPA.1\",\"productId\":\"gem100\",\"purchaseToken\":\"t1\"}")
                .putExtra("INAPP_DATA_SIGNATURE", "c2lnbmF0dXJl");

        // The result comes back under request code 1001. A cancelled result with no data maps to
        // the cancelled error.
        activity.startActivityForResult(request, 1001);
        shadowOf(activity).receiveResult(request, Activity.RESULT_OK, data);
        assertEquals(SUCCESS, checkBuyItemState());
        assertEquals("gem100", receiptField(PRODUCT_AT));

        activity.startActivityForResult(request, 1001);
        shadowOf(activity).receiveResult(request, Activity.RESULT_CANCELED, null);
        assertEquals(ERROR_PURCHASE_PAYMENT_CANCELED, checkBuyItemState());
    }

    @Test
    public void convErrorMapsEachPlayBillingCode() {
        // ITEM_ALREADY_OWNED maps to the general already-bought error. Code 12 has no row of its
        // own here and falls to the unknown error.
        int[][] codes = {
                {BillingResponseCode.OK, SUCCESS},
                {BillingResponseCode.USER_CANCELED, ERROR_PURCHASE_PAYMENT_CANCELED},
                {BillingResponseCode.SERVICE_UNAVAILABLE, ERROR_PURCHASE_ANDROID_GOOGLEPLAY_BILLING_LIBRARY_SERVICE_UNAVAILABLE},
                {BillingResponseCode.BILLING_UNAVAILABLE, ERROR_PURCHASE_ANDROID_GOOGLEPLAY_BILLING_LIBRARY_BILLING_UNAVAILABLE},
                {BillingResponseCode.ITEM_UNAVAILABLE, ERROR_PURCHASE_ANDROID_GOOGLEPLAY_BILLING_LIBRARY_ITEM_UNAVAILABLE},
                {BillingResponseCode.DEVELOPER_ERROR, ERROR_PURCHASE_ANDROID_GOOGLEPLAY_BILLING_LIBRARY_DEVELOPER_ERROR},
                {BillingResponseCode.ERROR, ERROR_PURCHASE_ANDROID_GOOGLEPLAY_BILLING_LIBRARY_ERROR},
                {BillingResponseCode.ITEM_ALREADY_OWNED, ERROR_PURCHASE_ALREADY_BOUGHT},
                {BillingResponseCode.ITEM_NOT_OWNED, ERROR_PURCHASE_ANDROID_GOOGLEPLAY_BILLING_LIBRARY_ITEM_NOT_OWNED},
                {BillingResponseCode.FEATURE_NOT_SUPPORTED, ERROR_PURCHASE_ANDROID_GOOGLEPLAY_BILLING_LIBRARY_FEATURE_NOT_SUPPORTED},
                {BillingResponseCode.SERVICE_DISCONNECTED, ERROR_PURCHASE_ANDROID_GOOGLEPLAY_BILLING_LIBRARY_SERVICE_DISCONNECTED},
                {12, ERROR_PURCHASE_ANDROID_UNKNOWN},
        };
        // The message names the code, so a failing row can be identified.
        for (int[] code : codes)
            assertEquals("code " + code[0], code[1], convError(code[0]));
    }
}
