package com.calvovik.android.crm.prefs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.os.Looper;

import androidx.lifecycle.MutableLiveData;

import com.calvovik.android.auth.RIQAccount;
import com.calvovik.android.auth.TestBackend;
import com.calvovik.android.data.model.ConsumableResource;
import com.calvovik.android.data.network.NetworkUtil;
import com.calvovik.backend.BackendStandIn;
import com.google.gson.JsonObject;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** J2: data sources are disabled and deleted on the backend; the result reaches the settings screen's observers. */
@RunWith(RobolectricTestRunner.class)
public class DataSourcesTest {

    private static final String USER = "ann@example.test";

    static {
        // Retrofit picks its Android platform, whose callbacks run on the main looper, only on Dalvik.
        System.setProperty("java.vm.name", "Dalvik");
    }

    private BackendStandIn mBackend;
    private DataSourceViewModel mViewModel;

    @Before
    public void setUp() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        mBackend = TestBackend.start(context);
        JsonObject gmail = new JsonObject();
        gmail.addProperty("id", "ds1");
        gmail.addProperty("uri", "com.calvovik.data.email.google");
        gmail.addProperty("status", "ACTIVE");
        mBackend.add(USER, "datasources", gmail);
        RIQAccount.storeAuthToken(NetworkUtil.authenticatePassword(context, USER, "secret").getToken());
        mViewModel = new DataSourceViewModel();
    }

    @After
    public void tearDown() {
        mBackend.stop();
    }

    /** Waits until the operation has left the loading state (0) and returns its status. */
    private static <T> ConsumableResource<T> result(MutableLiveData<ConsumableResource<T>> data) throws InterruptedException {
        for (int i = 0; i < 500 && (data.getValue() == null || data.getValue().mStatus == 0); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(20);
        }
        return data.getValue();
    }

    @Test
    public void disablesThenDeletesTheMailbox() throws Exception {
        mViewModel.hasEmailDataSource();
        assertTrue(result(mViewModel.getHasEmailDataSourceLiveData()).getValueAndConsume());

        mViewModel.disableDataSource("ds1", "Gmail");
        ConsumableResource<DataSourceViewModel.DataSourceInfo> disabled = result(mViewModel.getDisableDataSourceResultLiveData());
        assertEquals(1, disabled.mStatus);
        assertEquals("DISABLED", mBackend.records(USER, "datasources").get(0).get("status").getAsString());

        mViewModel.deleteDataSource("ds1", "Gmail");
        assertEquals(1, result(mViewModel.getDeleteDataSourceResultLiveData()).mStatus);
        assertTrue(mBackend.records(USER, "datasources").isEmpty());

        mViewModel.hasEmailDataSource();
        assertEquals(Boolean.FALSE, result(mViewModel.getHasEmailDataSourceLiveData()).getValueAndConsume());
    }

    @Test
    public void aFailedDisableKeepsTheSourceNameForTheMessage() throws Exception {
        mViewModel.disableDataSource("unknown", "Work mail");
        ConsumableResource<DataSourceViewModel.DataSourceInfo> failed = result(mViewModel.getDisableDataSourceResultLiveData());
        assertTrue(failed.mStatus >= 3);
        assertEquals("Work mail", failed.getValueAndConsume().mDataSourceName);
    }
}
