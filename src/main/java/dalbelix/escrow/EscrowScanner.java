/*
 * Holds two sets of escrow account state: working objects that scans update, and copies published
 * under a lock for readers. scanAnnouncements runs the account lookup, publishes a copy of it,
 * updates the listing list from that copy, and then publishes a copy of the list. scanGoods
 * rescans one announced listing and stores both the entry and a copy of it. The getters return new
 * copies made under the lock. The scans themselves run outside the lock, which only guards
 * publishing and copying.
 */
package dalbelix.escrow;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import attachment.BralaLinException;
import dalbelix.escrow.model.Listing;
import dalbelix.escrow.scan.AccountLookup;
import dalbelix.escrow.scan.GoodsEntry;
import dalbelix.escrow.scan.GoodsList;

public class EscrowScanner
{
    /**
     * Guards scannerSnapshot, announcementsCopy, goodsCopies and the writes into goodsCache.
     */
    private Object lock;
    private String account;
    private AccountLookup announcementScanner;
    private GoodsList announcements;
    /**
     * Working GoodsEntry objects keyed by goods id, reused by later scans of the same id.
     */
    private Map goodsCache;

    private AccountLookup scannerSnapshot;
    private GoodsList announcementsCopy;
    /**
     * Published GoodsEntry copies keyed by goods id, read by getGoodsCopy.
     */
    private Map goodsCopies;

    public EscrowScanner(String account)
    {
        lock = new Object();

        this.account = account;
        this.announcementScanner = new AccountLookup(this.account);
        this.announcements = new GoodsList(this.account);
        this.goodsCache = new HashMap();

        this.scannerSnapshot = new AccountLookup(this.account);
        this.announcementsCopy = new GoodsList(this.account);
        this.goodsCopies = new HashMap();
    }

    /**
     * Looks in the given map first. On a miss it builds a new GoodsEntry from the matching
     * announced listing without storing it, and it returns null when the id is not announced.
     */
    private GoodsEntry findGoods(Map cache, String id)
    {
        GoodsEntry goods = null;

        if (cache.containsKey(id))
        {
            goods = (GoodsEntry)cache.get(id);
        }
        else
        {
            // WARNING: not synchronized!
            Listing listing = null;
            for(Listing candidate : this.announcements.listings) {
                if ((candidate != null) && (candidate.goodsId != null) && candidate.goodsId.equals(id))
                {
                    listing = candidate;
                    break;
                }
            }

            if(listing == null)
                return null; // no such product in list

            goods = new GoodsEntry(listing, this.account);
        }

        return goods;
    }

    public final AccountLookup getScannerSnapshot()
    {
        synchronized(this.lock) {
            // Returns a new copy, so callers never hold the object that the next scan replaces.
            return new AccountLookup(this.scannerSnapshot);
        }
    }

    public final void scanAnnouncements()
        throws EscrowFailureException
    {
        /* do not handle requests here. No transaction processing here! */
        try {
            this.announcementScanner.scan();
        } catch(BralaLinException ex) {
            throw new EscrowFailureException(ex.getMessage());
        }

        synchronized(this.lock) {
            // The published lookup is replaced with a fresh copy and is never changed in place.
            this.scannerSnapshot = new AccountLookup(this.announcementScanner);
        }

        // The working list is updated from a copy of the published lookup rather than from the
        // scanner object itself.
        AccountLookup snapshot = this.getScannerSnapshot();

        try {
            this.announcements.update(snapshot);
        } catch(BralaLinException ex) {
            throw new EscrowFailureException(ex.getMessage());
        }

        synchronized(this.lock) {
            this.announcementsCopy = new GoodsList(this.announcements);
        }
    }

    public final GoodsList getAnnouncements()
    {
        synchronized(this.lock) {
            return new GoodsList(this.announcementsCopy);
        }
    }

    /**
     * Ids that are neither cached nor announced are ignored without an error.
     */
    public final void scanGoods(String itemId)
        throws EscrowFailureException
    {
        GoodsEntry goods = null;
        synchronized(this.lock) {
            goods = findGoods(this.goodsCache, itemId);
        }

        if(goods == null)
            return;

        try {
            // The scan runs outside the lock, so readers can still get the previous published copy
            // meanwhile.
            goods.scan();
        } catch(BralaLinException ex) {
            throw new EscrowFailureException(ex.getMessage());
        }

        synchronized(this.lock) {
            // The entry is stored only if the id is still cached as published or still announced;
            // the working entry and a fresh copy are then stored together.
            GoodsEntry published = findGoods(this.goodsCopies, itemId);
            if(published == null)
                return; // race condition - item was removed from cache

            GoodsEntry snapshot = new GoodsEntry(goods);

            this.goodsCache.put(itemId, goods);
            this.goodsCopies.put(itemId, snapshot);
        }
    }

    public final GoodsEntry getGoodsCopy(String itemId)
    {
        synchronized(this.lock) {
            GoodsEntry published = findGoods(this.goodsCopies, itemId);
            if(published == null)
                return null; // no such listing
            return new GoodsEntry(published);
        }
    }

    /**
     * Adds the value only when it is non-null.
     */
    public static void addIfNotNull(List list, Object value)
    {
        if(value == null)
            return;
        list.add(value);
    }

}
