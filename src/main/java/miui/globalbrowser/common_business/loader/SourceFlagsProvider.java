/*
 * Supplies the bit mask of data sources a loader supports.
 */
package miui.globalbrowser.common_business.loader;

public interface SourceFlagsProvider {
   int getSourceFlags();
}
