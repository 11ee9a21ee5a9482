/*
 * Marker interface adding nothing beyond the members of ContractBase.
 */
package unnamed;

public interface ScopeContract extends ContractBase {
}
