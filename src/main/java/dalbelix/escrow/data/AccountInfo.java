package dalbelix.escrow.data;

import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

/**
 * The market account's info: its fees, escrows, news and version. The fees keep these defaults
 * when the market has stated none.
 */
public final class AccountInfo {

	public Long standardFee = 100000000L;
	public Long extendedFee = 1000000000L;
	public Set<String> escrowIds = new LinkedHashSet<String>();
	public List<String> news = new ArrayList<String>();
	public String version;
}
