/*
 * A background thread that polls the node's blockchain status and, whenever the block count rises,
 * rescans the escrow account through the shared EscrowScanner. It first scans announcements and
 * then scans each announced listing in turn. A missing or not-ready status waits 30 seconds, an
 * unchanged height waits 10 seconds, and a failed announcement scan is logged and waits 10
 * seconds. The loop ends only when an InterruptedException is raised.
 */
package dalbelix.escrow;

import org.json.simple.JSONObject;

import attachment.BralaLinException;
import attachment.util.Codec;
import attachment.util.Log;
import dalbelix.BlockSource;
import dalbelix.NodeConfig;
import dalbelix.escrow.model.Listing;
import dalbelix.escrow.scan.GoodsList;

public final class BlockWatcher extends Thread
{
    /**
     * Most recent positive block count taken from the node status.
     */
    private Long blockCount = 0L;
    private EscrowScanner escrow;

    public BlockWatcher(EscrowScanner escrow)
    {
        this.escrow = escrow;
    }

    @Override
    public final void run()
    {
        BlockSource client = new NodeConfig();
        // Height of the last scan started. Because it starts at 0, the first positive height
        // always triggers a scan.
        Long lastScanned = 0L;
        Long bcount;
        Long bcheck;
        try
        {
            while(true) {
                JSONObject status = null;
                try {
                    status = client.getBlockchainStatus();
                } catch(BralaLinException ex) {
                    // a missing status is handled as "not ready" below
                }
                if(status == null) {
                    Log.warn("Blockchain is not ready. Retrying in 30 sec...");
                    Thread.sleep(30000);
                    continue;
                }

                bcount = Codec.parseLong(status.get("numberOfBlocks"));
                bcheck = Codec.parseLong(status.get("lastBlockchainFeederHeight"));
                // Both counts must be positive; zero or a negative value from either is treated
                // the same as no status at all.
                if((bcount <= 0)||(bcheck <= 0)) {
                    Log.warn("Blockchain is not ready. Retrying in 30 sec...");
                    Thread.sleep(30000);
                    continue;
                }

                blockCount = bcount;

                if(blockCount < lastScanned) {
                    // height went back: wait until it passes the last checked block
                    continue;
                }

                if((blockCount - lastScanned) < 1) {
                    Thread.sleep(10000);
                    continue;
                }

                // Set before scanning, so a failed scan is not retried at the same height; the
                // next attempt waits for a new block.
                lastScanned = blockCount;

                Log.info("Block #" + blockCount + ". Checking requests...");

                GoodsList goods;

                try {
                    // Announcements are scanned first so that the listing copy read next reflects
                    // the current block.
                    this.escrow.scanAnnouncements();
                    goods = this.escrow.getAnnouncements();
                    for(Listing g: goods.listings) {
                        try {
                            this.escrow.scanGoods(g.goodsId);
                        } catch(EscrowException ex) {
                            // a failing listing does not stop the others
                        }
                    }
                } catch(EscrowException ex) {
                    // Only failures from scanAnnouncements reach here; failures from single
                    // listings are caught inside the loop.
                    Log.info("Block #" + blockCount + ". Exception: " + ex.getMessage());
                    Thread.sleep(10000);
                    continue;
                }

                Log.info("Block #" + blockCount + ". Checking requests... Done.");
            }
        }
        catch(InterruptedException ex)
        {
            System.out.println("Thread stopped!");
        }
    }
}
