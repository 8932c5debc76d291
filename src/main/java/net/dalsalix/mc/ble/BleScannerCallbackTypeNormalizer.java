/*
 * Wraps a BleScanner so the caller's callback receives results only as AllMatches. AllMatches
 * results pass straight through, while a FirstAndLastMatch result starts a loop that re-reports
 * that result as AllMatches once a second. The loop runs until the device is lost, a newer
 * FirstAndLastMatch result for the same address replaces it, or the scan registration is closed.
 * Each scan call keeps its own map from device address to the cancellation source of that
 * address's loop.
 */
package net.dalsalix.mc.ble;

import com.zallevo.mobile.concurrent.Async;
import com.zallevo.mobile.concurrent.CancellationTokenSource;
import com.zallevo.mobile.concurrent.LoopResult;
import com.zallevo.mobile.utils.ObserverRegistration;

import java.util.HashMap;
import java.util.Map;

public class BleScannerCallbackTypeNormalizer implements BleScanner {

    private final BleScanner inner;
    /**
     * Delay between repeated reports of the same result, in milliseconds.
     */
    private final int callbackIntervalMs = 1_000;

    public BleScannerCallbackTypeNormalizer(BleScanner inner) {
        this.inner = inner;
    }

    @Override
    public ObserverRegistration scan(ScanResultCallback callback) {
        final Map<String, CancellationTokenSource> pendingResults = new HashMap<>();

        ObserverRegistration innerReg = inner.scan(new ScanResultCallback() {
            @Override
            public void onDeviceLost(String address) {
                CancellationTokenSource pendingResult = pendingResults.remove(address);
                if (pendingResult != null) {
                    pendingResult.requestCancellation("device lost");
                }
            }

            @Override
            public void onScanResult(GenericScanResult scanResult, CallbackType callbackType) {
                // Callback types other than these two fall through the switch and are not
                // forwarded.
                switch (callbackType) {
                    case AllMatches:
                        callback.onScanResult(scanResult, callbackType);
                        break;

                    case FirstAndLastMatch:
                        // Cancels any loop already running for this address before starting a new
                        // one, so each address has at most one loop and the newest scan result is
                        // the one repeated.
                        CancellationTokenSource oldPendingResult = pendingResults.remove(scanResult.getAddress());
                        if (oldPendingResult != null) {
                            oldPendingResult.requestCancellation();
                        }

                        CancellationTokenSource source = observeDevice(scanResult);
                        if (source != null) {
                            pendingResults.put(
                                    scanResult.getAddress(),
                                    source);
                        }
                        break;
                }
            }

            private CancellationTokenSource observeDevice(GenericScanResult scanResult) {
                CancellationTokenSource source = new CancellationTokenSource();

                // Reports the device as a match every interval until cancelled.
                Async.loopAsync(() -> Async.firstAsync(() ->
                {
                    // Checked at the top of each pass, so a cancellation requested while the
                    // callback ran stops the loop before another report; the first pass reports at
                    // once, giving reports at about 0, 1000 and 2000 ms after the match.
                    if (source.getToken().isCancellationRequested()) {
                        return Async.PromiseFromResult(LoopResult.Break);
                    }

                    callback.onScanResult(scanResult, CallbackType.AllMatches);

                    // A cancelled or failed delay is mapped to Break, ending the loop instead of
                    // failing it.
                    return Async.delayAsync(callbackIntervalMs, source.getToken())
                            .asConst(LoopResult.Continue)
                            .catchOnUi(ex -> LoopResult.Break);
                })).conclude();

                return source;
            }
        });

        // Closes the inner scan first so no new loops start, then cancels every running loop and
        // empties the map.
        return () -> {
            innerReg.close();
            for (CancellationTokenSource result : pendingResults.values()) {
                result.requestCancellation();
            }

            pendingResults.clear();
        };
    }
}
