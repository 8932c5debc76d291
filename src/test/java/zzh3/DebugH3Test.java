package zzh3;

import static org.robolectric.Shadows.shadowOf;
import android.bluetooth.*;
import android.content.Context;
import android.os.Looper;
import java.time.Duration;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;
import com.briritra.tapkeywrapperlib.*;
import standin.LockStandIn;

@RunWith(RobolectricTestRunner.class)
public class DebugH3Test {
    @Test
    public void t() {
        ShadowLog.stream = System.out;
        LockStandIn.enableBluetooth();
        LockStandIn l = new LockStandIn("00:11:22:33:44:01", new byte[]{1,2,3,4,5,6,7,8}, LockStandIn.Format.V1);
        TapkeySdkWrapper w = new TapkeySdkWrapper();
        Status s = w.init(RuntimeEnvironment.getApplication(), null, null, null, u -> null, u -> null);
        System.out.println("init " + s.getStatusCode() + " " + s.getStatusMessage());
        BluetoothAdapter a = ((BluetoothManager) RuntimeEnvironment.getApplication().getSystemService(Context.BLUETOOTH_SERVICE)).getAdapter();
        System.out.println("enabled " + a.isEnabled() + " scanner " + a.getBluetoothLeScanner());
        l.startAdvertising();
        w.startScan();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1100));
        System.out.println("active " + shadowOf(a.getBluetoothLeScanner()).getActiveScans());
        System.out.println("nearby " + w.isLockNearby(l.getPhysicalLockId()));
    }
}
