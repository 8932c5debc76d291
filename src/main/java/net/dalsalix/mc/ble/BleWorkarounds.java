/*
 * Wraps a BLE connection adapter in a connection that counts connect attempts, transmits and
 * received frames. The transmit counter and received-frame counter restart on every connectAsync.
 * When a reconnected link has sent at least three frames over more than a second and received
 * nothing, the next transmit first runs a one-time diagnostic write to the peripheral-to-central
 * characteristic. That write's outcome is logged or reported rather than failing the transmission,
 * except for one error code. Connection failures with a few unlikely GATT codes are rethrown as
 * BleInconsistencyException. The data observer is replaced on each successful connect and released
 * in closeAsync.
 */
package net.dalsalix.mc.ble;

import android.Manifest;

import androidx.annotation.RequiresPermission;

import com.zallevo.mobile.ble.TapkeyBleGattServiceConfig;
import com.zallevo.mobile.concurrent.Async;
import com.zallevo.mobile.concurrent.CancellationToken;
import com.zallevo.mobile.concurrent.Promise;
import com.zallevo.mobile.utils.Observable;
import com.zallevo.mobile.utils.ObserverRegistration;

import java.util.concurrent.CancellationException;

import net.dalsalix.mc.diagnostics.DiagnosticsHandler;
import net.dalsalix.mc.utils.Log;

/**
 * A helper class for applying workarounds that fix some problems with the Android BLE stack.
 */
public class BleWorkarounds
{
	// Wraps a connection so that a peripheral which stays silent after a reconnect gets a single
	// write to its peripheral-to-central characteristic before the pending transmission goes on.
	private static String TAG = "BleWorkarounds";

	/**
	 * Each call builds a fresh anonymous connection, so the counters below belong to one wrapper
	 * and persist across its reconnects; diagnosticsHandler may be null and is checked before each
	 * use.
	 */
	public static AsyncIoConnection applyDomWorkaround(TkBleIoConnectionAdapter inner, DiagnosticsHandler diagnosticsHandler)
	{
		return new AsyncIoConnection()
		{
			// Never reset, so a value above 1 means this wrapper has connected before; it is
			// raised before the attempt, so failed attempts count too.
			private int connectionCount = 0;
			// Incremented by the data observer and reset on each connect; zero after several
			// transmits signals a silent peripheral.
			private int receiveCount;
			private int transmitCount;
			// Zero means no transmit yet since the last connect; set from the first transmit's
			// wall-clock time.
			private long firstTransmitTimestamp;
			// Limits the diagnostic write to once per connection.
			private boolean extendedAnalysisPerformed;
			private ObserverRegistration dataReceivedRegistration;

			@Override
			@RequiresPermission(Manifest.permission.BLUETOOTH_CONNECT)
			public Promise<Void> connectAsync(CancellationToken cancellationToken)
            {
				connectionCount++;
				transmitCount = 0;
				receiveCount = 0;
				firstTransmitTimestamp = 0;
				extendedAnalysisPerformed = false;

				return Async.firstAsync(() -> inner.connectAsync(cancellationToken))
					.continueOnUi(ignored ->
					{
						// Dropping the previous observer keeps repeated connects from stacking
						// observers that would count each frame more than once.
						if (dataReceivedRegistration != null)
						{
							dataReceivedRegistration.close();
							dataReceivedRegistration = null;
						}

						// Registered only after the inner connect succeeds, so frames are counted
						// from this point on.
						dataReceivedRegistration = inner.getOnDataReceived().addObserver(data ->
						{
							receiveCount++;
						});

						return null;
					}).catchOnUi(e ->
					{
						// Only GATT errors are examined; every other failure falls through to the
						// rethrow unchanged.
						Exception errorSource = e.getSyncSrcException();
						if (errorSource instanceof BleGattException)
						{
							BleGattException bgex = (BleGattException) errorSource;
							int errorCode = bgex.getErrorCode();
							switch (errorCode)
							{
								// We do not expect to receive any of the following codes during connection establishment.
								case 2:
								case 3:
								case 6:
									// The original failure is kept as the cause.
									throw new BleInconsistencyException("Received unlikely error code "+ errorCode + " during connection establishment.", e);
							}
						}

						throw e;
					});
            }

			// Resolves without error in almost every case, including a missing config, service,
			// characteristic or write property; a GATT error with code 3 is the one case that
			// rejects it.
			@RequiresPermission(Manifest.permission.BLUETOOTH_CONNECT)
			private Promise<Void> diagnoseConnectionIssuesAsync()
			{
				GenericAsyncBluetoothDevice device = inner.getBluetoothDevice();

				TapkeyBleGattServiceConfig serviceConfig = inner.getServiceConfig();
				if (serviceConfig == null)
				{
					return Async.first();
				}

				// Only services whose UUID starts with TAPKEY_V1_SERVICE_UUID_PREFIX are diagnosed.

				if (!serviceConfig.getServiceUuid().toLowerCase().startsWith(TAPKEY_V1_SERVICE_UUID_PREFIX))
				{
					return Async.first();
				}

				// Null when the connected GATT has no such service, for example before discovery
				// has found it.
				GenericBluetoothGattService service = device.getService(serviceConfig.getServiceUuid());

				if (service == null)
				{
					return Async.first();
				}

				// Only the one characteristic is requested; the resulting map is keyed by the same
				// UUID string used in the lookup below.
				return Async.firstAsync(() -> service.getCharacteristicsAsync(new String[]{
						serviceConfig.getPeripheralToCentralCharacteristicUuid()
				}))
				.continueAsyncOnUi(characteristics ->
				{
					GenericBluetoothGattCharacteristic diagnosticsCharacteristic =
							characteristics.get(serviceConfig.getPeripheralToCentralCharacteristicUuid());
					if (diagnosticsCharacteristic == null)
					{
						return Async.first();
					}

					// Nothing to do if the characteristic does not support writes.
					if ((diagnosticsCharacteristic.getProperties() & 8) == 0)
					{
						return Async.first();
					}

					Log.i(TAG, "Detected legacy BLE device with connection issues. Trying to write RX characteristic.");
					
					// True selects an acknowledged write in the OS characteristic wrapper, so the
					// peripheral's status comes back and is examined in the catch below.
					diagnosticsCharacteristic.setWriteType(true);
					// A one-byte array holding Java's default zero.
					diagnosticsCharacteristic.setValue(new byte[1]);
					return device.writeCharacteristicAsync(diagnosticsCharacteristic);
				})
				.continueOnUi(ignored ->
				{
					// Runs whenever the preceding step resolves without error.
					Log.w(TAG,
							"Received no error when trying to diagnose BLE connection issues, which is unexpected. Ignoring.");

					return null;
				})
				.catchOnUi(e ->
				{
					Exception errorSource = e.getSyncSrcException();
					if (errorSource instanceof BleGattException)
					{
						BleGattException bgex = (BleGattException) errorSource;
						int errorCode = bgex.getErrorCode();
						switch (errorCode)
						{
							case 1:
								Log.i(TAG, "Received error code "+ errorCode + " when trying to diagnose BLE connection issues. Ignoring.");
								break;
							case 3:
								throw new BleInconsistencyException("Something's wrong with the underlying Bluetooth stack. We received the unlikely error code "
										+ errorCode + " during extended connection diagnostics.", e);
							case 133:
								Log.w(TAG, "Received generic error code "+ errorCode + " when trying to diagnose BLE connection issues. Ignoring.");
								break;
							default:
								if (diagnosticsHandler != null)
								{
									diagnosticsHandler.logError(TAG + ": Received unexpected error code "+ errorCode + " when trying to diagnose BLE connection issues. Ignoring.",
										null);
								}

								Log.w(TAG, "Received unexpected error code "+ errorCode + " when trying to diagnose BLE connection issues. Ignoring.");
								break;
						}
					}
					else
					{
						// Cancellations are still logged below but are not sent to the diagnostics
						// handler.
						if (diagnosticsHandler != null && !(e.getSyncSrcException() instanceof CancellationException))
						{
							diagnosticsHandler.logHandledException(TAG + ": Received unexpected exception when trying to diagnose BLE connection issues. Ignoring.",
													    e);
						}

						Log.w(TAG, "Received unexpected exception when trying to diagnose BLE connection issues. Ignoring.", e);
					}

					// Remaining errors are swallowed so that the pending transmission can go on.
					return null;
				});
			}

			@Override
			@RequiresPermission(Manifest.permission.BLUETOOTH_CONNECT)
            public Promise<Void> transmitAsync(byte[] data, CancellationToken cancellationToken)
            {
				// Example: second connection, transmits at 0, 400 and 1200 ms with nothing
				// received; the third has transmitCount 3 and 1200 − 0 > 1000, so diagnostics run;
				// had it come at 900 ms, a later transmit would trigger it instead.
				long now = System.currentTimeMillis();
				if (firstTransmitTimestamp == 0)
				{
					firstTransmitTimestamp = now;
				}

                transmitCount++;

				if ((connectionCount > 1) && (transmitCount >= 3) && (receiveCount == 0) && ((now - firstTransmitTimestamp) > 1000) && !extendedAnalysisPerformed)
				{
					// Nothing has been received after a reconnect: run the diagnostics once
					// before transmitting.
					extendedAnalysisPerformed = true;

					// The pending frame is sent only after diagnostics settle; because they
					// swallow most errors, the transmit goes ahead unless code 3 rejects them.
					return Async.firstAsync(() -> diagnoseConnectionIssuesAsync())
							.continueAsyncOnUi(ignored -> inner.transmitAsync(data, cancellationToken));
				}
				else
				{
					return inner.transmitAsync(data, cancellationToken);
				}
            }

			@Override
			@RequiresPermission(Manifest.permission.BLUETOOTH_CONNECT)
            public Promise<Void> closeAsync()
            {
				// Stops receive counting; the counters themselves stay until the next connect.
				if (dataReceivedRegistration != null)
				{
					dataReceivedRegistration.close();
					dataReceivedRegistration = null;
				}

                return inner.closeAsync();
            }

			// Returns the inner observable directly, so callers see the same frames the receive
			// counter sees.
			@Override
			public Observable<byte[]> getOnDataReceived()
            {
                return inner.getOnDataReceived();
            }

			@Override
			public Observable<Void> getOnConnectionLost()
            {
                return inner.getOnConnectionLost();
            }

			@Override
			public int getMaxFrameSize()
            {
                return inner.getMaxFrameSize();
            }
		};
	}

	/**
	 * Must stay lowercase because it is compared against a lowercased UUID.
	 */
	private static String TAPKEY_V1_SERVICE_UUID_PREFIX = "6e65742e-7470-";
}
