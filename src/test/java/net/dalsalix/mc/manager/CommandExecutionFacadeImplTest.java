package net.dalsalix.mc.manager;

import static com.zallevo.mobile.concurrent.Await.await;
import static org.junit.Assert.assertEquals;

import com.zallevo.mobile.concurrent.Async;
import com.zallevo.mobile.concurrent.CancellationToken;
import com.zallevo.mobile.concurrent.CancellationTokens;
import com.zallevo.mobile.concurrent.Promise;
import com.zallevo.mobile.manager.CommandExecutionFacade.FirmwareUpgradeProgress;
import com.zallevo.mobile.model.FirmwarePackage;

import java.io.ByteArrayOutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import net.dalsalix.mc.nfc.AsyncDataConnection;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import standin.LockProtocolStandIn;
import standin.LockSecrets;

@RunWith(RobolectricTestRunner.class)
public class CommandExecutionFacadeImplTest {

    /**
     * Hands each message to the lock at once and gives back its answers in pieces of 7 bytes, as a
     * transport may; counts the messages sent that have no progress report yet.
     */
    private static class LoopbackConnection implements AsyncDataConnection {
        final LockProtocolStandIn lock = new LockProtocolStandIn(LockSecrets.LOCK_ID_1, 1, 2, 1);
        final ByteArrayOutputStream answers = new ByteArrayOutputStream();
        final List<FirmwareUpgradeProgress> progress = new ArrayList<>();
        /**
         * Offset of the next answer byte to hand out; it only grows.
         */
        int read;
        /**
         * Messages sent so far, counted before each one is handled.
         */
        int sent;
        /**
         * Highest value of sent minus progress reports, seen at any send.
         */
        int maxUnanswered;

        @Override
        public Promise<Void> connectAsync(CancellationToken cancellationToken) {
            return Async.first();
        }

        @Override
        public Promise<Void> transmitAsync(byte[] data, CancellationToken cancellationToken) {
            sent++;
            // For example, a third message sent while only one progress report has arrived gives 3
            // − 1 = 2.
            maxUnanswered = Math.max(maxUnanswered, sent - progress.size());
            // The lock answers synchronously, and answers are appended in send order, so receives
            // see them in that order.
            byte[] answer = lock.handle(data);
            answers.write(answer, 0, answer.length);
            return Async.first();
        }

        @Override
        public Promise<byte[]> receiveAsync(CancellationToken cancellationToken) {
            byte[] all = answers.toByteArray();
            // Hands out at most 7 bytes from the read offset. For example, with 10 answer bytes,
            // the first receive gives 7, the second 3, and a third gives an empty array.
            byte[] piece = Arrays.copyOfRange(all, read, Math.min(all.length, read + 7));
            read += piece.length;
            return Async.PromiseFromResult(piece);
        }

        @Override
        public Promise<Void> closeAsync() {
            return Async.first();
        }
    }

    @Test
    public void upgradeKeepsAtMostMaxParallelChunksUnanswered() throws Exception {
        // 1000 bytes in chunks of 100 makes 10 chunks, enough for the limit of 2 to matter.
        byte[] firmware = new byte[1000];
        for (int i = 0; i < firmware.length; i++)
            firmware[i] = (byte) i;
        FirmwarePackage firmwarePackage = new FirmwarePackage();
        FirmwarePackage.FirmwareInfo info = new FirmwarePackage.FirmwareInfo();
        info.setVersionCode(9);
        FirmwarePackage.FirmwareContent content = firmwarePackage.new FirmwareContent();
        content.setChunkSize(100);
        content.setFirmwareData(firmware);
        firmwarePackage.setInfo(info);
        firmwarePackage.setContent(content);

        LoopbackConnection connection = new LoopbackConnection();
        // The last numeric argument, 2, is the parallel limit under test; progress reports go
        // straight into the connection's list.
        await(new CommandExecutionFacadeImpl(null)
                .upgradeFirmware(connection, firmwarePackage, 2, connection.progress::add, CancellationTokens.None)).get();

        // Exactly 2 shows both that the limit is reached and that it is never exceeded.
        assertEquals(2, connection.maxUnanswered);
    }
}
