/*
 * Turns an account id string into an Asset and derives values from it. Null or "NXT" gives a fixed
 * NXT asset. An id of the form "a:<assetId>" is looked up through the shared node client. Anything
 * else, or a lookup the node does not answer, gives an asset with empty names and zero values.
 */
package dalbelix.escrow;

import org.json.simple.JSONObject;

import attachment.Asset;
import attachment.util.Codec;
import dalbelix.BlockSource;
import dalbelix.NodeConfig;

public final class AccountHelper
{
    private static BlockSource client = new NodeConfig();

    /**
     * Only a non-null node reply for an "a:" id returns early; every other path ends at the shared
     * return below.
     */
    private static Asset resolveAccount(String accountId)
    {
        Asset asset;
        if((accountId == null) || accountId.equals("NXT"))
            asset = new Asset("NXT", "NXT", 0L, (byte)8, null);
        else
        {
            if(accountId.startsWith("a:"))
            {
                String assetId = accountId.substring(2);
                JSONObject asset_json;
                if((asset_json = client.getAsset(assetId)) != null)
                {
                    return new Asset(asset_json);
                }
            }

            // unknown asset
            asset = new Asset("", "", 0L, (byte)0, null);
        }

        return asset;
    }

    public static String getDisplayName(String accountId)
    {
        Asset asset = resolveAccount(accountId);

        return asset.getId();
    }

    /**
     * Returns the part after "a:" only when Codec.parseUnsignedLong accepts it. For example
     * "a:123" gives "123", while null, "NXT", other prefixes or "a:xyz" give null.
     */
    public static String validateAccountId(String accountId)
    {
        String ret = null;

        if((accountId == null) || accountId.equals("NXT"))
            return ret;

        if(accountId.startsWith("a:"))
        {
            String assetId = accountId.substring(2);
            try {
                Codec.parseUnsignedLong(assetId);
                ret = assetId;
            } catch(Exception ex) {};
        }

        return ret;
    }

    /**
     * Divides the raw amount by 10 to the power of the resolved asset's decimals. For example
     * 150000000 with 8 decimals gives 1.5. A null amount fails at the unboxing cast.
     */
    public static double toDecimalAmount(String accountId, Long amount)
    {
        Asset asset = resolveAccount(accountId);

        return ((double)amount) / Math.pow(10.0, asset.getDecimals());
    }
}
