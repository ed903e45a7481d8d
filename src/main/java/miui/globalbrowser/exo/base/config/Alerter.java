/*
 * Empty interface with no methods; ExoPlayerConfig holds a default anonymous instance.
 */
package miui.globalbrowser.exo.base.config;

public interface Alerter {
}
