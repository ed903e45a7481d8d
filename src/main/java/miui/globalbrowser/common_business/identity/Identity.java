package miui.globalbrowser.common_business.identity;

/**
 * Adds no members to IdentitySource; every provider implements both types.
 */
public interface Identity extends IdentitySource {
}
