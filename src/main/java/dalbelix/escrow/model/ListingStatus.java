/*
 * Listing states; GoodsList sets ACTIVE when made, CANCEL when canceled.
 */
package dalbelix.escrow.model;

public enum ListingStatus {
	ACTIVE, SOLD, CANCEL, UNKNOWN
}
