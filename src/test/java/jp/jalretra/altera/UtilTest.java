/*
 * Covers three small helpers: install flags in which only bit 0 decides the check, device model
 * name matching against Build.MODEL, and a request code carried through a Parcel.
 */
package jp.jalretra.altera;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.os.Parcel;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowBuild;

@RunWith(RobolectricTestRunner.class)
public class UtilTest {

    @Test
    public void onlyBitZeroDecidesInstallFlags() {
        ObbInstallFlags.initFlags();
        ObbInstallFlags.setFlag(1);
        ObbInstallFlags.setFlag(3);
        // Bits 1 and 3 leave the check false. Setting bit 0 makes it true, and initFlags clears it
        // again.
        assertFalse(ObbInstallFlags.checkFlags());
        ObbInstallFlags.setFlag(0);
        assertTrue(ObbInstallFlags.checkFlags());
        ObbInstallFlags.initFlags();
        assertFalse(ObbInstallFlags.checkFlags());
    }

    @Test
    public void modelNameComparesBuildModel() {
        ShadowBuild.setModel("SO-04J");
        assertTrue(alteraUtil.isModelNameEquals("SO-04J"));
        assertFalse(alteraUtil.isModelNameEquals("SO-04"));
        assertTrue(alteraUtil.isModelNameStartWith("SO-04"));
        assertFalse(alteraUtil.isModelNameStartWith("SC-"));
        // A prefix longer than the model name does not match.
        assertFalse(alteraUtil.isModelNameStartWith("SO-04J-X"));
    }

    @Test
    public void requestCodeComesBackThroughParcel() {
        alteraActivityParcerable sent = new alteraActivityParcerable();
        sent.activityRequestCode_ = 1001;
        Parcel parcel = Parcel.obtain();
        sent.writeToParcel(parcel, 0);
        // The position must go back to 0 after writing, or CREATOR would read past the written
        // data.
        parcel.setDataPosition(0);
        assertEquals(1001, alteraActivityParcerable.CREATOR.createFromParcel(parcel).activityRequestCode_);
        parcel.recycle();
    }
}
